package org.dradavia.core.domain.javadb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dradavia.core.domain.AccessDeniedException;
import org.dradavia.core.domain.AlreadyExistsException;
import org.dradavia.core.domain.CredentialSet;
import org.dradavia.core.domain.CredentialsNotFoundException;
import org.dradavia.core.domain.DomainManagementException;
import org.dradavia.core.domain.GroupNotFoundException;
import org.dradavia.core.domain.InitiatorNotFoundException;
import org.dradavia.core.domain.LocalNotFoundException;
import org.dradavia.core.domain.ManagementAuthenticationNode;
import org.dradavia.core.domain.ManagementRemoteDomainNode;
import org.dradavia.core.domain.ManagementSecureGroupNode;
import org.dradavia.core.domain.NotFoundException;
import org.dradavia.core.domain.NotMemberException;
import org.dradavia.core.domain.PGIDNotFoundException;
import org.dradavia.core.domain.PermissionNotFoundException;
import org.dradavia.core.oal.DOFAuthenticator;
import org.dradavia.core.oal.DOFObjectID.Authentication;
import org.dradavia.core.oal.DOFObjectID.Domain;
import org.dradavia.core.oal.DOFUtil;
import org.dradavia.core.oal.security.DOFPermission;
import org.dradavia.core.oal.security.DOFPermissionSet;

/**
 * Statement helpers, the mapping of storage errors and the evaluators that read the routines'
 * result sets.
 */
public class JavaDBAccess {

	/**
	 * Check if a URL reaches a network server rather than an embedded database.
	 *
	 * @param url The connection URL.
	 * @return True for a jdbc:derby:// URL.
	 */
	public static boolean isClientURL(String url) {
		return url.startsWith("jdbc:derby://");
	}

	/**
	 * Throws the DomainManagementException for the routines' SQLStates 38005 to 38013 (the codes of
	 * JavaDBDomainRoutines), and AccessDeniedException for a refused right or login. Returns
	 * normally for any other error.
	 *
	 * @param ex The error.
	 * @throws DomainManagementException The matching exception.
	 */
	public static void sqlError(SQLException ex) throws DomainManagementException {
		String state = ex.getSQLState();
		if (state == null) return;
		String message = ex.getMessage();
		switch (state) {
		case "38005": throw new NotFoundException(message);
		case "38006": throw new AlreadyExistsException(message);
		case "38007": throw new CredentialsNotFoundException(message);
		case "38008": throw new PermissionNotFoundException(message);
		case "38009": throw new PGIDNotFoundException(message);
		case "38010": throw new GroupNotFoundException(message);
		case "38011": throw new NotMemberException(message);
		case "38012": throw new LocalNotFoundException(message);
		case "38013": throw new InitiatorNotFoundException(message);
		case "08004": throw new AccessDeniedException("Access Denied: " + message);
		}
		if (state.startsWith("425")) throw new AccessDeniedException("Access Denied: " + message);
	}

	/**
	 * Runs a statement with the given parameters.
	 *
	 * @param con The connection.
	 * @param sql The statement.
	 * @param params The parameters.
	 * @throws SQLException When the statement fails.
	 */
	public static void execute(Connection con, String sql, Object... params) throws SQLException {
		try (PreparedStatement stmt = prepare(con, sql, params)) {
			stmt.execute();
		}
	}

	/**
	 * Runs a query with the given parameters and returns what the evaluator reads from it.
	 *
	 * @param con The connection.
	 * @param evaluator Reads the result.
	 * @param sql The query.
	 * @param params The parameters.
	 * @return What the evaluator read.
	 * @throws SQLException When the query fails.
	 */
	public static Object query(Connection con, ResultSetEvaluator evaluator, String sql, Object... params) throws SQLException {
		try (PreparedStatement stmt = prepare(con, sql, params); ResultSet result = stmt.executeQuery()) {
			return evaluator.evaluate(result);
		}
	}

	private static PreparedStatement prepare(Connection con, String sql, Object... params) throws SQLException {
		PreparedStatement stmt = con.prepareStatement(sql);
		for (int x = 0; x < params.length; ++x) {
			if (params[x] == null) stmt.setNull(x + 1, Types.VARCHAR);
			else stmt.setObject(x + 1, params[x]);
		}
		return stmt;
	}

	/**
	 * Reads a value from a result set.
	 */
	public static interface ResultSetEvaluator {
		/**
		 * Reads the value.
		 *
		 * @param result The result set.
		 * @return The value read.
		 * @throws SQLException When reading fails.
		 */
		public Object evaluate(ResultSet result) throws SQLException;
	}

	/**
	 * The first column of the first row, or null without a row.
	 */
	public static class SingleValueEvaluator implements ResultSetEvaluator {
		/** {@inheritDoc} */
		public Object evaluate(ResultSet result) throws SQLException {
			return result.next() ? result.getObject(1) : null;
		}
	}

	/**
	 * The node IDs in the first column, such as the groups a node is a member of.
	 */
	public static class GroupsEvaluator implements ResultSetEvaluator {
		/** {@inheritDoc} */
		public Object evaluate(ResultSet result) throws SQLException {
			List<Authentication> groups = new ArrayList<Authentication>();
			while (result.next())
				groups.add(Authentication.create(result.getString(1)));
			return new GroupsResult(groups);
		}

		/**
		 * The groups read.
		 */
		public static class GroupsResult {
			/** The group node IDs. */
			public final List<Authentication> groups;

			private GroupsResult(List<Authentication> groups) {
				this.groups = groups;
			}
		}
	}

