/*
 * Manages one domain in a Derby storage by calling stored routines in the domain_read, domain_auth
 * and domain_manage schemas over a single shared connection. start must come first: it opens the
 * connection and refuses a storage whose domain ID differs from the given one, and until then
 * getConnection throws. Writes go through call and reads through query, each turning an
 * SQLException into a DomainManagementException via failure. Transaction calls act on that same
 * connection, so they cover whatever the other methods run between them.
 */
package org.dradavia.core.domain.javadb;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.dradavia.core.domain.AccessDeniedException;
import org.dradavia.core.domain.CloseableIterable;
import org.dradavia.core.domain.DomainManagementException;
import org.dradavia.core.domain.EnterpriseDomainManager;
import org.dradavia.core.domain.ManagementAuthenticationNode;
import org.dradavia.core.domain.ManagementRemoteDomainNode;
import org.dradavia.core.domain.ManagementSecureGroupNode;
import org.dradavia.core.domain.NodeType;
import org.dradavia.core.domain.javadb.JavaDBAccess.AuthNodeEvaluator;
import org.dradavia.core.domain.javadb.JavaDBAccess.AuthNodeEvaluator.AuthNodeResult;
import org.dradavia.core.domain.javadb.JavaDBAccess.DomainNodeEvaluator;
import org.dradavia.core.domain.javadb.JavaDBAccess.GroupNodeEvaluator;
import org.dradavia.core.domain.javadb.JavaDBAccess.GroupsEvaluator;
import org.dradavia.core.domain.javadb.JavaDBAccess.GroupsEvaluator.GroupsResult;
import org.dradavia.core.domain.javadb.JavaDBAccess.ResultSetEvaluator;
import org.dradavia.core.domain.javadb.JavaDBAccess.SingleValueEvaluator;
import org.dradavia.core.oal.DOFAuthenticator.SecureGroupNode.GroupConfig;
import org.dradavia.core.oal.DOFCredentials;
import org.dradavia.core.oal.DOFObjectID.Authentication;
import org.dradavia.core.oal.DOFObjectID.Domain;
import org.dradavia.core.oal.DOFUtil;
import org.dradavia.core.oal.security.DOFPermission;

/**
 * Manages a Derby domain storage through its stored routines, over one connection as the given
 * user.
 */
public class JavaDBDomainManager implements EnterpriseDomainManager {

	private final Domain domainID;
	/**
	 * The one connection that start opens and destroy closes; every query, call and transaction
	 * step goes through it.
	 */
	private final ConnectionSource source;

	/**
	 * Create a new instance.
	 *
	 * @param domainID The domain ID the storage must hold.
	 * @param url The connection URL.
	 * @param user The user.
	 * @param password The password.
	 */
	public JavaDBDomainManager(Domain domainID, String url, String user, String password) {
		this.domainID = domainID;
		// Creating the source opens nothing; the connection is made in start.
		this.source = new SingleConnectionSource(url, user, password);
	}

	/** {@inheritDoc} */
	public void start(int timeout) throws DomainManagementException {
		try {
			// Starting an already started source keeps its existing connection.
			source.start(timeout);
		}
		catch (SQLException ex) {
			// failure either throws a mapped exception itself or returns the wrapped one, which is
			// thrown here.
			throw failure(ex);
		}
		// The stored ID comes back as text and is compared as a Domain. On a mismatch the
		// connection stays open until destroy.
		if (!Domain.create((String) query(new SingleValueEvaluator(), "values domain_read.get_domain_id()")).equals(domainID))
			throw new DomainManagementException("Storage domain does not match given domainID.");
	}

	/** {@inheritDoc} */
	public void destroy() {
		source.stop();
	}

	/** {@inheritDoc} */
	public void beginTransaction() throws DomainManagementException {
		try {
			// Auto-commit is switched off on the one shared connection, so each later call from
			// any caller joins the open transaction until commit or rollback ends it.
			source.getConnection().setAutoCommit(false);
		}
		catch (SQLException ex) {
			throw failure(ex);
		}
	}

