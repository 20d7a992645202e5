package org.dradavia.core.domain;

/**
 * The storage refused the user's rights or login, whose message contains "Access Denied", or
 * the credentials name another domain or identity than the node's.
 */
public class AccessDeniedException extends DomainManagementException {
	private static final long serialVersionUID = 1L;

	/**
	 * Create a new instance.
	 *
	 * @param message The message.
	 */
	public AccessDeniedException(String message) {
		super(message);
	}
}