	/**
	 * Folds the rows of an authentication node getter into the node, without its groups, and the
	 * number of groups it is a member of. Null without a row.
	 */
	public static class AuthNodeEvaluator implements ResultSetEvaluator {
		/** {@inheritDoc} */
		public Object evaluate(ResultSet result) throws SQLException {
			NodeRows rows = new NodeRows(result);
			if (!rows.next()) return null;
			Authentication nodeID = Authentication.create(result.getString("storage_node_id"));
			int sourceID = result.getInt("source_id");
			int groupCount = result.getInt("group_count");
			boolean enabled = result.getInt("enabled") != 0;
			while (rows.next());
			List<Authentication> groups = Collections.emptyList();
			return new AuthNodeResult(ManagementAuthenticationNode.create(nodeID, sourceID, rows.getCredentials(), rows.getPermissions(), groups, enabled), groupCount);
		}

		/**
		 * The node read, and how many groups it is a member of.
		 */
		public static class AuthNodeResult {
			/** The node, without its groups. */
			public final ManagementAuthenticationNode node;
			/** The number of groups the node is a member of. */
			public final int groupCount;

			private AuthNodeResult(ManagementAuthenticationNode node, int groupCount) {
				this.node = node;
				this.groupCount = groupCount;
			}
		}
	}

	/**
	 * Folds the rows of a secure group node getter into the node. Null without a row.
	 */
	public static class GroupNodeEvaluator implements ResultSetEvaluator {
		/** {@inheritDoc} */
		public Object evaluate(ResultSet result) throws SQLException {
			NodeRows rows = new NodeRows(result);
			if (!rows.next()) return null;
			Authentication nodeID = Authentication.create(result.getString("storage_node_id"));
			int sourceID = result.getInt("source_id");
			int stateID = result.getInt("state_id");
			int epoch = result.getInt("epoch");
			boolean enabled = result.getInt("enabled") != 0;
			DOFAuthenticator.SecureGroupNode.GroupConfig config = DOFAuthenticator.SecureGroupNode.GroupConfig.create(
					DOFUtil.hexStringToBytes(result.getString("security_mode")), result.getInt("heart_beat_period"),
					result.getInt("min_kek_period"), result.getInt("max_kek_period"));
			while (rows.next());
			return ManagementSecureGroupNode.create(nodeID, sourceID, stateID, epoch, rows.getCredentials(), rows.getPermissions(), config, enabled);
		}
	}

	/**
	 * Folds the rows of a remote domain node getter into the node. Null without a row.
	 */
	public static class DomainNodeEvaluator implements ResultSetEvaluator {
		/** {@inheritDoc} */
		public Object evaluate(ResultSet result) throws SQLException {
			NodeRows rows = new NodeRows(result);
			if (!rows.next()) return null;
			Authentication nodeID = Authentication.create(result.getString("storage_node_id"));
			boolean enabled = result.getInt("enabled") != 0;
			String remoteDomain = result.getString("remote_domain_identifier");
			String defaultLocalNode = result.getString("default_local_node_id");
			Map<Authentication, Authentication> initiators = new LinkedHashMap<Authentication, Authentication>();
			do {
				String initiator = result.getString("initiator_value");
				if (initiator != null)
					initiators.put(Authentication.create(initiator), Authentication.create(result.getString("local_node_id")));
			} while (rows.next());
			return ManagementRemoteDomainNode.create(nodeID, remoteDomain == null ? null : Domain.create(remoteDomain), rows.getCredentials(),
					defaultLocalNode == null ? null : Authentication.create(defaultLocalNode), initiators, enabled);
		}
	}

	/**
	 * Steps through a node getter's joined rows, collecting the credentials (without private
	 * storage where the getter has no such column) and the permissions by pgid.
	 */
	private static class NodeRows {
		private final ResultSet result;
		private final boolean hasPrivateStorage;
		private final boolean hasPermissions;
		private final Map<Short, byte[]> credentials = new TreeMap<Short, byte[]>();
		private final Map<Integer, DOFPermissionSet.Builder> permissions = new TreeMap<Integer, DOFPermissionSet.Builder>();

		private NodeRows(ResultSet result) throws SQLException {
			this.result = result;
			List<String> columns = new ArrayList<String>();
			ResultSetMetaData meta = result.getMetaData();
			for (int x = 1; x <= meta.getColumnCount(); ++x)
				columns.add(meta.getColumnName(x).toLowerCase());
			hasPrivateStorage = columns.contains("private_storage");
			hasPermissions = columns.contains("permission_value");
		}

		/** Moves to the next row and collects it; false past the last row. */
		private boolean next() throws SQLException {
			if (!result.next()) return false;
			Object credType = result.getObject("cred_type_value");
			if (credType != null) {
				String privateStorage = hasPrivateStorage ? result.getString("private_storage") : null;
				credentials.put(((Number) credType).shortValue(), privateStorage == null ? null : DOFUtil.hexStringToBytes(privateStorage));
			}
			String permission = hasPermissions ? result.getString("permission_value") : null;
			if (permission != null) {
				int pgid = result.getInt("scope_value");
				if (!permissions.containsKey(pgid))
					permissions.put(pgid, new DOFPermissionSet.Builder());
				permissions.get(pgid).addPermission(DOFPermission.create(DOFUtil.hexStringToBytes(permission)));
			}
			return true;
		}

		private CredentialSet getCredentials() {
			return CredentialSet.create(credentials);
		}

		private Map<Integer, DOFPermissionSet> getPermissions() {
			Map<Integer, DOFPermissionSet> sets = new LinkedHashMap<Integer, DOFPermissionSet>();
			for (Map.Entry<Integer, DOFPermissionSet.Builder> entry : permissions.entrySet())
				sets.put(entry.getKey(), entry.getValue().build());
			return sets;
		}
	}
}
