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

	/** Connects to the storage and checks that it holds the expected domain. */
	public void start(int timeout) throws DomainManagementException;

	public void destroy();

	public DOFObjectID.Domain getStorageDomainID() throws DomainManagementException;

	public boolean exists(DOFObjectID.Authentication nodeID) throws DomainManagementException;

	public NodeType getNodeType(DOFObjectID.Authentication nodeID) throws DomainManagementException;

	public void addAuthenticationNode(DOFObjectID.Authentication nodeID) throws DomainManagementException;

	public void addRemoteDomainNode(DOFObjectID.Authentication nodeID) throws DomainManagementException;

	public void addSecureGroupNode(DOFObjectID.Authentication nodeID) throws DomainManagementException;

	public void removeAuthenticationNode(DOFObjectID.Authentication nodeID) throws DomainManagementException;

	public void removeRemoteDomainNode(DOFObjectID.Authentication nodeID) throws DomainManagementException;

	public void removeSecureGroupNode(DOFObjectID.Authentication nodeID) throws DomainManagementException;

	public ManagementAuthenticationNode getAuthenticationNode(DOFObjectID.Authentication nodeID) throws DomainManagementException;

	public ManagementRemoteDomainNode getRemoteDomainNode(DOFObjectID.Authentication nodeID) throws DomainManagementException;

	public ManagementSecureGroupNode getSecureGroupNode(DOFObjectID.Authentication nodeID) throws DomainManagementException;

	public CloseableIterable<DOFObjectID.Authentication> getAuthenticationNodeIDs() throws DomainManagementException;

	public CloseableIterable<DOFObjectID.Authentication> getRemoteDomainNodeIDs() throws DomainManagementException;

	public CloseableIterable<DOFObjectID.Authentication> getSecureGroupNodeIDs() throws DomainManagementException;

	public void setEnabled(DOFObjectID.Authentication nodeID, boolean enabled) throws DomainManagementException;

	/** Stores the private storage of the given credential type. */
	public void setCredentials(DOFObjectID.Authentication nodeID, short type, byte[] privateStorage) throws DomainManagementException;

	public void setCredentials(DOFObjectID.Authentication nodeID, DOFCredentials credentials) throws DomainManagementException;

	public void removeCredentials(DOFObjectID.Authentication nodeID, short type) throws DomainManagementException;

	public void grantPermission(DOFObjectID.Authentication nodeID, DOFPermission permission, int pgid) throws DomainManagementException;

	public void revokePermission(DOFObjectID.Authentication nodeID, DOFPermission permission, int pgid) throws DomainManagementException;

	public void setGroupConfig(DOFObjectID.Authentication groupNodeID, DOFAuthenticator.SecureGroupNode.GroupConfig config) throws DomainManagementException;

	public void addToSecureGroup(DOFObjectID.Authentication nodeID, DOFObjectID.Authentication groupNodeID) throws DomainManagementException;

	public void removeFromSecureGroup(DOFObjectID.Authentication nodeID, DOFObjectID.Authentication groupNodeID) throws DomainManagementException;

	/** A null initiator sets the default local node. */
	public void setRemoteDomainLocalNode(DOFObjectID.Authentication nodeID, DOFObjectID.Authentication initiator, DOFObjectID.Authentication localNode) throws DomainManagementException;

	/** A null initiator clears the default local node. */
	public void removeRemoteDomainLocalNode(DOFObjectID.Authentication nodeID, DOFObjectID.Authentication initiator) throws DomainManagementException;
}
