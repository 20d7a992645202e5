package org.dradavia.core.domain;

/**
 * A domain storage operation failed. Each kind of failure that callers tell apart has a subclass.
 */
public class DomainManagementException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Create a new instance.
	 *
	 * @param message The message.
	 */
	public DomainManagementException(String message) {
		super(message);
	}

	/**
	 * Create a new instance.
	 *
	 * @param message The message.
	 * @param cause The cause.
	 */
	public DomainManagementException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Create a new instance.
	 *
	 * @param cause The cause.
	 */
	public DomainManagementException(Throwable cause) {
		super(cause);
	}
}
