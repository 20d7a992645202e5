package org.dradavia.core.domain.javadb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.dradavia.core.domain.DomainAuthenticator;
import org.dradavia.core.domain.DomainManagementException;
import org.dradavia.core.domain.ManagementAuthenticationNode;
import org.dradavia.core.domain.ManagementRemoteDomainNode;
import org.dradavia.core.domain.ManagementSecureGroupNode;
import org.dradavia.core.domain.javadb.JavaDBAccess.AuthNodeEvaluator;
import org.dradavia.core.domain.javadb.JavaDBAccess.AuthNodeEvaluator.AuthNodeResult;
import org.dradavia.core.domain.javadb.JavaDBAccess.DomainNodeEvaluator;
import org.dradavia.core.domain.javadb.JavaDBAccess.GroupNodeEvaluator;
import org.dradavia.core.domain.javadb.JavaDBAccess.GroupsEvaluator;
import org.dradavia.core.domain.javadb.JavaDBAccess.GroupsEvaluator.GroupsResult;
import org.dradavia.core.domain.javadb.JavaDBAccess.ResultSetEvaluator;
import org.dradavia.core.domain.javadb.JavaDBAccess.SingleValueEvaluator;
import org.dradavia.core.oal.DOFAuthenticator.AuthenticationNode;
import org.dradavia.core.oal.DOFAuthenticator.CredentialStorage;
import org.dradavia.core.oal.DOFAuthenticator.RemoteDomainNode;
import org.dradavia.core.oal.DOFAuthenticator.SecureGroupNode;
import org.dradavia.core.oal.DOFAuthenticator.SecurityType;
import org.dradavia.core.oal.DOFObjectID.Authentication;
import org.dradavia.core.oal.DOFObjectID.Domain;
import org.dradavia.core.oal.DOFUtil;
import org.dradavia.core.oal.security.DOFPermissionSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read-only authenticator implementation for Derby databases.
 *
 */
public class JavaDBDomainAuthenticator implements DomainAuthenticator {
	/**
	 * Min pool connections.
	 */
	public static final int DEFAULT_MIN_POOL_SIZE = 5;
	
	/**
	 * Max pool connections.
	 */
	public static final int DEFAULT_MAX_POOL_SIZE = 10;
	
	/**
	 * The log.
	 */
	private final Logger logger;
	
	/**
	 * The store domain ID.
	 */
	private final Domain domainID;
	
	/**
	 * The source to get new connections.
	 */
	private final ConnectionSource source;

	/**
	 * Listeners.
	 */
	private final List<StateListener> listeners = new ArrayList<DomainAuthenticator.StateListener>();
	
	/**
	 * The current state.
	 */
	private volatile State state = null;

	/**
	 * Max time to wait for connections.
	 */
	private volatile int timeout = 1000;

	/**
	 * Create a new instance.
	 *
	 * @param domainID The domain ID.
	 * @param url The connection URL.
	 * @param username The username.
	 * @param password The password.
	 * @param poolSizeMin The minimum number of connections in the pool.
	 * @param poolSizeMax The maximum number of connections in the pool.
	 * @throws DomainManagementException When unable to connect to the database or it was not setup correctly.
	 * @throws SQLException When a JavaDB error occurs.
	 */
	public JavaDBDomainAuthenticator(Domain domainID, String url, String username, String password, int poolSizeMin, int poolSizeMax) throws DomainManagementException, SQLException {
		if (domainID == null) throw new IllegalArgumentException("domainID == null");
		if (url == null) throw new IllegalArgumentException("url == null");
		if (username == null) throw new IllegalArgumentException("user == null");
		if (password == null) throw new IllegalArgumentException("password == null");
		this.domainID = domainID;
		logger = LoggerFactory.getLogger(JavaDBDomainAuthenticator.class);

		// Only the exact pair 1 and 1 selects the single-connection source. Any other pair, such
		// as 1 and 2 or 0 and 0, goes to the pool unchanged.
		if (poolSizeMin == 1 && poolSizeMax == 1)
			source = new SingleConnectionSource(url, username, password);
		else
			source = new TomcatPoolConnectionSource(url, username, password, poolSizeMin, poolSizeMax);
		// Starts as not started with time 0 and no error, so isStorageAvailable reports false
		// until start reaches the database and a valid connection is seen.
		state = new State(domainID, false, 0, null);
	}

