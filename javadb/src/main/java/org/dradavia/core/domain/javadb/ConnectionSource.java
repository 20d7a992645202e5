package org.dradavia.core.domain.javadb;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Hands out connections to one database as one user.
 */
public interface ConnectionSource {

	/**
	 * Connects.
	 *
	 * @param timeout The time in milliseconds to wait for a connection.
	 * @throws SQLException When the database cannot be reached or refuses the login.
	 */
	public void start(int timeout) throws SQLException;

	/**
	 * Closes every connection.
	 */
	public void stop();

	/**
	 * Get a connection, to be given back with releaseConnection.
	 *
	 * @return The connection.
	 * @throws SQLException When the source is not started or no connection can be had.
	 */
	public Connection getConnection() throws SQLException;

	/**
	 * Gives back a connection from getConnection.
	 *
	 * @param con The connection; null is ignored.
	 */
	public void releaseConnection(Connection con);

	/**
	 * Check if the source is started and the database answers.
	 *
	 * @param timeout The time in milliseconds to wait for an answer.
	 * @return True if the database answered.
	 */
	public boolean isValid(int timeout);
}
