package org.dradavia.core.domain;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.Collection;

import org.dradavia.core.oal.DOFObjectID.Domain;

/**
 * A kind of domain storage, found through ServiceLoader. It serves the domains that the command
 * line arguments select for it.
 */
public interface DomainFactory {

	/**
	 * Get the domains this factory serves, after registering the one the arguments select for it.
	 *
	 * @param arguments The command line arguments, the domain first.
	 * @return The domains served.
	 * @throws Exception When the arguments cannot be read.
	 */
	public Collection<Domain> getDomains(String[] arguments) throws Exception;

	/**
	 * Create a domain manager for a registered domain.
	 *
	 * @param domainID The domain ID.
	 * @param arguments The command line arguments.
	 * @param in The input to prompt on, or null.
	 * @param out The output to prompt on, or null.
	 * @return The domain manager, not yet started.
	 * @throws Exception When the domain is not registered or the arguments are refused.
	 */
	public DomainManager createDomainManager(Domain domainID, String[] arguments, InputStream in, PrintStream out) throws Exception;

	/**
	 * Create a domain manager with transactions for a registered domain.
	 *
	 * @param domainID The domain ID.
	 * @param arguments The command line arguments.
	 * @param in The input to prompt on, or null.
	 * @param out The output to prompt on, or null.
	 * @return The domain manager, not yet started.
	 * @throws Exception When the domain is not registered or the arguments are refused.
	 */
	public EnterpriseDomainManager createEnterpriseDomainManager(Domain domainID, String[] arguments, InputStream in, PrintStream out) throws Exception;

	/**
	 * Create a domain authenticator for a registered domain.
	 *
	 * @param domainID The domain ID.
	 * @param arguments The command line arguments.
	 * @param in The input to prompt on, or null.
	 * @param out The output to prompt on, or null.
	 * @return The domain authenticator, not yet started.
	 * @throws Exception When the domain is not registered or the arguments are refused.
	 */
	public DomainAuthenticator createDomainAuthenticator(Domain domainID, String[] arguments, InputStream in, PrintStream out) throws Exception;

	/**
	 * Get the help on this factory's arguments.
	 *
	 * @return The help message, or null.
	 */
	public String getDomainHelpMessage();
}
