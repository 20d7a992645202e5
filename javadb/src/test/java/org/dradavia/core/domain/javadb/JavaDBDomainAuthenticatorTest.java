/*
 * Tests the JavaDB domain storage end to end. One storage is installed and filled once through
 * JavaDBDomainManager as the owner. Authenticators are then loaded through DomainFactoryLoader
 * with javadb command-line options and checked against what was stored. The tests only read the
 * filled data, so they do not depend on each other's order.
 */
package org.dradavia.core.domain.javadb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dradavia.core.domain.AccessDeniedException;
import org.dradavia.core.domain.DomainAuthenticator;
import org.dradavia.core.domain.DomainFactoryLoader;
import org.dradavia.core.domain.DomainManagementException;
import org.dradavia.core.domain.NotFoundException;
import org.dradavia.core.oal.DOFAuthenticator;
import org.dradavia.core.oal.DOFObjectID.Authentication;
import org.dradavia.core.oal.DOFObjectID.Domain;
import org.dradavia.core.oal.security.DOFPermission;
import org.junit.BeforeClass;
import org.junit.Test;

public class JavaDBDomainAuthenticatorTest {

	/**
	 * The domain the storage is installed for; every authenticator except the one in the refusal
	 * test asks for it.
	 */
	private static final Domain DOMAIN = Domain.create("[6:example.org]");
	/**
	 * The values the pool test reads back: security mode {2}, heartbeat 5, and KEK periods 50 and
	 * 64.
	 */
	private static final DOFAuthenticator.SecureGroupNode.GroupConfig CONFIG = DOFAuthenticator.SecureGroupNode.GroupConfig.create(new byte[] { 2 }, 5, 50, 64);
	private static String url;

	private static Authentication id(String name) {
		return Authentication.create("[3:" + name + "@example.org]");
	}

	@BeforeClass
	public static void fill() throws Exception {
		// The returned URL is the one both the manager here and every loaded authenticator connect
		// to.
		url = Storages.install("authtest");
		JavaDBDomainManager m = new JavaDBDomainManager(DOMAIN, url, "owner", "pw");
		m.start(1000);
		// "lonely" gets no credentials and no groups, so the test can check the empty cases.
		for (String name : new String[] { "a", "lonely", "local", "local2" })
			m.addAuthenticationNode(id(name));
		m.addSecureGroupNode(id("g1"));
		m.addSecureGroupNode(id("g2"));
		m.addRemoteDomainNode(id("r"));
		// Two credential types with different bytes show which type a lookup selected: type 2
		// gives {2,2} and type 1 gives {1,1}.
		m.setCredentials(id("a"), (short) 1, new byte[] { 1, 1 });
		m.setCredentials(id("a"), (short) 2, new byte[] { 2, 2 });
		// The permissions are granted under pgid 1 and 2. The test reads pgid 2 and expects only
		// Provider.
		m.grantPermission(id("a"), new DOFPermission.Requestor(), 1);
		m.grantPermission(id("a"), new DOFPermission.Provider(), 2);
		m.addToSecureGroup(id("a"), id("g1"));
		m.addToSecureGroup(id("a"), id("g2"));
		// Only g1 gets CONFIG, and it is the group the test reads back.
		m.setGroupConfig(id("g1"), CONFIG);
		// The null-initiator entry points at "local"; the entry for initiator "a" points at
		// "local2".
		m.setRemoteDomainLocalNode(id("r"), null, id("local"));
		m.setRemoteDomainLocalNode(id("r"), id("a"), id("local2"));
		// Closing the manager's connection leaves the storage to the authenticators each test
		// loads.
		m.destroy();
	}

	/** The authenticator as the framework gets it: through the loader, with these options. */
	private static DomainAuthenticator load(Domain domain, String user, String min, String max) throws Exception {
		// The pool sizes are passed as text options, like every other setting.
		String[] args = { domain.toStandardString(), "--javadb", "--url", url, "--user", user, "--password", "pw", "--poolsizemin", min, "--poolsizemax", max };
		return DomainFactoryLoader.load(args, domain).createDomainAuthenticator(domain, args, null, null);
	}

