import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.dradavia.core.domain.DomainAuthenticator;
import org.dradavia.core.domain.DomainFactoryLoader;
import org.dradavia.core.domain.format.DefaultFactory;
import org.dradavia.core.oal.DOFAuthenticator;
import org.dradavia.core.oal.DOFObjectID;
import org.dradavia.core.oal.DOFUtil;
import org.dradavia.core.oal.security.DOFPermission;
import org.dradavia.core.oal.security.DOFPermissionSet;

/**
 * Example: does the framework's part for a domain authenticator. It loads the storage's factory
 * from the arguments, starts the authenticator, prints what it serves for the nodes named with
 * --node, --group and --remotedomain (with --initiator as the remote node and --type as the
 * credential type, 1 unless given), then stops it. Run from the project folder after the build:
 *
 *   java -cp "lib/*" examples/ServeStorage.java <domain> --javadb --db <path> --user <auth user> --password <pw>
 *       [--poolsizemin n --poolsizemax m] --node <id> --group <id> --remotedomain <id> --initiator <id> [--type n]
 */
public class ServeStorage {
	public static void main(String[] args) throws Exception {
		List<String> list = Arrays.asList(args);
		DOFObjectID.Domain domain = DOFObjectID.Domain.create(args[0]);
		DomainAuthenticator authenticator = DomainFactoryLoader.load(args, domain).createDomainAuthenticator(domain, args, System.in, System.out);
		authenticator.addStateListener(new DomainAuthenticator.StateListener() {
			public void stateChanged(DomainAuthenticator source, DomainAuthenticator.State state) {
				System.out.println("Listener: " + state);
			}

			public void removed(DomainAuthenticator source, Exception exception) {
				System.out.println("Listener removed.");
			}
		});
		try {
			authenticator.start(5000);
			short type = list.contains("--type") ? Short.parseShort(option(list, "--type")) : 1;
			DOFObjectID.Authentication nodeID = DOFObjectID.Authentication.create(option(list, "--node"));
			DOFAuthenticator.AuthenticationNode node = authenticator.getNode(nodeID, type, null, null, null);
			System.out.println("Node " + node.getNodeID() + ": enabled " + node.isEnabled() + ", groups " + node.getGroups() + ", private storage of type " + type + " " + hex(node.getPrivateStorage()));
			for (Map.Entry<Integer, DOFPermissionSet> entry : node.getPermissions().entrySet())
				for (DOFPermission permission : entry.getValue().getPermissions())
					System.out.println("  pgid " + entry.getKey() + ": " + DefaultFactory.toString(permission));

			DOFAuthenticator.SecureGroupNode group = authenticator.getGroupNode(DOFObjectID.Authentication.create(option(list, "--group")));
			DOFAuthenticator.SecureGroupNode.GroupConfig config = group.getGroupConfig();
			System.out.println("Group " + group.getNodeID() + ": enabled " + group.isEnabled() + ", epoch " + group.getEpoch() + ", config <" + config.getHeartbeatPeriod() + ";"
					+ config.getMaxKEKPeriod() + ";" + config.getMinKEKPeriod() + ";{" + DOFUtil.bytesToHexString(config.getSecurityMode()) + "}>, private storage " + hex(group.getPrivateStorage()));

			DOFObjectID.Authentication remoteDomain = DOFObjectID.Authentication.create(option(list, "--remotedomain"));
			DOFObjectID.Authentication initiator = DOFObjectID.Authentication.create(option(list, "--initiator"));
			System.out.println("Remote domain " + remoteDomain + ": local node " + authenticator.getDomainNode(remoteDomain, initiator).getLocalNode() + " for " + initiator
					+ ", " + authenticator.getDomainNode(remoteDomain, nodeID).getLocalNode() + " for " + nodeID + ", " + authenticator.getDomainNode(remoteDomain, null).getLocalNode() + " without one");

			authenticator.resolve(new DOFAuthenticator.CredentialStorage() {
				public DOFObjectID.Authentication getIdentity() { return nodeID; }
				public short getType() { return type; }
				public void setPrivateStorage(DOFObjectID.Domain domainID, DOFObjectID.Authentication identity, byte[] privateStorage) {
					System.out.println("Resolved " + identity + " in " + domainID + " type " + type + ": " + hex(privateStorage));
				}
			});
		}
		catch (Exception ex) {
			System.err.println("Error: " + ex.getMessage());
			authenticator.destroy();
			System.exit(1);
		}
		authenticator.destroy();
	}

	private static String option(List<String> list, String name) {
		return list.get(list.indexOf(name) + 1);
	}

	private static String hex(byte[] bytes) {
		return bytes == null ? "none" : DOFUtil.bytesToHexString(bytes);
	}
}
