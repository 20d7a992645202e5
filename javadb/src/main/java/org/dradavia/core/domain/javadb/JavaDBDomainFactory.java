package org.dradavia.core.domain.javadb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.dradavia.core.domain.DomainAuthenticator;
import org.dradavia.core.domain.DomainFactory;
import org.dradavia.core.domain.DomainManager;
import org.dradavia.core.domain.EnterpriseDomainManager;
import org.dradavia.core.oal.DOFObjectID.Domain;

/**
 * Creates embedded/socket JavaDB domain objects.
 *
 */
public class JavaDBDomainFactory implements DomainFactory {
	/**
	 * The user environment variable.
	 */
	public static final String ENV_USER = "JAVADB_USER";

	/**
	 * The password environment variable.
	 */
	public static final String ENV_PASSWORD = "JAVADB_PASSWORD";
	
	/**
	 * The flag indicating the storage type.
	 */
	public static final String FLAG_STORAGE = "--javadb";
	
	/**
	 * The flag indicating connections should not be encrypted.
	 */
	public static final String FLAG_NOENCRYPT = "--noencrypt";
	
	/**
	 * The flag indicating input should not be prompted for.
	 */
	public static final String FLAG_NOPROMPT = "--noprompt";
	
	/**
	 * Argument which specifies the hostname/IP address.
	 */
	public static final String ARG_HOST = "--host";
	
	/**
	 * Argument which specifies the port.
	 */
	public static final String ARG_PORT = "--port";
	
	/**
	 * Argument which specifies the database name.
	 */
	public static final String ARG_DB = "--db";

	/**
	 * Argument which specifies an explicit JDBC URL (overrides host/port/db)
	 */
	public static final String ARG_URL = "--url";

	/**
	 * Argument which specifies a username for the database. 
	 */
	public static final String ARG_USER = "--user";
	
	/**
	 * Argument which specifies a password for the database. 
	 */
	public static final String ARG_PASSWORD = "--password";
	
	/**
	 * Argument which specifies the minimum connection pool size.
	 */
	public static final String ARG_POOL_SIZE_MIN = "--poolsizemin";
	
	/**
	 * Argument which specifies the maximum connection pool size.
	 */
	public static final String ARG_POOL_SIZE_MAX = "--poolsizemax";
	
	/**
	 * The default port if one is not specified.
	 */
	public static final int DEFAULT_PORT = 1527;

	/**
	 * The configured domains.
	 */
	private final Map<Domain, String> urls = new HashMap<Domain, String>();
	
	/**
	 * Create a new instance.
	 */
	public JavaDBDomainFactory() {
		// nothing
	}

	/** {@inheritDoc} */
	public Collection<Domain> getDomains(String[] arguments) throws Exception {
		// With no arguments nothing is parsed, and only the domains registered so far are
		// returned.
		if (arguments.length == 0) return urls.keySet();

		// Check for required arguments
		Domain domain = Domain.create(arguments[0]);
		String url = getURL(arguments);
		String host = getHost(arguments);
		int port = getPort(arguments);
		String db = getDB(arguments);
		boolean isFactory = isRequestedFactory(arguments);

		if (arguments.length == 0) return urls.keySet();
		// An explicit --url wins over host, port and db. Without it, host plus db gives a client
		// URL and db alone gives an embedded one such as "jdbc:derby:mydb". A host without a db
		// gives no URL at all.
		if (url == null) {
			if (host != null && port != -1 && db != null)
				url = String.format("jdbc:derby://%s:%d/%s", host, port, db);
			else if (db != null)
				url = String.format("jdbc:derby:%s",  db);
		}
		// The domain is registered only when these arguments select this factory and a URL could
		// be built. A later call for the same domain replaces its URL.
		if (isFactory && domain != null && url != null)
			urls.put(domain, url);
		// The key set is a view of the map, so domains registered later also show in it.
		return urls.keySet();
	}

