/*
 * Writes nodes held by a DomainManager through a DomainWriter, either every node or a
 * caller-chosen set of IDs. Each export path passes IDs to write, which asks the manager for the
 * node type, fetches the matching management node and hands it to the writer. All three export
 * methods end by closing the writer. Listeners given to addListener are registered on the writer
 * itself.
 */
package org.dradavia.core.domain.io;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.dradavia.core.domain.AccessDeniedException;
import org.dradavia.core.domain.CloseableIterable;
import org.dradavia.core.domain.DomainManager;
import org.dradavia.core.domain.ManagementAuthenticationNode;
import org.dradavia.core.domain.ManagementRemoteDomainNode;
import org.dradavia.core.domain.ManagementSecureGroupNode;
import org.dradavia.core.domain.NodeType;
import org.dradavia.core.domain.NotFoundException;
import org.dradavia.core.oal.DOFObjectID;

public class DomainExporter {

	private final DomainManager manager;
	private final DomainWriter dw;
	
	public DomainExporter(DomainManager manager, String jsonFilename) throws IOException{
		this.manager = manager;
		// The FileWriter opened here is owned by the DomainWriter from now on; the export methods
		// close it through dw.close().
		dw = new DomainWriter(new FileWriter(jsonFilename));
	}
	
	
	public DomainExporter(DomainManager manager, Writer out) throws IOException{
		this.manager = manager;
		dw = new DomainWriter(out);
	}
	
	
	public void addListener(DomainWriter.NodeWrittenListener listener){
		dw.addListener(listener);
	}
	
	
	public void exportAll() throws Exception{
		// Nodes are written in this order: authentication nodes, then secure groups, then remote
		// domains. Each ID iterable is closed after its loop. The writer is closed also when a lookup
		// or write fails.
		dw.begin();
		try{
			CloseableIterable<DOFObjectID.Authentication> auths = manager.getAuthenticationNodeIDs();
			for(DOFObjectID.Authentication nodeID : auths)
				write(nodeID);
			auths.close();
			CloseableIterable<DOFObjectID.Authentication> groups = manager.getSecureGroupNodeIDs();
			for(DOFObjectID.Authentication nodeID : groups)
				write(nodeID);
			groups.close();
			CloseableIterable<DOFObjectID.Authentication> domains = manager.getRemoteDomainNodeIDs();
			for(DOFObjectID.Authentication nodeID : domains)
				write(nodeID);
			domains.close();
		}finally{
			dw.close();
		}
	}
	
	
	/**
	 * Writes a single node and then closes the writer. Unlike the other two exports, it does not
	 * call begin, and the close runs only if the write succeeds.
	 */
	public void export(DOFObjectID.Authentication authObjectID) throws Exception{
		write(authObjectID);
		dw.close();
	}
	
	
	/**
	 * IDs are written in the order the iterable yields them. The writer is closed even when a
	 * lookup or write throws.
	 */
	public void export(Iterable<DOFObjectID.Authentication> authObjectIDs) throws Exception{
		dw.begin();
		try{
			for(DOFObjectID.Authentication nodeID : authObjectIDs)
				write(nodeID);
		}finally{
			dw.close();
		}
	}
	
	
	/**
	 * Dispatches on the type the manager reports, so an ID from any of the three ID lists reaches
	 * the matching writer overload. A type outside the three cases writes nothing.
	 */
	private void write(DOFObjectID.Authentication nodeID) throws NotFoundException, AccessDeniedException, Exception{
		NodeType type = manager.getNodeType(nodeID);
		switch(type){
		case AUTHENTICATION:
			ManagementAuthenticationNode authNode = manager.getAuthenticationNode(nodeID);
			dw.write(authNode);
			break;
		case REMOTE_DOMAIN:
			ManagementRemoteDomainNode domNode = manager.getRemoteDomainNode(nodeID);
			dw.write(domNode);
			break;
		case SECURE_GROUP:
			ManagementSecureGroupNode sgNode = manager.getSecureGroupNode(nodeID);
			dw.write(sgNode);
			break;
		}
	}
	
}
