package org.dradavia.core.domain.javadb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * One connection, shared by every caller while the source is started.
 */
public class SingleConnectionSource implements ConnectionSource {

	private final String url;
	private final String user;
	private final String password;
	private volatile Connection connection = null;

	/**
	 * Create a new instance.
	 *
	 * @param url The connection URL.
	 * @param user The user.
	 * @param password The password.
	 */
	public SingleConnectionSource(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	/** {@inheritDoc} */
	public synchronized void start(int timeout) throws SQLException {
		if (connection == null)
			connection = DriverManager.getConnection(url, user, password);
	}

	/** {@inheritDoc} */
	public synchronized void stop() {
		if (connection != null) try { connection.close(); } catch (SQLException ex) {}
		connection = null;
	}

	/** {@inheritDoc} */
	public Connection getConnection() throws SQLException {
		Connection con = connection;
		if (con == null) throw new SQLException("Connection source is not started.");
		return con;
	}

	/** {@inheritDoc} */
	public void releaseConnection(Connection con) {
		// The connection stays open until stop.
	}

	/** {@inheritDoc} */
	public boolean isValid(int timeout) {
		Connection con = connection;
		try {
			return con != null && con.isValid(Math.max(1, timeout / 1000));
		}
		catch (SQLException ex) {
			return false;
		}
	}
}
