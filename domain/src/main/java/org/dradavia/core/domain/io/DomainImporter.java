/*
 * Reads nodes through a DomainReader whose callbacks go to the inner Listener. For each node, the
 * Listener creates it in the manager, copies credentials, permissions, the enabled flag and any
 * type-specific links, then notifies NodeImportListeners. _import drives the whole read, then
 * replays the queued links, and always closes the reader. The force and continue-on-error flags
 * change how existing nodes and per-node failures are handled.
 */
package org.dradavia.core.domain.io;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dradavia.core.domain.AccessDeniedException;
import org.dradavia.core.domain.CredentialSet;
import org.dradavia.core.domain.DomainManagementException;
import org.dradavia.core.domain.DomainManager;
import org.dradavia.core.domain.GroupNotFoundException;
import org.dradavia.core.domain.LocalNotFoundException;
import org.dradavia.core.domain.ManagementAuthenticationNode;
import org.dradavia.core.domain.ManagementRemoteDomainNode;
import org.dradavia.core.domain.ManagementSecureGroupNode;
import org.dradavia.core.oal.DOFObjectID;
import org.dradavia.core.oal.security.DOFPermission;
import org.dradavia.core.oal.security.DOFPermissionSet;

/**
 * Imports nodes read from JSON into a DomainManager. Group memberships and local-node links whose
 * targets do not exist yet are queued. They are applied once the whole document has been read, so
 * a node may appear before the group or local node it refers to.
 */
public class DomainImporter {
	
	private final DomainManager manager;
	/**
	 * When true, a node whose ID already exists is removed before it is added again. This replaces
	 * its earlier credentials, permissions and links instead of merging with them.
	 */
	private boolean isForce = false;
	/**
	 * When true, a DomainManagementException for one node is only reported to listeners, and
	 * reading goes on. When false, it is rethrown out of the reader callback.
	 */
	private boolean isContinueOnError = false;
	private final DomainReader domainReader;
	/**
	 * These two lists are filled by Listener only when a target is missing, and are consumed once
	 * by addPending.
	 */
	private final List<AddToGroupEntry> addToGroups = new ArrayList<AddToGroupEntry>();
	private final List<AddLocalNodeEntry> addLocalNodes = new ArrayList<AddLocalNodeEntry>();
	private final List<NodeImportListener> listeners = new ArrayList<NodeImportListener>();
	
	
	public DomainImporter(DomainManager manager, String jsonFilename) throws IOException{
		this.manager = manager;
		domainReader = new DomainReader(new FileReader(jsonFilename));
		// The internal Listener is registered at construction, so it is on the reader before any
		// NodeReadListener added later.
		domainReader.addListener(new Listener());
	}
	
	
	public DomainImporter(DomainManager manager, Reader in){
		this.manager = manager;
		domainReader = new DomainReader(in);
		domainReader.addListener(new Listener());
	}
	
	
	public void setForce(boolean isForce){
		this.isForce = isForce;
	}
	
	
	public void setContinueOnError(boolean isContinueOnError){
		this.isContinueOnError = isContinueOnError;
	}
	
	
	public void addListener(NodeImportListener listener){
		listeners.add(listener);
	}
	
	
	public void addListener(DomainReader.NodeReadListener listener){
		domainReader.addListener(listener);
	}
	
	
	/**
	 * Reading must finish before addPending, so that every group and local node in the document
	 * exists when the queued links are retried. The reader is closed even if either step throws.
	 */
	public void _import() throws Exception{
		try{
			domainReader.read();
			addPending();
		}finally{
			domainReader.close();
		}
	}
	
	
	/**
	 * Applies group memberships and local node assignments whose targets were not yet present when read.
	 */
	private void addPending() throws Exception{
		// Entries are replayed in the order they were queued. A failure here propagates directly:
		// it bypasses continue-on-error, and no NodeImportListener is told.
		for(AddToGroupEntry entry : addToGroups)
			manager.addToSecureGroup(entry.nodeID, entry.groupNodeID);
		for(AddLocalNodeEntry entry : addLocalNodes)
			manager.setRemoteDomainLocalNode(entry.nodeID, entry.initiator, entry.localNode);
	}
	
	
	/**
	 * Each read method follows the same pattern. Optional removal, add, credentials, then
	 * type-specific settings, then listener notification. Only a DomainManagementException is
	 * reported to listeners and filtered by isContinueOnError.
	 */
	private class Listener implements DomainReader.NodeReadListener{

		@Override
		public void read(ManagementAuthenticationNode node) throws Exception {
			try{
				if(isForce && manager.exists(node.getNodeID()))
					manager.removeAuthenticationNode(node.getNodeID());
				manager.addAuthenticationNode(node.getNodeID());
				setCredentials(node.getNodeID(), node.getCredentials());
				// Permissions are grouped by an Integer key, and each permission in a set is
				// granted with that key.
				for(Map.Entry<Integer, DOFPermissionSet> entry : node.getPermissions().entrySet()){
					for(DOFPermission permission : entry.getValue().getPermissions())
						manager.grantPermission(node.getNodeID(), permission, entry.getKey());
				}
				for(DOFObjectID.Authentication group : node.getGroups()){
					try{
						manager.addToSecureGroup(node.getNodeID(), group);
					}catch(GroupNotFoundException e){
						// A missing group does not fail the node. The membership is queued and
						// retried after the whole read.
						addToGroups.add(new AddToGroupEntry(node.getNodeID(), group));
					}
				}
				manager.setEnabled(node.getNodeID(), node.isEnabled());
				for(NodeImportListener listener : listeners)
					listener.imported(node);
			}catch(DomainManagementException e){
				for(NodeImportListener listener : listeners)
					listener.failed(node, e);
				if(!isContinueOnError)
					throw e;
			}
		}