	/**
	 * This simply call {@link #createEnterpriseDomainManager(Domain, String[], InputStream, PrintStream)}.
	 */
	public DomainManager createDomainManager(Domain domainID, String[] arguments, InputStream in, PrintStream out) throws Exception {
		return createEnterpriseDomainManager(domainID, arguments, in, out);
	}

	/**
	 * This creates an enterprise domain manager.
	 */
	public EnterpriseDomainManager createEnterpriseDomainManager(Domain domainID, String[] arguments, InputStream in, PrintStream out) throws Exception {
		// The domain must have been registered by getDomains beforehand.
		if (!urls.containsKey(domainID)) throw new IllegalArgumentException("Invalid domainID: " + domainID);

		// Disable output and input if not prompting
		if (isNoPrompt(arguments)) {
			in = null;
			out = null;
		}
		
		// Get connection info
		String url = urls.get(domainID);

		// A client URL is refused unless --noencrypt is given. This check comes before credentials
		// are read, so nobody is prompted for a connection that would be refused.
		if (!isNoEncrypt(arguments) && JavaDBAccess.isClientURL(url))
			throw new Exception("Encryption not currently supported (use --noencrypt to override).");
		String user = getUser(arguments, in, out);
		String password = getPassword(arguments, in, out);
		
		return new JavaDBDomainManager(domainID, url, user, password);
	}

	/** {@inheritDoc} */
	public DomainAuthenticator createDomainAuthenticator(Domain domainID, String[] arguments, InputStream in, PrintStream out) throws Exception {
		if (!urls.containsKey(domainID)) throw new IllegalArgumentException("Invalid domainID: " + domainID);

		// Disable output and input if not prompting
		if (isNoPrompt(arguments)) {
			in = null;
			out = null;
		}
		
		// Get connection info
		String url = urls.get(domainID);
		if (!isNoEncrypt(arguments) && JavaDBAccess.isClientURL(url))
			throw new Exception("Encryption not currently supported (use --noencrypt to override).");
		String user = getUser(arguments, in, out);
		String password = getPassword(arguments, in, out);
		
		// A missing pool option keeps the default of 5 or 10. A non-numeric value makes parseInt
		// throw NumberFormatException.
		int min = JavaDBDomainAuthenticator.DEFAULT_MIN_POOL_SIZE;
		int max = JavaDBDomainAuthenticator.DEFAULT_MAX_POOL_SIZE;
		// Unlike the other scans, this one starts at index 0 and keeps going after a match, so a
		// later occurrence of an option overrides an earlier one.
		for (int x = 0; x < arguments.length; ++x) {
			if (arguments[x].equalsIgnoreCase(ARG_POOL_SIZE_MIN) && x < arguments.length - 1) {
				min = Integer.parseInt(arguments[++x]);
			}
			else if (arguments[x].equalsIgnoreCase(ARG_POOL_SIZE_MAX) && x < arguments.length - 1) {
				max = Integer.parseInt(arguments[++x]);
			}
		}

		// A null user or password is rejected here by the authenticator constructor with
		// IllegalArgumentException. Sizes of exactly 1 and 1 select a single connection instead of
		// a pool.
		return new JavaDBDomainAuthenticator(domainID, url, user, password, min, max);
	}
	
