/*
 * Stand-in for the framework's object access layer (org.dradavia.core.oal.security): a
 * permission is a type number and a list of fields, each a wildcard (null) or an object ID. The
 * byte form is this stand-in's own.
 */
package org.dradavia.core.oal.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dradavia.core.oal.DOFObjectID;

public class DOFPermission {

	private final int permissionType;
	private final List<DOFObjectID> fields;

	public DOFPermission(int permissionType, List<DOFObjectID> fields) {
		this.permissionType = permissionType;
		this.fields = Collections.unmodifiableList(new ArrayList<DOFObjectID>(fields));
	}

	public static DOFPermission create(byte[] bytes) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
			int permissionType = in.readInt();
			List<DOFObjectID> fields = new ArrayList<DOFObjectID>();
			for (int count = in.readUnsignedByte(); count > 0; --count) {
				byte[] field = new byte[in.readUnsignedShort()];
				in.readFully(field);
				fields.add(field.length == 0 ? null : DOFObjectID.create(field));
			}
			if (in.available() != 0) throw new IllegalArgumentException("Trailing bytes in permission.");
			return new DOFPermission(permissionType, fields);
		}
		catch (IOException ex) {
			throw new IllegalArgumentException("Invalid permission bytes.", ex);
		}
	}

	public byte[] getBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(permissionType);
			out.writeByte(fields.size());
			for (DOFObjectID field : fields) {
				byte[] fieldBytes = (field == null) ? new byte[0] : field.getBytes();
				out.writeShort(fieldBytes.length);
				out.write(fieldBytes);
			}
		}
		catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
		return bytes.toByteArray();
	}

	public int getPermissionType() {
		return permissionType;
	}

	/** The fields; a null field is a wildcard. */
	public List<DOFObjectID> getFields() {
		return fields;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof DOFPermission && permissionType == ((DOFPermission) other).permissionType && fields.equals(((DOFPermission) other).fields);
	}

	@Override
	public int hashCode() {
		return 31 * permissionType + fields.hashCode();
	}

	public static class Requestor extends DOFPermission {
		public Requestor() {
			super(128, Collections.<DOFObjectID>emptyList());
		}
	}

	public static class ActAsAny extends DOFPermission {
		public ActAsAny() {
			super(129, Collections.<DOFObjectID>emptyList());
		}
	}

	public static class Provider extends DOFPermission {
		public Provider() {
			super(130, Collections.<DOFObjectID>emptyList());
		}
	}
}