		@Override
		public void read(ManagementRemoteDomainNode node) throws Exception {
			try{
				if(isForce && manager.exists(node.getNodeID()))
					manager.removeRemoteDomainNode(node.getNodeID());
				manager.addRemoteDomainNode(node.getNodeID());
				setCredentials(node.getNodeID(), node.getCredentials());
				manager.setEnabled(node.getNodeID(), node.isEnabled());
				// A null initiator passed to setRemoteDomainLocalNode stands for the default local
				// node. Each initiator-specific mapping follows.
				if(node.getDefaultLocalNode() != null){
					try{
						manager.setRemoteDomainLocalNode(node.getNodeID(), null, node.getDefaultLocalNode());
					}catch(LocalNotFoundException e){
						addLocalNodes.add(new AddLocalNodeEntry(node.getNodeID(), null, node.getDefaultLocalNode()));
					}
				}
				for(Map.Entry<DOFObjectID.Authentication, DOFObjectID.Authentication> entry : node.getInitiatorLocalNodeMap().entrySet()){
					try{
						manager.setRemoteDomainLocalNode(node.getNodeID(), entry.getKey(), entry.getValue());
					}catch(LocalNotFoundException e){
						addLocalNodes.add(new AddLocalNodeEntry(node.getNodeID(), entry.getKey(), entry.getValue()));
					}
				}
				for(NodeImportListener listener : listeners)
					listener.imported(node);
			}catch(DomainManagementException e){
				for(NodeImportListener listener : listeners)
					listener.failed(node, e);
				if(!isContinueOnError)
					throw e;
			}
		}

		@Override
		public void read(ManagementSecureGroupNode node) throws Exception {
			try{
				if(isForce && manager.exists(node.getNodeID()))
					manager.removeSecureGroupNode(node.getNodeID());
				manager.addSecureGroupNode(node.getNodeID());
				setCredentials(node.getNodeID(), node.getCredentials());
				for(Map.Entry<Integer, DOFPermissionSet> entry : node.getPermissions().entrySet()){
					for(DOFPermission permission : entry.getValue().getPermissions())
						manager.grantPermission(node.getNodeID(), permission, entry.getKey());
				}
				manager.setGroupConfig(node.getNodeID(), node.getGroupConfig());
				manager.setEnabled(node.getNodeID(), node.isEnabled());
				for(NodeImportListener listener : listeners)
					listener.imported(node);
			}catch(DomainManagementException e){
				for(NodeImportListener listener : listeners)
					listener.failed(node, e);
				if(!isContinueOnError)
					throw e;
			}
		}
		
		
		/**
		 * Sets each credential type separately. An AccessDeniedException on one type is swallowed,
		 * so the remaining types are still set.
		 */
		private void setCredentials(DOFObjectID.Authentication nodeID, CredentialSet creds) throws Exception{
			for(short type : creds.getCredentialTypes()){
				try{
					manager.setCredentials(nodeID, type, creds.getPrivateStorage(type));
				}catch(AccessDeniedException e){}
			}
		}
		
	}
	
	
	private static class AddToGroupEntry{
		
		public final DOFObjectID.Authentication nodeID;
		public final DOFObjectID.Authentication groupNodeID;
		
		public AddToGroupEntry(DOFObjectID.Authentication nodeID, DOFObjectID.Authentication groupNodeID){
			this.nodeID = nodeID;
			this.groupNodeID = groupNodeID;
		}
		
	}
	
	
	/**
	 * initiator is null when the entry was queued for the default local node.
	 */
	private static class AddLocalNodeEntry{
		
		public final DOFObjectID.Authentication nodeID;
		public final DOFObjectID.Authentication initiator;
		public final DOFObjectID.Authentication localNode;
		
		public AddLocalNodeEntry(DOFObjectID.Authentication nodeID, DOFObjectID.Authentication initiator, DOFObjectID.Authentication localNode){
			this.nodeID = nodeID;
			this.initiator = initiator;
			this.localNode = localNode;
		}
		
	}
	
	
	/**
	 * imported fires after a node's settings are applied, even if some of its links are still
	 * queued. failed fires before the exception is rethrown or skipped.
	 */
	public static interface NodeImportListener{
		
		public void imported(ManagementAuthenticationNode node) throws Exception;
		
		public void imported(ManagementRemoteDomainNode node) throws Exception;
		
		public void imported(ManagementSecureGroupNode node) throws Exception;
		
		public void failed(ManagementAuthenticationNode node, Exception exception) throws Exception;
		
		public void failed(ManagementRemoteDomainNode node, Exception exception) throws Exception;
		
		public void failed(ManagementSecureGroupNode node, Exception exception) throws Exception;
		
	}
	
}
