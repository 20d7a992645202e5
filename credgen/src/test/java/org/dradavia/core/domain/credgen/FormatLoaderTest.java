/*
 * Feeds credential strings of the form <type:identity[;secret]> to FormatLoader.loadCredentials
 * for one domain. Without a secret the credentials are generated; with one they are computed from
 * it. A string that neither factory accepts fails with a message carrying both factories' errors.
 */
package org.dradavia.core.domain.credgen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.dradavia.core.domain.format.FormatLoader;
import org.dradavia.core.oal.DOFCredentials;
import org.dradavia.core.oal.DOFObjectID;
import org.junit.Test;

/**
 * FormatLoader chooses between DefaultFactory and SecretGenFactory, as the command line does.
 */
public class FormatLoaderTest {

	private static final DOFObjectID.Domain DOMAIN = DOFObjectID.Domain.create("[6:example.org]");
	private static final DOFObjectID.Authentication NODE = DOFObjectID.Authentication.create("[3:a@example.org]");

	@Test
	public void secretGenFactoryGeneratesWhatNoSecretIsGivenFor() throws Exception {
		DOFCredentials key = FormatLoader.loadCredentials("<1:[3:a@example.org]>", DOMAIN);
		assertTrue(key instanceof DOFCredentials.Key);
		assertEquals(NODE, key.getIdentity());
		assertEquals(DOMAIN, key.getDomainID());
		// A generated type 1 key holds 32 bytes of private storage.
		assertEquals(32, key.getPrivateStorage().length);

		DOFCredentials password = FormatLoader.loadCredentials("<2:[3:a@example.org]>", DOMAIN);
		assertTrue(password instanceof DOFCredentials.Password);
		assertEquals(NODE, password.getIdentity());
	}

	@Test
	public void defaultFactoryReadsAGivenSecret() throws Exception {
		DOFCredentials password = FormatLoader.loadCredentials("<2:[3:a@example.org];pw>", DOMAIN);
		// Same private storage as a Password credential built directly from the domain, the node
		// and pw.
		assertArrayEquals(DOFCredentials.Password.create(DOMAIN, NODE, "pw").getPrivateStorage(), password.getPrivateStorage());
	}

	@Test
	public void malformedCredentialsNameBothFactories() {
		// Without the opening angle bracket both factories fail, and each one's error is named in
		// the message.
		Exception ex = assertThrows(Exception.class, () -> FormatLoader.loadCredentials("[3:a@example.org];pw>", DOMAIN));
		assertTrue(ex.getMessage(), ex.getMessage().contains("DefaultFactory: ") && ex.getMessage().contains("SecretGenFactory: "));
		ex = assertThrows(Exception.class, () -> FormatLoader.loadCredentials("<3:[3:a@example.org]>", DOMAIN));
		// Type 3 is unknown to the generating factory.
		assertTrue(ex.getMessage(), ex.getMessage().contains("SecretGenFactory: Unknown credential type: 3"));
	}
}
