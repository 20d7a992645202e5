package org.dradavia.core.domain.format;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import org.dradavia.core.oal.DOFAuthenticator;
import org.dradavia.core.oal.DOFCredentials;
import org.dradavia.core.oal.DOFObjectID;
import org.dradavia.core.oal.security.DOFPermissionSet;

/**
 * Loads formatter factories.
 */
public class FormatLoader {

	/**
	 * Loads a permission set from a formatted string.
	 * A list of available formats can be retrieved via getPermissionHelpMessages();
	 * @param format The formatted string
	 * @return The loaded permission set
	 * @throws Exception When a factory cannot be loaded for the given format or the format is invalid
	 * @see PermissionFactory
	 */
	public static DOFPermissionSet loadPermission(String format) throws Exception{
		// Factories are tried in ServiceLoader discovery order, and the first non-null result
		// wins. If two factories accept the same string, provider order decides which one is used.
		Iterator<PermissionFactory> iter = ServiceLoader.load(PermissionFactory.class).iterator();
		List<String> messages = new ArrayList<String>();
		while(iter.hasNext()){
			PermissionFactory next = iter.next();
			try{
				DOFPermissionSet permSet = next.createPermissions(format);
				// A null result means this factory does not handle the format. It is skipped
				// without adding any message.
				if(permSet != null)
					return permSet;
			}catch(Exception e){
				// The failure is kept as "SimpleName: message", and the remaining factories are
				// still tried. A later success discards these messages.
				messages.add(next.getClass().getSimpleName() + ": " + e.getMessage());
			}
		}
		// Empty means no factory threw: either none is installed or every one returned null.
		if(messages.isEmpty())
			throw new Exception("No PermissionFactory found for format: " + format);
		else
			throw aggregateExceptionMessages(messages);
	}
	
	
	/**
	 * Loads a credentials set from a formatted string.
	 * A list of available formats can be retrieved via getCredentialsHelpMessages();
	 * @param format The formatted string
	 * @return The loaded credentials.
	 * @throws Exception When a factory cannot be loaded for the given format or the format is invalid
	 * @see CredentialFactory
	 */
	public static DOFCredentials loadCredentials(String format, DOFObjectID.Domain domain) throws Exception{
		Iterator<CredentialFactory> iter = ServiceLoader.load(CredentialFactory.class).iterator();
		List<String> messages = new ArrayList<String>();
		while(iter.hasNext()){
			CredentialFactory next = iter.next();
			try{
				DOFCredentials credSet = next.createCredentials(format, domain);
				if(credSet != null)
					return credSet;
			}catch(Exception e){
				messages.add(next.getClass().getSimpleName() + ": " + e.getMessage());
			}
		}
		if(messages.isEmpty())
			throw new Exception("No CredentialFactory found for format: " + format);
		else
			throw aggregateExceptionMessages(messages);
	}
	
	
	/**
	 * Loads a group config from a formatted string.
	 * A list of available formats can be retrieved via getGroupConfigHelpMessages();
	 * @param format The formatted string
	 * @return The loaded group config.
	 * @throws Exception When a factory cannot be loaded for the given format or the format is invalid
	 * @see GroupConfigFactory
	 */
	public static DOFAuthenticator.SecureGroupNode.GroupConfig loadGroupConfig(String format) throws Exception{
		Iterator<GroupConfigFactory> iter = ServiceLoader.load(GroupConfigFactory.class).iterator();
		List<String> messages = new ArrayList<String>();
		while(iter.hasNext()){
			GroupConfigFactory next = iter.next();
			try{
				DOFAuthenticator.SecureGroupNode.GroupConfig groupConfig = next.createGroupConfig(format);
				if(groupConfig != null)
					return groupConfig;
			}catch(Exception e){
				messages.add(next.getClass().getSimpleName() + ": " + e.getMessage());
			}
		}
		if(messages.isEmpty())
			throw new Exception("No GroupConfigFactory found for format: " + format);
		else
			throw aggregateExceptionMessages(messages);
	}
	
	
	/**
	 * Returns all the supported formats and help messages for credentials formatting.
	 * @return The list of all format messages.
	 */
	public static Collection<String> getCredentialsHelpMessages(){
		// A new ServiceLoader is created on every call, so providers are discovered again each
		// time.
		Iterator<CredentialFactory> iter = ServiceLoader.load(CredentialFactory.class).iterator();
		List<String> messages = new ArrayList<String>();
		while(iter.hasNext()){
			String message = iter.next().getCredentialsHelpMessage();
			// Factories that return null help text are left out of the result.
			if(message != null)
				messages.add(message);
		}
		return messages;
	}
	
	
	/**
	 * Returns all the supported formats and help messages for group config formatting.
	 * @return The list of all format messages.
	 */
	public static Collection<String> getGroupConfigHelpMessages(){
		Iterator<GroupConfigFactory> iter = ServiceLoader.load(GroupConfigFactory.class).iterator();
		List<String> messages = new ArrayList<String>();
		while(iter.hasNext()){
			String message = iter.next().getGroupConfigHelpMessage();
			if(message != null)
				messages.add(message);
		}
		return messages;
	}
	
	
	/**
	 * Returns all the supported formats and help messages for permission formatting.
	 * @return The list of all format messages.
	 */
	public static Collection<String> getPermissionHelpMessages(){
		Iterator<PermissionFactory> iter = ServiceLoader.load(PermissionFactory.class).iterator();
		List<String> messages = new ArrayList<String>();
		while(iter.hasNext()){
			String message = iter.next().getPermissionHelpMessage();
			if(message != null)
				messages.add(message);
		}
		return messages;
	}
	
	
	/**
	 * Joins the per-factory failures with " | ". For example, two messages "A: bad" and "B: bad"
	 * become "A: bad | B: bad".
	 */
	private static Exception aggregateExceptionMessages(List<String> messages){
		StringBuilder builder = new StringBuilder();
		for(int index = 0;index < messages.size();index++){
			if(index != 0)
				builder.append(" | ");
			builder.append(messages.get(index));
		}
		return new Exception(builder.toString());
	}
	
}