	/** {@inheritDoc} */
	public void commit() throws DomainManagementException {
		try {
			source.getConnection().commit();
		}
		catch (SQLException ex) {
			throw failure(ex);
		}
	}

	/** {@inheritDoc} */
	public void rollback() throws DomainManagementException {
		try {
			source.getConnection().rollback();
		}
		catch (SQLException ex) {
			throw failure(ex);
		}
	}

	/** {@inheritDoc} */
	public Domain getStorageDomainID() {
		return domainID;
	}

	/** {@inheritDoc} */
	public boolean exists(Authentication nodeID) throws DomainManagementException {
		// Any non-zero count counts as present. For example, 0 gives false and 1 gives true.
		return ((Number) query(new SingleValueEvaluator(), "values domain_read.node_exists(?)", nodeID.toStandardString())).intValue() != 0;
	}

	/** {@inheritDoc} The routines number the kinds in NodeType's order, from 1. */
	public NodeType getNodeType(Authentication nodeID) throws DomainManagementException {
		// The routine returns 1 for the first NodeType constant, so 1 maps to index 0. A 0, or a
		// value past the number of constants, throws ArrayIndexOutOfBoundsException.
		return NodeType.values()[((Number) query(new SingleValueEvaluator(), "values domain_read.get_node_type(?)", nodeID.toStandardString())).intValue() - 1];
	}

	/** {@inheritDoc} */
	public void addAuthenticationNode(Authentication nodeID) throws DomainManagementException {
		// Node IDs reach the routines in their standard string form, as in every call below.
		call("CALL domain_manage.add_authentication_node(?)", nodeID.toStandardString());
	}

	/** {@inheritDoc} */
	public void addRemoteDomainNode(Authentication nodeID) throws DomainManagementException {
		call("CALL domain_manage.add_remote_domain_node(?)", nodeID.toStandardString());
	}

	/** {@inheritDoc} */
	public void addSecureGroupNode(Authentication nodeID) throws DomainManagementException {
		call("CALL domain_manage.add_secure_group_node(?)", nodeID.toStandardString());
	}

	/** {@inheritDoc} */
	public void removeAuthenticationNode(Authentication nodeID) throws DomainManagementException {
		call("CALL domain_manage.remove_authentication_node(?)", nodeID.toStandardString());
	}

	/** {@inheritDoc} */
	public void removeRemoteDomainNode(Authentication nodeID) throws DomainManagementException {
		call("CALL domain_manage.remove_remote_domain_node(?)", nodeID.toStandardString());
	}

	/** {@inheritDoc} */
	public void removeSecureGroupNode(Authentication nodeID) throws DomainManagementException {
		call("CALL domain_manage.remove_secure_group_node(?)", nodeID.toStandardString());
	}

	/** {@inheritDoc} */
	public ManagementAuthenticationNode getAuthenticationNode(Authentication nodeID) throws DomainManagementException {
		// The evaluator yields the node together with a count of its groups.
		AuthNodeResult result = (AuthNodeResult) getNode(new AuthNodeEvaluator(), "get_authentication_node", nodeID);
		ManagementAuthenticationNode node = result.node;
		// With zero groups, the node is returned as read. Otherwise the IDs of its groups are
		// fetched and the node is rebuilt with them, keeping every other field.
		if (result.groupCount > 0) {
			// The group list comes from domain_read, so it also works for users who fall back to
			// the _ns getter.
			List<Authentication> groups = ((GroupsResult) query(new GroupsEvaluator(), "CALL domain_read.get_groups(?)", nodeID.toStandardString())).groups;
			node = ManagementAuthenticationNode.create(node.getNodeID(), node.getSourceIdentifier(), node.getCredentials(), node.getPermissions(), groups, node.isEnabled());
		}
		return node;
	}

