package org.dradavia.core.domain.io;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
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
 * Reads the nodes DomainJson writes, one object or an array of them, and hands each to the
 * listeners in document order.
 */
public class DomainReader implements Closeable {

	private final JsonReader in;
	private final List<NodeReadListener> listeners = new ArrayList<NodeReadListener>();

	/**
	 * Create a new instance.
	 *
	 * @param reader The JSON text.
	 */
	public DomainReader(Reader reader) {
		in = new JsonReader(reader);
	}

	/**
	 * Add a listener to hand the nodes to.
	 *
	 * @param listener The listener.
	 */
	public void addListener(NodeReadListener listener) {
		listeners.add(listener);
	}

	/**
	 * Read every node and hand each to the listeners.
	 *
	 * @throws Exception When the text is not a node or an array of nodes, or a listener fails.
	 */
	public void read() throws Exception {
		if (in.peek() != JsonToken.BEGIN_ARRAY) {
			readNode();
			return;
		}
		in.beginArray();
		while (in.hasNext())
			readNode();
		in.endArray();
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws IOException {
		in.close();
	}

	private void readNode() throws Exception {
		String type = null;
		DOFObjectID.Authentication nodeID = null;
		boolean enabled = true;
		Map<Short, byte[]> credentials = new LinkedHashMap<Short, byte[]>();
		Map<Integer, DOFPermissionSet> permissions = new LinkedHashMap<Integer, DOFPermissionSet>();
		List<DOFObjectID.Authentication> groups = new ArrayList<DOFObjectID.Authentication>();
		DOFAuthenticator.SecureGroupNode.GroupConfig config = DOFAuthenticator.SecureGroupNode.DEFAULT_GROUP_CONFIG;
		DOFObjectID.Authentication defaultLocalNode = null;
		Map<DOFObjectID.Authentication, DOFObjectID.Authentication> initiators = new LinkedHashMap<DOFObjectID.Authentication, DOFObjectID.Authentication>();

		in.beginObject();
		while (in.hasNext()) {
			switch (in.nextName()) {
			case "type":
				type = in.nextString();
				break;
			case "id":
				nodeID = DOFObjectID.Authentication.create(in.nextString());
				break;
			case "enabled":
				enabled = in.nextBoolean();
				break;
			case "credentials":
				in.beginObject();
				while (in.hasNext()) {
					short credType = Short.parseShort(in.nextName());
					String privateStorage = nextNullableString();
					credentials.put(credType, privateStorage == null ? null : DOFUtil.hexStringToBytes(privateStorage));
				}
				in.endObject();
				break;
			case "permissions":
				in.beginObject();
				while (in.hasNext()) {
					int pgid = Integer.parseInt(in.nextName());
					DOFPermissionSet.Builder builder = new DOFPermissionSet.Builder();
					in.beginArray();
					while (in.hasNext())
						builder.addPermission(DOFPermission.create(DOFUtil.hexStringToBytes(in.nextString())));
					in.endArray();
					permissions.put(pgid, builder.build());
				}
				in.endObject();
				break;
			case "groups":
				in.beginArray();
				while (in.hasNext())
					groups.add(DOFObjectID.Authentication.create(in.nextString()));
				in.endArray();
				break;
			case "config":
				config = readGroupConfig();
				break;
			case "defaultLocalNode":
				String localNode = nextNullableString();
				defaultLocalNode = (localNode == null) ? null : DOFObjectID.Authentication.create(localNode);
				break;
			case "initiators":
				in.beginObject();
				while (in.hasNext())
					initiators.put(DOFObjectID.Authentication.create(in.nextName()), DOFObjectID.Authentication.create(in.nextString()));
				in.endObject();
				break;
			default:
				in.skipValue();
			}
		}
		in.endObject();

		CredentialSet credentialSet = CredentialSet.create(credentials);
		if ("authentication".equals(type)) {
			ManagementAuthenticationNode node = ManagementAuthenticationNode.create(nodeID, 0, credentialSet, permissions, groups, enabled);
			for (NodeReadListener listener : listeners)
				listener.read(node);
		}
		else if ("securegroup".equals(type)) {
			ManagementSecureGroupNode node = ManagementSecureGroupNode.create(nodeID, 0, 0, 0, credentialSet, permissions, config, enabled);
			for (NodeReadListener listener : listeners)
				listener.read(node);
		}
		else if ("remotedomain".equals(type)) {
			ManagementRemoteDomainNode node = ManagementRemoteDomainNode.create(nodeID, null, credentialSet, defaultLocalNode, initiators, enabled);
			for (NodeReadListener listener : listeners)
				listener.read(node);
		}
		else
			throw new IOException("Unknown node type: " + type);
	}

	private DOFAuthenticator.SecureGroupNode.GroupConfig readGroupConfig() throws IOException {
		byte[] securityMode = new byte[0];
		int heartBeatPeriod = 0;
		int minKEKPeriod = 0;
		int maxKEKPeriod = 0;
		in.beginObject();
		while (in.hasNext()) {
			switch (in.nextName()) {
			case "securityMode":
				securityMode = DOFUtil.hexStringToBytes(in.nextString());
				break;
			case "heartBeatPeriod":
				heartBeatPeriod = in.nextInt();
				break;
			case "minKEKPeriod":
				minKEKPeriod = in.nextInt();
				break;
			case "maxKEKPeriod":
				maxKEKPeriod = in.nextInt();
				break;
			default:
				in.skipValue();
			}
		}
		in.endObject();
		return DOFAuthenticator.SecureGroupNode.GroupConfig.create(securityMode, heartBeatPeriod, minKEKPeriod, maxKEKPeriod);
	}

	private String nextNullableString() throws IOException {
		if (in.peek() != JsonToken.NULL)
			return in.nextString();
		in.nextNull();
		return null;
	}

	/**
	 * Told of each node as it is read.
	 */
	public static interface NodeReadListener {

		/**
		 * An authentication node was read.
		 *
		 * @param node The node.
		 * @throws Exception When the node cannot be taken.
		 */
		public void read(ManagementAuthenticationNode node) throws Exception;

		/**
		 * A remote domain node was read.
		 *
		 * @param node The node.
		 * @throws Exception When the node cannot be taken.
		 */
		public void read(ManagementRemoteDomainNode node) throws Exception;

		/**
		 * A secure group node was read.
		 *
		 * @param node The node.
		 * @throws Exception When the node cannot be taken.
		 */
		public void read(ManagementSecureGroupNode node) throws Exception;
	}
}
