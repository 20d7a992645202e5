package org.dradavia.core.domain;

import org.dradavia.core.oal.DOFAuthenticator;
import org.dradavia.core.oal.DOFCredentials;
import org.dradavia.core.oal.DOFObjectID;
import org.dradavia.core.oal.security.DOFPermission;

/**
 * Reads and changes the nodes of one domain's storage. A refused right fails with
 * AccessDeniedException; the other subclasses of DomainManagementException name what was missing
 * or present already.
 */
public interface DomainManager {

	/**
	 * Connects to the storage and checks that it holds the expected domain.
	 *
	 * @param timeout The time in milliseconds to wait for the storage.
	 * @throws DomainManagementException When the storage cannot be reached or holds another domain.
	 */
	public void start(int timeout) throws DomainManagementException;

	/**
	 * Releases the storage.
	 */
	public void destroy();

	/**
	 * Get the domain the storage holds.
	 *
	 * @return The storage's domain ID.
	 * @throws DomainManagementException When the storage fails.
	 */
	public DOFObjectID.Domain getStorageDomainID() throws DomainManagementException;

	/**
	 * Check if a node of any kind exists.
	 *
	 * @param nodeID The node ID.
	 * @return True if the node exists.
	 * @throws DomainManagementException When the storage fails.
	 */
	public boolean exists(DOFObjectID.Authentication nodeID) throws DomainManagementException;

	/**
	 * Get the kind of a node.
	 *
	 * @param nodeID The node ID.
	 * @return The node's type.
	 * @throws DomainManagementException When the node is not there or the storage fails.
	 */
	public NodeType getNodeType(DOFObjectID.Authentication nodeID) throws DomainManagementException;

	/**
	 * Add an authentication node.
	 *
	 * @param nodeID The node ID.
	 * @throws DomainManagementException When a node with the ID exists or the storage fails.
	 */
	public void addAuthenticationNode(DOFObjectID.Authentication nodeID) throws DomainManagementException;

	/**
	 * Add a remote domain node.
	 *
	 * @param nodeID The node ID.
	 * @throws DomainManagementException When a node with the ID exists or the storage fails.
	 */
	public void addRemoteDomainNode(DOFObjectID.Authentication nodeID) throws DomainManagementException;

	/**
	 * Add a secure group node.
	 *
	 * @param nodeID The node ID.
	 * @throws DomainManagementException When a node with the ID exists or the storage fails.
	 */
	public void addSecureGroupNode(DOFObjectID.Authentication nodeID) throws DomainManagementException;

	/**
	 * Remove an authentication node.
	 *
	 * @param nodeID The node ID.
	 * @throws DomainManagementException When there is no such node or the storage fails.
	 */
	public void removeAuthenticationNode(DOFObjectID.Authentication nodeID) throws DomainManagementException;

	/**
	 * Remove a remote domain node.
	 *
	 * @param nodeID The node ID.
	 * @throws DomainManagementException When there is no such node or the storage fails.
	 */
	public void removeRemoteDomainNode(DOFObjectID.Authentication nodeID) throws DomainManagementException;

	/**
	 * Remove a secure group node.
	 *
	 * @param nodeID The node ID.
	 * @throws DomainManagementException When there is no such node or the storage fails.
	 */
	public void removeSecureGroupNode(DOFObjectID.Authentication nodeID) throws DomainManagementException;

	/**
	 * Get an authentication node.
	 *
	 * @param nodeID The node ID.
	 * @return The node, without private storage where the user may not see it.
	 * @throws DomainManagementException When there is no such node or the storage fails.
	 */
	public ManagementAuthenticationNode getAuthenticationNode(DOFObjectID.Authentication nodeID) throws DomainManagementException;

	/**
	 * Get a remote domain node.
	 *
	 * @param nodeID The node ID.
	 * @return The node, without private storage where the user may not see it.
	 * @throws DomainManagementException When there is no such node or the storage fails.
	 */
	public ManagementRemoteDomainNode getRemoteDomainNode(DOFObjectID.Authentication nodeID) throws DomainManagementException;

	/**
	 * Get a secure group node.
	 *
	 * @param nodeID The node ID.
	 * @return The node, without private storage where the user may not see it.
	 * @throws DomainManagementException When there is no such node or the storage fails.
	 */
	public ManagementSecureGroupNode getSecureGroupNode(DOFObjectID.Authentication nodeID) throws DomainManagementException;

	/**
	 * Get the IDs of all authentication nodes.
	 *
	 * @return The IDs, to be closed after use.
	 * @throws DomainManagementException When the storage fails.
	 */
	public CloseableIterable<DOFObjectID.Authentication> getAuthenticationNodeIDs() throws DomainManagementException;

