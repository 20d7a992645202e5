/*
 * Exercises the Derby-backed domain manager on one in-memory storage that Storages installs once
 * for the class. Most tests start a manager as owner, change nodes through it and destroy it. They
 * then check the exception type thrown, the manager's own reads, or the tables over plain JDBC.
 * Nothing resets the storage between tests, so each test uses node names no other test uses.
 */
package org.dradavia.core.domain.javadb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.dradavia.core.domain.AlreadyExistsException;
import org.dradavia.core.domain.CredentialsNotFoundException;
import org.dradavia.core.domain.DomainManagementException;
import org.dradavia.core.domain.GroupNotFoundException;
import org.dradavia.core.domain.InitiatorNotFoundException;
import org.dradavia.core.domain.LocalNotFoundException;
import org.dradavia.core.domain.ManagementAuthenticationNode;
import org.dradavia.core.domain.NotFoundException;
import org.dradavia.core.domain.NotMemberException;
import org.dradavia.core.domain.PGIDNotFoundException;
import org.dradavia.core.domain.PermissionNotFoundException;
import org.dradavia.core.oal.DOFObjectID.Authentication;
import org.dradavia.core.oal.DOFObjectID.Domain;
import org.dradavia.core.oal.security.DOFPermission;
import org.junit.BeforeClass;
import org.junit.Test;

public class JavaDBDomainManagerTest {

	private static final Domain DOMAIN = Domain.create("[6:example.org]");
	private static String url;

	/**
	 * Runs once for the class, so every test shares one storage and sees the nodes the others
	 * made.
	 */
	@BeforeClass
	public static void install() throws Exception {
		url = Storages.install("managertest");
	}

	private static Authentication id(String name) {
		return Authentication.create("[3:" + name + "@example.org]");
	}

	/**
	 * Opens a new manager; a domain the storage does not hold makes this throw, as
	 * anotherDomainIsRefused checks.
	 */
	private static JavaDBDomainManager start(Domain domain, String user, String password) throws DomainManagementException {
		JavaDBDomainManager manager = new JavaDBDomainManager(domain, url, user, password);
		manager.start(1000);
		return manager;
	}

	@Test
	public void eachRoutineErrorMapsToItsException() throws Exception {
		// Sets up e1 (authentication), eg (secure group) and er (remote domain), with Requestor
		// granted to e1 in PGID 1, so each assertion below meets exactly one missing or clashing
		// piece.
		JavaDBDomainManager m = start(DOMAIN, "owner", "pw");
		m.addAuthenticationNode(id("e1"));
		m.addSecureGroupNode(id("eg"));
		m.addRemoteDomainNode(id("er"));
		m.grantPermission(id("e1"), new DOFPermission.Requestor(), 1);
		assertThrows(NotFoundException.class, () -> m.removeAuthenticationNode(id("missing")));
		// e1 exists, but not as a secure group, so it still counts as not found.
		assertThrows(NotFoundException.class, () -> m.removeSecureGroupNode(id("e1")));
		// IDs clash across node kinds: e1 already names an authentication node.
		assertThrows(AlreadyExistsException.class, () -> m.addRemoteDomainNode(id("e1")));
		assertThrows(AlreadyExistsException.class, () -> m.grantPermission(id("e1"), new DOFPermission.Requestor(), 1));
		assertThrows(CredentialsNotFoundException.class, () -> m.removeCredentials(id("e1"), (short) 2));
		assertThrows(PermissionNotFoundException.class, () -> m.revokePermission(id("e1"), new DOFPermission.Provider(), 1));
		// Requestor is granted only in PGID 1, so PGID 3 is what is missing, not the permission.
		assertThrows(PGIDNotFoundException.class, () -> m.revokePermission(id("e1"), new DOFPermission.Requestor(), 3));
		assertThrows(GroupNotFoundException.class, () -> m.addToSecureGroup(id("e1"), id("missing")));
		// eg exists, but e1 was never added to it.
		assertThrows(NotMemberException.class, () -> m.removeFromSecureGroup(id("e1"), id("eg")));
		assertThrows(LocalNotFoundException.class, () -> m.setRemoteDomainLocalNode(id("er"), null, id("eg")));
		assertThrows(InitiatorNotFoundException.class, () -> m.removeRemoteDomainLocalNode(id("er"), id("e1")));
		m.destroy();
	}

