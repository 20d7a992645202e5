package org.dradavia.core.domain;

/**
 * A domain manager whose changes can be grouped into one transaction.
 */
public interface EnterpriseDomainManager extends DomainManager {

	public void beginTransaction() throws DomainManagementException;

	public void commit() throws DomainManagementException;

	public void rollback() throws DomainManagementException;
}
