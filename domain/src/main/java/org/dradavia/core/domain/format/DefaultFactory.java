/*
 * Parses text of the form <value;value;...> into permission sets, credentials and secure group
 * configs, and writes a permission back as text. Each create method first cuts the text into parts
 * with split, then reads the parts with readNumber, readHex and readOID, all of which throw
 * FormatException on bad input. The factory keeps no state between calls.
 */
package org.dradavia.core.domain.format;

import java.util.ArrayList;
import java.util.List;

import org.dradavia.core.oal.DOFAuthenticator;
import org.dradavia.core.oal.DOFCredentials;
import org.dradavia.core.oal.DOFObjectID;
import org.dradavia.core.oal.DOFUtil;
import org.dradavia.core.oal.security.DOFPermission;
import org.dradavia.core.oal.security.DOFPermissionSet;

/**
 * Reads permissions, credentials and group configs written as &lt;value;value;...&gt;.
 * Credentials without a secret are left to other factories.
 */
public class DefaultFactory implements PermissionFactory, CredentialFactory, GroupConfigFactory {

	/**
	 * A format that is recognized but cannot be read.
	 */
	public static class FormatException extends Exception {
		private static final long serialVersionUID = 1L;

		/**
		 * Create a new instance.
		 *
		 * @param message The message.
		 */
		public FormatException(String message) {
			super(message);
		}
	}

	/**
	 * {@inheritDoc} &lt;type&gt; or &lt;type:field;field;...&gt;, each field * or an object ID.
	 */
	@Override
	public DOFPermissionSet createPermissions(String format) throws Exception {
		// split always returns at least one part, so get(0) cannot fail. Splitting with a limit of
		// 2 keeps any later colons inside the field text.
		List<String> parts = split(format);
		String[] head = parts.get(0).split(":", 2);
		List<DOFObjectID> fields = new ArrayList<DOFObjectID>();
		// Without a colon only one part is allowed: "<128>" gives a type with no fields, but
		// "<5;6>" throws.
		if (head.length == 2) {
			// The first part is replaced by its field text so the loop treats every part alike.
			// For example, "<5:*;[3:a@b]>" gives fields [null, the object ID], and a null field
			// stands for any value.
			parts.set(0, head[1]);
			for (String field : parts)
				fields.add(field.equals("*") ? null : readOID(field));
		}
		else if (parts.size() > 1)
			throw new FormatException("Permission type must be delimited from its fields by a :");
		// The fields are read before the type, so a bad field is reported ahead of a bad type
		// number.
		return new DOFPermissionSet.Builder().addPermission(new DOFPermission(readNumber(head[0]), fields)).build();
	}

	/**
	 * {@inheritDoc} &lt;cred_type:identity;secret&gt; in the given domain. Without a secret null is returned.
	 */
	@Override
	public DOFCredentials createCredentials(String format, DOFObjectID.Domain domain) throws Exception {
		List<String> parts = split(format);
		String[] head = parts.get(0).split(":", 2);
		// The colon is checked before the secret, so "<2>" throws while "<2:[3:a@b]>" returns
		// null.
		if (head.length != 2)
			throw new FormatException("Credential type must be delimited by a :");
		if (parts.size() == 1)
			return null;
		int type = readNumber(head[0]);
		DOFObjectID.Authentication identity = DOFObjectID.Authentication.create(readOID(head[1]));
		// The parts after the first are joined back together, so a secret with top-level
		// semicolons stays whole. For example, "<2:[3:x];a;b>" gives the secret "a;b". Backslashes
		// are not removed.
		String secret = String.join(";", parts.subList(1, parts.size()));
		if (type == 1) {
			byte[] key = readHex(secret);
			// 32 bytes is 64 hex digits between the braces.
			if (key.length != 32)
				throw new FormatException("Key must be 32 bytes.");
			// A null domain selects the create overload that takes no domain.
			return (domain == null) ? DOFCredentials.Key.create(identity, key) : DOFCredentials.Key.create(domain, identity, key);
		}
		if (type == 2)
			return (domain == null) ? DOFCredentials.Password.create(identity, secret) : DOFCredentials.Password.create(domain, identity, secret);
		throw new FormatException("Unknown credential type: " + type);
	}

	/**
	 * {@inheritDoc} &lt;heartBeatPeriod;maxKEKPeriod;minKEKPeriod;{securityMode}&gt;.
	 */
	@Override
	public DOFAuthenticator.SecureGroupNode.GroupConfig createGroupConfig(String format) throws Exception {
		List<String> parts = split(format);
		if (parts.size() != 4)
			throw new FormatException("Group config must hold four values.");
		// The text gives the values in the order heartbeat;max;min;mode, but create receives them
		// as mode, part 0, part 2, part 1. So "<5;64;50;{..}>" passes 5, then 50, then 64 after
		// the mode.
		return DOFAuthenticator.SecureGroupNode.GroupConfig.create(readHex(parts.get(3)), readNumber(parts.get(0)), readNumber(parts.get(2)), readNumber(parts.get(1)));
	}