	@Test
	public void nodeIsFoldedFromItsJoinedRows() throws Exception {
		// Gives f1 more than one stored row of each kind: two credential types, Requestor and
		// Provider in PGIDs 1 and 2, two groups, plus a disabled flag.
		JavaDBDomainManager m = start(DOMAIN, "owner", "pw");
		m.addAuthenticationNode(id("f1"));
		m.addSecureGroupNode(id("fg1"));
		m.addSecureGroupNode(id("fg2"));
		m.setCredentials(id("f1"), (short) 1, new byte[] { 1 });
		m.setCredentials(id("f1"), (short) 2, new byte[] { 2 });
		for (int pgid : new int[] { 1, 2 }) {
			m.grantPermission(id("f1"), new DOFPermission.Requestor(), pgid);
			m.grantPermission(id("f1"), new DOFPermission.Provider(), pgid);
		}
		m.addToSecureGroup(id("f1"), id("fg1"));
		m.addToSecureGroup(id("f1"), id("fg2"));
		m.setEnabled(id("f1"), false);

		ManagementAuthenticationNode node = m.getAuthenticationNode(id("f1"));
		assertFalse(node.isEnabled());
		assertEquals(new LinkedHashSet<Short>(Arrays.asList((short) 1, (short) 2)), node.getCredentials().getCredentialTypes());
		// The type 2 private storage comes back as the exact bytes stored, { 2 }.
		assertArrayEquals(new byte[] { 2 }, node.getCredentials().getPrivateStorage((short) 2));
		assertEquals(new LinkedHashSet<Integer>(Arrays.asList(1, 2)), node.getPermissions().keySet());
		assertEquals(new LinkedHashSet<DOFPermission>(Arrays.asList(new DOFPermission.Requestor(), new DOFPermission.Provider())), node.getPermissions().get(2).getPermissions());
		assertEquals(new LinkedHashSet<Authentication>(Arrays.asList(id("fg1"), id("fg2"))), new LinkedHashSet<Authentication>(node.getGroups()));
		m.destroy();
	}

	@Test
	public void removingAGroupTakesItFromItsMembersGroupCount() throws Exception {
		JavaDBDomainManager m = start(DOMAIN, "owner", "pw");
		m.addAuthenticationNode(id("c1"));
		m.addSecureGroupNode(id("cg1"));
		m.addSecureGroupNode(id("cg2"));
		m.addToSecureGroup(id("c1"), id("cg1"));
		m.addToSecureGroup(id("c1"), id("cg2"));
		// c1 joined two groups, so its group_count was 2; removing cg1 should leave 1.
		m.removeSecureGroupNode(id("cg1"));
		m.destroy();
		try (Connection con = DriverManager.getConnection(url, "owner", "pw"); PreparedStatement count = con.prepareStatement(
				"SELECT group_count FROM authentication_node JOIN storage_node ON storage_node_pk = authentication_node_pk WHERE storage_node_id = ?")) {
			count.setString(1, id("c1").toStandardString());
			ResultSet result = count.executeQuery();
			assertTrue(result.next());
			assertEquals(1, result.getInt(1));
		}
	}

	@Test
	public void anotherDomainIsRefused() {
		DomainManagementException other = assertThrows(DomainManagementException.class, () -> start(Domain.create("[6:other.org]"), "owner", "pw"));
		assertEquals("Storage domain does not match given domainID.", other.getMessage());
	}

	@Test
	public void commitKeepsTheTransaction() throws Exception {
		JavaDBDomainManager m = start(DOMAIN, "owner", "pw");
		m.beginTransaction();
		m.addAuthenticationNode(id("t2"));
		m.commit();
		m.destroy();
		// A new manager on the same storage must still find t2 after the first was destroyed.
		m = start(DOMAIN, "owner", "pw");
		assertTrue(m.exists(id("t2")));
		m.destroy();
	}
}