	/** {@inheritDoc} */
	public void resolve(CredentialStorage storage) throws Exception {
		logger.trace("{} resolve: {}", toString(), storage.getIdentity());
		byte[] result = DOFUtil.hexStringToBytes((String) queryValue("values domain_auth.get_private_storage(?, ?)", storage.getIdentity().toStandardString(), storage.getType()));
		storage.setPrivateStorage(domainID, storage.getIdentity(), result);
	}

	/** {@inheritDoc} */
	public AuthenticationNode getNode(Authentication targetAuthentication, short authorizeType, SecurityType securityType, byte[] sourcePrivateStorage, DOFPermissionSet requestedPermissions) throws Exception {
		logger.trace("{} getNode: {} - {}", toString(), targetAuthentication, authorizeType);
		// The node query reports how many groups the node belongs to, but not the groups
		// themselves.
		AuthNodeResult result = (AuthNodeResult) queryResult(new AuthNodeEvaluator(), "CALL domain_auth.get_authentication_node(?)", targetAuthentication.toStandardString());
		ManagementAuthenticationNode node = result.node;
		// Groups are fetched by a second call only when the count is positive. The node is then
		// rebuilt with those groups and all other fields copied over.
		if (result.groupCount > 0) {
			GroupsResult gResult = (GroupsResult) queryResult(new GroupsEvaluator(), "CALL domain_read.get_groups(?)", targetAuthentication.toStandardString());
			node = ManagementAuthenticationNode.create(node.getNodeID(), node.getSourceIdentifier(), node.getCredentials(), node.getPermissions(), gResult.groups, node.isEnabled());
		}
		
		// Private storage stays null when the credentials hold no entry of the requested authorize
		// type; the node is still returned.
		byte[] privateStorage = null;
		if (node.getCredentials().getCredentialTypes().contains(authorizeType))
			privateStorage = node.getCredentials().getPrivateStorage(authorizeType);
		
		return AuthenticationNode.create(targetAuthentication, node.getSourceIdentifier(), privateStorage, node.getPermissions(), node.getGroups(), node.isEnabled());
	}

	/** {@inheritDoc} */
	public SecureGroupNode getGroupNode(Authentication targetAuthentication) throws Exception {
		logger.trace("{} getGroupNode: {}", toString(), targetAuthentication);
		ManagementSecureGroupNode node = (ManagementSecureGroupNode) queryResult(new GroupNodeEvaluator(), "CALL domain_auth.get_secure_group_node(?)", targetAuthentication.toStandardString());
		byte[] privateStorage = null;
		// Only credential type 1 is read here. Without it the returned node carries null private
		// storage.
		if (node.getCredentials().getCredentialTypes().contains((short) 1))
			privateStorage = node.getCredentials().getPrivateStorage((short) 1);
		
		return SecureGroupNode.create(targetAuthentication, node.getSourceIdentifier(), node.getStateID(), node.getEpoch(), privateStorage, node.getPermissions(), node.isEnabled(), node.getGroupConfig());
	}

	/** {@inheritDoc} */
	public RemoteDomainNode getDomainNode(Authentication targetAuthentication, Authentication remoteNode) throws Exception {
		logger.trace("{} getDomainNode: {}", toString(), targetAuthentication);
		ManagementRemoteDomainNode node = (ManagementRemoteDomainNode) queryResult(new DomainNodeEvaluator(), "CALL domain_auth.get_remote_domain_node(?)", targetAuthentication.toStandardString());
		byte[] privateStorage = null;
		if (node.getCredentials().getCredentialTypes().contains((short) 1))
			privateStorage = node.getCredentials().getPrivateStorage((short) 1);

		// With no remote node the local node is null. A remote node found in the initiator map
		// gives its mapped local node, and any other remote node gives the default local node.
		Authentication localNode = null;
		if (remoteNode == null) localNode = null;
		else {
			if (node.getInitiatorLocalNodeMap().containsKey(remoteNode))
				localNode = node.getInitiatorLocalNodeMap().get(remoteNode);
			else
				localNode = node.getDefaultLocalNode();
		}
		
		return RemoteDomainNode.create(targetAuthentication, privateStorage, node.getRemoteDomainIdentifier(), localNode, node.isEnabled());
	}

