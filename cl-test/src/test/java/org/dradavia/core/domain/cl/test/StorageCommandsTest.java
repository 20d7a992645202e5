/*
 * Drives each domain-manage command as the owner on a fresh in-memory storage and reads the effect
 * back with get or list, whose output is matched exactly or by parts. Each result string starts
 * with the exit code: 0 on success, 1 on a fatal error, and 2 when some items failed with an ERROR
 * line. The credential helper pulls one credential's hex private storage out of get's JSON.
 */
package org.dradavia.core.domain.cl.test;

import static org.dradavia.core.domain.cl.test.CommandLine.A;
import static org.dradavia.core.domain.cl.test.CommandLine.G;
import static org.dradavia.core.domain.cl.test.CommandLine.R;
import static org.dradavia.core.domain.cl.test.CommandLine.install;
import static org.dradavia.core.domain.cl.test.CommandLine.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.dradavia.core.oal.DOFCredentials;
import org.dradavia.core.oal.DOFObjectID;
import org.dradavia.core.oal.DOFUtil;
import org.junit.Test;

/**
 * Each command of domain-manage on a storage made by the installers, its effect read back through
 * get or list.
 */
public class StorageCommandsTest {

	/**
	 * Heading of the authentication section; list prints it first, then the domain and group
	 * sections.
	 */
	private static final String LIST_HEAD = "--------------------\nAuthentication nodes\n--------------------\n";

	/**
	 * Passes only if every part occurs in the output, which is shown as the failure message.
	 */
	private static void assertHas(String output, String... parts) {
		for (String part : parts)
			assertTrue(output, output.contains(part));
	}

	@Test
	public void addAndRemove() throws Exception {
		String db = install();
		// One node of each kind in one call counts as three.
		assertEquals("0 Added 3 node(s).\n", run(db, "add", "--authid", A, "--groupid", G, "--domainid", R));
		// A duplicate adds nothing: exit 2, a zero count and an ERROR line.
		assertEquals("2 Added 0 node(s).\nERROR: Node " + A + " already exists.\n", run(db, "add", "--authid", A));
		// --force replaces the authentication node A by a remote domain node with that ID; the
		// list below shows the authentication section empty and A under domain nodes.
		assertEquals("0 Added 1 node(s).\n", run(db, "add", "--domainid", A, "--force"));
		// The remove message ends with a space before the newline.
		assertEquals("0 Removed 1 node(s). \n", run(db, "remove", "--domainid", R));
		// An attribute type of 200 in the ID is a fatal error with exit 1.
		String refused = run(db, "add", "--authid", "[3:x(200:v)]");
		assertTrue(refused, refused.startsWith("1 Fatal error: ") && refused.contains("Attribute type is too large: 200"));
		assertHas(run(db, "list"), LIST_HEAD + "------------\nDomain nodes\n------------\n" + A + "\n-----------\nGroup nodes\n-----------\n" + G + "\nListed 2 node(s).");
		// * stands for every node of a kind; the domain node A and the group G make two.
		assertEquals("0 Removed 2 node(s). \n", run(db, "remove", "--domainid", "*", "--groupid", "*"));
		assertHas(run(db, "list"), "Listed 0 node(s).");
	}

	@Test
	public void listAndGet() throws Exception {
		String db = install();
		run(db, "add", "--authid", A, "--groupid", G);
		// list with only --authid prints just the authentication section.
		assertEquals("0 " + LIST_HEAD + A + "\nListed 1 node(s).\n", run(db, "list", "--authid"));
		String node = run(db, "get", "--groupid", G);
		assertHas(node, "0 {\n    \"type\": \"securegroup\",\n    \"id\": \"" + G + "\",\n    \"enabled\": true,", "Got 1 node(s).");
		// Getting a missing node gives exit 2 and an ERROR line.
		assertHas(run(db, "get", "--authid", R), "2 ", "ERROR: ");
	}