	/** {@inheritDoc} */
	public ManagementRemoteDomainNode getRemoteDomainNode(Authentication nodeID) throws DomainManagementException {
		return (ManagementRemoteDomainNode) getNode(new DomainNodeEvaluator(), "get_remote_domain_node", nodeID);
	}

	/** {@inheritDoc} */
	public ManagementSecureGroupNode getSecureGroupNode(Authentication nodeID) throws DomainManagementException {
		return (ManagementSecureGroupNode) getNode(new GroupNodeEvaluator(), "get_secure_group_node", nodeID);
	}

	/** {@inheritDoc} */
	public CloseableIterable<Authentication> getAuthenticationNodeIDs() throws DomainManagementException {
		// The three ID listings all go through getNodeIDs and differ only in the routine they
		// call.
		return getNodeIDs("CALL domain_read.get_authentication_node_ids()");
	}

	/** {@inheritDoc} */
	public CloseableIterable<Authentication> getRemoteDomainNodeIDs() throws DomainManagementException {
		return getNodeIDs("CALL domain_read.get_remote_domain_node_ids()");
	}

	/** {@inheritDoc} */
	public CloseableIterable<Authentication> getSecureGroupNodeIDs() throws DomainManagementException {
		return getNodeIDs("CALL domain_read.get_secure_group_node_ids()");
	}

	/** {@inheritDoc} */
	public void setEnabled(Authentication nodeID, boolean enabled) throws DomainManagementException {
		// The routine takes the flag as 1 or 0.
		call("CALL domain_manage.set_enabled(?, ?)", nodeID.toStandardString(), enabled ? 1 : 0);
	}

	/** {@inheritDoc} */
	public void setCredentials(Authentication nodeID, short type, byte[] privateStorage) throws DomainManagementException {
		// The short type is widened to int, and the private storage is sent as hex text. A null
		// array is passed as SQL null.
		call("CALL domain_manage.set_credentials(?, ?, ?)", nodeID.toStandardString(), (int) type, privateStorage == null ? null : DOFUtil.bytesToHexString(privateStorage));
	}

	/** {@inheritDoc} */
	public void setCredentials(Authentication nodeID, DOFCredentials credentials) throws DomainManagementException {
		setCredentials(nodeID, credentials.getType(), credentials.getPrivateStorage());
	}

	/** {@inheritDoc} */
	public void removeCredentials(Authentication nodeID, short type) throws DomainManagementException {
		call("CALL domain_manage.remove_credentials(?, ?)", nodeID.toStandardString(), (int) type);
	}

	/** {@inheritDoc} The permission is kept as its hex bytes; no permission is stored as terminal. */
	public void grantPermission(Authentication nodeID, DOFPermission permission, int pgid) throws DomainManagementException {
		call("CALL domain_manage.grant_permission(?, ?, ?, ?, ?)", nodeID.toStandardString(), permission.getPermissionType(), DOFUtil.bytesToHexString(permission.getBytes()), 0, pgid);
	}

	/** {@inheritDoc} */
	public void revokePermission(Authentication nodeID, DOFPermission permission, int pgid) throws DomainManagementException {
		// A revoke names the permission by its hex bytes and pgid only; the permission type is not
		// sent.
		call("CALL domain_manage.revoke_permission(?, ?, ?)", nodeID.toStandardString(), DOFUtil.bytesToHexString(permission.getBytes()), pgid);
	}

	/** {@inheritDoc} */
	public void setGroupConfig(Authentication groupNodeID, GroupConfig config) throws DomainManagementException {
		// The security mode bytes go as hex text, and the three periods go as plain numbers.
		call("CALL domain_manage.set_group_config(?, ?, ?, ?, ?)", groupNodeID.toStandardString(), DOFUtil.bytesToHexString(config.getSecurityMode()),
				config.getHeartbeatPeriod(), config.getMinKEKPeriod(), config.getMaxKEKPeriod());
	}

