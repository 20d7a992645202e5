package org.dradavia.core.domain;

import org.dradavia.core.oal.DOFAuthenticator.AuthenticationNode;
import org.dradavia.core.oal.DOFAuthenticator.CredentialStorage;
import org.dradavia.core.oal.DOFAuthenticator.RemoteDomainNode;
import org.dradavia.core.oal.DOFAuthenticator.SecureGroupNode;
import org.dradavia.core.oal.DOFAuthenticator.SecurityType;
import org.dradavia.core.oal.DOFObjectID.Authentication;
import org.dradavia.core.oal.DOFObjectID.Domain;
import org.dradavia.core.oal.security.DOFPermissionSet;

/**
 * Serves a domain's storage, read only, to the framework.
 */
public interface DomainAuthenticator {

	public void start(int timeout) throws DomainManagementException;

	public void stop();

	/** Hands the private storage of the storage's identity and type to it. */
	public void resolve(CredentialStorage storage) throws Exception;

	public AuthenticationNode getNode(Authentication targetAuthentication, short authorizeType, SecurityType securityType, byte[] sourcePrivateStorage, DOFPermissionSet requestedPermissions) throws Exception;

	public SecureGroupNode getGroupNode(Authentication targetAuthentication) throws Exception;

	/** The local node is the one mapped for the remote node, else the default; none without a remote node. */
	public RemoteDomainNode getDomainNode(Authentication targetAuthentication, Authentication remoteNode) throws Exception;

	public Domain getStorageDomainID() throws Exception;

	public boolean isStorageAvailable() throws Exception;

	public void destroy();

	public void addStateListener(StateListener listener);

	public void removeStateListener(StateListener listener);

	/**
	 * Whether the authenticator is started, since when, and the error that stopped it.
	 */
	public static class State {
		private final Domain domainID;
		private final boolean started;
		private final long time;
		private final DomainManagementException error;

		public State(Domain domainID, boolean started, long time, DomainManagementException error) {
			this.domainID = domainID;
			this.started = started;
			this.time = time;
			this.error = error;
		}

		public boolean isStarted() {
			return started;
		}

		@Override
		public String toString() {
			return "State " + domainID + (started ? " started at " + time : " stopped") + (error == null ? "" : ": " + error.getMessage());
		}
	}

	public static interface StateListener {

		public void stateChanged(DomainAuthenticator authenticator, State state);

		public void removed(DomainAuthenticator authenticator, Exception exception);
	}
}