	@Test
	public void grantAndRevoke() throws Exception {
		String db = install();
		run(db, "add", "--authid", A);
		// Three permissions in one call, written inline, as hex and as a file; get shows all three
		// in hex under pgid 1.
		assertEquals("0 Granted 3 permission(s).\n", run(db, "grant", "--authid", A, "--permission", "<128>", "0000008100", "../bin/a.perm", "--pgid", "1"));
		assertHas(run(db, "get", "--authid", A), "\"1\": [\n            \"0000008000\",\n            \"0000008100\",\n            \"000000020200000000\"\n        ]");
		// Revoking <128> removes 0000008000, the hex form it was stored as.
		assertEquals("0 Revoked 1 permission(s).\n", run(db, "revoke", "--authid", A, "--permission", "<128>", "--pgid", "1"));
		assertHas(run(db, "get", "--authid", A), "\"1\": [\n            \"0000008100\",\n            \"000000020200000000\"\n        ]");
		// Revoking what is gone gives exit 2 and a zero count.
		assertHas(run(db, "revoke", "--authid", A, "--permission", "<128>", "--pgid", "1"), "2 Revoked 0 permission(s).");
	}

	/**
	 * Finds the quoted type key followed by an opening quote in get's output and returns the text
	 * up to the next quote, or null when the value is not a string, as with "2": null. The offset
	 * 6 is the length of that prefix for a one-character type, so the helper assumes one-character
	 * types.
	 */
	private static String credential(String db, String type) {
		String node = run(db, "get", "--authid", A);
		int at = node.indexOf("\"" + type + "\": \"");
		return at < 0 ? null : node.substring(at + 6, node.indexOf('"', at + 6));
	}

	@Test
	public void setAndClearCredentials() throws Exception {
		String db = install();
		run(db, "add", "--authid", A);
		// With no secret after the identity the tool generates a key, whose private storage shows
		// as 64 hex characters, that is 32 bytes.
		assertEquals("0 Set 1 credentials.\n", run(db, "set", "--authid", A, "--credentials", "<1:" + A + ">"));
		assertEquals(64, credential(db, "1").length());
		run(db, "set", "--authid", A, "--credentials", "<2:" + A + ">");
		String generated = credential(db, "2");
		run(db, "set", "--authid", A, "--credentials", "<2:" + A + ">");
		// A generated password is new on each set, so the second differs from the first.
		assertNotEquals(generated, credential(db, "2"));
		run(db, "set", "--authid", A, "--credentials", "<2:" + A + ";pw>");
		// With a secret given, the stored private storage equals that of a Password credential
		// computed from the identity and pw.
		assertEquals(DOFUtil.bytesToHexString(DOFCredentials.Password.create(DOFObjectID.Authentication.create(A), "pw").getPrivateStorage()), credential(db, "2"));
		assertEquals("0 Cleared 1 credentials.\n", run(db, "clear", "--authid", A, "--secret", "2"));
		assertEquals(null, credential(db, "2"));
		// Clearing type 2 leaves type 1 untouched.
		assertEquals(64, credential(db, "1").length());
	}

	@Test
	public void setGroupConfig() throws Exception {
		String db = install();
		run(db, "add", "--groupid", G);
		// The config fields go in the order heartbeat period, max KEK period, min KEK period, then
		// the security mode in braces: 5, 64 and 50 come back as heartBeatPeriod 5, maxKEKPeriod
		// 64 and minKEKPeriod 50.
		assertEquals("0 Set 1 group config(s).\n", run(db, "setgroup", "--groupid", G, "--config", "<5;64;50;{026001030101C9}>"));
		assertHas(run(db, "get", "--groupid", G), "\"securityMode\": \"026001030101C9\",\n        \"heartBeatPeriod\": 5,\n        \"minKEKPeriod\": 50,\n        \"maxKEKPeriod\": 64");
	}

