package org.dradavia.core.domain.cl.test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.dradavia.core.domain.cl.DomainManage;
import org.dradavia.core.domain.javadb.install.JavaDBDomainInstaller;
import org.dradavia.core.domain.javadb.install.JavaDBDomainStorageInstaller;

/**
 * Storages made by the installers, and the command line run on them as a user runs it.
 */
class CommandLine {

	static final String DOMAIN = "[6:example.org]";
	static final String A = "[3:a@example.org]";
	static final String G = "[3:g@example.org]";
	static final String R = "[3:r@example.org]";

	private static int storages = 0;

	/**
	 * A new in-memory storage holding DOMAIN with the users owner, admin, manager, auth and
	 * reader, each with the password "pw"; the storage administrator's password is "admin".
	 *
	 * @return The database, as --db takes it.
	 */
	static String install() throws Exception {
		String db = "memory:cl" + (++storages);
		new JavaDBDomainStorageInstaller(db, "admin").install("../lib/domain-routines.jar");
		JavaDBDomainInstaller installer = new JavaDBDomainInstaller(db, "admin");
		installer.installDomain(DOMAIN, "owner", "pw");
		installer.addDomainAdminUser(DOMAIN, "admin", "pw");
		installer.addDomainManageUser(DOMAIN, "manager", "pw");
		installer.addDomainAuthUser(DOMAIN, "auth", "pw");
		installer.addDomainReadUser(DOMAIN, "reader", "pw");
		return db;
	}

	/** Runs a command as the owner; see {@link #execute(String, String...)}. */
	static String run(String db, String... command) {
		return runAs("owner", db, command);
	}

	/** Runs a command as the given user; see {@link #execute(String, String...)}. */
	static String runAs(String user, String db, String... command) {
		String[] prefix = { DOMAIN, "--javadb", "--db", db, "--user", user, "--password", "pw" };
		String[] args = new String[prefix.length + command.length];
		System.arraycopy(prefix, 0, args, 0, prefix.length);
		System.arraycopy(command, 0, args, prefix.length, command.length);
		return execute("", args);
	}

	/**
	 * Runs the command line with the given standard input.
	 *
	 * @return The exit code, a space, then what it printed on stdout and stderr.
	 */
	static String execute(String input, String... args) {
		PrintStream out = System.out;
		PrintStream err = System.err;
		InputStream in = System.in;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		PrintStream print = new PrintStream(text, true);
		System.setOut(print);
		System.setErr(print);
		System.setIn(new ByteArrayInputStream(input.getBytes()));
		try {
			return DomainManage.execute(args) + " " + text;
		}
		finally {
			System.setOut(out);
			System.setErr(err);
			System.setIn(in);
		}
	}
}
