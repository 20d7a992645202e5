/*
 * Parses a credential string of the form <type:identity> and builds DOF credentials whose secret
 * is generated here rather than supplied: a 12-character random password for type 2 or a session
 * key for type 1. Parsing is recursive descent over one shared CharStack cursor. Each read helper
 * consumes its own tokens and leaves the cursor on the next delimiter, which the caller checks and
 * pops. Numbers may be decimal or {hex}, and identities may be format OIDs [class:field(avps)] or
 * {hex} OIDs. Interface-ID and binding-attribute readers use the same token grammar.
 */
package org.dradavia.core.domain.credgen;

import java.security.SecureRandom;
import java.util.ArrayList;

import org.dradavia.core.domain.format.CredentialFactory;
import org.dradavia.core.domain.format.DefaultFactory.FormatException;
import org.dradavia.core.oal.DOFAuthenticator;
import org.dradavia.core.oal.DOFCredentials;
import org.dradavia.core.oal.DOFInterfaceID;
import org.dradavia.core.oal.DOFObjectID;
import org.dradavia.core.oal.DOFObjectID.Domain;
import org.dradavia.core.oal.DOFUtil;

/**
 * This credential factory creates credentials with a randomly generated password or key.
 */
public class SecretGenFactory implements CredentialFactory
{
	/**
	 * Upper bound for a format OID class, equal to 2^30 - 1.
	 */
	private static final int MAX_OID_CLASS = 1073741823;



	/**
	 * Create credentials from a specified String. The format of the credentials argument is:<br><br>
	 * <code>&lt;cred_type:identity&gt;</code><br><br>
	 * The identity can be specified using a format object ID or a hex object ID.
	 * See {@link #getCredentialsHelpMessage()} for more information.<br><br>
	 * @param credentials The string to parse credentials from
	 * @param remoteObjectDomain The object domain of the remote object
	 * @return The created credentials
	 * @throws Exception if an error occurs while parsing credentials.
	 */
	@Override
	public DOFCredentials createCredentials(String credentials, Domain remoteObjectDomain) throws Exception
	{
		// Example:
		// <cred_type:identity>
		// cred_type = secret type. 1 = key, 2 = password
		// identity = identity of client. Can be a format OID or a hex OID

		CharStack cs = new CharStack(credentials);

		// Leading flag.
		if (cs.pop() != '<')
			throw new FormatException("Credential format must begin with <");

		// Credential type
		long credType = readValue(cs);

		// Values are checked against Short.MAX_VALUE before narrowing so the cast cannot wrap; for
		// example 40000 is rejected here instead of becoming a negative short.
		if (credType > Short.MAX_VALUE)
			throw new FormatException("Invalid credential type: "+credType);
		short type = (short)credType;

		// Delimiter.
		if (cs.pop() != ':')
			throw new FormatException("Credential must be delimited by a :");
		// Identity
		DOFObjectID.Authentication id = DOFObjectID.Authentication.create(readOID(cs));

		// Closing flag.
		if (cs.pop() != '>')
			throw new FormatException("Secret can not be specified.");

		// Create the credential.
		if (type == 2)
		{
			// Password.
			String password = createRandomPassword(12);
			// A null remote domain selects the create overload that takes no domain.
			return (remoteObjectDomain == null) ? DOFCredentials.Password.create(id, password) : DOFCredentials.Password.create(remoteObjectDomain, id, password);
		}
		else if (type == 1)
		{
			byte sessionKey[] = DOFAuthenticator.createSessionKey();
			// For the key type the generated session key is the secret; as with passwords, a null
			// domain picks the overload without one.
			return (remoteObjectDomain == null) ? DOFCredentials.Key.create(id, sessionKey) : DOFCredentials.Key.create(remoteObjectDomain, id, sessionKey);
		}
		// Reached by any type other than 1 or 2, for example <3:[3:x]>.
		throw new FormatException("Unknown credential type: "+type);
	}
	/**
	 * Each character is drawn independently from SecureRandom, so every position has 93 possible
	 * values; a draw of 0 gives '!' and a draw of 92 gives '}'.
	 */
	private static String createRandomPassword(int length)
	{
	    SecureRandom r = new SecureRandom();
	    StringBuilder sb = new StringBuilder(length);
	    for (int i=0; i < length; i++)
	    {
	    	// Printable characters '!' through '}'.
	    	sb.append((char)(r.nextInt(93) + 33));
	    }
    	return sb.toString();
	}


