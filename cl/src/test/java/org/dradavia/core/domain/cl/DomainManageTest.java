/*
 * Checks the command line's argument handling, help and version with no storage, calling
 * DomainManage.execute with stdout and stderr captured into one string.
 */
package org.dradavia.core.domain.cl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DomainManageTest {

	/** Runs the command line and returns its exit code and what it wrote to stdout and stderr. */
	private static String run(String... args) {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		PrintStream print = new PrintStream(text, true);
		System.setOut(print);
		System.setErr(print);
		try {
			// The exit code, a space, then everything printed.
			return DomainManage.execute(args) + " " + text;
		}
		finally {
			System.setOut(out);
			System.setErr(err);
		}
	}

	@Test
	public void argumentErrorsExitWithOne() {
		assertEquals("1 Fatal error: Command must be specified.\nUse --help for usage.\n", run());
		String result = run("--javadb", "list");
		// The domain must come first, so with --javadb in its place the domain is unset.
		assertTrue(result, result.startsWith("1 Fatal error: DomainID must be set."));
		result = run("[6:example.org]", "--javadb", "grant", "--authid", "[3:a@example.org]", "--permission", "*;*>", "--pgid", "1");
		// A bad permission fails as an argument error with exit 1.
		assertTrue(result, result.startsWith("1 Fatal error: Invalid permission format"));
		result = run("[6:example.org]", "list");
		// With no storage option no factory serves the domain, and the message names it.
		assertTrue(result, result.startsWith("1 Fatal error: ") && result.contains("[6:example.org]"));
	}

	@Test
	public void versionAndHelpNeedNoDomain() {
		// --version and --help exit 0 with no domain given; help after a command describes that
		// command.
		assertEquals("0 Version 3.0.0\n", run("--version"));
		String help = run("--help");
		assertTrue(help, help.startsWith("0 ") && help.contains("domain-manage <domain> [options] <command> [options]") && help.contains("setdomain"));
		help = run("grant", "--help");
		assertTrue(help, help.startsWith("0 ") && help.contains("'grant' Command") && help.contains("<1:*;*;*;*>"));
	}
}
