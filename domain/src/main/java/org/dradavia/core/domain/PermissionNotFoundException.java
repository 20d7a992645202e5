package org.dradavia.core.domain;

/**
 * The node holds no such permission.
 */
public class PermissionNotFoundException extends DomainManagementException {
	private static final long serialVersionUID = 1L;

	/**
	 * Create a new instance.
	 *
	 * @param message The message.
	 */
	public PermissionNotFoundException(String message) {
		super(message);
	}
}
