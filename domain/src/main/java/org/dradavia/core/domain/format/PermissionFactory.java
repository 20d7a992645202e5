package org.dradavia.core.domain.format;

import org.dradavia.core.oal.security.DOFPermissionSet;

/**
 * A factory for creating permission sets.
 * The getPermissionHelpMessage method must have the format of:
 * formatter: discription (parameters)
 * The parameters must have the format of: parameter name=parameter format
 */
public interface PermissionFactory {
	
	/**
	 * Return null if the format is not handled. Throw if it is handled but invalid.
	 */
	public DOFPermissionSet createPermissions(String format) throws Exception;
	
	public String getPermissionHelpMessage();
	
}
