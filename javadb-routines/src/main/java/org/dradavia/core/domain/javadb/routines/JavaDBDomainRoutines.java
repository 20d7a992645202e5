/*
 * Implements Java DB stored routines that manage a domain's storage nodes. Each node is a
 * storage_node row plus a row in one of three type tables: authentication, secure group or remote
 * domain. Every routine opens the nested default connection, resolves a node's string ID, checks
 * that it exists and has the right type, and then runs parameterized SQL through the query and
 * update helpers at the bottom. Failures raise SQLException with one of the error constants as
 * both SQLState and vendor code. Credential changes, permission revocation, config changes and
 * member removal raise a secure group's epoch through bumpEpoch, and checkGroupConfig prunes
 * group_config rows that are no longer used.
 */
package org.dradavia.core.domain.javadb.routines;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * These routines can be called via the embedded Java DB JDBC connection.
 * 
 * The following error codes are represented below 38005 - 38013. SQLException objects are thrown with the SQLState
 * code populated with the value of the corresponding error code.
 */
public class JavaDBDomainRoutines {

    /**
     * Values stored in storage_node.node_type_value. getNodeType results are compared against them
     * to decide which type table a node belongs to and which operations it accepts.
     */
    private static final int NODE_TYPE_AUTHENTICATION = 1;
    private static final int NODE_TYPE_REMOTE_DOMAIN = 2;
    private static final int NODE_TYPE_SECURE_GROUP = 3;

    /**
     * Each error code is passed to SQLException twice: as a decimal string for the SQLState and as
     * the vendor code, so callers can test either one. Type mismatches are reported with
     * ERROR_NODE_NOT_FOUND, ERROR_GROUP_NOT_FOUND or ERROR_LOCAL_NODE_NOT_FOUND, not with a code
     * of their own.
     */
    protected static final int ERROR_NODE_NOT_FOUND = 38005;
    protected static final int ERROR_NODE_ALREADY_EXISTS = 38006;
    protected static final int ERROR_CREDENTIALS_NOT_FOUND = 38007;
    protected static final int ERROR_PERMISSION_NOT_FOUND = 38008;
    protected static final int ERROR_PGID_NOT_FOUND = 38009;
    protected static final int ERROR_GROUP_NOT_FOUND = 38010;
    protected static final int ERROR_NOT_MEMBER = 38011;
    protected static final int ERROR_LOCAL_NODE_NOT_FOUND = 38012;
    protected static final int ERROR_INITIATOR_NOT_FOUND = 38013;

    /**
     * Node detail queries, built once in the static block. Each takes the node's storage_node_pk
     * as its single parameter. Each NS variant is its partner query without the
     * cred.private_storage column.
     */
    private static final String GET_AUTH_NODE_NS_SQL;
    private static final String GET_GROUP_NODE_NS_SQL;
    private static final String GET_DOMAIN_NODE_NS_SQL;
    private static final String GET_AUTH_NODE_SQL;
    private static final String GET_GROUP_NODE_SQL;
    private static final String GET_DOMAIN_NODE_SQL;
    private static final String GET_GROUPS_SQL;