	/** {@inheritDoc} */
	public void addToSecureGroup(Authentication nodeID, Authentication groupNodeID) throws DomainManagementException {
		call("CALL domain_manage.add_to_secure_group(?, ?)", nodeID.toStandardString(), groupNodeID.toStandardString());
	}

	/** {@inheritDoc} */
	public void removeFromSecureGroup(Authentication nodeID, Authentication groupNodeID) throws DomainManagementException {
		call("CALL domain_manage.remove_from_secure_group(?, ?)", nodeID.toStandardString(), groupNodeID.toStandardString());
	}

	/** {@inheritDoc} */
	public void setRemoteDomainLocalNode(Authentication nodeID, Authentication initiator, Authentication localNode) throws DomainManagementException {
		// A null initiator is stored as SQL null. The test reads that entry back for initiators
		// that have no entry of their own.
		call("CALL domain_manage.set_remote_domain_local_node(?, ?, ?)", nodeID.toStandardString(), initiator == null ? null : initiator.toStandardString(), localNode.toStandardString());
	}

	/** {@inheritDoc} */
	public void removeRemoteDomainLocalNode(Authentication nodeID, Authentication initiator) throws DomainManagementException {
		call("CALL domain_manage.remove_remote_domain_local_node(?, ?)", nodeID.toStandardString(), initiator == null ? null : initiator.toStandardString());
	}

	/**
	 * Reads a node through the domain_auth getter, or through its domain_read twin without private
	 * storage where the user may not call domain_auth.
	 */
	private Object getNode(ResultSetEvaluator evaluator, String getter, Authentication nodeID) throws DomainManagementException {
		try {
			// For example, "get_authentication_node" runs domain_auth.get_authentication_node,
			// which returns the private storage as well.
			return query(evaluator, "CALL domain_auth." + getter + "(?)", nodeID.toStandardString());
		}
		catch (AccessDeniedException ex) {
			// Users without domain_auth rights get AccessDeniedException from failure. They read
			// the same node through domain_read's "_ns" twin instead, e.g.
			// get_authentication_node_ns.
			return query(evaluator, "CALL domain_read." + getter + "_ns(?)", nodeID.toStandardString());
		}
	}

	/** The IDs are read into memory, so the listing holds nothing open. */
	private CloseableIterable<Authentication> getNodeIDs(String sql) throws DomainManagementException {
		// GroupsEvaluator is reused here because it turns a result set into a list of IDs.
		List<Authentication> ids = ((GroupsResult) query(new GroupsEvaluator(), sql)).groups;
		return new CloseableIterable<Authentication>() {
			public Iterator<Authentication> iterator() {
				// Each call to iterator walks the same in-memory list again, and close has nothing
				// to release.
				return ids.iterator();
			}

			public void close() {
			}
		};
	}

	private Object query(ResultSetEvaluator evaluator, String sql, Object... params) throws DomainManagementException {
		try {
			// Every result set is handled inside JavaDBAccess.query through the evaluator, which
			// turns it into the value returned here.
			return JavaDBAccess.query(source.getConnection(), evaluator, sql, params);
		}
		catch (SQLException ex) {
			throw failure(ex);
		}
	}

	private void call(String sql, Object... params) throws DomainManagementException {
		try {
			JavaDBAccess.execute(source.getConnection(), sql, params);
		}
		catch (SQLException ex) {
			throw failure(ex);
		}
	}

	/** Throws the mapped exception, or returns the error wrapped. */
	private static DomainManagementException failure(SQLException ex) throws DomainManagementException {
		// sqlError throws the mapped domain exception (such as AccessDeniedException) when it
		// recognises the error. Otherwise execution reaches the return, and callers write "throw
		// failure(ex)" so the compiler sees that the path ends.
		JavaDBAccess.sqlError(ex);
		return new DomainManagementException(ex.getMessage(), ex);
	}
}