	/** {@inheritDoc} */
	public String getDomainHelpMessage() {
		StringBuilder sb = new StringBuilder();
		sb.append("-- JavaDBDomainFactory --\n\n");
		sb.append("The first argument must be the domain.\n\n");
		sb.append("Options:\n");
		sb.append(FLAG_STORAGE).append("              This indicates that JavaDB should be used ");
			sb.append("if --factory\n                      <classname> is not specified.\n");
		sb.append(ARG_URL).append(" <jdbc url>      ").append("A valid JDBC url for the database.\n");
		sb.append(ARG_HOST).append(" <hostname>     ").append("The hostname or IP address. Optional, this may be\n");
			sb.append("                      specified for access as a client.\n");
		sb.append(ARG_PORT).append(" <port>         ").append("The port of the database. Optional, this may be specified\n");
			sb.append("                      for access as a client.\n");
		sb.append(ARG_DB).append(" <name>           ").append("The database name. This can be specified as a path without\n");
			sb.append("                      a host and port for embedded access, or with a host and\n                      port for client access.\n");
		sb.append(ARG_USER).append(" <username>     ").append("The username for the database connection.\n");
		sb.append(ARG_PASSWORD).append(" <password> ").append("The password for the database connection.\n");
		sb.append(FLAG_NOENCRYPT).append("           ").append("Use an unsecure connection.\n");
		sb.append(FLAG_NOPROMPT).append("            ").append("Never prompt for arguments.\n");
		sb.append("\n");
		sb.append("If the above values are missing from the command line, they can be obtained from\n");
		sb.append("the following environment variables:\n\n");
		sb.append("    ").append(ENV_USER).append('\n');
		sb.append("    ").append(ENV_PASSWORD).append('\n');
		sb.append("\n");
		sb.append("If the user and password are not found in either they will be prompted for.\n");
		return sb.toString();
	}
	
	/**
	 * Check if this factory is requested.
	 *
	 * @param arguments The arguments.
	 * @return True if this represents the factory.
	 */
	private static boolean isRequestedFactory(String[] arguments) {
		for (int x = 1; x < arguments.length; ++x) {
			// Whichever of --factory or --javadb comes first decides. A --factory naming another
			// class returns false even if --javadb follows it. The name is matched
			// case-insensitively against the simple class name.
			if (arguments[x].equalsIgnoreCase("--factory") && x < arguments.length - 1)
				return arguments[++x].equalsIgnoreCase(JavaDBDomainFactory.class.getSimpleName());
			else if (arguments[x].equalsIgnoreCase(FLAG_STORAGE))
				return true;
		}
		return false;
	}

	/**
	 * Check if the no prompt argument is specified.
	 *
	 * @param arguments The arguments.
	 * @return True if no prompt is specified.
	 */
	private static boolean isNoPrompt(String[] arguments) {
		for (int x = 1; x < arguments.length; ++x)
			if (arguments[x].equalsIgnoreCase(FLAG_NOPROMPT))
				return true;

		return false;
	}

	/**
	 * Check if the no encrypt argument is specified.
	 *
	 * @param arguments The arguments.
	 * @return True if no encrypt is specified.
	 */
	private static boolean isNoEncrypt(String[] arguments) {
		for (int x = 1; x < arguments.length; ++x)
			if (arguments[x].equalsIgnoreCase(FLAG_NOENCRYPT))
				return true;

		return false;
	}

	/**
	 * Get the explicit URL argument if included.
	 *
	 * @param arguments The arguments.
	 * @return The URL or null.
	 */
	private static String getURL(String[] arguments) {
		// Every option scan starts at index 1, so the domain in position 0 is never taken for a
		// flag. A flag given as the last argument with no value is ignored, and the first
		// occurrence wins.
		for (int x = 1; x < arguments.length; ++x)
			if (arguments[x].equalsIgnoreCase(ARG_URL) && x < arguments.length - 1)
				return arguments[++x];

		return null;
	}

	/**
	 * Get the host argument if included.
	 *
	 * @param arguments The arguments.
	 * @return The host argument or null if not included.
	 */
	private static String getHost(String[] arguments) {
		for (int x = 1; x < arguments.length; ++x)
			if (arguments[x].equalsIgnoreCase(ARG_HOST) && x < arguments.length - 1)
				return arguments[++x];

		return null;
	}

	/**
	 * Get the port if included.
	 *
	 * @param arguments The arguments.
	 * @return The port or {@link #DEFAULT_PORT} if not included.
	 */
	private static int getPort(String[] arguments) {
		for (int x = 1; x < arguments.length; ++x)
			if (arguments[x].equalsIgnoreCase(ARG_PORT) && x < arguments.length - 1)
				return Integer.parseInt(arguments[++x]);

		return DEFAULT_PORT;
	}