	@Test
	public void servesTheStoredNodesThroughAPool() throws Exception {
		DomainAuthenticator authenticator = load(DOMAIN, "auth", "2", "4");
		BlockingQueue<DomainAuthenticator.State> states = new LinkedBlockingQueue<DomainAuthenticator.State>();
		authenticator.addStateListener(new DomainAuthenticator.StateListener() {
			public void stateChanged(DomainAuthenticator source, DomainAuthenticator.State state) { states.add(state); }
			public void removed(DomainAuthenticator source, Exception exception) {}
		});
		authenticator.start(1000);

		// Asking for type 2 returns the second credential's bytes and the groups in the order they
		// were added.
		DOFAuthenticator.AuthenticationNode node = authenticator.getNode(id("a"), (short) 2, null, null, null);
		assertArrayEquals(new byte[] { 2, 2 }, node.getPrivateStorage());
		assertEquals(Collections.singleton(new DOFPermission.Provider()), node.getPermissions().get(2).getPermissions());
		assertEquals(Arrays.asList(id("g1"), id("g2")), node.getGroups());
		// A node with no credential of the asked type still loads, with null private storage and
		// an empty group list.
		DOFAuthenticator.AuthenticationNode lonely = authenticator.getNode(id("lonely"), (short) 1, null, null, null);
		assertTrue(lonely.getGroups().isEmpty());
		assertNull(lonely.getPrivateStorage());

		DOFAuthenticator.SecureGroupNode group = authenticator.getGroupNode(id("g1"));
		assertArrayEquals(new byte[] { 2 }, group.getGroupConfig().getSecurityMode());
		assertEquals(Arrays.asList(5, 50, 64), Arrays.asList(group.getGroupConfig().getHeartbeatPeriod(), group.getGroupConfig().getMinKEKPeriod(), group.getGroupConfig().getMaxKEKPeriod()));
		assertEquals(2, group.getEpoch());

		// Initiator "a" gets its own entry, "other" falls back to the null-initiator entry, and a
		// null initiator gets no local node.
		assertEquals(id("local2"), authenticator.getDomainNode(id("r"), id("a")).getLocalNode());
		assertEquals(id("local"), authenticator.getDomainNode(id("r"), id("other")).getLocalNode());
		assertNull(authenticator.getDomainNode(id("r"), null).getLocalNode());

		// The one-slot array lets the anonymous class hand its result back to the test method.
		byte[][] resolved = new byte[1][];
		authenticator.resolve(new DOFAuthenticator.CredentialStorage() {
			public Authentication getIdentity() { return id("a"); }
			public short getType() { return 1; }
			public void setPrivateStorage(Domain domainID, Authentication identity, byte[] privateStorage) { resolved[0] = privateStorage; }
		});
		assertArrayEquals(new byte[] { 1, 1 }, resolved[0]);
		// An unknown node is reported as NotFoundException rather than a general management
		// failure.
		assertThrows(NotFoundException.class, () -> authenticator.getNode(id("missing"), (short) 1, null, null, null));

		authenticator.stop();
		// The state when added, then started, then stopped; each is told from a thread of its own.
		int started = 0;
		for (int x = 0; x < 3; ++x)
			if (states.poll(5, TimeUnit.SECONDS).isStarted()) ++started;
		// Of the three reported states, exactly one is started.
		assertEquals(1, started);
		authenticator.destroy();
	}

	@Test
	public void servesANodeThroughASingleConnection() throws Exception {
		DomainAuthenticator authenticator = load(DOMAIN, "auth", "1", "1");
		authenticator.start(1000);
		assertArrayEquals(new byte[] { 1, 1 }, authenticator.getNode(id("a"), (short) 1, null, null, null).getPrivateStorage());
		authenticator.destroy();
	}

	@Test
	public void otherDomainAndReadUserAreRefused() throws Exception {
		DomainAuthenticator other = load(Domain.create("[6:other.org]"), "auth", "1", "1");
		// Start fails with the message the manager throws when the storage's domain ID differs
		// from the one asked for.
		DomainManagementException ex = assertThrows(DomainManagementException.class, () -> other.start(1000));
		assertEquals("Storage domain does not match given domainID.", ex.getMessage());
		other.destroy();

		DomainAuthenticator reader = load(DOMAIN, "reader", "1", "1");
		reader.start(1000);
		// The reader user has no domain_auth rights, so the authenticator reports
		// AccessDeniedException.
		assertThrows(AccessDeniedException.class, () -> reader.getNode(id("a"), (short) 1, null, null, null));
		reader.destroy();
	}
}