	/**
	 * Returns an instructive message for the CLI interface that describes how to enter credentials using this factory.
	 * @return A message to display to the user to describe how to enter credentials.
	 */
	@Override
	public String getCredentialsHelpMessage()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("-- SecretGenFactory --\n\n");
		sb.append("<cred_type:identity>\n\n");
		sb.append("A secret will be automatically generated.\n\n");
		sb.append("Examples:\n\n");
		sb.append("<1:[3:001@test.com]>\n");
		sb.append("<2:[3:001@test.com]>\n");
		return sb.toString();
	}



	/**
	 * Peeks without consuming so the chosen reader can check the opening bracket itself.
	 */
	static DOFObjectID readOID(CharStack cs) throws FormatException
	{
		char c = cs.peek();
		if (c == '[')
			return readFormatOID(cs);
		if (c == '{')
			return readHexOID(cs);
		throw new FormatException("String is not hex or a format OID.");
	}
	static DOFObjectID readHexOID(CharStack cs) throws FormatException
	{
		return DOFObjectID.create(readHex(cs));
	}
	static DOFObjectID readFormatOID(CharStack cs) throws FormatException
	{
		// Leading flag.
		if (cs.peek() != '[')
			throw new FormatException("Format OID must start with a [");
		cs.pop(); // Remove flag.


		// OID Class
		long tmp_class = readValue(cs);

		// The lower bound matters because a hex value such as {-1} can parse as negative.
		if (tmp_class > MAX_OID_CLASS || tmp_class < 0)
			throw new FormatException("ID Class must be positive and less than DOFObjectID.MAX_CLASS");
		int oid_class = (int)tmp_class;


		// Delimiter.
		if (cs.peek() != ':')
			throw new FormatException("Format OID must be delimited with a :");
		cs.pop();


		// OID field
		byte oid_id[] = readOIDField(cs);


		// AVP list.
		ArrayList<DOFObjectID.Attribute> avps = null;
		// The attribute list is optional; when it is absent, null is passed to DOFObjectID.create.
		if (cs.peek() == '(')
			avps = readAVPList(cs);


		// Closing flag.
		if (cs.peek() != ']')
			throw new FormatException("Format OID must end with a ]");
		cs.pop();


		return DOFObjectID.create(oid_class, oid_id, avps);
	}

	static DOFInterfaceID readIID(String iid) throws FormatException
	{
		return readIID(new CharStack(iid));
	}
	static DOFInterfaceID readIID(CharStack cs) throws FormatException
	{
		char c = cs.peek();
		if (c == '[')
			return readFormatIID(cs);
		if (c == '{')
			return readHexIID(cs);
		throw new FormatException("String is not hex or a format IID.");
	}
	static DOFInterfaceID readHexIID(CharStack cs) throws FormatException
	{
		return DOFInterfaceID.create(readHex(cs));
	}
	/**
	 * Reads [registry:identifier]; the registry must be 0 to 63 so it fits a byte, and the
	 * identifier is kept as a long because its range runs to 4294967295, the unsigned 32-bit
	 * maximum.
	 */
	static DOFInterfaceID readFormatIID(CharStack cs) throws FormatException
	{
		// Leading flag.
		if (cs.peek() != '[')
			throw new FormatException("Format IID must start with a [");
		cs.pop();

		// Registry
		long tmp_reg = readValue(cs);
		if (tmp_reg > 63L || tmp_reg < 0)
			throw new FormatException("Registry must be positive and no more than DOFInterfaceID.MAX_REGISTRY");
		byte reg = (byte)tmp_reg;

		// Delimiter.
		if (cs.peek() != ':')
			throw new FormatException("Format IID must be delimited with a :");
		cs.pop();

		// Identifier.
		long ident = readValue(cs);
		if (ident > 4294967295L || ident < 0)
			throw new FormatException("Identifier must be positive and no more than DOFInterfaceID.MAX_IDENTIFIER");

		// Closing flag.
		if (cs.peek() != ']')
			throw new FormatException("Format IID must end with a ]");
		cs.pop();

		return DOFInterfaceID.create(reg, ident);
	}

	/**
	 * A value is either a run of decimal digits or a braced hex number; "12" gives 12 and "{1F}"
	 * gives 31.
	 */
	static long readValue(CharStack cs) throws FormatException
	{
		// Is hex?
		if (cs.peek() == '{')
			return readHexNumber(cs);
		else
			return readAsciiNumber(cs);
	}
	/**
	 * An ASCII field stops at ']' or '(' so the closing bracket or an attribute list ends it
	 * without being consumed.
	 */
	static byte[] readOIDField(CharStack cs) throws FormatException
	{
		// Is hex?
		if (cs.peek() == '{')
			return readHex(cs);
		else
			return readAscii(cs, new char[]{']', '('});
	}
	/**
	 * An ASCII attribute field stops at ')' or '|', the attribute closer and the separator.
	 */
	static byte[] readAVPField(CharStack cs) throws FormatException
	{
		// Is hex?
		if (cs.peek() == '{')
			return readHex(cs);
		else
			return readAscii(cs, new char[]{')', '|'});
	}
	/**
	 * At least one attribute is required. readAvp leaves a '|' unconsumed, so the next call takes
	 * it as its own leading flag; for example (1:a|2:b) yields two attributes, and only the final
	 * ')' is popped.
	 */
	static ArrayList<DOFObjectID.Attribute> readAVPList(CharStack cs) throws FormatException
	{
		ArrayList<DOFObjectID.Attribute> avps = new ArrayList<DOFObjectID.Attribute>();

		avps.add(readAvp(cs));
		while (cs.peek() == '|')
			avps.add(readAvp(cs));

		return avps;
	}
	/**
	 * Accepts (type) or (type:field); the type-only form gives a BindingAttribute with no
	 * attribute.
	 */
	static BindingAttribute readBindingAttribute(CharStack cs) throws FormatException
	{
		// Leading flag.
		if (cs.peek() != '(')
			throw new FormatException("Attribute must start with a (");
		cs.pop();


		// Type
		long tmp_type = readValue(cs);
		if (tmp_type > Byte.MAX_VALUE)
			throw new FormatException("Attribute type is too large: "+tmp_type);
		byte type = (byte)tmp_type;


		BindingAttribute ba = null;
		if (cs.peek() == ')')
		{
			// No attribute field, just the type.
			ba = new BindingAttribute(type);
		}
		else // Attribute id field.
		{
			// Delimiter.
			if (cs.peek() != ':')
				throw new FormatException("Attribute must be delimited with a :");
			cs.pop();


			// AVP field
			byte id[];
			// A nested format OID is parsed fully and its encoded bytes become the field value.
			if (cs.peek() == '[')
				id = readFormatOID(cs).getBytes();
			else
				id = readAVPField(cs);

			DOFObjectID.Attribute a = DOFObjectID.Attribute.create(type, id);
			ba = new BindingAttribute(a);
		}


		// Closing flag.
		if (cs.peek() != ')')
			throw new FormatException("Attribute must end with a )");
		cs.pop();


		return ba;
	}
	static DOFObjectID.Attribute readAvp(CharStack cs) throws FormatException
	{
		// Leading flag.
		char c = cs.peek();
		if (c != '(' && c != '|')
			throw new FormatException("AVP must start with a ( or |");
		cs.pop(); // Pop off flag.


		// Type
		long tmp_type = readValue(cs);
		if (tmp_type > Byte.MAX_VALUE || tmp_type < 0)
			throw new FormatException("Attribute identifier must be positive and no more than DOFObjectID.Attribute.MAX_IDENTIFIER");
		byte type = (byte)tmp_type;


		// Delimiter.
		if (cs.peek() != ':')
			throw new FormatException("AVP must be delimited with a :");
		cs.pop();


		// AVP field
		byte id[];
		if (cs.peek() == '[')
			id = readFormatOID(cs).getBytes();
		else
			id = readAVPField(cs);


		// A '|' terminator is deliberately not popped so readAVPList can see it and continue.
		char term = cs.peek();
		if (term != ')' && term != '|')
			throw new FormatException("AVP must end with a ) or |");
		if (term == ')')
			cs.pop();

		return DOFObjectID.Attribute.create(type, id);
	}
	/**
	 * Consumes only leading digits. If there are none, or the digits overflow a long, parseLong
	 * fails and the error is rethrown as NumberFormatException rather than FormatException.
	 */
	static long readAsciiNumber(CharStack cs) throws FormatException
	{
		StringBuilder sb = new StringBuilder();
		while (cs.peek() >= '0' && cs.peek() <= '9')
			sb.append(cs.pop());

		try
		{
			return Long.parseLong(sb.toString());
		}
		catch (Exception e)
		{
			throw new NumberFormatException("Invalid number format: "+e.getMessage());
		}
	}
	/**
	 * Everything between the braces goes to parseLong in radix 16 without per-character checks. If
	 * '}' is missing, the loop reaches the end, where pop throws "Unexpected end of string."
	 */
	static long readHexNumber(CharStack cs) throws FormatException
	{
		// Leading.
		if (cs.peek() != '{')
			throw new FormatException("Hex number must start with a {");
		cs.pop(); // Remove leading {.

		// Read.
		StringBuilder sb = new StringBuilder();
		while (cs.peek() != '}')
			sb.append(cs.pop());

		// Trailing.
		cs.pop(); // Remove trailing }.

		// Parse.
		return Long.parseLong(sb.toString(), 16);
	}
	/**
	 * Unlike readHexNumber, each character is checked, so {0A1B} passes "0A1B" to hexStringToBytes
	 * while {0G} fails at 'G'.
	 */
	static byte[] readHex(CharStack cs) throws FormatException
	{
		// Leading.
		if (cs.pop() != '{')
			throw new FormatException("Hex OID must start with a {");

		// Read.
		StringBuilder sb = new StringBuilder();
		while (cs.peek() != '}')
		{
			if (!isValidHex(cs.peek()))
				throw new FormatException("Illegal hex char: "+cs.peek());
			sb.append(cs.pop());
		}


		// Trailing.
		cs.pop(); // Remove trailing }.


		return DOFUtil.hexStringToBytes(sb.toString());
	}
	static boolean isValidHex(char c)
	{
		// Zero-to-Nine
		if (c >= '0' && c <= '9')
			return true;


		// A-F
		if (c >= 'A' && c <= 'F')
			return true;


		// a-f
		if (c >= 'a' && c <= 'f')
			return true;


		return false;
	}
	/**
	 * A backslash lets one reserved character appear in a field, so a\|b reads as "a|b". The
	 * terminator that ends the loop stays on the stack for the caller.
	 */
	static byte[] readAscii(CharStack cs, char terminators[]) throws FormatException
	{
		// Create the terminators list.
		ArrayList<Character> terms = new ArrayList<Character>();
		for (char t : terminators)
			terms.add(t);


		// Read string.
		StringBuilder sb = new StringBuilder();


		// Past the end of input, peek returns char 0, which is never a terminator, so the loop
		// continues and pop throws the end-of-string error.
		char c = cs.peek();
		while (!terms.contains(c))
		{
			c = cs.pop();
			if (!isValidAscii(c))
				throw new IllegalArgumentException("Illegal ascii char: "+c);

			if (c != '\\')
				sb.append(c);
			else
			{
				// Escaped char.
				c = cs.pop();
				// Only the characters listed in isEscapedAscii may follow a backslash; a pair such
				// as \n is rejected.
				if (!isEscapedAscii(c))
					throw new IllegalArgumentException("Illegal escaped ascii char: "+c);
				sb.append(c);
			}


			c = cs.peek();
		}


		return DOFUtil.asciiStringToBytes(sb.toString());
	}
	/**
	 * Accepts printable ASCII codes 32 through 126.
	 */
	static boolean isValidAscii(char c)
	{
		// Space to ~
		return (c >= (char)32 && c <= (char)126);
	}
	static boolean isEscapedAscii(char c)
	{
		// (, ), [, \, ], {, |, }
		switch (c)
		{
			case '(':
			case ')':
			case '[':
			case '\\':
			case ']':
			case '{':
			case '|':
			case '}':
				return true;
		}
		return false;
	}



	/**
	 * A forward-only cursor over the input string. peek never consumes and returns char 0 past the
	 * end, while pop advances and throws FormatException at the end.
	 */
	static class CharStack
	{
		private final String cs;
		private int i = 0;
		public CharStack(String str){cs = str;}

		public char peek()
		{
			try
			{
				return cs.charAt(i);
			}
			catch (Exception e)
			{
				return (char)0;
			}
		}
		public char pop() throws FormatException {if (isEnd()) throw new FormatException("Unexpected end of string."); return cs.charAt(i++);}
		public boolean isEnd(){return i >= cs.length();}
	}



	/**
	 * Holds the type in every case; attribute is null when only a type was given.
	 */
	static class BindingAttribute
	{
		public final byte type;
		public final DOFObjectID.Attribute attribute;

		BindingAttribute(byte type)
		{
			this.type = type;
			this.attribute = null;
		}
		BindingAttribute(DOFObjectID.Attribute attribute)
		{
			// Copies the type from the attribute so both constructors fill the type field.
			this.type = attribute.getType();
			this.attribute = attribute;
		}
	}

}
