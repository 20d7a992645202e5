package org.dradavia.core.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ServiceLoader;

import org.dradavia.core.oal.DOFObjectID;

/**
 * Finds the domain factory that serves a domain.
 */
public class DomainFactoryLoader {

	/**
	 * Returns the first factory whose getDomains(args) holds the domain. That instance is the one
	 * returned, since it remembers what the arguments set for the domain.
	 *
	 * @param args The command line arguments, the domain first.
	 * @param domain The domain.
	 * @return The factory.
	 * @throws Exception When no factory serves the domain.
	 */
	public static DomainFactory load(String[] args, DOFObjectID.Domain domain) throws Exception {
		for (DomainFactory factory : ServiceLoader.load(DomainFactory.class)) {
			if (factory.getDomains(args).contains(domain))
				return factory;
		}
		throw new Exception("No domain factory found for domain " + domain + ".");
	}

	/**
	 * Get the help of every factory found.
	 *
	 * @return The help messages.
	 */
	public static Collection<String> getDomainHelpMessages() {
		List<String> messages = new ArrayList<String>();
		for (DomainFactory factory : ServiceLoader.load(DomainFactory.class)) {
			String message = factory.getDomainHelpMessage();
			if (message != null)
				messages.add(message);
		}
		return messages;
	}
}
