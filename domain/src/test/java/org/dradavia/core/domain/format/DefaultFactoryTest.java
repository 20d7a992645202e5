/*
 * Checks that DefaultFactory's text formats for permissions, credentials and group configs parse
 * into the expected objects, print back unchanged where a printer exists, and raise
 * FormatException on malformed input. Each test goes through the shared factory instance.
 */
package org.dradavia.core.domain.format;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.dradavia.core.oal.DOFAuthenticator;
import org.dradavia.core.oal.DOFCredentials;
import org.dradavia.core.oal.DOFObjectID;
import org.dradavia.core.oal.DOFUtil;
import org.dradavia.core.oal.security.DOFPermission;
import org.junit.Test;

public class DefaultFactoryTest {

	private static final DOFObjectID.Domain DOMAIN = DOFObjectID.Domain.create("[6:example.org]");
	private static final DOFObjectID.Authentication NODE = DOFObjectID.Authentication.create("[3:a@example.org]");
	private static final String KEY = "000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F";

	private final DefaultFactory factory = new DefaultFactory();

	/**
	 * Takes the first permission from the set the format yields; every format passed here holds
	 * exactly one permission.
	 */
	private DOFPermission permission(String format) throws Exception {
		return factory.createPermissions(format).getPermissions().iterator().next();
	}

	@Test
	public void permissionsAreReadAndWrittenInTheSameForm() throws Exception {
		// Each format must come back from DefaultFactory.toString exactly as written, including
		// the wildcard tail after ";".
		for (String format : new String[] { "<128>", "<5:*>", "<3:[3:a@example.org];*>" })
			assertEquals(format, DefaultFactory.toString(permission(format)));
		assertEquals(new DOFPermission.Requestor(), permission("<128>"));
		// A node named by its bracketed ID and the same node named by the hex of its ID bytes in
		// braces must parse to equal permissions.
		assertEquals(permission("<3:[3:a@example.org]>"), permission("<3:{" + DOFUtil.bytesToHexString(NODE.getBytes()) + "}>"));
	}

	@Test
	public void malformedPermissionsAreRefused() {
		for (String format : new String[] { "*;*>", "<x>", "<1;*>" })
			assertThrows(format, DefaultFactory.FormatException.class, () -> factory.createPermissions(format));
	}

	@Test
	public void credentialsTakeTheCallersDomainOrLeaveGenerationToOthers() throws Exception {
		// The credential text carries no domain, so the domain passed as the second argument is
		// the one the result must report.
		DOFCredentials key = factory.createCredentials("<1:[3:a@example.org];{" + KEY + "}>", DOMAIN);
		assertEquals(1, key.getType());
		assertEquals(DOMAIN, key.getDomainID());
		assertEquals(NODE, key.getIdentity());
		assertArrayEquals(DOFUtil.hexStringToBytes(KEY), key.getPrivateStorage());

		// A credential with no key part yields null rather than an exception.
		assertNull(factory.createCredentials("<1:[3:a@example.org]>", DOMAIN));
	}

	@Test
	public void malformedCredentialsAreRefused() {
		for (String format : new String[] { "<1;pw>", "<1:[3:a@example.org];{00}>", "<1:[3:a@example.org];" + KEY + ">", "<3:[3:a@example.org];pw>" })
			assertThrows(format, DefaultFactory.FormatException.class, () -> factory.createCredentials(format, DOMAIN));
	}

	@Test
	public void groupConfigReadsPeriodsInOrder() throws Exception {
		// The fields map as heartbeat, then max KEK, then min KEK, then mode. With
		// "<5;64;50;{...}>" that gives heartbeat 5, min 50 and max 64, as checked below.
		DOFAuthenticator.SecureGroupNode.GroupConfig config = factory.createGroupConfig("<5;64;50;{026001030101C9}>");
		assertArrayEquals(DOFUtil.hexStringToBytes("026001030101C9"), config.getSecurityMode());
		assertEquals(Arrays.asList(5, 50, 64), Arrays.asList(config.getHeartbeatPeriod(), config.getMinKEKPeriod(), config.getMaxKEKPeriod()));
		// Without the braced security mode the config is refused.
		assertThrows(DefaultFactory.FormatException.class, () -> factory.createGroupConfig("<5;64;50>"));
	}
}
