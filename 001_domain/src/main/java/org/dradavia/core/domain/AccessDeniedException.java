package org.dradavia.core.domain;

/**
 * The storage refused the user's rights or login; the message contains "Access Denied".
 */
public class AccessDeniedException extends DomainManagementException {
	private static final long serialVersionUID = 1L;

	public AccessDeniedException(String message) {
		super(message);
	}
}
