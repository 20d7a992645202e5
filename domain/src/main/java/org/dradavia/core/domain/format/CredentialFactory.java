package org.dradavia.core.domain.format;

import org.dradavia.core.oal.DOFCredentials;
import org.dradavia.core.oal.DOFObjectID;

/**
 * A factory for creating DOFCredential objects.
 * The getCredentialsHelpMessage method must have the format of:
 * formatter: discription (parameters)
 * The parameters must have the format of: parameter name=parameter format
 * @see DOFCredentials
 */
public interface CredentialFactory {
	
	/**
	 * Return null if the format is not recognized, so the loader tries the next factory. A thrown
	 * exception is recorded, and the rest are still tried.
	 */
	public DOFCredentials createCredentials(String format, DOFObjectID.Domain domain) throws Exception;
	
	public String getCredentialsHelpMessage();
	
}
