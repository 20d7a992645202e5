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

	/**
	 * Create a new instance.
	 *
	 * @param nodeID The node ID.
	 * @param remoteDomainIdentifier The remote domain identifier, or null.
	 * @param credentials The credentials.
	 * @param defaultLocalNode The default local node, or null.
	 * @param initiatorLocalNodeMap The local node for each initiator.
	 * @param enabled True if the node is enabled, false if disabled.
	 * @return The node.
	 */
	public static ManagementRemoteDomainNode create(DOFObjectID.Authentication nodeID, DOFObjectID.Domain remoteDomainIdentifier, CredentialSet credentials, DOFObjectID.Authentication defaultLocalNode, Map<DOFObjectID.Authentication, DOFObjectID.Authentication> initiatorLocalNodeMap, boolean enabled) {
		return new ManagementRemoteDomainNode(nodeID, remoteDomainIdentifier, credentials, defaultLocalNode, initiatorLocalNodeMap, enabled);
	}

	/**
	 * Get the node ID.
	 *
	 * @return The node ID.
	 */
	public DOFObjectID.Authentication getNodeID() {
		return nodeID;
	}

	/**
	 * Get the remote domain identifier.
	 *
	 * @return The remote domain identifier, or null.
	 */
	public DOFObjectID.Domain getRemoteDomainIdentifier() {
		return remoteDomainIdentifier;
	}

	/**
	 * Get the credentials.
	 *
	 * @return The credentials.
	 */
	public CredentialSet getCredentials() {
		return credentials;
	}

	/**
	 * Get the default local node.
	 *
	 * @return The default local node, or null.
	 */
	public DOFObjectID.Authentication getDefaultLocalNode() {
		return defaultLocalNode;
	}

	/**
	 * Get the local node for each initiator.
	 *
	 * @return The local node for each initiator.
	 */
	public Map<DOFObjectID.Authentication, DOFObjectID.Authentication> getInitiatorLocalNodeMap() {
		return initiatorLocalNodeMap;
	}

	/**
	 * Check if the node is enabled.
	 *
	 * @return True if the node is enabled, false if disabled.
	 */
	public boolean isEnabled() {
		return enabled;
	}
}
