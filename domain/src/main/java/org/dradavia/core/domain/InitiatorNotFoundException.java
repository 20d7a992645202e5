package org.dradavia.core.domain;

/**
 * The remote domain node maps no local node for that initiator.
 */
public class InitiatorNotFoundException extends DomainManagementException {
	private static final long serialVersionUID = 1L;

	/**
	 * Create a new instance.
	 *
	 * @param message The message.
	 */
	public InitiatorNotFoundException(String message) {
		super(message);
	}
}