    static {
        // One builder serves every statement. delete(0, length) empties it before each new query
        // so no text from the previous statement is carried into the next.
        StringBuilder sql = new StringBuilder();
        // The LEFT JOINs give one row per credential and scope combination. A node with 2
        // credentials and one permission holding 3 scopes yields 2 × 3 = 6 rows. A node with none
        // of these yields one row with nulls in those columns.
        sql.append("SELECT sn.storage_node_id, an.source_id, an.group_count, sn.node_type_value, sn.enabled, cred.cred_type_value, ");
        sql.append("cred.private_storage, p.permission_value, s.scope_value ");
        sql.append("FROM storage_node sn JOIN authentication_node an ON an.authentication_node_pk = sn.storage_node_pk ");
        sql.append("LEFT JOIN credential cred ON cred.storage_node_pk = an.authentication_node_pk ");
        sql.append("LEFT JOIN permission p ON p.storage_node_pk = sn.storage_node_pk ");
        sql.append("LEFT JOIN scope s ON s.permission_pk = p.permission_pk ");
        sql.append("WHERE sn.storage_node_pk = ?");
        GET_AUTH_NODE_SQL = sql.toString();

        sql.delete(0, sql.length());
        // Same joins and filter as GET_AUTH_NODE_SQL, but node_type_value sits second here and
        // fourth there. Code that reads columns by index must match the variant it called.
        sql.append("SELECT sn.storage_node_id, sn.node_type_value, an.source_id, an.group_count, sn.enabled, cred.cred_type_value, ");
        sql.append("p.permission_value, s.scope_value ");
        sql.append("FROM storage_node sn JOIN authentication_node an ON an.authentication_node_pk = sn.storage_node_pk ");
        sql.append("LEFT JOIN credential cred ON cred.storage_node_pk = an.authentication_node_pk ");
        sql.append("LEFT JOIN permission p ON p.storage_node_pk = sn.storage_node_pk ");
        sql.append("LEFT JOIN scope s ON s.permission_pk = p.permission_pk ");
        sql.append("WHERE sn.storage_node_pk = ?");
        GET_AUTH_NODE_NS_SQL = sql.toString();

        sql.delete(0, sql.length());
        // group_config is an inner join, so a group appears only when its group_config_pk matches
        // a config row. Credentials, permissions and scopes stay optional, as in the
        // authentication query.
        sql.append("SELECT sn.storage_node_id, gn.source_id, gn.state_id, gn.epoch, sn.node_type_value, sn.enabled, ");
        sql.append("cred.cred_type_value, cred.private_storage, gcon.security_mode, gcon.heart_beat_period, gcon.min_kek_period, gcon.max_kek_period, ");
        sql.append("p.permission_value, s.scope_value ");
        sql.append("FROM storage_node sn ");
        sql.append("JOIN secure_group_node gn ON gn.secure_group_node_pk = sn.storage_node_pk ");
        sql.append("JOIN group_config gcon ON gcon.group_config_pk = gn.group_config_pk ");
        sql.append("LEFT JOIN credential cred ON cred.storage_node_pk = gn.secure_group_node_pk ");
        sql.append("LEFT JOIN permission p ON p.storage_node_pk = sn.storage_node_pk ");
        sql.append("LEFT JOIN scope s ON s.permission_pk = p.permission_pk ");
        sql.append("WHERE sn.storage_node_pk = ?");
        GET_GROUP_NODE_SQL = sql.toString();

        sql.delete(0, sql.length());
        // Group query without private_storage. The remaining columns keep the order of
        // GET_GROUP_NODE_SQL minus that one column.
        sql.append("SELECT sn.storage_node_id, gn.source_id, gn.state_id, gn.epoch, sn.node_type_value, sn.enabled, ");
        sql.append("cred.cred_type_value, gcon.security_mode, gcon.heart_beat_period, gcon.min_kek_period, gcon.max_kek_period, ");
        sql.append("p.permission_value, s.scope_value ");
        sql.append("FROM storage_node sn ");
        sql.append("JOIN secure_group_node gn ON gn.secure_group_node_pk = sn.storage_node_pk ");
        sql.append("JOIN group_config gcon ON gcon.group_config_pk = gn.group_config_pk ");
        sql.append("LEFT JOIN credential cred ON cred.storage_node_pk = gn.secure_group_node_pk ");
        sql.append("LEFT JOIN permission p ON p.storage_node_pk = sn.storage_node_pk ");
        sql.append("LEFT JOIN scope s ON s.permission_pk = p.permission_pk ");
        sql.append("WHERE sn.storage_node_pk = ?");
        GET_GROUP_NODE_NS_SQL = sql.toString();

        sql.delete(0, sql.length());
        // storage_node is joined three times: sn for the remote domain itself, sn2 for its default
        // local node, and sn3 for each initiator's local node. The aliases default_local_node_id
        // and local_node_id tell these IDs apart. There is one row per initiator_map entry and
        // credential combination.
        sql.append("SELECT sn.storage_node_id, sn.node_type_value, sn.enabled, rdn.remote_domain_identifier, cred.cred_type_value, ");
        sql.append("cred.private_storage, sn2.storage_node_id default_local_node_id, im.initiator_value, sn3.storage_node_id local_node_id ");
        sql.append("FROM storage_node sn JOIN remote_domain_node rdn ON rdn.remote_domain_node_pk = sn.storage_node_pk "); 
        sql.append("LEFT JOIN storage_node sn2 ON sn2.storage_node_pk = rdn.default_local_node_pk ");
        sql.append("lEFT JOIN initiator_map im ON im.remote_domain_node_pk = rdn.remote_domain_node_pk ");
        sql.append("LEFT JOIN storage_node sn3 ON sn3.storage_node_pk = im.local_node_pk ");
        sql.append("LEFT JOIN credential cred ON cred.storage_node_pk = rdn.remote_domain_node_pk ");
        sql.append("WHERE sn.storage_node_pk = ?");
        GET_DOMAIN_NODE_SQL = sql.toString();

        sql.delete(0, sql.length());
        // Same as GET_DOMAIN_NODE_SQL without private_storage, so default_local_node_id moves up
        // one position.
        sql.append("SELECT sn.storage_node_id, sn.node_type_value, sn.enabled, rdn.remote_domain_identifier, cred.cred_type_value, ");
        sql.append("sn2.storage_node_id default_local_node_id, im.initiator_value, sn3.storage_node_id local_node_id ");
        sql.append("FROM storage_node sn JOIN remote_domain_node rdn ON rdn.remote_domain_node_pk = sn.storage_node_pk "); 
        sql.append("LEFT JOIN storage_node sn2 ON sn2.storage_node_pk = rdn.default_local_node_pk ");
        sql.append("lEFT JOIN initiator_map im ON im.remote_domain_node_pk = rdn.remote_domain_node_pk ");
        sql.append("LEFT JOIN storage_node sn3 ON sn3.storage_node_pk = im.local_node_pk ");
        sql.append("LEFT JOIN credential cred ON cred.storage_node_pk = rdn.remote_domain_node_pk ");
        sql.append("WHERE sn.storage_node_pk = ?");
        GET_DOMAIN_NODE_NS_SQL = sql.toString();

        sql.delete(0, sql.length());
        // Lists the storage_node_id of each secure group the given authentication node is assigned
        // to, joining through sec_group_assignment. A node with no assignments yields an empty
        // result.
        sql.append("SELECT sn2.storage_node_id FROM storage_node sn, storage_node sn2, sec_group_assignment sca ");
        sql.append("WHERE sn.storage_node_pk = ? AND sn.storage_node_pk = sca.authentication_node_pk AND sca.secure_group_node_pk = sn2.storage_node_pk");
        GET_GROUPS_SQL = sql.toString();

        sql.delete(0, sql.length());
    }

    /**
     * jdbc:default:connection is the Java DB nested connection of the SQL statement that invoked
     * the routine. Every call here therefore runs inside the caller's session and transaction.
     */
    private static Connection getConnection() throws SQLException {
        return DriverManager.getConnection("jdbc:default:connection");
    }
    
    /**
     * Joins glob.domain to this_domain to read the local domain's ID. queryString throws its
     * internal error if no row matches.
     */
    public static String getDomainID() throws SQLException {
        return queryString(
            getConnection(), 
            "SELECT glob.domain.domain_id FROM glob.domain, this_domain WHERE glob.domain.domain_pk = this_domain.domain_pk");
    }
    
    /**
     * Returns 1 or 0 rather than a boolean. A real primary key of 0 would read as a missing node,
     * because getNodePKIfExists uses 0 as its absent value.
     */
    public static int nodeExists(String storageNodeID) throws SQLException {
        Connection conn = getConnection();
        int storageNodePK = JavaDBDomainRoutines.getNodePKIfExists(conn, storageNodeID);
        return storageNodePK == 0 ? 0 : 1;
    }
    
    /**
     * Resolves an ID to its storage_node_pk, or 0 when no row matches.
     */
    private static int getNodePKIfExists(Connection conn, String storageNodeID) throws SQLException {
        return queryIntIfExists(conn, "SELECT storage_node_pk FROM storage_node WHERE storage_node_id = ?", storageNodeID);
    }