	/**
	 * Get the IDs of all remote domain nodes.
	 *
	 * @return The IDs, to be closed after use.
	 * @throws DomainManagementException When the storage fails.
	 */
	public CloseableIterable<DOFObjectID.Authentication> getRemoteDomainNodeIDs() throws DomainManagementException;

	/**
	 * Get the IDs of all secure group nodes.
	 *
	 * @return The IDs, to be closed after use.
	 * @throws DomainManagementException When the storage fails.
	 */
	public CloseableIterable<DOFObjectID.Authentication> getSecureGroupNodeIDs() throws DomainManagementException;

	/**
	 * Enable or disable a node.
	 *
	 * @param nodeID The node ID.
	 * @param enabled True to enable the node.
	 * @throws DomainManagementException When there is no such node or the storage fails.
	 */
	public void setEnabled(DOFObjectID.Authentication nodeID, boolean enabled) throws DomainManagementException;

	/**
	 * Store the private storage of the given credential type.
	 *
	 * @param nodeID The node ID.
	 * @param type The credential type.
	 * @param privateStorage The private storage.
	 * @throws DomainManagementException When there is no such node or the storage fails.
	 */
	public void setCredentials(DOFObjectID.Authentication nodeID, short type, byte[] privateStorage) throws DomainManagementException;

	/**
	 * Store the private storage of the credentials under their type.
	 *
	 * @param nodeID The node ID.
	 * @param credentials The credentials.
	 * @throws DomainManagementException When there is no such node or the storage fails.
	 */
	public void setCredentials(DOFObjectID.Authentication nodeID, DOFCredentials credentials) throws DomainManagementException;

	/**
	 * Remove the credentials of the given type.
	 *
	 * @param nodeID The node ID.
	 * @param type The credential type.
	 * @throws DomainManagementException When the node or its credentials are not there, or the storage fails.
	 */
	public void removeCredentials(DOFObjectID.Authentication nodeID, short type) throws DomainManagementException;

	/**
	 * Grant a permission in a pgid.
	 *
	 * @param nodeID The node ID.
	 * @param permission The permission.
	 * @param pgid The pgid.
	 * @throws DomainManagementException When the node is not there, holds the permission already, or the storage fails.
	 */
	public void grantPermission(DOFObjectID.Authentication nodeID, DOFPermission permission, int pgid) throws DomainManagementException;

	/**
	 * Revoke a permission from a pgid.
	 *
	 * @param nodeID The node ID.
	 * @param permission The permission.
	 * @param pgid The pgid.
	 * @throws DomainManagementException When the node, the permission or the pgid is not there, or the storage fails.
	 */
	public void revokePermission(DOFObjectID.Authentication nodeID, DOFPermission permission, int pgid) throws DomainManagementException;

	/**
	 * Set the config of a secure group.
	 *
	 * @param groupNodeID The group node ID.
	 * @param config The group config.
	 * @throws DomainManagementException When there is no such group or the storage fails.
	 */
	public void setGroupConfig(DOFObjectID.Authentication groupNodeID, DOFAuthenticator.SecureGroupNode.GroupConfig config) throws DomainManagementException;

	/**
	 * Add an authentication node to a secure group.
	 *
	 * @param nodeID The authentication node ID.
	 * @param groupNodeID The group node ID.
	 * @throws DomainManagementException When either node is not there, the node is a member already, or the storage fails.
	 */
	public void addToSecureGroup(DOFObjectID.Authentication nodeID, DOFObjectID.Authentication groupNodeID) throws DomainManagementException;

	/**
	 * Remove an authentication node from a secure group.
	 *
	 * @param nodeID The authentication node ID.
	 * @param groupNodeID The group node ID.
	 * @throws DomainManagementException When either node is not there, the node is not a member, or the storage fails.
	 */
	public void removeFromSecureGroup(DOFObjectID.Authentication nodeID, DOFObjectID.Authentication groupNodeID) throws DomainManagementException;

	/**
	 * Set the local node of a remote domain node for an initiator.
	 *
	 * @param nodeID The remote domain node ID.
	 * @param initiator The initiator, or null to set the default local node.
	 * @param localNode The local node.
	 * @throws DomainManagementException When a node is not there or the storage fails.
	 */
	public void setRemoteDomainLocalNode(DOFObjectID.Authentication nodeID, DOFObjectID.Authentication initiator, DOFObjectID.Authentication localNode) throws DomainManagementException;

	/**
	 * Clear the local node of a remote domain node for an initiator.
	 *
	 * @param nodeID The remote domain node ID.
	 * @param initiator The initiator, or null to clear the default local node.
	 * @throws DomainManagementException When the node or the initiator is not there, or the storage fails.
	 */
	public void removeRemoteDomainLocalNode(DOFObjectID.Authentication nodeID, DOFObjectID.Authentication initiator) throws DomainManagementException;
}
