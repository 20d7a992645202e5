package org.dradavia.core.domain;

/**
 * A domain storage operation failed. Each kind of failure that callers tell apart has a subclass.
 */
public class DomainManagementException extends Exception {
	private static final long serialVersionUID = 1L;

	public DomainManagementException(String message) {
		super(message);
	}

	public DomainManagementException(String message, Throwable cause) {
		super(message, cause);
	}

	public DomainManagementException(Throwable cause) {
		super(cause);
	}
}
