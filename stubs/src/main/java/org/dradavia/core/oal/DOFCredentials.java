/*
 * Stand-in for the framework's object access layer (org.dradavia.core.oal): credentials are a
 * type (1 key, 2 password), a domain, an identity and a secret. Their private storage, what a
 * storage keeps for them, is the key itself or a SHA-256 of identity, ':' and password. The byte
 * form is this stand-in's own.
 */
package org.dradavia.core.oal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Credentials are written as a short type, then three blocks, each a two-byte length followed by
 * its bytes: the domain ID, the identity and the secret. create reads them back in the same order
 * and rejects leftover bytes, so the output of getBytes turns back into equal parts. The type then
 * chooses Key or Password, and any other type is refused.
 */
public abstract class DOFCredentials {

	private final short type;
	private final DOFObjectID.Domain domainID;
	private final DOFObjectID.Authentication identity;
	protected final byte[] secret;

	private DOFCredentials(short type, DOFObjectID.Domain domainID, DOFObjectID.Authentication identity, byte[] secret) {
		this.type = type;
		this.domainID = domainID;
		this.identity = identity;
		this.secret = secret.clone();
	}

	public static DOFCredentials create(byte[] bytes) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
			short type = in.readShort();
			DOFObjectID.Domain domainID = DOFObjectID.Domain.create(DOFObjectID.create(DOFObjectID.readBlock(in)));
			DOFObjectID.Authentication identity = DOFObjectID.Authentication.create(DOFObjectID.create(DOFObjectID.readBlock(in)));
			byte[] secret = DOFObjectID.readBlock(in);
			if (in.available() != 0) throw new IllegalArgumentException("Trailing bytes in credentials.");
			if (type == 1) return new Key(domainID, identity, secret);
			if (type == 2) return new Password(domainID, identity, new String(secret, StandardCharsets.UTF_8));
			throw new IllegalArgumentException("Unknown credential type: " + type);
		}
		catch (IOException ex) {
			throw new IllegalArgumentException("Invalid credential bytes.", ex);
		}
	}

	public byte[] getBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeShort(type);
			DOFObjectID.writeBlock(out, domainID.getBytes());
			DOFObjectID.writeBlock(out, identity.getBytes());
			DOFObjectID.writeBlock(out, secret);
		}
		catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
		return bytes.toByteArray();
	}

	public short getType() {
		return type;
	}

	public DOFObjectID.Domain getDomainID() {
		return domainID;
	}

	public DOFObjectID.Authentication getIdentity() {
		return identity;
	}

	/** What a storage keeps for these credentials. */
	public abstract byte[] getPrivateStorage();

	public static class Key extends DOFCredentials {
		private Key(DOFObjectID.Domain domainID, DOFObjectID.Authentication identity, byte[] key) {
			super((short) 1, domainID, identity, key);
		}

		public static Key create(DOFObjectID.Domain domainID, DOFObjectID.Authentication identity, byte[] key) {
			return new Key(domainID, identity, key);
		}

		public static Key create(DOFObjectID.Authentication identity, byte[] key) {
			return new Key(DOFObjectID.Domain.BROADCAST, identity, key);
		}

		@Override
		public byte[] getPrivateStorage() {
			return secret.clone();
		}
	}

	public static class Password extends DOFCredentials {
		private Password(DOFObjectID.Domain domainID, DOFObjectID.Authentication identity, String password) {
			super((short) 2, domainID, identity, password.getBytes(StandardCharsets.UTF_8));
		}

		public static Password create(DOFObjectID.Domain domainID, DOFObjectID.Authentication identity, String password) {
			return new Password(domainID, identity, password);
		}

		public static Password create(DOFObjectID.Authentication identity, String password) {
			return new Password(DOFObjectID.Domain.BROADCAST, identity, password);
		}

		@Override
		public byte[] getPrivateStorage() {
			try {
				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				digest.update((getIdentity().toStandardString() + ":").getBytes(StandardCharsets.UTF_8));
				return digest.digest(secret);
			}
			catch (NoSuchAlgorithmException ex) {
				throw new IllegalStateException(ex);
			}
		}
	}
}
