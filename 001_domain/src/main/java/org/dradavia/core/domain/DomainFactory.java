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

	/** The domains this factory serves, after registering the one the arguments select for it. */
	public Collection<Domain> getDomains(String[] arguments) throws Exception;

	public DomainManager createDomainManager(Domain domainID, String[] arguments, InputStream in, PrintStream out) throws Exception;

	public EnterpriseDomainManager createEnterpriseDomainManager(Domain domainID, String[] arguments, InputStream in, PrintStream out) throws Exception;

	public DomainAuthenticator createDomainAuthenticator(Domain domainID, String[] arguments, InputStream in, PrintStream out) throws Exception;

	public String getDomainHelpMessage();
}
