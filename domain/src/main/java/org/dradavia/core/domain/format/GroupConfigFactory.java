package org.dradavia.core.domain.format;

import org.dradavia.core.oal.DOFAuthenticator;

/**
 * A factory for creating GroupConfig objects.
 * The getGroupConfigHelpMessage method must have the format of:
 * formatter: discription (parameters)
 * The parameters must have the format of: parameter name=parameter format
 * @see DOFAuthenticator.SecureGroupNode.GroupConfig
 */
public interface GroupConfigFactory {
	
	/**
	 * Return null for a format this factory does not handle, so the loader moves on. Throw to
	 * report a string it recognizes but cannot parse.
	 */
	public DOFAuthenticator.SecureGroupNode.GroupConfig createGroupConfig(String format) throws Exception;
	
	public String getGroupConfigHelpMessage();
	
}