	/** {@inheritDoc} */
	@Override
	public String getPermissionHelpMessage() {
		StringBuilder sb = new StringBuilder();
		sb.append("-- DefaultFactory --\n\n");
		sb.append("<type> or <type:field;field;...>\n\n");
		sb.append("A field is * for any value, or a format or hex object ID.\n\n");
		sb.append("Examples:\n\n");
		sb.append("<128>\n");
		sb.append("<5:*>\n");
		sb.append("<1:*;*;*;*>\n");
		return sb.toString();
	}

	/** {@inheritDoc} */
	@Override
	public String getCredentialsHelpMessage() {
		StringBuilder sb = new StringBuilder();
		sb.append("-- DefaultFactory --\n\n");
		sb.append("<cred_type:identity;secret>\n\n");
		sb.append("cred_type 1 is a key, given as 64 hex digits in {}; 2 is a password, given as\n");
		sb.append("plain text. The identity is a format or hex object ID.\n\n");
		sb.append("Examples:\n\n");
		sb.append("<1:[3:001@test.com];{0000000000000000000000000000000000000000000000000000000000000000}>\n");
		sb.append("<2:[3:001@test.com];mypass>\n");
		return sb.toString();
	}

	/** {@inheritDoc} */
	@Override
	public String getGroupConfigHelpMessage() {
		StringBuilder sb = new StringBuilder();
		sb.append("-- DefaultFactory --\n\n");
		sb.append("<heartBeatPeriod;maxKEKPeriod;minKEKPeriod;{securityMode}>\n\n");
		sb.append("The periods are whole numbers; the security mode is hex.\n\n");
		sb.append("Examples:\n\n");
		sb.append("<5;64;50;{026001030101C9}>\n");
		return sb.toString();
	}

	/**
	 * Writes a permission in the form createPermissions reads.
	 *
	 * @param permission The permission.
	 * @return The permission as &lt;type&gt; or &lt;type:field;field;...&gt;.
	 */
	public static String toString(DOFPermission permission) {
		StringBuilder sb = new StringBuilder("<").append(permission.getPermissionType());
		List<DOFObjectID> fields = permission.getFields();
		// The first field follows a colon and the others follow semicolons, and a null field is
		// written as *. This mirrors what createPermissions reads.
		for (int x = 0; x < fields.size(); ++x)
			sb.append(x == 0 ? ':' : ';').append(fields.get(x) == null ? "*" : fields.get(x).toStandardString());
		return sb.append('>').toString();
	}

	/**
	 * Splits the text between &lt; and &gt; at each ; outside an object ID or hex value.
	 */
	private static List<String> split(String format) throws FormatException {
		if (format.length() < 2 || !format.startsWith("<") || !format.endsWith(">"))
			throw new FormatException("Format must begin with < and end with >");
		List<String> parts = new ArrayList<String>();
		int depth = 0;
		int start = 1;
		// The loop skips the enclosing < and >. depth counts open [ and { brackets, so a semicolon
		// inside an object ID or hex value does not split. A backslash skips the next character
		// but leaves it in the part.
		for (int x = 1; x < format.length() - 1; ++x) {
			char c = format.charAt(x);
			if (c == '\\') ++x;
			else if (c == '[' || c == '{') ++depth;
			else if (c == ']' || c == '}') --depth;
			else if (c == ';' && depth == 0) {
				parts.add(format.substring(start, x));
				start = x + 1;
			}
		}
		// The last part is always added, so "<>" yields one empty part and "<a;>" ends with an
		// empty part.
		parts.add(format.substring(start, format.length() - 1));
		return parts;
	}

	private static int readNumber(String value) throws FormatException {
		try {
			// parseInt accepts a leading sign and any value in int range. Anything else becomes a
			// FormatException that names the value.
			return Integer.parseInt(value);
		}
		catch (NumberFormatException ex) {
			throw new FormatException("Invalid number: " + value);
		}
	}

	private static byte[] readHex(String value) throws FormatException {
		// Only text wrapped in {} has its braces removed; the hex digits inside are then checked
		// and converted.
		String hex = value.startsWith("{") && value.endsWith("}") ? value.substring(1, value.length() - 1) : "";
		if (!DOFUtil.isValidHexString(hex))
			throw new FormatException("Invalid hex value (expected {hex}): " + value);
		return DOFUtil.hexStringToBytes(hex);
	}

	private static DOFObjectID readOID(String value) throws FormatException {
		// A leading [ selects the textual object ID form; anything else must be hex in braces,
		// read as the ID's bytes.
		return value.startsWith("[") ? DOFObjectID.create(value) : DOFObjectID.create(readHex(value));
	}
}
