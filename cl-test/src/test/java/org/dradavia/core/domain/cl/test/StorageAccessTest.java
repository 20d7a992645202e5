/*
 * Runs domain-manage against storages made by the installers to check how the storage and the
 * login are chosen and what each installed user may do. Most tests go through CommandLine in this
 * JVM on a fresh in-memory storage. One test starts the bin script as a separate process, so it
 * needs a storage on disk that this JVM has shut down first. Rights are checked twice: through the
 * command line's output and through a plain JDBC query of the same table with the same login.
 */
package org.dradavia.core.domain.cl.test;

import static org.dradavia.core.domain.cl.test.CommandLine.A;
import static org.dradavia.core.domain.cl.test.CommandLine.DOMAIN;
import static org.dradavia.core.domain.cl.test.CommandLine.execute;
import static org.dradavia.core.domain.cl.test.CommandLine.install;
import static org.dradavia.core.domain.cl.test.CommandLine.run;
import static org.dradavia.core.domain.cl.test.CommandLine.runAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.dradavia.core.domain.javadb.install.JavaDBDomainInstaller;
import org.dradavia.core.domain.javadb.install.JavaDBDomainStorageInstaller;
import org.junit.Test;

/**
 * How domain-manage picks its storage and user, and what each user the installers make may do.
 */
public class StorageAccessTest {

	@Test
	public void storageAndUserSelection() throws Exception {
		String db = install();
		// --factory with the factory's name picks the same storage as --javadb does, giving exit 0
		// and one node added.
		assertEquals("0 Added 1 node(s).\n", execute("", DOMAIN, "--factory", "JavaDBDomainFactory", "--db", db, "--user", "owner", "--password", "pw", "add", "--authid", A));
		// With no --user or --password the tool prompts on stdin; the input answers the User
		// prompt and then the Password prompt, and the echo warning is printed before the password
		// prompt.
		String prompted = execute("owner\npw\n", DOMAIN, "--javadb", "--db", db, "list");
		assertTrue(prompted, prompted.startsWith("0 User: Warning: Characters may be echoed.\nPassword: ") && prompted.contains(A));
		// Giving --host asks for a network storage, which is refused with exit 1 and a message
		// pointing to --noencrypt.
		String refused = execute("", DOMAIN, "--javadb", "--host", "localhost", "--db", "x", "--user", "owner", "--password", "pw", "list");
		assertTrue(refused, refused.startsWith("1 Fatal error: Encryption not currently supported (use --noencrypt to override)."));
	}

	@Test
	public void userAndPasswordFromTheEnvironment() throws Exception {
		// A separate process cannot open this JVM's in-memory storage, so the storage lives on
		// disk under target.
		String db = Files.createTempDirectory(Paths.get("target"), "storage").toAbsolutePath().resolve("db").toString();
		new JavaDBDomainStorageInstaller(db, "admin").install("../lib/domain-routines.jar");
		new JavaDBDomainInstaller(db, "admin").installDomain(DOMAIN, "owner", "pw");
		try {
			// Embedded Derby lets one JVM boot a database at a time, and shutting it down releases
			// it for the process below. A successful shutdown of one database is reported as an
			// SQLException with SQLState 08006, so reaching the catch is the normal path.
			DriverManager.getConnection("jdbc:derby:" + db + ";shutdown=true", JavaDBDomainStorageInstaller.ADMIN_USER, "admin");
		}
		catch (SQLException ex) {
			assertEquals("08006", ex.getSQLState());
		}
		// --noprompt keeps the script from asking for a login, so user and password must come from
		// the JAVADB_USER and JAVADB_PASSWORD environment variables set below.
		ProcessBuilder builder = new ProcessBuilder(new File("../bin/domain-manage").getAbsolutePath(), DOMAIN, "--javadb", "--db", db, "--noprompt", "add", "--authid", A);
		builder.environment().put("JAVADB_USER", "owner");
		builder.environment().put("JAVADB_PASSWORD", "pw");
		// stderr is merged into the output read below, so the exact match also proves nothing else
		// was printed; the exit code is checked on its own since the script's output has no code
		// prefix.
		builder.redirectErrorStream(true).directory(new File(db).getParentFile());
		Process process = builder.start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals("Added 1 node(s).\n", output);
		assertEquals(0, process.waitFor());
		// Reading back through this JVM shows the node was written to the storage on disk.
		assertTrue(run(db, "list").contains(A));
	}

	/** Selects the private storage by plain SQL as the user: "allowed" or the SQLState. */
	private static String selectPrivateStorage(String db, String user) {
		// Logs in to Derby directly with the same user names and password the installer gave,
		// going round the command line.
		try (Connection con = DriverManager.getConnection("jdbc:derby:" + db, user, "pw"); Statement statement = con.createStatement()) {
			statement.executeQuery("SELECT private_storage FROM credential").close();
			return "allowed";
		}
		catch (SQLException ex) {
			return ex.getSQLState();
		}
	}

	@Test
	public void eachUserHasTheRightsItsInstallerCallNames() throws Exception {
		String db = install();
		run(db, "add", "--authid", A);
		run(db, "set", "--authid", A, "--secret", "2:pw");
		for (String user : new String[] { "reader", "manager" }) {
			assertTrue(user, runAs(user, db, "get", "--authid", A).contains("\"2\": null"));
			// Reader and manager see the type 2 credential with null private storage, and the
			// database itself refuses them the column.
			assertEquals(user, "42502", selectPrivateStorage(db, user));
		}
		for (String user : new String[] { "owner", "admin", "auth" }) {
			// Owner, admin and auth see the private storage as a string.
			assertTrue(user, runAs(user, db, "get", "--authid", A).contains("\"2\": \""));
			assertEquals(user, "allowed", selectPrivateStorage(db, user));
		}
		for (String user : new String[] { "reader", "auth" }) {
			// Reader and auth cannot add nodes: exit 1 with the storage's Access Denied message.
			// Auth may read secrets but not change nodes.
			String denied = runAs(user, db, "add", "--authid", "[3:" + user + "@example.org]");
			assertTrue(denied, denied.startsWith("1 ") && denied.contains("Access Denied"));
		}
		for (String user : new String[] { "manager", "admin" }) {
			String node = "[3:" + user + "@example.org]";
			// Manager and admin may add, set and clear; each uses its own node so the two adds do
			// not collide.
			assertEquals("0 Added 1 node(s).\n", runAs(user, db, "add", "--authid", node));
			assertEquals("0 Set 1 credentials.\n", runAs(user, db, "set", "--authid", node, "--secret", "2:pw"));
			assertEquals("0 Cleared 1 credentials.\n", runAs(user, db, "clear", "--authid", node, "--secret", "2"));
		}
		// A wrong password fails like a refused right: exit 1 and Access Denied.
		String wrong = execute("", DOMAIN, "--javadb", "--db", db, "--user", "owner", "--password", "wrong", "list");
		assertTrue(wrong, wrong.startsWith("1 ") && wrong.contains("Access Denied"));
	}
}
