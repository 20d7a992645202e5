package org.dradavia.core.domain;

import java.util.Map;

import org.dradavia.core.oal.DOFAuthenticator;
import org.dradavia.core.oal.DOFObjectID;
import org.dradavia.core.oal.security.DOFPermissionSet;

/**
 * A secure group node as the storage holds it: its credentials, permissions by pgid, group
 * config, state ID and epoch.
 */
public class ManagementSecureGroupNode {

	private final DOFObjectID.Authentication nodeID;
	private final int sourceIdentifier;
	private final int stateID;
	private final int epoch;
	private final CredentialSet credentials;
	private final Map<Integer, DOFPermissionSet> permissions;
	private final DOFAuthenticator.SecureGroupNode.GroupConfig groupConfig;
	private final boolean enabled;

	private ManagementSecureGroupNode(DOFObjectID.Authentication nodeID, int sourceIdentifier, int stateID, int epoch, CredentialSet credentials, Map<Integer, DOFPermissionSet> permissions, DOFAuthenticator.SecureGroupNode.GroupConfig groupConfig, boolean enabled) {
		this.nodeID = nodeID;
		this.sourceIdentifier = sourceIdentifier;
		this.stateID = stateID;
		this.epoch = epoch;
		this.credentials = credentials;
		this.permissions = permissions;
		this.groupConfig = groupConfig;
		this.enabled = enabled;
	}

	/**
	 * Create a new instance.
	 *
	 * @param nodeID The node ID.
	 * @param sourceIdentifier The source identifier.
	 * @param stateID The state ID.
	 * @param epoch The epoch, raised on each change to the group.
	 * @param credentials The credentials.
	 * @param permissions The permissions by pgid.
	 * @param groupConfig The group config.
	 * @param enabled True if the node is enabled, false if disabled.
	 * @return The node.
	 */
	public static ManagementSecureGroupNode create(DOFObjectID.Authentication nodeID, int sourceIdentifier, int stateID, int epoch, CredentialSet credentials, Map<Integer, DOFPermissionSet> permissions, DOFAuthenticator.SecureGroupNode.GroupConfig groupConfig, boolean enabled) {
		return new ManagementSecureGroupNode(nodeID, sourceIdentifier, stateID, epoch, credentials, permissions, groupConfig, enabled);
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
	 * Get the source identifier.
	 *
	 * @return The source identifier.
	 */
	public int getSourceIdentifier() {
		return sourceIdentifier;
	}

	/**
	 * Get the state ID.
	 *
	 * @return The state ID.
	 */
	public int getStateID() {
		return stateID;
	}

	/**
	 * Get the epoch.
	 *
	 * @return The epoch, raised on each change to the group.
	 */
	public int getEpoch() {
		return epoch;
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
	 * Get the permissions.
	 *
	 * @return The permissions by pgid.
	 */
	public Map<Integer, DOFPermissionSet> getPermissions() {
		return permissions;
	}

	/**
	 * Get the group config.
	 *
	 * @return The group config.
	 */
	public DOFAuthenticator.SecureGroupNode.GroupConfig getGroupConfig() {
		return groupConfig;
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
