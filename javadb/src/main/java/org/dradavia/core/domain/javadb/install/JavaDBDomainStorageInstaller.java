package org.dradavia.core.domain.javadb.install;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.dradavia.core.domain.javadb.JavaDBAccess;

/**
 * Creates an embedded Derby domain storage: its administrator, SQL authorization, the routines
 * jar, the table of domains and the routines in the domain_read, domain_auth and domain_manage
 * schemas.
 */
public class JavaDBDomainStorageInstaller {

	/** The storage's owner, who installs domains and their users. */
	public static final String ADMIN_USER = "storage_admin";

	private final String database;
	private final String adminPassword;

	/**
	 * Create a new instance.
	 *
	 * @param database The database, as an embedded URL names it.
	 * @param adminPassword The storage administrator's password.
	 */
	public JavaDBDomainStorageInstaller(String database, String adminPassword) {
		this.database = database;
		this.adminPassword = adminPassword;
	}

	/**
	 * Creates the storage.
	 *
	 * @param routinesJarPath The path of the jar holding JavaDBDomainRoutines.
	 * @throws SQLException When the database exists already or a statement fails.
	 * @throws IOException When an SQL resource cannot be read.
	 */
	public void install(String routinesJarPath) throws SQLException, IOException {
		String url = "jdbc:derby:" + database;
		try (Connection con = DriverManager.getConnection(url + ";create=true", ADMIN_USER, adminPassword)) {
			// The owner's user switches on NATIVE authentication.
			JavaDBAccess.execute(con, "CALL SYSCS_UTIL.SYSCS_CREATE_USER(?, ?)", ADMIN_USER, adminPassword);
			JavaDBAccess.execute(con, "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY(?, ?)", "derby.database.sqlAuthorization", "true");
		}
		// SQL authorization takes effect once the database boots again.
		try {
			DriverManager.getConnection(url + ";shutdown=true", ADMIN_USER, adminPassword);
		}
		catch (SQLException ex) {
			if (!"08006".equals(ex.getSQLState())) throw ex;
		}
		try (Connection con = DriverManager.getConnection(url, ADMIN_USER, adminPassword)) {
			JavaDBAccess.execute(con, "CALL SQLJ.INSTALL_JAR(?, 'APP.DOMAIN_ROUTINES', 0)", routinesJarPath);
			JavaDBAccess.execute(con, "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY(?, ?)", "derby.database.classpath", "APP.DOMAIN_ROUTINES");
			executeScript(con, "storage.sql");
		}
	}

	/** Runs each statement of an SQL resource beside this class. */
	static void executeScript(Connection con, String resource) throws SQLException, IOException {
		String script;
		try (InputStream in = JavaDBDomainStorageInstaller.class.getResourceAsStream(resource)) {
			script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		for (String statement : script.replaceAll("(?m)^--.*$", "").split(";"))
			if (!statement.isBlank())
				JavaDBAccess.execute(con, statement.trim());
	}
}
