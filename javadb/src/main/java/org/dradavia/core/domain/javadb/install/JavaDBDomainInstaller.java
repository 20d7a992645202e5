package org.dradavia.core.domain.javadb.install;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.dradavia.core.domain.javadb.JavaDBAccess;
import org.dradavia.core.domain.javadb.JavaDBAccess.SingleValueEvaluator;
import org.dradavia.core.oal.DOFAuthenticator;
import org.dradavia.core.oal.DOFUtil;

/**
 * Installs domains into a storage made by JavaDBDomainStorageInstaller, and their users. A domain
 * lives in the schema of its owner; every other user of it reaches its tables through synonyms in
 * the user's own schema, since the routines name the tables without a schema.
 */
public class JavaDBDomainInstaller {

	private static final String[] READ = { "DOMAIN_READ" };
	private static final String[] AUTH = { "DOMAIN_READ", "DOMAIN_AUTH" };
	private static final String[] MANAGE = { "DOMAIN_READ", "DOMAIN_MANAGE" };
	private static final String[] ALL = { "DOMAIN_READ", "DOMAIN_AUTH", "DOMAIN_MANAGE" };
	/** What a user who is not shown private storage may read of the credential table. */
	private static final String CREDENTIAL_TYPES = "SELECT (storage_node_pk, cred_type_value)";

	private final String url;
	private final String adminPassword;

	/**
	 * Create a new instance.
	 *
	 * @param database The database, as an embedded URL names it.
	 * @param adminPassword The storage administrator's password.
	 */
	public JavaDBDomainInstaller(String database, String adminPassword) {
		this.url = "jdbc:derby:" + database;
		this.adminPassword = adminPassword;
	}

	/**
	 * Creates the domain's owner and, in the owner's schema, the domain's tables, with the default
	 * group config as config 1. The owner may call every routine.
	 *
	 * @param domainID The domain ID.
	 * @param user The owner.
	 * @param password The owner's password.
	 * @throws SQLException When the user exists already or a statement fails.
	 * @throws IOException When the SQL resource cannot be read.
	 */
	public void installDomain(String domainID, String user, String password) throws SQLException, IOException {
		try (Connection con = connect()) {
			String schema = createUser(con, user, password);
			JavaDBAccess.execute(con, "SET SCHEMA ?", schema);
			JavaDBDomainStorageInstaller.executeScript(con, "domain.sql");
			JavaDBAccess.execute(con, "INSERT INTO glob.domain (domain_id, schema_name) VALUES (?, ?)", domainID, schema);
			JavaDBAccess.execute(con, "INSERT INTO this_domain (domain_pk) SELECT domain_pk FROM glob.domain WHERE domain_id = ?", domainID);
			DOFAuthenticator.SecureGroupNode.GroupConfig config = DOFAuthenticator.SecureGroupNode.DEFAULT_GROUP_CONFIG;
			JavaDBAccess.execute(con, "INSERT INTO group_config (security_mode, heart_beat_period, min_kek_period, max_kek_period) VALUES (?, ?, ?, ?)",
					DOFUtil.bytesToHexString(config.getSecurityMode()), config.getHeartbeatPeriod(), config.getMinKEKPeriod(), config.getMaxKEKPeriod());
			grantRoutines(con, schema, ALL);
		}
	}

	/**
	 * Adds a user with every routine and every right on the domain's tables.
	 *
	 * @param domainID The domain ID.
	 * @param user The user.
	 * @param password The user's password.
	 * @throws SQLException When the domain is not installed, the user exists already or a statement fails.
	 */
	public void addDomainAdminUser(String domainID, String user, String password) throws SQLException {
		addUser(domainID, user, password, ALL, "ALL PRIVILEGES", "ALL PRIVILEGES");
	}

	/**
	 * Adds a user who reads and changes the domain, but is not shown private storage.
	 *
	 * @param domainID The domain ID.
	 * @param user The user.
	 * @param password The user's password.
	 * @throws SQLException When the domain is not installed, the user exists already or a statement fails.
	 */
	public void addDomainManageUser(String domainID, String user, String password) throws SQLException {
		addUser(domainID, user, password, MANAGE, "SELECT, INSERT, UPDATE, DELETE", CREDENTIAL_TYPES + ", INSERT, UPDATE, DELETE");
	}

