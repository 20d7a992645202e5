package org.dradavia.core.domain.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dradavia.core.domain.CredentialSet;
import org.dradavia.core.domain.ManagementAuthenticationNode;
import org.dradavia.core.domain.ManagementRemoteDomainNode;
import org.dradavia.core.domain.ManagementSecureGroupNode;
import org.dradavia.core.oal.DOFAuthenticator;
import org.dradavia.core.oal.DOFObjectID.Authentication;
import org.dradavia.core.oal.security.DOFPermission;
import org.dradavia.core.oal.security.DOFPermissionSet;
import org.junit.Test;

public class DomainJsonTest {

	private static Authentication id(String name) {
		return Authentication.create("[3:" + name + "@example.org]");
	}

	private static final ManagementAuthenticationNode AUTH;
	private static final ManagementSecureGroupNode GROUP;
	private static final ManagementRemoteDomainNode DOMAIN;

	static {
		Map<Short, byte[]> credentials = new LinkedHashMap<Short, byte[]>();
		credentials.put((short) 1, new byte[] { 1, 2, 3 });
		credentials.put((short) 2, null);
		Map<Integer, DOFPermissionSet> permissions = new LinkedHashMap<Integer, DOFPermissionSet>();
		permissions.put(1, new DOFPermissionSet.Builder().addPermission(new DOFPermission.Requestor()).addPermission(new DOFPermission(5, Arrays.asList(null, id("x")))).build());
		permissions.put(7, new DOFPermissionSet.Builder().addPermission(new DOFPermission.Provider()).build());
		AUTH = ManagementAuthenticationNode.create(id("a"), 0, CredentialSet.create(credentials), permissions, Arrays.asList(id("g"), id("h")), false);
		GROUP = ManagementSecureGroupNode.create(id("g"), 0, 0, 0, CredentialSet.create(Collections.singletonMap((short) 1, new byte[] { 9 })), permissions,
				DOFAuthenticator.SecureGroupNode.GroupConfig.create(new byte[] { 2, 0x60 }, 5, 50, 64), true);
		Map<Authentication, Authentication> initiators = new LinkedHashMap<Authentication, Authentication>();
		initiators.put(id("i"), id("l2"));
		DOMAIN = ManagementRemoteDomainNode.create(id("r"), null, CredentialSet.create(Collections.<Short, byte[]>emptyMap()), id("l"), initiators, false);
	}

	/** Reads the text back and writes each node again, so what either side loses shows. */
	private static List<String> readBack(String json) throws Exception {
		List<String> nodes = new ArrayList<String>();
		DomainReader reader = new DomainReader(new StringReader(json));
		reader.addListener(new DomainReader.NodeReadListener() {
			public void read(ManagementAuthenticationNode node) throws Exception { nodes.add(DomainJson.toJson(node)); }
			public void read(ManagementRemoteDomainNode node) throws Exception { nodes.add(DomainJson.toJson(node)); }
			public void read(ManagementSecureGroupNode node) throws Exception { nodes.add(DomainJson.toJson(node)); }
		});
		reader.read();
		reader.close();
		return nodes;
	}

	@Test
	public void eachNodeKindReadsBackAlone() throws Exception {
		for (String json : new String[] { DomainJson.toJson(AUTH), DomainJson.toJson(GROUP), DomainJson.toJson(DOMAIN) })
			assertEquals(Collections.singletonList(json), readBack(json));
	}

	@Test
	public void severalNodesReadBackFromOneArray() throws Exception {
		StringWriter text = new StringWriter();
		DomainWriter writer = new DomainWriter(text);
		writer.begin();
		writer.write(AUTH);
		writer.write(GROUP);
		writer.write(DOMAIN);
		writer.close();
		assertEquals(Arrays.asList(DomainJson.toJson(AUTH), DomainJson.toJson(GROUP), DomainJson.toJson(DOMAIN)), readBack(text.toString()));
	}

	@Test
	public void unknownNodeTypeIsRefused() {
		assertThrows(Exception.class, () -> readBack("{\"type\": \"other\", \"id\": \"[3:a@example.org]\"}"));
	}
}
