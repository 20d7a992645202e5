package org.dradavia.core.domain;

/**
 * The secure group node is not there.
 */
public class GroupNotFoundException extends DomainManagementException {
	private static final long serialVersionUID = 1L;

	/**
	 * Create a new instance.
	 *
	 * @param message The message.
	 */
	public GroupNotFoundException(String message) {
		super(message);
	}
}
