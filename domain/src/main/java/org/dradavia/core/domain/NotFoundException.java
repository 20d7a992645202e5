package org.dradavia.core.domain;

/**
 * The node is not there, or is not of the kind the call needs.
 */
public class NotFoundException extends DomainManagementException {
	private static final long serialVersionUID = 1L;

	/**
	 * Create a new instance.
	 *
	 * @param message The message.
	 */
	public NotFoundException(String message) {
		super(message);
	}
}