	@Test
	public void setAndClearDomainLocalNodes() throws Exception {
		String db = install();
		// --authid takes several IDs: A and G both become authentication nodes here, so G can
		// serve as a local node.
		run(db, "add", "--authid", A, G, "--domainid", R);
		// Without --initiator the local node becomes the default.
		assertEquals("0 Set 1 local node(s).\n", run(db, "setdomain", "--domainid", R, "--authid", A));
		// With --initiator A the local node G applies only to A and is kept in the initiators map.
		assertEquals("0 Set 1 local node(s).\n", run(db, "setdomain", "--domainid", R, "--authid", G, "--initiator", A));
		assertHas(run(db, "get", "--domainid", R), "\"defaultLocalNode\": \"" + A + "\",\n    \"initiators\": {\n        \"" + A + "\": \"" + G + "\"\n    }");
		// Clearing with an initiator drops only its mapping, and the default stays.
		assertEquals("0 Cleared 1 local node(s).\n", run(db, "cleardomain", "--domainid", R, "--initiator", A));
		assertHas(run(db, "get", "--domainid", R), "\"defaultLocalNode\": \"" + A + "\",\n    \"initiators\": {}");
		// Without an initiator the default is cleared.
		assertEquals("0 Cleared 1 local node(s).\n", run(db, "cleardomain", "--domainid", R));
		assertHas(run(db, "get", "--domainid", R), "\"defaultLocalNode\": null,");
	}

	@Test
	public void addToAndRemoveFromGroup() throws Exception {
		String db = install();
		run(db, "add", "--authid", A, "--groupid", G);
		assertEquals("0 Added auth node(s) to group(s): 1\n", run(db, "addto", "--authid", A, "--groupid", G));
		assertHas(run(db, "get", "--authid", A), "\"groups\": [\n        \"" + G + "\"\n    ]");
		assertEquals("0 Removed auth node(s) from group(s): 1\n", run(db, "removefrom", "--authid", A, "--groupid", G));
		// Removing the membership leaves an empty groups array.
		assertHas(run(db, "get", "--authid", A), "\"groups\": []");
	}

	@Test
	public void enableAndDisable() throws Exception {
		String db = install();
		run(db, "add", "--authid", A);
		assertEquals("0 Disabled 1 node(s).\n", run(db, "disable", "--authid", A));
		assertHas(run(db, "get", "--authid", A), "\"enabled\": false");
		assertEquals("0 Enabled 1 node(s).\n", run(db, "enable", "--authid", A));
		assertHas(run(db, "get", "--authid", A), "\"enabled\": true");
	}

	@Test
	public void exportThenImportGivesTheSameNodes() throws Exception {
		String db = install();
		run(db, "add", "--authid", A, "--groupid", G, "--domainid", R);
		run(db, "set", "--authid", A, "--credentials", "<1:" + A + ">");
		run(db, "grant", "--authid", A, "--permission", "<128>", "--pgid", "2");
		run(db, "addto", "--authid", A, "--groupid", G);
		run(db, "setdomain", "--domainid", R, "--authid", A);
		run(db, "disable", "--groupid", G);
		// The wildcard get before export is the output expected after import; the state covers
		// credentials, a permission, a membership, a local node and a disabled group.
		String nodes = run(db, "get", "--authid", "*", "--groupid", "*", "--domainid", "*");
		File file = File.createTempFile("export", ".json");
		// The temp file is deleted so that export creates the file at that path itself.
		assertTrue(file.delete());
		assertTrue(run(db, "export", "--file", file.getPath()).startsWith("0 "));
		// Importing into a second fresh storage shows the file alone carries the nodes.
		String copy = install();
		assertTrue(run(copy, "import", "--file", file.getPath()).startsWith("0 "));
		assertEquals(nodes, run(copy, "get", "--authid", "*", "--groupid", "*", "--domainid", "*"));
		file.delete();
	}

	@Test
	public void transactionRollsBackOnAnErrorAndNoTransactionKeepsTheGoodPart() throws Exception {
		String db = install();
		run(db, "add", "--authid", A);
		// With --trans, G is added but A's failure rolls back the whole call: exit 2, and G is
		// absent from the list.
		assertEquals("2 Added 1 node(s).\n1 errors found. Rolling back changes.\nERROR: Node " + A + " already exists.\n", run(db, "add", "--authid", G, A, "--trans"));
		assertFalse(run(db, "list").contains(G));
		// Without --trans each node stands alone, so G stays though A fails.
		assertEquals("2 Added 1 node(s).\nERROR: Node " + A + " already exists.\n", run(db, "add", "--authid", G, A));
		assertTrue(run(db, "list").contains(G));
	}
}
