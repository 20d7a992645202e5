package org.dradavia.core.domain;

import java.util.Map;

import org.dradavia.core.oal.DOFObjectID;

/**
 * A remote domain node as the storage holds it: its credentials, its default local node and the
 * local node for each initiator.
 */
public class ManagementRemoteDomainNode {

	private final DOFObjectID.Authentication nodeID;
	private final DOFObjectID.Domain remoteDomainIdentifier;
	private final CredentialSet credentials;
	private final DOFObjectID.Authentication defaultLocalNode;
	private final Map<DOFObjectID.Authentication, DOFObjectID.Authentication> initiatorLocalNodeMap;
	private final boolean enabled;

	private ManagementRemoteDomainNode(DOFObjectID.Authentication nodeID, DOFObjectID.Domain remoteDomainIdentifier, CredentialSet credentials, DOFObjectID.Authentication defaultLocalNode, Map<DOFObjectID.Authentication, DOFObjectID.Authentication> initiatorLocalNodeMap, boolean enabled) {
		this.nodeID = nodeID;
		this.remoteDomainIdentifier = remoteDomainIdentifier;
		this.credentials = credentials;
		this.defaultLocalNode = defaultLocalNode;
		this.initiatorLocalNodeMap = initiatorLocalNodeMap;
		this.enabled = enabled;
	}

	public static ManagementRemoteDomainNode create(DOFObjectID.Authentication nodeID, DOFObjectID.Domain remoteDomainIdentifier, CredentialSet credentials, DOFObjectID.Authentication defaultLocalNode, Map<DOFObjectID.Authentication, DOFObjectID.Authentication> initiatorLocalNodeMap, boolean enabled) {
		return new ManagementRemoteDomainNode(nodeID, remoteDomainIdentifier, credentials, defaultLocalNode, initiatorLocalNodeMap, enabled);
	}

	public DOFObjectID.Authentication getNodeID() {
		return nodeID;
	}

	public DOFObjectID.Domain getRemoteDomainIdentifier() {
		return remoteDomainIdentifier;
	}

	public CredentialSet getCredentials() {
		return credentials;
	}

	public DOFObjectID.Authentication getDefaultLocalNode() {
		return defaultLocalNode;
	}

	public Map<DOFObjectID.Authentication, DOFObjectID.Authentication> getInitiatorLocalNodeMap() {
		return initiatorLocalNodeMap;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
