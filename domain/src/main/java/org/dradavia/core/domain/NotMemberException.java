package org.dradavia.core.domain;

/**
 * The authentication node is not a member of the group.
 */
public class NotMemberException extends DomainManagementException {
	private static final long serialVersionUID = 1L;

	/**
	 * Create a new instance.
	 *
	 * @param message The message.
	 */
	public NotMemberException(String message) {
		super(message);
	}
}
