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

	/**
	 * Connects to the storage and checks that it holds the expected domain.
	 *
	 * @param timeout The time in milliseconds to wait for the storage.
	 * @throws DomainManagementException When the storage cannot be reached or holds another domain.
	 */
	public void start(int timeout) throws DomainManagementException;

	/**
	 * Stops serving the storage.
	 */
	public void stop();

	/**
	 * Hands the private storage of the storage's identity and type to it.
	 *
	 * @param storage The identity and type asked for, and where to put the private storage.
	 * @throws Exception When the credentials are not there or the storage fails.
	 */
	public void resolve(CredentialStorage storage) throws Exception;

	/**
	 * Get an authentication node with the private storage of the given type.
	 *
	 * @param targetAuthentication The node ID.
	 * @param authorizeType The credential type.
	 * @param securityType How the session is secured.
	 * @param sourcePrivateStorage The private storage the source holds.
	 * @param requestedPermissions The permissions requested.
	 * @return The node.
	 * @throws Exception When there is no such node or the storage fails.
	 */
	public AuthenticationNode getNode(Authentication targetAuthentication, short authorizeType, SecurityType securityType, byte[] sourcePrivateStorage, DOFPermissionSet requestedPermissions) throws Exception;

	/**
	 * Get a secure group node.
	 *
	 * @param targetAuthentication The group node ID.
	 * @return The node.
	 * @throws Exception When there is no such node or the storage fails.
	 */
	public SecureGroupNode getGroupNode(Authentication targetAuthentication) throws Exception;

	/**
	 * Get a remote domain node. The local node is the one mapped for the remote node, else the
	 * default; none without a remote node.
	 *
	 * @param targetAuthentication The remote domain node ID.
	 * @param remoteNode The initiator, or null.
	 * @return The node.
	 * @throws Exception When there is no such node or the storage fails.
	 */
	public RemoteDomainNode getDomainNode(Authentication targetAuthentication, Authentication remoteNode) throws Exception;

	/**
	 * Get the domain the storage holds.
	 *
	 * @return The storage's domain ID.
	 * @throws Exception When the storage fails.
	 */
	public Domain getStorageDomainID() throws Exception;

	/**
	 * Check if the storage can be reached.
	 *
	 * @return True if the storage is available.
	 * @throws Exception When the storage fails.
	 */
	public boolean isStorageAvailable() throws Exception;

	/**
	 * Stops serving and removes every listener.
	 */
	public void destroy();

	/**
	 * Add a listener, which is told the current state.
	 *
	 * @param listener The listener.
	 */
	public void addStateListener(StateListener listener);

	/**
	 * Remove a listener, which is told of its removal.
	 *
	 * @param listener The listener.
	 */
	public void removeStateListener(StateListener listener);

	/**
	 * Whether the authenticator is started, since when, and the error that stopped it.
	 */
	public static class State {
		private final Domain domainID;
		private final boolean started;
		private final long time;
		private final DomainManagementException error;

		/**
		 * Create a new instance.
		 *
		 * @param domainID The domain ID.
		 * @param started True if started.
		 * @param time When it started, in milliseconds.
		 * @param error The error that stopped it, or null.
		 */
		public State(Domain domainID, boolean started, long time, DomainManagementException error) {
			this.domainID = domainID;
			this.started = started;
			this.time = time;
			this.error = error;
		}

		/**
		 * Check if the authenticator is started.
		 *
		 * @return True if started.
		 */
		public boolean isStarted() {
			return started;
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return "State " + domainID + (started ? " started at " + time : " stopped") + (error == null ? "" : ": " + error.getMessage());
		}
	}

	/**
	 * Told of an authenticator's state changes.
	 */
	public static interface StateListener {

		/**
		 * The authenticator's state changed.
		 *
		 * @param authenticator The authenticator.
		 * @param state The new state.
		 */
		public void stateChanged(DomainAuthenticator authenticator, State state);

		/**
		 * The listener was removed from the authenticator.
		 *
		 * @param authenticator The authenticator.
		 * @param exception The cause, or null.
		 */
		public void removed(DomainAuthenticator authenticator, Exception exception);
	}
}
