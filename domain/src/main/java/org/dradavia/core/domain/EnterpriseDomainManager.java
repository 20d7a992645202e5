package org.dradavia.core.domain;

/**
 * A domain manager whose changes can be grouped into one transaction.
 */
public interface EnterpriseDomainManager extends DomainManager {

	/**
	 * Begin a transaction; changes take effect on commit.
	 *
	 * @throws DomainManagementException When the storage fails.
	 */
	public void beginTransaction() throws DomainManagementException;

	/**
	 * Commit the transaction.
	 *
	 * @throws DomainManagementException When the storage fails.
	 */
	public void commit() throws DomainManagementException;

	/**
	 * Undo the transaction.
	 *
	 * @throws DomainManagementException When the storage fails.
	 */
	public void rollback() throws DomainManagementException;
}
