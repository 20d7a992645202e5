package org.dradavia.core.domain;

import java.util.List;
import java.util.Map;

import org.dradavia.core.oal.DOFObjectID;
import org.dradavia.core.oal.security.DOFPermissionSet;

/**
 * An authentication node as the storage holds it: its credentials, its permissions by pgid and
 * the secure groups it is a member of.
 */
public class ManagementAuthenticationNode {

	private final DOFObjectID.Authentication nodeID;
	private final int sourceIdentifier;
	private final CredentialSet credentials;
	private final Map<Integer, DOFPermissionSet> permissions;
	private final List<DOFObjectID.Authentication> groups;
	private final boolean enabled;

	private ManagementAuthenticationNode(DOFObjectID.Authentication nodeID, int sourceIdentifier, CredentialSet credentials, Map<Integer, DOFPermissionSet> permissions, List<DOFObjectID.Authentication> groups, boolean enabled) {
		this.nodeID = nodeID;
		this.sourceIdentifier = sourceIdentifier;
		this.credentials = credentials;
		this.permissions = permissions;
		this.groups = groups;
		this.enabled = enabled;
	}

	public static ManagementAuthenticationNode create(DOFObjectID.Authentication nodeID, int sourceIdentifier, CredentialSet credentials, Map<Integer, DOFPermissionSet> permissions, List<DOFObjectID.Authentication> groups, boolean enabled) {
		return new ManagementAuthenticationNode(nodeID, sourceIdentifier, credentials, permissions, groups, enabled);
	}

	public DOFObjectID.Authentication getNodeID() {
		return nodeID;
	}

	public int getSourceIdentifier() {
		return sourceIdentifier;
	}

	public CredentialSet getCredentials() {
		return credentials;
	}

	public Map<Integer, DOFPermissionSet> getPermissions() {
		return permissions;
	}

	public List<DOFObjectID.Authentication> getGroups() {
		return groups;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
