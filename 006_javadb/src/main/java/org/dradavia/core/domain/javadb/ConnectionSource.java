package org.dradavia.core.domain.javadb;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Hands out connections to one database as one user.
 */
public interface ConnectionSource {

	/** Connects; the timeout is in milliseconds. */
	public void start(int timeout) throws SQLException;

	public void stop();

	public Connection getConnection() throws SQLException;

	/** Gives back a connection from getConnection; null is ignored. */
	public void releaseConnection(Connection con);

	/** Whether the source is started and the database answers within the timeout (milliseconds). */
	public boolean isValid(int timeout);
}