	/** {@inheritDoc} */
	public Domain getStorageDomainID() throws Exception {
		return domainID;
	}

	/** {@inheritDoc} */
	public boolean isStorageAvailable() throws Exception {
		return state.isStarted();
	}

	/** {@inheritDoc} */
	public void destroy() {
		// Stopping first lets the still-registered listeners hear the change to not started before
		// they are removed.
		stop();
		// The copy lets removeStateListener change the list while this loop runs; iterating the
		// list itself would fail after the first removal.
		List<StateListener> copy;
		synchronized (listeners) {
			copy = new ArrayList<DomainAuthenticator.StateListener>(listeners);
		}
		for (StateListener listener : copy)
			removeStateListener(listener);
	}

	/** {@inheritDoc} */
	public void addStateListener(StateListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
		// The new listener is told the current state at once, on its own thread. The callback
		// therefore never runs under the listeners lock or on the caller's thread.
		new Thread(new StateChangedRunnable(listener, this, state)).start();
	}

	/** {@inheritDoc} */
	public void removeStateListener(StateListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
		new Thread(new RemovedRunnable(listener, this)).start();
	}

	/**
	 * Start the authenticator.
	 *
	 * @param timeout The max time to wait for connections.
	 * @throws DomainManagementException If the authenticator cannot connect to the Java DB, is not properly setup, or the setup does not match the given domain ID.
	 */
	public void start(int timeout) throws DomainManagementException {
		// Stored before connecting because checkState uses it for every validity check.
		this.timeout = timeout;
		try {
			source.start(timeout);
			logger.info("{} started.", toString());
			// A domain mismatch throws DomainManagementException, which is not caught here. In
			// that case checkState does not run and the state stays as it was.
			checkDomain();
			checkState(null);
		}
		catch(SQLException ex) {
			logger.info(toString() + " failed to start: " + ex, ex);
			DomainManagementException ne = new DomainManagementException("Failed to connect to JavaDB.", ex);
			// The wrapped error is recorded only if the state was started and the source now
			// reports invalid. In every case it is then thrown to the caller.
			checkState(ne);
			throw ne;
		}
	}

	/**
	 * Stop the authenticator.
	 */
	public void stop() {
		source.stop();
		checkState(null);
	}

	/**
	 * Get the current authenticator state.
	 *
	 * @return The authenticator state.
	 */
	public State getAuthenticatorState() {
		return state;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "JavaDBDomainAuthenticator " + domainID;
	}

	/**
	 * Check that the domain stored in the database matches the expected domain ID.
	 *
	 * @throws DomainManagementException If the command fails or it does not match the expected domain ID.
	 * @throws SQLException If there is a repository error.
	 */
	private void checkDomain() throws DomainManagementException, SQLException {
		logger.trace("{} Checking expected domain matches {}", toString(), domainID);
		if (!queryDomainID().equals(domainID)) throw new DomainManagementException("Storage domain does not match given domainID.");
		logger.info("{} Storage and given domain ID match: {}", toString(), domainID);
	}

	/**
	 * Query the domain stored in the database.
	 *
	 * @return The domain identifier.
	 * @throws DomainManagementException If the command fails.
	 * @throws SQLException If there is an error retrieving the value from the repository.
	 */
	private Domain queryDomainID() throws DomainManagementException, SQLException {
		return Domain.create((String) queryValue("values domain_read.get_domain_id()"));
	}

	/**
	 * Query for a single result value from the repository given parameters.
	 *
	 * @param query The query to run.
	 * @param params Any parameters required by the query.
	 * @return The result of a single column for the first record returned. Null if there are no values.
	 * @throws DomainManagementException If the command fails.
	 * @throws SQLException If a repository error occurs.
	 * @see #queryResult(ResultSetEvaluator, String, Object...)
	 */
	private Object queryValue(String query, Object ... params) throws DomainManagementException, SQLException {
		return queryResult(new SingleValueEvaluator(), query, params);
	}

