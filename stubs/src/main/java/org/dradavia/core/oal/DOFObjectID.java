/*
 * Stand-in for the framework's object access layer (org.dradavia.core.oal): an object ID is a
 * class number, id bytes and optional attributes. The standard form is [class:id(type:value|...)]
 * with the id as printable ASCII (\ escapes for ()[]\{|}) or as {hex}. The byte form is this
 * stand-in's own.
 */
package org.dradavia.core.oal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Two object IDs are equal when their class, id bytes and attribute list match. getBytes writes an
 * int class, the id block, a one-byte attribute count and then a type byte and value block for
 * each attribute, and create(byte[]) reads them back in that order. Parser walks the standard form
 * with one shared index. An attribute value that starts with '[' is parsed as a nested object ID
 * and stored as that ID's byte form. toStandardString prints an id or value as text, escaping the
 * listed characters, until it meets a byte outside 32 to 126, and then prints the whole value as
 * {hex}.
 */
public class DOFObjectID {

	private static final String ESCAPED = "()[]\\{|}";

	private final int idClass;
	private final byte[] id;
	private final List<Attribute> attributes;

	private DOFObjectID(int idClass, byte[] id, List<Attribute> attributes) {
		this.idClass = idClass;
		this.id = id.clone();
		this.attributes = (attributes == null) ? Collections.<Attribute>emptyList() : new ArrayList<Attribute>(attributes);
	}

	protected DOFObjectID(DOFObjectID oid) {
		this(oid.idClass, oid.id, oid.attributes);
	}

	public static DOFObjectID create(int idClass, byte[] id, List<Attribute> attributes) {
		return new DOFObjectID(idClass, id, attributes);
	}

	public static DOFObjectID create(String standard) {
		Parser parser = new Parser(standard);
		DOFObjectID oid = parser.oid();
		if (parser.peek() != 0) throw new IllegalArgumentException("Invalid object ID: " + standard);
		return oid;
	}