	/**
	 * Adds a user who reads the domain with its private storage, as an authenticator does.
	 *
	 * @param domainID The domain ID.
	 * @param user The user.
	 * @param password The user's password.
	 * @throws SQLException When the domain is not installed, the user exists already or a statement fails.
	 */
	public void addDomainAuthUser(String domainID, String user, String password) throws SQLException {
		addUser(domainID, user, password, AUTH, "SELECT", "SELECT");
	}

	/**
	 * Adds a user who reads the domain without private storage.
	 *
	 * @param domainID The domain ID.
	 * @param user The user.
	 * @param password The user's password.
	 * @throws SQLException When the domain is not installed, the user exists already or a statement fails.
	 */
	public void addDomainReadUser(String domainID, String user, String password) throws SQLException {
		addUser(domainID, user, password, READ, "SELECT", CREDENTIAL_TYPES);
	}

	private void addUser(String domainID, String user, String password, String[] routineSchemas, String tablePrivileges, String credentialPrivileges) throws SQLException {
		try (Connection con = connect()) {
			String domainSchema = (String) JavaDBAccess.query(con, new SingleValueEvaluator(), "SELECT schema_name FROM glob.domain WHERE domain_id = ?", domainID);
			if (domainSchema == null) throw new SQLException("Domain not installed: " + domainID);
			String schema = createUser(con, user, password);
			for (String table : names(con, "SELECT t.tablename FROM sys.systables t JOIN sys.sysschemas s ON t.schemaid = s.schemaid WHERE s.schemaname = ? AND t.tabletype = 'T'", domainSchema)) {
				JavaDBAccess.execute(con, "CREATE SYNONYM " + quote(schema) + "." + quote(table) + " FOR " + quote(domainSchema) + "." + quote(table));
				JavaDBAccess.execute(con, "GRANT " + (table.equals("CREDENTIAL") ? credentialPrivileges : tablePrivileges) + " ON " + quote(domainSchema) + "." + quote(table) + " TO " + quote(schema));
			}
			grantRoutines(con, schema, routineSchemas);
		}
	}

	private Connection connect() throws SQLException {
		return DriverManager.getConnection(url, JavaDBDomainStorageInstaller.ADMIN_USER, adminPassword);
	}

	/** Creates the user and the schema of the same name, and returns that name as Derby keeps it. */
	private static String createUser(Connection con, String user, String password) throws SQLException {
		String name = user.toUpperCase(Locale.ENGLISH);
		JavaDBAccess.execute(con, "CALL SYSCS_UTIL.SYSCS_CREATE_USER(?, ?)", user, password);
		JavaDBAccess.execute(con, "CREATE SCHEMA " + quote(name) + " AUTHORIZATION " + quote(name));
		return name;
	}

	/** Lets the user call every routine of the given schemas and read the table of domains. */
	private static void grantRoutines(Connection con, String user, String[] routineSchemas) throws SQLException {
		JavaDBAccess.execute(con, "GRANT SELECT ON glob.domain TO " + quote(user));
		for (String routineSchema : routineSchemas) {
			for (String routine : names(con, "SELECT a.aliastype || a.alias FROM sys.sysaliases a JOIN sys.sysschemas s ON a.schemaid = s.schemaid WHERE s.schemaname = ?", routineSchema))
				JavaDBAccess.execute(con, "GRANT EXECUTE ON " + (routine.charAt(0) == 'F' ? "FUNCTION " : "PROCEDURE ") + quote(routineSchema) + "." + quote(routine.substring(1)) + " TO " + quote(user));
		}
	}

	private static List<String> names(Connection con, String query, String schema) throws SQLException {
		final List<String> names = new ArrayList<String>();
		JavaDBAccess.query(con, new JavaDBAccess.ResultSetEvaluator() {
			public Object evaluate(ResultSet result) throws SQLException {
				while (result.next())
					names.add(result.getString(1));
				return names;
			}
		}, query, schema);
		return names;
	}

	private static String quote(String identifier) {
		return '"' + identifier.replace("\"", "\"\"") + '"';
	}
}
