package org.dradavia.core.domain;

/**
 * The node, permission or membership exists already.
 */
public class AlreadyExistsException extends DomainManagementException {
	private static final long serialVersionUID = 1L;

	/**
	 * Create a new instance.
	 *
	 * @param message The message.
	 */
	public AlreadyExistsException(String message) {
		super(message);
	}
}
