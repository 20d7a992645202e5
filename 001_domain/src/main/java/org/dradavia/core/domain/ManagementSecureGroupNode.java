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

	public static ManagementSecureGroupNode create(DOFObjectID.Authentication nodeID, int sourceIdentifier, int stateID, int epoch, CredentialSet credentials, Map<Integer, DOFPermissionSet> permissions, DOFAuthenticator.SecureGroupNode.GroupConfig groupConfig, boolean enabled) {
		return new ManagementSecureGroupNode(nodeID, sourceIdentifier, stateID, epoch, credentials, permissions, groupConfig, enabled);
	}

	public DOFObjectID.Authentication getNodeID() {
		return nodeID;
	}

	public int getSourceIdentifier() {
		return sourceIdentifier;
	}

	public int getStateID() {
		return stateID;
	}

	public int getEpoch() {
		return epoch;
	}

	public CredentialSet getCredentials() {
		return credentials;
	}

	public Map<Integer, DOFPermissionSet> getPermissions() {
		return permissions;
	}

	public DOFAuthenticator.SecureGroupNode.GroupConfig getGroupConfig() {
		return groupConfig;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
