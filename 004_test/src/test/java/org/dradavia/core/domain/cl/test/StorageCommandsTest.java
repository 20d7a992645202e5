package org.dradavia.core.domain.cl.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.dradavia.core.domain.cl.DomainManage;
import org.dradavia.core.domain.javadb.install.JavaDBDomainInstaller;
import org.dradavia.core.domain.javadb.install.JavaDBDomainStorageInstaller;
import org.junit.Test;

/**
 * The storage's commands as the harness does not drive them: without --trans, generated
 * credentials, the default group config, an export imported into a second storage, and a
 * transaction with one mistake.
 */
public class StorageCommandsTest {

	private static String install(String name) throws Exception {
		new JavaDBDomainStorageInstaller("memory:" + name, "admin").install("../lib/domain-routines.jar");
		new JavaDBDomainInstaller("memory:" + name, "admin").installDomain("[6:example.org]", "owner", "pw");
		return "jdbc:derby:memory:" + name;
	}

	/** Runs the command line on the storage and returns its exit code and standard output. */
	private static String run(String url, String... command) {
		String[] prefix = { "[6:example.org]", "--javadb", "--url", url, "--user", "owner", "--password", "pw" };
		String[] args = new String[prefix.length + command.length];
		System.arraycopy(prefix, 0, args, 0, prefix.length);
		System.arraycopy(command, 0, args, prefix.length, command.length);
		PrintStream out = System.out;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		System.setOut(new PrintStream(text, true));
		try {
			return DomainManage.execute(args) + " " + text;
		}
		finally {
			System.setOut(out);
		}
	}

	@Test
	public void storageCommandsWithoutTransactionAndExportImport() throws Exception {
		String url = install("cltest");
		assertEquals("0 Added 2 node(s).\n", run(url, "add", "--authid", "[3:a@example.org]", "--groupid", "[3:g@example.org]"));
		assertEquals("0 Set 1 credentials.\n", run(url, "set", "--authid", "[3:a@example.org]", "--credentials", "<1:[3:a@example.org]>"));
		assertEquals("0 Set 1 group config(s).\n", run(url, "setgroup", "--groupid", "[3:g@example.org]", "--config", "<5;64;50;{0260}>"));
		assertEquals("0 Set 1 group config(s).\n", run(url, "setgroup", "--groupid", "[3:g@example.org]"));
		String nodes = run(url, "get", "--authid", "*", "--groupid", "*");
		assertTrue(nodes, nodes.contains("\"1\": \"") && nodes.contains("\"heartBeatPeriod\": 30") && nodes.startsWith("0 {"));

		File file = File.createTempFile("export", ".json");
		assertTrue(file.delete());
		assertTrue(run(url, "export", "--file", file.getPath()).startsWith("0 "));
		String copy = install("cltest2");
		assertTrue(run(copy, "import", "--file", file.getPath()).startsWith("0 "));
		assertEquals(nodes, run(copy, "get", "--authid", "*", "--groupid", "*"));
		file.delete();

		assertEquals("2 Added 1 node(s).\n1 errors found. Rolling back changes.\n", run(url, "add", "--authid", "[3:b@example.org]", "[3:a@example.org]", "--trans"));
		assertEquals("2 ", run(url, "remove", "--authid", "[3:b@example.org]", "--silent"));
	}
}
