/*
 * Stand-in for the framework's object access layer (org.dradavia.core.oal): the session key
 * source and the values an authenticator hands the framework, with only the members the project
 * uses.
 */
package org.dradavia.core.oal;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import org.dradavia.core.oal.security.DOFPermissionSet;

public class DOFAuthenticator {

	private static final SecureRandom RANDOM = new SecureRandom();

	/** 32 random bytes. */
	public static byte[] createSessionKey() {
		byte[] key = new byte[32];
		RANDOM.nextBytes(key);
		return key;
	}

	/** How the framework secures a session; the stand-in names no kinds. */
	public enum SecurityType {
	}

	/** Where the framework wants the private storage of an identity's credentials. */
	public interface CredentialStorage {
		DOFObjectID.Authentication getIdentity();

		short getType();

		void setPrivateStorage(DOFObjectID.Domain domainID, DOFObjectID.Authentication identity, byte[] privateStorage);
	}

	public static class AuthenticationNode {
		private final DOFObjectID.Authentication nodeID;
		private final byte[] privateStorage;
		private final Map<Integer, DOFPermissionSet> permissions;
		private final List<DOFObjectID.Authentication> groups;
		private final boolean enabled;

		private AuthenticationNode(DOFObjectID.Authentication nodeID, byte[] privateStorage, Map<Integer, DOFPermissionSet> permissions, List<DOFObjectID.Authentication> groups, boolean enabled) {
			this.nodeID = nodeID;
			this.privateStorage = privateStorage;
			this.permissions = permissions;
			this.groups = groups;
			this.enabled = enabled;
		}

		/**
		 * This stub drops sourceIdentifier: no field keeps it and no getter returns it.
		 */
		public static AuthenticationNode create(DOFObjectID.Authentication nodeID, int sourceIdentifier, byte[] privateStorage, Map<Integer, DOFPermissionSet> permissions, List<DOFObjectID.Authentication> groups, boolean enabled) {
			return new AuthenticationNode(nodeID, privateStorage, permissions, groups, enabled);
		}

		public DOFObjectID.Authentication getNodeID() {
			return nodeID;
		}

		public byte[] getPrivateStorage() {
			return privateStorage;
		}

		public Map<Integer, DOFPermissionSet> getPermissions() {
			return permissions;
		}

		public List<DOFObjectID.Authentication> getGroups() {
			return groups;
		}

		public boolean isEnabled() {
			return enabled;
		}
	}

	public static class RemoteDomainNode {
		private final DOFObjectID.Authentication localNode;

		private RemoteDomainNode(DOFObjectID.Authentication localNode) {
			this.localNode = localNode;
		}

		/**
		 * This stub keeps only localNode; nodeID, privateStorage, remoteDomainIdentifier and
		 * enabled are dropped, so nothing here can read them back.
		 */
		public static RemoteDomainNode create(DOFObjectID.Authentication nodeID, byte[] privateStorage, DOFObjectID.Domain remoteDomainIdentifier, DOFObjectID.Authentication localNode, boolean enabled) {
			return new RemoteDomainNode(localNode);
		}

		public DOFObjectID.Authentication getLocalNode() {
			return localNode;
		}
	}

	public static class SecureGroupNode {
		/** The config a new secure group starts with. */
		public static final GroupConfig DEFAULT_GROUP_CONFIG = GroupConfig.create(new byte[] { 0 }, 30, 600, 3600);

		private final DOFObjectID.Authentication nodeID;
		private final int epoch;
		private final byte[] privateStorage;
		private final boolean enabled;
		private final GroupConfig groupConfig;

		private SecureGroupNode(DOFObjectID.Authentication nodeID, int epoch, byte[] privateStorage, boolean enabled, GroupConfig groupConfig) {
			this.nodeID = nodeID;
			this.epoch = epoch;
			this.privateStorage = privateStorage;
			this.enabled = enabled;
			this.groupConfig = groupConfig;
		}

		/**
		 * This stub drops sourceIdentifier, stateID and permissions; only the other five arguments
		 * are kept and readable.
		 */
		public static SecureGroupNode create(DOFObjectID.Authentication nodeID, int sourceIdentifier, int stateID, int epoch, byte[] privateStorage, Map<Integer, DOFPermissionSet> permissions, boolean enabled, GroupConfig groupConfig) {
			return new SecureGroupNode(nodeID, epoch, privateStorage, enabled, groupConfig);
		}

		public DOFObjectID.Authentication getNodeID() {
			return nodeID;
		}

		public int getEpoch() {
			return epoch;
		}

		public byte[] getPrivateStorage() {
			return privateStorage;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public GroupConfig getGroupConfig() {
			return groupConfig;
		}

		public static class GroupConfig {
			private final byte[] securityMode;
			private final int heartbeatPeriod;
			private final int minKEKPeriod;
			private final int maxKEKPeriod;

			private GroupConfig(byte[] securityMode, int heartbeatPeriod, int minKEKPeriod, int maxKEKPeriod) {
				this.securityMode = securityMode.clone();
				this.heartbeatPeriod = heartbeatPeriod;
				this.minKEKPeriod = minKEKPeriod;
				this.maxKEKPeriod = maxKEKPeriod;
			}

			public static GroupConfig create(byte[] securityMode, int heartbeatPeriod, int minKEKPeriod, int maxKEKPeriod) {
				return new GroupConfig(securityMode, heartbeatPeriod, minKEKPeriod, maxKEKPeriod);
			}

			public byte[] getSecurityMode() {
				return securityMode.clone();
			}

			public int getHeartbeatPeriod() {
				return heartbeatPeriod;
			}

			public int getMinKEKPeriod() {
				return minKEKPeriod;
			}

			public int getMaxKEKPeriod() {
				return maxKEKPeriod;
			}
		}
	}
}
