package org.dradavia.core.domain;

/**
 * The node holds no credentials of that type.
 */
public class CredentialsNotFoundException extends DomainManagementException {
	private static final long serialVersionUID = 1L;

	/**
	 * Create a new instance.
	 *
	 * @param message The message.
	 */
	public CredentialsNotFoundException(String message) {
		super(message);
	}
}