	/**
	 * Query a repository.
	 *
	 * @param evaluator The evaluator to return a value from the result set.
	 * @param query The query string.
	 * @param params Any parameters required by the query.
	 * @return The value from the evaluator or null if there is no value from it.
	 * @throws DomainManagementException If the command fails.
	 * @throws SQLException If a repostory error occurs.
	 */
	private Object queryResult(ResultSetEvaluator evaluator, String query, Object ... params) throws DomainManagementException, SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet result = null;
		try {
			con = source.getConnection();
			stmt = con.prepareStatement(query);
			// JDBC parameters are 1-based, so params[0] binds to the first question mark.
			for (int x = 0; x < params.length; ++x)
				stmt.setObject(x + 1, params[x]);
			result = stmt.executeQuery();
			return evaluator.evaluate(result);
		}
		catch(SQLException ex) {
			logger.trace("{} Failed query: " + ex, toString());
			// A failed query rechecks the connection, so listeners learn the storage went away
			// before the error reaches the caller.
			checkState(ex);
			// If sqlError returns normally, the original SQLException is rethrown unchanged.
			JavaDBAccess.sqlError(ex);
			throw ex;
		}
		finally {
			// Close failures are ignored so they cannot replace the query result or the original
			// exception.
			if (result != null) try{ result.close(); }catch(Exception ex){}
			if (stmt != null) try{ stmt.close(); }catch(Exception ex){}
			// This also runs when getConnection threw, in which case con is still null.
			source.releaseConnection(con);
		}
	}

	/**
	 * Check the current state and update it if it has changed.
	 *
	 * @param ex The exception (or null).
	 */
	private synchronized void checkState(Exception ex) {
		boolean available = source.isValid(timeout);
		// Listeners are notified only on a transition. A further failure while already stopped, or
		// a check while already started, leaves the state and listeners untouched.
		if (available && !state.isStarted()) {
			// The start time is taken when a valid connection is first seen, not when start was
			// called.
			state = new State(domainID, true, System.currentTimeMillis(), null);
			notifyStateChanged();
		}
		else if (!available && state.isStarted()) {
			DomainManagementException error = null;
			// A DomainManagementException is kept as is and any other exception is wrapped. With
			// no exception the stopped state carries a null error.
			if (ex != null && ex instanceof DomainManagementException)
				error = (DomainManagementException) ex;
			else if (ex != null) 
				error = new DomainManagementException(ex);
			state = new State(domainID, false, 0, error);
			notifyStateChanged();
		}
	}

	/**
	 * Notify listeners of the state change.
	 */
	private void notifyStateChanged() {
		logger.info("{} State changed: " + state, toString());
		synchronized (listeners) {
			// One thread per listener, so a slow listener cannot hold up the others or the thread
			// that changed the state.
			for (StateListener listener : listeners)
				new Thread(new StateChangedRunnable(listener, this, state)).start();
		}
	}


	/**
	 * Asynchronous state changed notification.
	 *
	 */
	private static class StateChangedRunnable implements Runnable {
		private final StateListener listener;
		private final DomainAuthenticator authenticator;
		/**
		 * The state is captured when the task is made, so a later change does not alter what this
		 * listener is told.
		 */
		private final State state;

		private StateChangedRunnable(StateListener listener, DomainAuthenticator authenticator, State state) {
			this.authenticator = authenticator;
			this.listener = listener;
			this.state = state;
		}

		public void run() {
			listener.stateChanged(authenticator, state);
		}
	}

	/**
	 * Asynchronous state removed notification.
	 *
	 */
	private static class RemovedRunnable implements Runnable {
		private final StateListener listener;
		private final DomainAuthenticator authenticator;

		private RemovedRunnable(StateListener listener, DomainAuthenticator authenticator) {
			this.authenticator = authenticator;
			this.listener = listener;
		}

		public void run() {
			listener.removed(authenticator, null);
		}
	}
}
