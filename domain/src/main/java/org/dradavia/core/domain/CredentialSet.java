package org.dradavia.core.domain;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The credential types a node holds, each with its private storage. The private storage is null
 * where the storage does not show it to the user.
 */
public class CredentialSet {

	private final Map<Short, byte[]> privateStorage;

	private CredentialSet(Map<Short, byte[]> privateStorage) {
		this.privateStorage = Collections.unmodifiableMap(new LinkedHashMap<Short, byte[]>(privateStorage));
	}

	public static CredentialSet create(Map<Short, byte[]> privateStorage) {
		return new CredentialSet(privateStorage);
	}

	public Set<Short> getCredentialTypes() {
		return privateStorage.keySet();
	}

	public byte[] getPrivateStorage(short type) {
		return privateStorage.get(type);
	}
}
