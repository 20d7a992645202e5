package org.dradavia.core.domain.cl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DomainManageTest {

	/** Runs the command line and returns its exit code and what it wrote to stderr. */
	private static String run(String... args) {
		PrintStream err = System.err;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		System.setErr(new PrintStream(text, true));
		try {
			return DomainManage.execute(args) + " " + text;
		}
		finally {
			System.setErr(err);
		}
	}

	@Test
	public void argumentErrorsExitWithOne() {
		String result = run("--javadb", "list");
		assertTrue(result, result.startsWith("1 Fatal error: DomainID must be set."));
		result = run("[6:example.org]", "--javadb", "grant", "--authid", "[3:a@example.org]", "--permission", "*;*>", "--pgid", "1");
		assertTrue(result, result.startsWith("1 Fatal error: Invalid permission format"));
		result = run("[6:example.org]", "list");
		assertTrue(result, result.startsWith("1 Fatal error: ") && result.contains("[6:example.org]"));
		result = run("[6:example.org]", "--javadb", "--db", "nowhere", "--user", "u", "--password", "p");
		assertTrue(result, result.startsWith("1 Fatal error: Command must be specified."));
	}

	@Test
	public void versionAndHelpNeedNoDomain() {
		assertEquals("0 ", run("--version"));
		assertEquals("0 ", run("grant", "--help"));
	}
}