    /**
     * Returns the enabled column as stored. setEnabled writes any int, so the result is not
     * limited to 0 and 1.
     */
    public static int nodeEnabled(String storageNodeID) throws SQLException {
        Connection conn = getConnection();
        int storageNodePK = JavaDBDomainRoutines.getNodePKIfExists(conn, storageNodeID);
        if (storageNodePK == 0) {
            throw new SQLException("Node not found.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        // The pk was just resolved above, so the row exists and queryInt does not hit its no-row
        // error.
        return queryInt(conn, "SELECT enabled FROM storage_node WHERE storage_node_pk = ?", storageNodePK);
    }

    /**
     * Looks up the type by ID in one query. A missing row comes back as 0 from queryIntIfExists
     * and is reported as node not found; a stored type of 0 would be reported the same way.
     */
    public static int getNodeType(String storageNodeID) throws SQLException {
        Connection conn = getConnection();
        int nodeType = queryIntIfExists(conn, "SELECT node_type_value FROM storage_node WHERE storage_node_id = ?", storageNodeID);
        if (nodeType == 0) {
            throw new SQLException("Node not found.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        return nodeType;
    }
    
    /**
     * Key-based overload used by the getters. They already hold the pk, so this skips a second
     * lookup by ID. queryInt throws if the pk has no row.
     */
    private static int getNodeType(Connection conn, int storageNodePK) throws SQLException {
        return queryInt(conn, "SELECT node_type_value FROM storage_node WHERE storage_node_pk = ?", storageNodePK);
    }

    /**
     * Creating a node takes two inserts: the shared storage_node row with enabled set to 1, then
     * the type row keyed by the generated storage_node_pk. The pk is read back by ID between the
     * two, which relies on the uniqueness check just before. Example: if the new row gets pk 42,
     * authentication_node receives (42, 42, 0), with source_id equal to the pk and a group_count
     * of 0.
     */
    public static void addAuthenticationNode(String authNodeID) throws SQLException {
        Connection conn = getConnection();
        if (nodeExists(authNodeID) != 0) {
            throw new SQLException("Node already exists.", Integer.toString(ERROR_NODE_ALREADY_EXISTS), ERROR_NODE_ALREADY_EXISTS);
        }
        update(conn, "INSERT INTO storage_node (storage_node_id, node_type_value, enabled) VALUES (?, ?, 1)", 
            authNodeID, NODE_TYPE_AUTHENTICATION);
        int nodePK = queryInt(conn, "SELECT storage_node_pk FROM storage_node WHERE storage_node_id = ?", authNodeID);
        update(conn, "INSERT INTO authentication_node (authentication_node_pk, source_id, group_count) VALUES (?, ?, ?)", nodePK, nodePK, 0);
    }

    /**
     * A new group gets state_id and source_id equal to its pk, epoch 1 and group_config_pk 1.
     * Config 1 is the one checkGroupConfig never deletes.
     */
    public static void addSecureGroupNode(String secureGroupNodeID) throws SQLException {
        Connection conn = getConnection();
        if (nodeExists(secureGroupNodeID) != 0) {
            throw new SQLException("Node already exists.", Integer.toString(ERROR_NODE_ALREADY_EXISTS), ERROR_NODE_ALREADY_EXISTS);
        }
        update(conn, "INSERT INTO storage_node (storage_node_id, node_type_value, enabled) VALUES (?, ?, 1)", 
            secureGroupNodeID, NODE_TYPE_SECURE_GROUP);
        int nodePK = queryInt(conn, "SELECT storage_node_pk FROM storage_node WHERE storage_node_id = ?", secureGroupNodeID);
        update(conn, "INSERT INTO secure_group_node (secure_group_node_pk, state_id, source_id, group_config_pk, epoch) "
            +"VALUES (?, ?, ?, ?, ?)", nodePK, nodePK, nodePK, 1, 1);
    }

    /**
     * Only the key is inserted here. The default local node and initiator mappings are set later
     * through setRemoteDomainLocalNode.
     */
    public static void addRemoteDomainNode(String remoteDomainNodeID) throws SQLException {
        Connection conn = getConnection();
        if (nodeExists(remoteDomainNodeID) != 0) {
            throw new SQLException("Node already exists.", Integer.toString(ERROR_NODE_ALREADY_EXISTS), ERROR_NODE_ALREADY_EXISTS);
        }
        update(conn, "INSERT INTO storage_node (storage_node_id, node_type_value, enabled) VALUES (?, ?, 1)", 
            remoteDomainNodeID, NODE_TYPE_REMOTE_DOMAIN);
        int nodePK = queryInt(conn, "SELECT storage_node_pk FROM storage_node WHERE storage_node_id = ?", remoteDomainNodeID);
        update(conn, "INSERT INTO remote_domain_node (remote_domain_node_pk) VALUES (?)", nodePK);
    }

    /**
     * Both checks run before any delete, so a wrong ID or a wrong type leaves the database
     * unchanged.
     */
    public static void removeAuthenticationNode(String authNodeID) throws SQLException {
        Connection conn = getConnection();
        if (nodeExists(authNodeID) == 0) {
            throw new SQLException("Node not found.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        if (getNodeType(authNodeID) != NODE_TYPE_AUTHENTICATION) {
            throw new SQLException("Node is not an authentication node.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        int nodePK = queryInt(conn, "SELECT storage_node_pk FROM storage_node WHERE storage_node_id = ?", authNodeID);
        // Rows that point at this node are removed or detached before the node's own rows. Scope
        // rows go before permission because they are selected through the permission table. Remote
        // domains that used this node as their default get null rather than being deleted, and
        // initiator mappings to the node are dropped.
        update(conn, "DELETE FROM credential WHERE storage_node_pk = ?", nodePK);
        update(conn, "DELETE FROM scope WHERE permission_pk IN (SELECT permission_pk FROM permission WHERE storage_node_pk = ?)", 
            nodePK);
        update(conn, "DELETE FROM permission WHERE storage_node_pk = ?", nodePK);
        update(conn, "DELETE FROM sec_group_assignment WHERE authentication_node_pk = ?", nodePK);
        update(conn, "UPDATE remote_domain_node set default_local_node_pk = null WHERE default_local_node_pk = ?", nodePK);
        update(conn, "DELETE FROM initiator_map WHERE local_node_pk = ?", nodePK);
        // authentication_node is removed before storage_node, whose pk it shares as its key.
        update(conn, "DELETE FROM authentication_node WHERE authentication_node_pk = ?", nodePK);
        update(conn, "DELETE FROM storage_node WHERE storage_node_pk = ?", nodePK);
    }

    public static void removeSecureGroupNode(String secureGroupNodeID) throws SQLException {
        Connection conn = getConnection();
        if (nodeExists(secureGroupNodeID) == 0) {
            throw new SQLException("Node not found.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        if (getNodeType(secureGroupNodeID) != NODE_TYPE_SECURE_GROUP) {
            throw new SQLException("Node is not a secure group node.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        int nodePK = queryInt(conn, "SELECT storage_node_pk FROM storage_node WHERE storage_node_id = ?", secureGroupNodeID);
        // The config pk is read before the group row is deleted, because it cannot be found
        // afterwards. It is passed to checkGroupConfig only at the end, so the usage count no
        // longer includes this group.
        int groupConfigPK = queryInt(conn, "SELECT group_config_pk FROM secure_group_node WHERE secure_group_node_pk = ?", nodePK);
        update(conn, "DELETE FROM credential WHERE storage_node_pk = ?", nodePK);
        update(conn, "DELETE FROM scope WHERE permission_pk IN (SELECT permission_pk FROM permission WHERE storage_node_pk = ?)", 
            nodePK);
        update(conn, "DELETE FROM permission WHERE storage_node_pk = ?", nodePK);
        // Each member loses this group from its group_count before the memberships are deleted.
        update(conn, "UPDATE authentication_node SET group_count = group_count - 1 WHERE authentication_node_pk IN "
            + "(SELECT authentication_node_pk FROM sec_group_assignment WHERE secure_group_node_pk = ?)", nodePK);
        update(conn, "DELETE FROM sec_group_assignment WHERE secure_group_node_pk = ?", nodePK);
        update(conn, "DELETE FROM secure_group_node WHERE secure_group_node_pk = ?", nodePK);
        update(conn, "DELETE FROM storage_node WHERE storage_node_pk = ?", nodePK);
        // Example: if this group was the only user of config 7, the count is now 0 and row 7 is
        // deleted. A config still used by another group stays, and so does config 1.
        JavaDBDomainRoutines.checkGroupConfig(groupConfigPK);
    }

    /**
     * No permission cleanup is done here; grantPermission only accepts authentication and secure
     * group nodes. Credentials and initiator mappings are deleted before the type row and the
     * storage_node row.
     */
    public static void removeRemoteDomainNode(String remoteDomainNodeID) throws SQLException {
        Connection conn = getConnection();
        if (nodeExists(remoteDomainNodeID) == 0) {
            throw new SQLException("Node not found.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        if (getNodeType(remoteDomainNodeID) != NODE_TYPE_REMOTE_DOMAIN) {
            throw new SQLException("Node is not a remote domain node.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        int nodePK = queryInt(conn, "SELECT storage_node_pk FROM storage_node WHERE storage_node_id = ?", remoteDomainNodeID);
        update(conn, "DELETE FROM credential WHERE storage_node_pk = ?", nodePK);
        update(conn, "DELETE FROM initiator_map WHERE remote_domain_node_pk = ?", nodePK);
        update(conn, "DELETE FROM remote_domain_node WHERE remote_domain_node_pk = ?", nodePK);
        update(conn, "DELETE FROM storage_node WHERE storage_node_pk = ?", nodePK);
    }

    /**
     * Upsert keyed on (node, credential type). The COUNT decides between updating private_storage
     * in place and inserting a new row, so this path creates at most one row per type. Any node
     * type may hold credentials.
     */
    public static void setCredentials(String storageNodeID, int credType, String privateStorage) throws SQLException {
        Connection conn = getConnection();
        if (nodeExists(storageNodeID) == 0) {
            throw new SQLException("Node not found.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        int nodePK = queryInt(conn, "SELECT storage_node_pk FROM storage_node WHERE storage_node_id = ?", storageNodeID);
        if (queryInt(conn, "SELECT COUNT(*) FROM credential WHERE storage_node_pk = ? AND cred_type_value = ?", 
            nodePK, credType) != 0) {
            update(conn, "UPDATE credential SET private_storage = ? WHERE storage_node_pk = ? AND cred_type_value = ?",
                privateStorage, nodePK, credType);
        } else {
            update(conn, "INSERT INTO credential (storage_node_pk, cred_type_value, private_storage) VALUES (?, ?, ?)",
                nodePK, credType, privateStorage);
        }
        // Only secure groups carry an epoch, so only they are bumped. The bump runs after the
        // credential write.
        if (getNodeType(storageNodeID) == NODE_TYPE_SECURE_GROUP) {
            bumpEpoch(storageNodeID);
        }
    }

    /**
     * Removing a credential type the node does not hold raises ERROR_CREDENTIALS_NOT_FOUND instead
     * of doing nothing.
     */
    public static void removeCredentials(String storageNodeID, int credType) throws SQLException {
        Connection conn = getConnection();
        if (nodeExists(storageNodeID) == 0) {
            throw new SQLException("Node not found.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        int nodePK = queryInt(conn, "SELECT storage_node_pk FROM storage_node WHERE storage_node_id = ?", storageNodeID);
        if (queryInt(conn, "SELECT COUNT(*) FROM credential WHERE storage_node_pk = ? AND cred_type_value = ?",
            nodePK, credType) == 0) {
            throw new SQLException("Credential does not exist.", Integer.toString(ERROR_CREDENTIALS_NOT_FOUND), ERROR_CREDENTIALS_NOT_FOUND);
        }
        update(conn, "DELETE FROM credential WHERE storage_node_pk = ? AND cred_type_value = ?",
            nodePK, credType);
        if (getNodeType(storageNodeID) == NODE_TYPE_SECURE_GROUP) {
            bumpEpoch(storageNodeID);
        }
    }

    /**
     * A permission row is keyed by (node, permission string) and owns one scope row per pGID.
     * permType and terminalPermission are written only when the permission row is first created; a
     * later grant of the same string keeps the first values. Example: granting "x" with pGID 5 and
     * then pGID 9 gives one permission row with scopes 5 and 9. Granting pGID 5 again throws
     * ERROR_NODE_ALREADY_EXISTS.
     */
    public static void grantPermission(String storageNodeID, int permType, String permissionString, int terminalPermission, int pGID) throws SQLException {
        Connection conn = getConnection();
        if (nodeExists(storageNodeID) == 0) {
            throw new SQLException("Node not found.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        // Remote domain nodes fall to the default branch, as would any other stored type value.
        switch (getNodeType(storageNodeID)) {
        case NODE_TYPE_AUTHENTICATION:
        case NODE_TYPE_SECURE_GROUP:
            break;
        default:
            throw new SQLException("Node is not an authentication or secure group node.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        int nodePK = queryInt(conn, "SELECT storage_node_pk FROM storage_node WHERE storage_node_id = ?", storageNodeID);
        if (queryInt(conn, "SELECT COUNT(*) FROM permission WHERE storage_node_pk = ? AND permission_value = ?",
            nodePK, permissionString) == 0) {
            update(conn, "INSERT INTO permission (storage_node_pk, perm_type_value, permission_value, is_terminal) VALUES (?, ?, ?, ?)",
                nodePK, permType, permissionString, terminalPermission);
        }
        // The permission pk is read after the possible insert, so the same path serves a new or an
        // existing permission.
        int permissionPK = queryInt(conn, "SELECT permission_pk FROM permission WHERE storage_node_pk = ? AND permission_value = ?",
            nodePK, permissionString);
        if (queryInt(conn, "SELECT count(*) FROM scope WHERE permission_pk = ? AND scope_value = ?", 
            permissionPK, pGID) != 0) {
            throw new SQLException("Permission already exists.", Integer.toString(ERROR_NODE_ALREADY_EXISTS), ERROR_NODE_ALREADY_EXISTS);
        }
        update(conn, "INSERT INTO scope (permission_pk, scope_value) VALUES (?, ?)", permissionPK, pGID);
    }

    public static void revokePermission(String storageNodeID, String permissionString, int pGID) throws SQLException {
        Connection conn = getConnection();
        if (nodeExists(storageNodeID) == 0) {
            throw new SQLException("Node not found.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        switch (getNodeType(storageNodeID)) {
        case NODE_TYPE_AUTHENTICATION:
        case NODE_TYPE_SECURE_GROUP:
            break;
        default:
            throw new SQLException("Node is not an authentication or secure group node.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        int nodePK = queryInt(conn, "SELECT storage_node_pk FROM storage_node WHERE storage_node_id = ?", storageNodeID);
        if (queryInt(conn, "SELECT COUNT(*) FROM permission WHERE storage_node_pk = ? AND permission_value = ?",
            nodePK, permissionString) == 0) {
            throw new SQLException("Permission not found.", Integer.toString(ERROR_PERMISSION_NOT_FOUND), ERROR_PERMISSION_NOT_FOUND);
        }
        int permissionPK = queryInt(conn, "SELECT permission_pk FROM permission WHERE storage_node_pk = ? AND permission_value = ?",
            nodePK, permissionString);
        // A pGID the permission lacks raises ERROR_PGID_NOT_FOUND. A missing permission string
        // raises ERROR_PERMISSION_NOT_FOUND above.
        if (queryInt(conn, "SELECT count(*) FROM scope WHERE permission_pk = ? AND scope_value = ?", 
            permissionPK, pGID) == 0) {
            throw new SQLException("PGID not found.", Integer.toString(ERROR_PGID_NOT_FOUND), ERROR_PGID_NOT_FOUND);
        }
        // Deleting the last scope also deletes the permission row. Example: with scopes 5 and 9,
        // revoking 5 leaves 9 and the permission stays. Revoking 9 then leaves a count of 0 and
        // the permission is removed.
        update(conn, "DELETE FROM scope WHERE permission_pk = ? AND scope_value = ?", permissionPK, pGID);
        if (queryInt(conn, "SELECT COUNT(*) FROM scope WHERE permission_pk = ?", permissionPK) == 0) {
            update(conn, "DELETE FROM permission WHERE permission_pk = ?", permissionPK);
        }
        // For secure groups the epoch is raised even when the permission row survives.
        if (getNodeType(storageNodeID) == NODE_TYPE_SECURE_GROUP) {
            bumpEpoch(storageNodeID);
        }
    }

    /**
     * Group configs are shared rows identified by their four values. A new row is inserted only
     * when no existing row matches all four. The group is then pointed at the matching row, the
     * old row is pruned if unused, and the epoch is raised.
     */
    public static void setGroupConfig(String secureGroupNodeID, String securityMode, int heartBeatPeriod, int minKekPeriod, int maxKekPeriod) throws SQLException {
        Connection conn = getConnection();
        if (nodeExists(secureGroupNodeID) == 0) {
            throw new SQLException("Node not found.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        if (getNodeType(secureGroupNodeID) != NODE_TYPE_SECURE_GROUP) {
            throw new SQLException("Node is not a secure group node.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        int nodePK = queryInt(conn, "SELECT storage_node_pk FROM storage_node WHERE storage_node_id = ?", secureGroupNodeID);
        int oldGroupConfigPK = queryInt(conn, "SELECT group_config_pk FROM secure_group_node WHERE secure_group_node_pk = ?", nodePK);
        if (queryInt(conn, "SELECT COUNT(*) FROM group_config WHERE security_mode = ? AND heart_beat_period = ? AND min_kek_period = ? AND max_kek_period = ?",
            securityMode, heartBeatPeriod, minKekPeriod, maxKekPeriod) == 0) {
            update(conn, "INSERT INTO group_config (security_mode, heart_beat_period, min_kek_period, max_kek_period) VALUES (?, ?, ?, ?)", 
                securityMode, heartBeatPeriod, minKekPeriod, maxKekPeriod);
        }
        int groupConfigPK = queryInt(conn, "SELECT group_config_pk FROM group_config WHERE security_mode = ? AND heart_beat_period = ? AND min_kek_period = ? AND max_kek_period = ?",
            securityMode, heartBeatPeriod, minKekPeriod, maxKekPeriod);
        update(conn, "UPDATE secure_group_node SET group_config_pk = ? WHERE secure_group_node_pk = ?", groupConfigPK, nodePK);
        // Example: moving a group from config 4 to an existing config 6 deletes config 4 only if
        // no other group still points at it. Setting the same four values again resolves to the
        // group's own config, whose count is at least 1, so nothing is deleted.
        JavaDBDomainRoutines.checkGroupConfig(oldGroupConfigPK);
        bumpEpoch(secureGroupNodeID);
    }
    
    /**
     * The authentication side and the group side are checked in turn. Group-side failures use
     * ERROR_GROUP_NOT_FOUND, so callers can tell which argument was wrong. A repeated assignment
     * throws ERROR_NODE_ALREADY_EXISTS.
     */
    public static void addToSecureGroup(String authNodeID, String secureGroupNodeID) throws SQLException {
        Connection conn = getConnection();
        if (nodeExists(authNodeID) == 0) {
            throw new SQLException("Node not found.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        if (getNodeType(authNodeID) != NODE_TYPE_AUTHENTICATION) {
            throw new SQLException("Node is not an authentication node.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        if (nodeExists(secureGroupNodeID) == 0) {
            throw new SQLException("Group node not found.", Integer.toString(ERROR_GROUP_NOT_FOUND), ERROR_GROUP_NOT_FOUND);
        }
        if (getNodeType(secureGroupNodeID) != NODE_TYPE_SECURE_GROUP) {
            throw new SQLException("Group node is not a secure group node.", Integer.toString(ERROR_GROUP_NOT_FOUND), ERROR_GROUP_NOT_FOUND);
        }
        int nodePK = queryInt(conn, "SELECT storage_node_pk FROM storage_node WHERE storage_node_id = ?", authNodeID);
        int groupNodePK = queryInt(conn, "SELECT storage_node_pk FROM storage_node WHERE storage_node_id = ?", secureGroupNodeID);
        if (queryInt(conn, "SELECT count(*) FROM sec_group_assignment WHERE authentication_node_pk = ? AND secure_group_node_pk = ?", 
            nodePK, groupNodePK) != 0) {
            throw new SQLException("Node is already a member of that group", Integer.toString(ERROR_NODE_ALREADY_EXISTS), ERROR_NODE_ALREADY_EXISTS);
        }
        update(conn, "INSERT INTO sec_group_assignment (authentication_node_pk, secure_group_node_pk) VALUES (?, ?)",
            nodePK, groupNodePK);
        // group_count is recomputed by counting assignments rather than incremented, so after this
        // call it equals the member's row count in sec_group_assignment.
        JavaDBDomainRoutines.updateGroupCount(nodePK);
    }
    
    /**
     * Same validation as addToSecureGroup. A missing assignment raises ERROR_NOT_MEMBER.
     */
    public static void removeFromSecureGroup(String authNodeID, String secureGroupNodeID) throws SQLException {
        Connection conn = getConnection();
        if (nodeExists(authNodeID) == 0) {
            throw new SQLException("Node not found.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        if (getNodeType(authNodeID) != NODE_TYPE_AUTHENTICATION) {
            throw new SQLException("Node is not an authentication node.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        if (nodeExists(secureGroupNodeID) == 0) {
            throw new SQLException("Group node not found.", Integer.toString(ERROR_GROUP_NOT_FOUND), ERROR_GROUP_NOT_FOUND);
        }
        if (getNodeType(secureGroupNodeID) != NODE_TYPE_SECURE_GROUP) {
            throw new SQLException("Group node is not a secure group node.", Integer.toString(ERROR_GROUP_NOT_FOUND), ERROR_GROUP_NOT_FOUND);
        }
        int nodePK = queryInt(conn, "SELECT storage_node_pk FROM storage_node WHERE storage_node_id = ?", authNodeID);
        int groupNodePK = queryInt(conn, "SELECT storage_node_pk FROM storage_node WHERE storage_node_id = ?", secureGroupNodeID);
        if (queryInt(conn, "SELECT count(*) FROM sec_group_assignment WHERE authentication_node_pk = ? AND secure_group_node_pk = ?", 
            nodePK, groupNodePK) == 0) {
            throw new SQLException("Node is not a member of that group", Integer.toString(ERROR_NOT_MEMBER), ERROR_NOT_MEMBER);
        }
        update(conn, "DELETE FROM sec_group_assignment WHERE authentication_node_pk = ? AND secure_group_node_pk = ?",
            nodePK, groupNodePK);
        JavaDBDomainRoutines.updateGroupCount(nodePK);
        // The count is recomputed after the delete, then the group's epoch is raised.
        JavaDBDomainRoutines.bumpEpoch(secureGroupNodeID);
    }
    
    /**
     * A null initiatorValue sets the remote domain's default local node. A non-null value upserts
     * the initiator_map row keyed by (remote domain, initiator), so this path keeps at most one
     * local node per initiator and replaces any earlier one. The local node must be an
     * authentication node.
     */
    public static void setRemoteDomainLocalNode(String remoteDomainNodeID, String initiatorValue, String localNodeID) throws SQLException {
        Connection conn = getConnection();
        if (nodeExists(remoteDomainNodeID) == 0) {
            throw new SQLException("Node not found.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        if (getNodeType(remoteDomainNodeID) != NODE_TYPE_REMOTE_DOMAIN) {
            throw new SQLException("Node is not a remote domain node.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        if (nodeExists(localNodeID) == 0) {
            throw new SQLException("Local node not found.", Integer.toString(ERROR_LOCAL_NODE_NOT_FOUND), ERROR_LOCAL_NODE_NOT_FOUND);
        }
        if (getNodeType(localNodeID) != NODE_TYPE_AUTHENTICATION) {
            throw new SQLException("Local node is not an authentication node.", Integer.toString(ERROR_LOCAL_NODE_NOT_FOUND), ERROR_LOCAL_NODE_NOT_FOUND);
        }
        int nodePK = queryInt(conn, "SELECT storage_node_pk FROM storage_node WHERE storage_node_id = ?", remoteDomainNodeID);
        int localNodePK = queryInt(conn, "SELECT storage_node_pk FROM storage_node WHERE storage_node_id = ?", localNodeID);
        if (initiatorValue == null) {
            update(conn, "UPDATE remote_domain_node SET default_local_node_pk = ? WHERE remote_domain_node_pk = ?",
                localNodePK, nodePK);
        } else if (queryInt(conn, "SELECT COUNT(*) FROM initiator_map WHERE remote_domain_node_pk = ? AND initiator_value = ?",
            nodePK, initiatorValue) == 0) {
            update(conn, "INSERT INTO initiator_map (remote_domain_node_pk, initiator_value, local_node_pk) VALUES (?, ?, ?)",
                nodePK, initiatorValue, localNodePK);
        } else {
            update(conn, "UPDATE initiator_map SET local_node_pk = ? WHERE remote_domain_node_pk = ? AND initiator_value = ?",
                localNodePK, nodePK, initiatorValue);
        }
    }
    
    /**
     * With null, the default is cleared without checking that one was set, so an unset default
     * does not fail. With an initiator value, a missing mapping raises ERROR_INITIATOR_NOT_FOUND.
     */
    public static void removeRemoteDomainLocalNode(String remoteDomainNodeID, String initiatorValue) throws SQLException {
        Connection conn = getConnection();
        if (nodeExists(remoteDomainNodeID) == 0) {
            throw new SQLException("Node not found.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        if (getNodeType(remoteDomainNodeID) != NODE_TYPE_REMOTE_DOMAIN) {
            throw new SQLException("Node is not a remote domain node.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        int nodePK = queryInt(conn, "SELECT storage_node_pk FROM storage_node WHERE storage_node_id = ?", remoteDomainNodeID);
        if (initiatorValue == null) {
            update(conn, "UPDATE remote_domain_node SET default_local_node_pk = null WHERE remote_domain_node_pk = ?", nodePK);
        } else {
            if (queryInt(conn, "SELECT COUNT(*) FROM initiator_map WHERE remote_domain_node_pk = ? AND initiator_value = ?",
                nodePK, initiatorValue) == 0) {
                throw new SQLException("Initiator not found.", Integer.toString(ERROR_INITIATOR_NOT_FOUND), ERROR_INITIATOR_NOT_FOUND);
            }
            update(conn, "DELETE FROM initiator_map WHERE remote_domain_node_pk = ? AND initiator_value = ?", nodePK, initiatorValue);
        }
    }
    
    /**
     * Works on any node type and writes enabled without checking its range. The existence check
     * above is the only guard, since update ignores how many rows changed.
     */
    public static void setEnabled(String storageNodeID, int enabled) throws SQLException {
        Connection conn = getConnection();
        if (nodeExists(storageNodeID) == 0) {
            throw new SQLException("Node not found.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        update(conn, "UPDATE storage_node SET enabled = ? WHERE storage_node_id = ?", enabled, storageNodeID);
    }
    
    /**
     * Read-modify-write of the epoch: with epoch 3, the pre-increment writes 4. It repeats its
     * callers' existence and type checks, so a non-group ID raises an exception rather than
     * passing silently.
     */
    private static void bumpEpoch(String secureGroupNodeID) throws SQLException {
        Connection conn = getConnection();
        if (nodeExists(secureGroupNodeID) == 0) {
            throw new SQLException("Node not found.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        if (getNodeType(secureGroupNodeID) != NODE_TYPE_SECURE_GROUP) {
            throw new SQLException("Node is not a secure group node.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        int nodePK = queryInt(conn, "SELECT storage_node_pk FROM storage_node WHERE storage_node_id = ?", secureGroupNodeID);
        int currentEpoch = queryInt(conn, "SELECT epoch FROM secure_group_node WHERE secure_group_node_pk = ?", nodePK);
        update(conn, "UPDATE secure_group_node SET epoch = ? WHERE secure_group_node_pk = ?", ++currentEpoch, nodePK);
    }

    /**
     * Config 1 is given to new groups by addSecureGroupNode and is kept even when unused. Any
     * other config is deleted once no secure_group_node references it. The caller must already
     * have moved or deleted the referencing group for the count to reach 0.
     */
    private static void checkGroupConfig(int groupConfigPK) throws SQLException {
        if (groupConfigPK == 1) {
            return;
        }
        Connection conn = getConnection();
        if (queryInt(conn, "SELECT COUNT(*) FROM secure_group_node WHERE group_config_pk = ?", groupConfigPK) == 0) {
            update(conn, "DELETE FROM group_config WHERE group_config_pk = ?", groupConfigPK);
        }
    }
    
    /**
     * Sets group_count to the live number of assignments; with none it becomes 0.
     */
    private static void updateGroupCount(int authNodePK) throws SQLException {
        Connection conn = getConnection();
        int groupCount = queryInt(conn, "SELECT COUNT(*) FROM sec_group_assignment WHERE authentication_node_pk = ?", authNodePK);
        update(conn, "UPDATE authentication_node SET group_count = ? WHERE authentication_node_pk = ?", groupCount, authNodePK);
    }

    /**
     * Follows the Java DB convention for dynamic result sets: the open ResultSet is placed in
     * result[0] and handed back to the caller of the procedure. result must have at least one
     * element, and only index 0 is written.
     */
    public static void getAuthenticationNodeNS(String authenticationNodeID, ResultSet[] result) throws SQLException {
        Connection conn = getConnection();
        int nodePK = getNodePKIfExists(conn, authenticationNodeID);
        if (nodePK == 0) {
            throw new SQLException("Node not found.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        if (getNodeType(conn, nodePK) != NODE_TYPE_AUTHENTICATION) {
            throw new SQLException("Node is not an authentication node.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        result[0] = queryResult(conn, GET_AUTH_NODE_NS_SQL, nodePK);
    }

    /**
     * Same checks as the other getters. The NS group query omits private_storage.
     */
    public static void getSecureGroupNodeNS(String secureGroupNodeID, ResultSet[] result) throws SQLException {
        Connection conn = getConnection();
        int nodePK = getNodePKIfExists(conn, secureGroupNodeID);
        if (nodePK == 0) {
            throw new SQLException("Node not found.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        if (getNodeType(conn, nodePK) != NODE_TYPE_SECURE_GROUP) {
            throw new SQLException("Node is not a secure group node.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        result[0] = queryResult(conn, GET_GROUP_NODE_NS_SQL, nodePK);
    }

    /**
     * Returns the remote domain's mappings without private_storage. A domain with no mappings or
     * credentials yields one row with nulls.
     */
    public static void getRemoteDomainNodeNS(String remoteDomainNodeID, ResultSet[] result) throws SQLException {
        Connection conn = getConnection();
        int nodePK = getNodePKIfExists(conn, remoteDomainNodeID);
        if (nodePK == 0) {
            throw new SQLException("Node not found.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        if (getNodeType(conn, nodePK) != NODE_TYPE_REMOTE_DOMAIN) {
            throw new SQLException("Node is not a remote domain node.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        result[0] = queryResult(conn, GET_DOMAIN_NODE_NS_SQL, nodePK);
    }

    /**
     * Same checks as getAuthenticationNodeNS, but the query also returns cred.private_storage.
     */
    public static void getAuthenticationNode(String authenticationNodeID, ResultSet[] result) throws SQLException {
        Connection conn = getConnection();
        int nodePK = getNodePKIfExists(conn, authenticationNodeID);
        if (nodePK == 0) {
            throw new SQLException("Node not found.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        if (getNodeType(conn, nodePK) != NODE_TYPE_AUTHENTICATION) {
            throw new SQLException("Node is not an authentication node.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        result[0] = queryResult(conn, GET_AUTH_NODE_SQL, nodePK);
    }

    /**
     * The node is validated first, so an unknown ID raises an error rather than returning an empty
     * list. A member of no groups still gets an empty result.
     */
    public static void getGroups(String authenticationNodeID, ResultSet[] result) throws SQLException {
        Connection conn = getConnection();
        int nodePK = getNodePKIfExists(conn, authenticationNodeID);
        if (nodePK == 0) {
            throw new SQLException("Node not found.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        if (getNodeType(conn,nodePK) != NODE_TYPE_AUTHENTICATION) {
            throw new SQLException("Node is not an authentication node.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        result[0] = queryResult(conn, GET_GROUPS_SQL, nodePK);
    }

    /**
     * Includes private_storage. A group whose config row is missing yields an empty result because
     * of the inner join.
     */
    public static void getSecureGroupNode(String secureGroupNodeID, ResultSet[] result) throws SQLException {
        Connection conn = getConnection();
        int nodePK = getNodePKIfExists(conn, secureGroupNodeID);
        if (nodePK == 0) {
            throw new SQLException("Node not found.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        if (getNodeType(conn, nodePK) != NODE_TYPE_SECURE_GROUP) {
            throw new SQLException("Node is not a secure group node.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        result[0] = queryResult(conn, GET_GROUP_NODE_SQL, nodePK);
    }

    /**
     * Same checks as getRemoteDomainNodeNS, with the query that also returns private_storage.
     */
    public static void getRemoteDomainNode(String remoteDomainNodeID, ResultSet[] result) throws SQLException {
        Connection conn = getConnection();
        int nodePK = getNodePKIfExists(conn, remoteDomainNodeID);
        if (nodePK == 0) {
            throw new SQLException("Node not found.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        if (getNodeType(conn, nodePK) != NODE_TYPE_REMOTE_DOMAIN) {
            throw new SQLException("Node is not a remote domain node.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        result[0] = queryResult(conn, GET_DOMAIN_NODE_SQL, nodePK);
    }

    /**
     * No input checks. An empty table yields an empty result rather than an error.
     */
    public static void getAuthenticationNodeIDs(ResultSet[] result) throws SQLException {
        result[0] = queryResult(
            getConnection(), 
            "SELECT storage_node_id FROM storage_node WHERE node_type_value = ?", 
            NODE_TYPE_AUTHENTICATION);
    }
    
    public static void getSecureGroupNodeIDs(ResultSet[] result) throws SQLException {
        result[0] = queryResult(
            getConnection(), 
            "SELECT storage_node_id FROM storage_node WHERE node_type_value = ?", 
            NODE_TYPE_SECURE_GROUP);
    }

    public static void getRemoteDomainNodeIDs(ResultSet[] result) throws SQLException {
        result[0] = queryResult(
            getConnection(), 
            "SELECT storage_node_id FROM storage_node WHERE node_type_value = ?", 
            NODE_TYPE_REMOTE_DOMAIN);
    }
    
    /**
     * queryStringIfExists returns null both for a missing row and for a stored SQL NULL. Either
     * case is reported as ERROR_CREDENTIALS_NOT_FOUND.
     */
    public static String getPrivateStorage(String storageNodeID, int credType) throws SQLException {
        Connection conn = getConnection();
        int storageNodePK = getNodePKIfExists(conn, storageNodeID);
        if (storageNodePK == 0) {
            throw new SQLException("Node not found.", Integer.toString(ERROR_NODE_NOT_FOUND), ERROR_NODE_NOT_FOUND);
        }
        String privateStorage = queryStringIfExists(conn, "SELECT private_storage FROM credential WHERE storage_node_pk = ? AND cred_type_value = ?",
            storageNodePK, credType);
        if (privateStorage == null) {
            throw new SQLException("Credential does not exist.", Integer.toString(ERROR_CREDENTIALS_NOT_FOUND), ERROR_CREDENTIALS_NOT_FOUND);
        }
        return privateStorage;
    }

    // SQL UTILITY FUNCTIONS

    private static int queryIntIfExists(Connection c, String sql, Object ... parameters) throws SQLException {
        // Parameters bind by position starting at 1, in the order of the ? marks in sql. Only the
        // first column of the first row is read. No row yields 0, and a NULL value also yields 0
        // through getInt. Closing the statement in finally also closes its result set.
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < parameters.length; i++) {
            ps.setObject(i + 1, parameters[i]);
        }
        try {
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return 0;
            }
            return rs.getInt(1);
        } finally {
            ps.close();
        }
    }
    /**
     * Same pattern as queryIntIfExists, with null as the absent value.
     */
    private static String queryStringIfExists(Connection c, String sql, Object ... parameters) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < parameters.length; i++) {
            ps.setObject(i + 1, parameters[i]);
        }
        try {
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }
            return rs.getString(1);
        } finally {
            ps.close();
        }
    }

    /**
     * For queries expected to return a row; COUNT(*) always does, which is why the existence
     * checks use this helper. No row throws an SQLException carrying the SQL text but none of the
     * error constants.
     */
    private static int queryInt(Connection c, String sql, Object ... parameters) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < parameters.length; i++) {
            ps.setObject(i + 1, parameters[i]);
        }
        try {
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                throw new SQLException("Internal Error: Query failed: " + sql);
            }
            return rs.getInt(1);
        } finally {
            ps.close();
        }
    }

    /**
     * String counterpart of queryInt, used by getDomainID.
     */
    private static String queryString(Connection c, String sql, Object ... parameters) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < parameters.length; i++) {
            ps.setObject(i + 1, parameters[i]);
        }
        try {
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                throw new SQLException("Internal Error: Query failed:" + sql);
            }
            return rs.getString(1);
        } finally {
            ps.close();
        }
    }

    /**
     * Unlike the other helpers, the statement is left open, because closing it would close the
     * returned ResultSet. The getters that fill result[0] depend on this.
     */
    public static ResultSet queryResult(Connection c, String sql, Object ... parameters) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < parameters.length; i++) {
            ps.setObject(i + 1, parameters[i]);
        }
        return ps.executeQuery();
    }

    /**
     * The affected-row count is discarded, so an UPDATE or DELETE that matches no rows finishes
     * without error. Callers rely on their own COUNT checks made beforehand.
     */
    private static void update(Connection c, String sql, Object ... parameters) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < parameters.length; i++) {
            ps.setObject(i + 1, parameters[i]);
        }
        try {
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }
}
