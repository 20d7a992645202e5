package org.dradavia.core.domain.io;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.dradavia.core.domain.CredentialSet;
import org.dradavia.core.domain.ManagementAuthenticationNode;
import org.dradavia.core.domain.ManagementRemoteDomainNode;
import org.dradavia.core.domain.ManagementSecureGroupNode;
import org.dradavia.core.oal.DOFAuthenticator;
import org.dradavia.core.oal.DOFObjectID;
import org.dradavia.core.oal.DOFUtil;
import org.dradavia.core.oal.security.DOFPermission;
import org.dradavia.core.oal.security.DOFPermissionSet;

/**
 * Writes one node as a JSON object: "type", "id", "enabled", "credentials" (type to private
 * storage hex, or null where the storage did not show it), then by kind "permissions" (pgid to a
 * list of permission hex) and "groups", "permissions" and "config", or "defaultLocalNode" and
 * "initiators" (initiator to local node). DomainReader reads it back.
 */
public class DomainJson {

	/**
	 * Write an authentication node as one JSON object.
	 *
	 * @param node The node.
	 * @param out The JSON output.
	 * @throws IOException When writing fails.
	 */
	public static void write(ManagementAuthenticationNode node, JsonWriter out) throws IOException {
		begin(out, "authentication", node.getNodeID(), node.isEnabled(), node.getCredentials());
		writePermissions(out, node.getPermissions());
		out.name("groups").beginArray();
		for (DOFObjectID.Authentication group : node.getGroups())
			out.value(group.toStandardString());
		out.endArray();
		out.endObject();
	}

	/**
	 * Write a secure group node as one JSON object.
	 *
	 * @param node The node.
	 * @param out The JSON output.
	 * @throws IOException When writing fails.
	 */
	public static void write(ManagementSecureGroupNode node, JsonWriter out) throws IOException {
		begin(out, "securegroup", node.getNodeID(), node.isEnabled(), node.getCredentials());
		writePermissions(out, node.getPermissions());
		DOFAuthenticator.SecureGroupNode.GroupConfig config = node.getGroupConfig();
		out.name("config").beginObject();
		out.name("securityMode").value(DOFUtil.bytesToHexString(config.getSecurityMode()));
		out.name("heartBeatPeriod").value(config.getHeartbeatPeriod());
		out.name("minKEKPeriod").value(config.getMinKEKPeriod());
		out.name("maxKEKPeriod").value(config.getMaxKEKPeriod());
		out.endObject();
		out.endObject();
	}

	/**
	 * Write a remote domain node as one JSON object.
	 *
	 * @param node The node.
	 * @param out The JSON output.
	 * @throws IOException When writing fails.
	 */
	public static void write(ManagementRemoteDomainNode node, JsonWriter out) throws IOException {
		begin(out, "remotedomain", node.getNodeID(), node.isEnabled(), node.getCredentials());
		out.name("defaultLocalNode").value(node.getDefaultLocalNode() == null ? null : node.getDefaultLocalNode().toStandardString());
		out.name("initiators").beginObject();
		for (Map.Entry<DOFObjectID.Authentication, DOFObjectID.Authentication> entry : node.getInitiatorLocalNodeMap().entrySet())
			out.name(entry.getKey().toStandardString()).value(entry.getValue().toStandardString());
		out.endObject();
		out.endObject();
	}

	/**
	 * Write an authentication node as indented JSON text.
	 *
	 * @param node The node.
	 * @return The JSON text.
	 * @throws IOException When writing fails.
	 */
	public static String toJson(ManagementAuthenticationNode node) throws IOException {
		StringWriter text = new StringWriter();
		write(node, jsonWriter(text));
		return text.toString();
	}

	/**
	 * Write a secure group node as indented JSON text.
	 *
	 * @param node The node.
	 * @return The JSON text.
	 * @throws IOException When writing fails.
	 */
	public static String toJson(ManagementSecureGroupNode node) throws IOException {
		StringWriter text = new StringWriter();
		write(node, jsonWriter(text));
		return text.toString();
	}

	/**
	 * Write a remote domain node as indented JSON text.
	 *
	 * @param node The node.
	 * @return The JSON text.
	 * @throws IOException When writing fails.
	 */
	public static String toJson(ManagementRemoteDomainNode node) throws IOException {
		StringWriter text = new StringWriter();
		write(node, jsonWriter(text));
		return text.toString();
	}

	private static JsonWriter jsonWriter(StringWriter text) {
		JsonWriter out = new JsonWriter(text);
		out.setIndent("    ");
		return out;
	}

	private static void begin(JsonWriter out, String type, DOFObjectID.Authentication nodeID, boolean enabled, CredentialSet credentials) throws IOException {
		out.beginObject();
		out.name("type").value(type);
		out.name("id").value(nodeID.toStandardString());
		out.name("enabled").value(enabled);
		out.name("credentials").beginObject();
		for (short credType : credentials.getCredentialTypes()) {
			byte[] privateStorage = credentials.getPrivateStorage(credType);
			out.name(Short.toString(credType)).value(privateStorage == null ? null : DOFUtil.bytesToHexString(privateStorage));
		}
		out.endObject();
	}

	private static void writePermissions(JsonWriter out, Map<Integer, DOFPermissionSet> permissions) throws IOException {
		out.name("permissions").beginObject();
		for (Map.Entry<Integer, DOFPermissionSet> entry : permissions.entrySet()) {
			out.name(entry.getKey().toString()).beginArray();
			for (DOFPermission permission : entry.getValue().getPermissions())
				out.value(DOFUtil.bytesToHexString(permission.getBytes()));
			out.endArray();
		}
		out.endObject();
	}
}