	public static DOFObjectID create(byte[] bytes) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
			int idClass = in.readInt();
			byte[] id = readBlock(in);
			List<Attribute> attributes = new ArrayList<Attribute>();
			for (int count = in.readUnsignedByte(); count > 0; --count)
				attributes.add(Attribute.create(in.readByte(), readBlock(in)));
			if (in.available() != 0) throw new IllegalArgumentException("Trailing bytes in object ID.");
			return new DOFObjectID(idClass, id, attributes);
		}
		catch (IOException ex) {
			throw new IllegalArgumentException("Invalid object ID bytes.", ex);
		}
	}

	public byte[] getBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(idClass);
			writeBlock(out, id);
			out.writeByte(attributes.size());
			for (Attribute attribute : attributes) {
				out.writeByte(attribute.type);
				writeBlock(out, attribute.value);
			}
		}
		catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
		return bytes.toByteArray();
	}

	public boolean isBroadcast() {
		return idClass == 0 && id.length == 0 && attributes.isEmpty();
	}

	public String toStandardString() {
		StringBuilder sb = new StringBuilder("[").append(idClass).append(':').append(format(id));
		for (int x = 0; x < attributes.size(); ++x)
			sb.append(x == 0 ? '(' : '|').append(attributes.get(x).type).append(':').append(format(attributes.get(x).value));
		if (!attributes.isEmpty()) sb.append(')');
		return sb.append(']').toString();
	}

	@Override
	public String toString() {
		return toStandardString();
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof DOFObjectID)) return false;
		DOFObjectID oid = (DOFObjectID) other;
		return idClass == oid.idClass && Arrays.equals(id, oid.id) && attributes.equals(oid.attributes);
	}

	@Override
	public int hashCode() {
		return 31 * (31 * idClass + Arrays.hashCode(id)) + attributes.hashCode();
	}

	private static String format(byte[] value) {
		StringBuilder sb = new StringBuilder();
		for (byte b : value) {
			if (b < 32 || b > 126) return "{" + DOFUtil.bytesToHexString(value) + "}";
			if (ESCAPED.indexOf(b) >= 0) sb.append('\\');
			sb.append((char) b);
		}
		return sb.toString();
	}

	static byte[] readBlock(DataInputStream in) throws IOException {
		byte[] block = new byte[in.readUnsignedShort()];
		in.readFully(block);
		return block;
	}

	static void writeBlock(DataOutputStream out, byte[] block) throws IOException {
		out.writeShort(block.length);
		out.write(block);
	}

	/** Reads the standard form. */
	private static class Parser {
		private final String text;
		private int index = 0;

		private Parser(String text) {
			this.text = text;
		}

		private char peek() {
			return index < text.length() ? text.charAt(index) : 0;
		}

		private char next() {
			if (index >= text.length()) throw new IllegalArgumentException("Unexpected end of object ID: " + text);
			return text.charAt(index++);
		}

		private void expect(char c) {
			if (next() != c) throw new IllegalArgumentException("Expected '" + c + "' in object ID: " + text);
		}

		private int number() {
			int start = index;
			while (Character.isDigit(peek())) ++index;
			if (start == index) throw new IllegalArgumentException("Expected a number in object ID: " + text);
			return Integer.parseInt(text.substring(start, index));
		}

		private DOFObjectID oid() {
			expect('[');
			int idClass = number();
			expect(':');
			byte[] id = value("](");
			List<Attribute> attributes = new ArrayList<Attribute>();
			if (peek() == '(') {
				do {
					next();
					int type = number();
					if (type > Byte.MAX_VALUE) throw new IllegalArgumentException("Attribute type is too large: " + type);
					expect(':');
					attributes.add(Attribute.create((byte) type, peek() == '[' ? oid().getBytes() : value(")|")));
				} while (peek() == '|');
				expect(')');
			}
			expect(']');
			return new DOFObjectID(idClass, id, attributes);
		}

		private byte[] value(String terminators) {
			if (peek() == '{') {
				next();
				int start = index;
				while (next() != '}');
				String hex = text.substring(start, index - 1);
				if (!DOFUtil.isValidHexString(hex)) throw new IllegalArgumentException("Invalid hex in object ID: " + text);
				return DOFUtil.hexStringToBytes(hex);
			}
			StringBuilder sb = new StringBuilder();
			while (terminators.indexOf(peek()) < 0) {
				char c = next();
				if (c == '\\') c = next();
				if (c < 32 || c > 126) throw new IllegalArgumentException("Invalid character in object ID: " + text);
				sb.append(c);
			}
			return DOFUtil.asciiStringToBytes(sb.toString());
		}
	}

	public static class Domain extends DOFObjectID {
		public static final Domain BROADCAST = new Domain(DOFObjectID.create(0, new byte[0], null));

		private Domain(DOFObjectID oid) {
			super(oid);
		}

		public static Domain create(String standard) {
			return new Domain(DOFObjectID.create(standard));
		}

		public static Domain create(DOFObjectID oid) {
			return new Domain(oid);
		}
	}

	public static class Authentication extends DOFObjectID {
		private Authentication(DOFObjectID oid) {
			super(oid);
		}

		public static Authentication create(String standard) {
			return new Authentication(DOFObjectID.create(standard));
		}

		public static Authentication create(DOFObjectID oid) {
			return new Authentication(oid);
		}
	}

	public static class Attribute {
		private final byte type;
		private final byte[] value;

		private Attribute(byte type, byte[] value) {
			this.type = type;
			this.value = value.clone();
		}

		public static Attribute create(byte type, byte[] value) {
			return new Attribute(type, value);
		}

		public byte getType() {
			return type;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof Attribute && type == ((Attribute) other).type && Arrays.equals(value, ((Attribute) other).value);
		}

		@Override
		public int hashCode() {
			return 31 * type + Arrays.hashCode(value);
		}
	}
}
