package org.dradavia.core.domain;

/**
 * The local node is not there.
 */
public class LocalNotFoundException extends DomainManagementException {
	private static final long serialVersionUID = 1L;

	/**
	 * Create a new instance.
	 *
	 * @param message The message.
	 */
	public LocalNotFoundException(String message) {
		super(message);
	}
}