	/**
	 * Get the database name if included.
	 *
	 * @param arguments The arguments.
	 * @return The database name or null if not included.
	 */
	private static String getDB(String[] arguments) {
		for (int x = 1; x < arguments.length; ++x)
			if (arguments[x].equalsIgnoreCase(ARG_DB) && x < arguments.length - 1)
				return arguments[++x];

		return null;
	}

	/**
	 * Get the user if included.
	 *
	 * @param arguments The arguments.
	 * @param in The input stream (or null).
	 * @param out The output stream (or null).
	 * @return The user or null if it is not available.
	 * @throws IOException If an error occurs when reading input.
	 */
	private static String getUser(String[] arguments, InputStream in, PrintStream out) throws IOException {
		for (int x = 1; x < arguments.length; ++x)
			if (arguments[x].equalsIgnoreCase(ARG_USER) && x < arguments.length - 1)
				return arguments[++x];

		// The order is the command-line argument, then JAVADB_USER, then a prompt only when both
		// streams are present, and otherwise null.
		String user = System.getenv(ENV_USER);
		if (user != null) return user;
		else if (in != null && out != null) return promptUser(in, out);
		else return null;
	}

	/**
	 * Get the password if included.
	 *
	 * @param arguments The arguments.
	 * @param in The input stream (or null).
	 * @param out The output stream (or null).
	 * @return The password or null if it is not available.
	 * @throws IOException If an error occurs when reading input.
	 */
	private static String getPassword(String[] arguments, InputStream in, PrintStream out) throws IOException {
		for (int x = 1; x < arguments.length; ++x)
			if (arguments[x].equalsIgnoreCase(ARG_PASSWORD) && x < arguments.length - 1)
				return arguments[++x];

		// Same order as getUser, with JAVADB_PASSWORD as the environment source.
		String password = System.getenv(ENV_PASSWORD);
		if (password != null) return password;
		else if (in != null && out != null) return promptPassword(in, out);
		else return null;
	}

	/**
	 * Prompt for a user name.
	 *
	 * @param in The input stream.
	 * @param out The output stream.
	 * @return The user.
	 * @throws IOException If there is an error reading the input.
	 */
	@SuppressWarnings("deprecation")
	private static String promptUser(InputStream in, PrintStream out) throws IOException {
		String user = null;
		// The console is used only when the streams are exactly System.in and System.out and a
		// console is attached. Any other streams have one line read from in.
		if (in == System.in && out == System.out && System.console() != null)
			user = new String(System.console().readLine("User:"));
		else {
			out.print("User: ");
			// readLine returns null at end of stream, so empty input gives a null user.
			user = readLine(in);
		}
		return user;
	}

	/**
	 * Prompt for a password.
	 *
	 * @param in The input stream.
	 * @param out The output stream.
	 * @return The password.
	 * @throws IOException If there is an error reading the input.
	 */
	@SuppressWarnings("deprecation")
	private static String promptPassword(InputStream in, PrintStream out) throws IOException {
		String password = null;
		if (in == System.in && out == System.out && System.console() != null)
			password = new String(System.console().readPassword("Password:"));
		else {
			// The fallback cannot hide input, so the user is warned before typing.
			out.print("Warning: Characters may be echoed.\n");
			out.print("Password: ");
			password = readLine(in);
		}
		return password;
	}

	/**
	 * Reads one line, byte by byte, so that nothing after it is taken from the stream and the
	 * password prompt still finds its line.
	 *
	 * @param in The input stream.
	 * @return The line without its end, or null at the end of the stream.
	 * @throws IOException If there is an error reading the input.
	 */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n')
			if (b != '\r') line.write(b);
		return (b == -1 && line.size() == 0) ? null : line.toString();
	}
}
