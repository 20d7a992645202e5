package org.dradavia.core.domain;

/**
 * The node holds the permission, but not in that pgid.
 */
public class PGIDNotFoundException extends DomainManagementException {
	private static final long serialVersionUID = 1L;

	/**
	 * Create a new instance.
	 *
	 * @param message The message.
	 */
	public PGIDNotFoundException(String message) {
		super(message);
	}
}
