package org.dradavia.core.domain.javadb;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolProperties;

/**
 * A tomcat-jdbc pool of connections that are checked before they are handed out.
 */
public class TomcatPoolConnectionSource implements ConnectionSource {

	private final PoolProperties properties = new PoolProperties();
	private volatile DataSource pool = null;

	/**
	 * Create a new instance.
	 *
	 * @param url The connection URL.
	 * @param user The user.
	 * @param password The password.
	 * @param poolSizeMin The minimum number of idle connections.
	 * @param poolSizeMax The maximum number of connections.
	 */
	public TomcatPoolConnectionSource(String url, String user, String password, int poolSizeMin, int poolSizeMax) {
		properties.setUrl(url);
		properties.setDriverClassName(JavaDBAccess.isClientURL(url) ? "org.apache.derby.jdbc.ClientDriver" : "org.apache.derby.jdbc.EmbeddedDriver");
		properties.setUsername(user);
		properties.setPassword(password);
		// Connections are made on demand, so a refused login fails getConnection in start.
		properties.setInitialSize(0);
		properties.setMinIdle(poolSizeMin);
		properties.setMaxIdle(poolSizeMax);
		properties.setMaxActive(poolSizeMax);
		properties.setValidationQuery("VALUES 1");
		properties.setTestOnBorrow(true);
	}

	/** {@inheritDoc} */
	public synchronized void start(int timeout) throws SQLException {
		if (pool != null) return;
		properties.setMaxWait(timeout);
		DataSource dataSource = new DataSource(properties);
		try {
			dataSource.getConnection().close();
		}
		catch (SQLException ex) {
			dataSource.close(true);
			throw ex;
		}
		pool = dataSource;
	}

	/** {@inheritDoc} */
	public synchronized void stop() {
		if (pool != null) pool.close(true);
		pool = null;
	}

	/** {@inheritDoc} */
	public Connection getConnection() throws SQLException {
		DataSource dataSource = pool;
		if (dataSource == null) throw new SQLException("Connection source is not started.");
		return dataSource.getConnection();
	}

	/** {@inheritDoc} */
	public void releaseConnection(Connection con) {
		if (con != null) try { con.close(); } catch (SQLException ex) {}
	}

	/** {@inheritDoc} */
	public boolean isValid(int timeout) {
		Connection con = null;
		try {
			con = getConnection();
			return con.isValid(Math.max(1, timeout / 1000));
		}
		catch (SQLException ex) {
			return false;
		}
		finally {
			releaseConnection(con);
		}
	}
}
