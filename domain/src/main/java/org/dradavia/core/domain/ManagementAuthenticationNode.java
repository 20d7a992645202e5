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

	/**
	 * Create a new instance.
	 *
	 * @param nodeID The node ID.
	 * @param sourceIdentifier The source identifier.
	 * @param credentials The credentials.
	 * @param permissions The permissions by pgid.
	 * @param groups The secure groups the node is a member of.
	 * @param enabled True if the node is enabled, false if disabled.
	 * @return The node.
	 */
	public static ManagementAuthenticationNode create(DOFObjectID.Authentication nodeID, int sourceIdentifier, CredentialSet credentials, Map<Integer, DOFPermissionSet> permissions, List<DOFObjectID.Authentication> groups, boolean enabled) {
		return new ManagementAuthenticationNode(nodeID, sourceIdentifier, credentials, permissions, groups, enabled);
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
	 * Get the secure groups.
	 *
	 * @return The secure groups the node is a member of.
	 */
	public List<DOFObjectID.Authentication> getGroups() {
		return groups;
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
