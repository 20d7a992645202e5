/*
 * Round-trips one node of each kind through the JSON form and DomainReader, then compares the
 * fields that come back. The fixed nodes are built once in the static block. readBack collects
 * whatever the reader hands its listener, in order. A second test writes all three nodes through
 * DomainWriter into one text, and a third checks that an unknown "type" is refused.
 */
package org.dradavia.core.domain.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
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
		// Credential type 2 has no private storage; the reader must keep that null through
		// nextNullableString instead of dropping the entry.
		Map<Short, byte[]> credentials = new LinkedHashMap<Short, byte[]>();
		credentials.put((short) 1, new byte[] { 1, 2, 3 });
		credentials.put((short) 2, null);
		Map<Integer, DOFPermissionSet> permissions = new LinkedHashMap<Integer, DOFPermissionSet>();
		// pgid 1 holds two permissions and pgid 7 holds one, so a set with several members and
		// several pgids both get exercised.
		permissions.put(1, new DOFPermissionSet.Builder().addPermission(new DOFPermission.Requestor()).addPermission(new DOFPermission(5, Arrays.asList(null, id("x")))).build());
		permissions.put(7, new DOFPermissionSet.Builder().addPermission(new DOFPermission.Provider()).build());
		// The source ID is 0 because DomainReader always creates authentication nodes with 0; any
		// other value would not compare equal after reading.
		AUTH = ManagementAuthenticationNode.create(id("a"), 0, CredentialSet.create(credentials), permissions, Arrays.asList(id("g"), id("h")), false);
		// The config arguments are security mode, heartbeat 5, min KEK 50 and max KEK 64, matching
		// the getter order checked later. The group reuses AUTH's permissions, so
		// assertPermissions can compare against AUTH for both nodes.
		GROUP = ManagementSecureGroupNode.create(id("g"), 0, 0, 0, CredentialSet.create(Collections.singletonMap((short) 1, new byte[] { 9 })), permissions,
				DOFAuthenticator.SecureGroupNode.GroupConfig.create(new byte[] { 2, 0x60 }, 5, 50, 64), true);
		Map<Authentication, Authentication> initiators = new LinkedHashMap<Authentication, Authentication>();
		initiators.put(id("i"), id("l2"));
		// The remote domain ID is null because DomainReader always passes null there. The
		// initiator i maps to local node l2, unlike the default l, so the two fields cannot be
		// confused.
		DOMAIN = ManagementRemoteDomainNode.create(id("r"), null, CredentialSet.create(Collections.<Short, byte[]>emptyMap()), id("l"), initiators, false);
	}

	/** Reads each node of the text back. */
	private static List<Object> readBack(String json) throws Exception {
		// The list is filled by the listener callbacks during read(), so its order is the document
		// order.
		List<Object> nodes = new ArrayList<Object>();
		DomainReader reader = new DomainReader(new StringReader(json));
		reader.addListener(new DomainReader.NodeReadListener() {
			public void read(ManagementAuthenticationNode node) throws Exception { nodes.add(node); }
			public void read(ManagementRemoteDomainNode node) throws Exception { nodes.add(node); }
			public void read(ManagementSecureGroupNode node) throws Exception { nodes.add(node); }
		});
		reader.read();
		reader.close();
		return nodes;
	}

	private static void assertPermissions(Map<Integer, DOFPermissionSet> permissions) {
		// Compares only the pgid keys and each set's permissions, not whole node objects.
		assertEquals(AUTH.getPermissions().keySet(), permissions.keySet());
		for (Integer pgid : permissions.keySet())
			assertEquals(AUTH.getPermissions().get(pgid).getPermissions(), permissions.get(pgid).getPermissions());
	}

	@Test
	public void eachNodeKindReadsBackWithItsValues() throws Exception {
		// toJson writes a single object, not an array, so read() takes its non-array branch and
		// yields one node.
		ManagementAuthenticationNode auth = (ManagementAuthenticationNode) readBack(DomainJson.toJson(AUTH)).get(0);
		assertEquals(id("a"), auth.getNodeID());
		assertFalse(auth.isEnabled());
		assertEquals(AUTH.getCredentials().getCredentialTypes(), auth.getCredentials().getCredentialTypes());
		assertArrayEquals(new byte[] { 1, 2, 3 }, auth.getCredentials().getPrivateStorage((short) 1));
		assertNull(auth.getCredentials().getPrivateStorage((short) 2));
		assertPermissions(auth.getPermissions());
		assertEquals(Arrays.asList(id("g"), id("h")), auth.getGroups());

		ManagementSecureGroupNode group = (ManagementSecureGroupNode) readBack(DomainJson.toJson(GROUP)).get(0);
		assertEquals(id("g"), group.getNodeID());
		assertTrue(group.isEnabled());
		assertArrayEquals(new byte[] { 9 }, group.getCredentials().getPrivateStorage((short) 1));
		assertPermissions(group.getPermissions());
		assertArrayEquals(new byte[] { 2, 0x60 }, group.getGroupConfig().getSecurityMode());
		assertEquals(Arrays.asList(5, 50, 64), Arrays.asList(group.getGroupConfig().getHeartbeatPeriod(), group.getGroupConfig().getMinKEKPeriod(), group.getGroupConfig().getMaxKEKPeriod()));

		ManagementRemoteDomainNode domain = (ManagementRemoteDomainNode) readBack(DomainJson.toJson(DOMAIN)).get(0);
		assertEquals(id("r"), domain.getNodeID());
		assertFalse(domain.isEnabled());
		assertTrue(domain.getCredentials().getCredentialTypes().isEmpty());
		assertEquals(id("l"), domain.getDefaultLocalNode());
		assertEquals(DOMAIN.getInitiatorLocalNodeMap(), domain.getInitiatorLocalNodeMap());
	}

	/**
	 * Writing all three nodes between begin and close gives one text that read() walks through its
	 * array branch.
	 */
	@Test
	public void severalNodesReadBackFromOneArray() throws Exception {
		StringWriter text = new StringWriter();
		DomainWriter writer = new DomainWriter(text);
		writer.begin();
		writer.write(AUTH);
		writer.write(GROUP);
		writer.write(DOMAIN);
		writer.close();
		List<Object> nodes = readBack(text.toString());
		assertEquals(id("a"), ((ManagementAuthenticationNode) nodes.get(0)).getNodeID());
		assertEquals(id("g"), ((ManagementSecureGroupNode) nodes.get(1)).getNodeID());
		assertEquals(id("r"), ((ManagementRemoteDomainNode) nodes.get(2)).getNodeID());
		// Exactly three nodes must come back, so nothing extra was emitted or read.
		assertEquals(3, nodes.size());
	}

	@Test
	public void unknownNodeTypeIsRefused() {
		// The object parses fully; only after endObject does the type match none of the three
		// kinds, and the IOException carries the unknown type name.
		IOException ex = assertThrows(IOException.class, () -> readBack("{\"type\": \"other\", \"id\": \"[3:a@example.org]\"}"));
		assertEquals("Unknown node type: other", ex.getMessage());
	}
}
