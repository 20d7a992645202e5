/*
 * Stand-in for the framework's object access layer (org.dradavia.core.oal), which cannot be had
 * here: only the members the project calls, with encodings of its own.
 */
package org.dradavia.core.oal;

import java.nio.charset.StandardCharsets;

public class DOFUtil {

	private static final String HEX = "0123456789ABCDEF";

	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			sb.append(HEX.charAt((b >> 4) & 0x0F)).append(HEX.charAt(b & 0x0F));
		return sb.toString();
	}

	public static byte[] hexStringToBytes(String hex) {
		if (hex.length() % 2 != 0) throw new IllegalArgumentException("Odd length hex string: " + hex);
		byte[] bytes = new byte[hex.length() / 2];
		for (int x = 0; x < bytes.length; ++x) {
			int high = HEX.indexOf(Character.toUpperCase(hex.charAt(2 * x)));
			int low = HEX.indexOf(Character.toUpperCase(hex.charAt(2 * x + 1)));
			if (high < 0 || low < 0) throw new IllegalArgumentException("Invalid hex string: " + hex);
			bytes[x] = (byte) ((high << 4) | low);
		}
		return bytes;
	}

	/** Non-empty, of even length and of hex digits only. */
	public static boolean isValidHexString(String hex) {
		if (hex == null || hex.isEmpty() || hex.length() % 2 != 0) return false;
		for (int x = 0; x < hex.length(); ++x)
			if (HEX.indexOf(Character.toUpperCase(hex.charAt(x))) < 0) return false;
		return true;
	}

	public static byte[] asciiStringToBytes(String ascii) {
		return ascii.getBytes(StandardCharsets.US_ASCII);
	}
}
