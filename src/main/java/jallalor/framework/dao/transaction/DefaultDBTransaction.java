/*
 * Binds one JDBC connection, an auto-commit flag and an isolation level to each thread, so code on
 * that thread shares one transaction. setConnection applies the thread's stored settings to a
 * connection as it is bound, and the setters apply new values to a connection that is already
 * bound. commit and rollback act on the bound connection and then always call clear. clear closes
 * the connection and resets the thread to no connection, auto-commit true and the default
 * isolation. With no connection bound, commit and rollback leave the database alone but still
 * reset the thread.
 */
package jallalor.framework.dao.transaction;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

import jallalor.framework.dao.exception.SqlRuntimeException;
import jallalor.framework.dao.util.Constant;

@Component("dbTransManager")
public class DefaultDBTransaction implements IDBTransaction {
	private static Logger logger = Logger
			.getLogger(DefaultDBTransaction.class);

	private ThreadLocal<Connection> connection = new ThreadLocal<Connection>();

	private ThreadLocal<Boolean> autoCommit = new ThreadLocal<Boolean>();

	private ThreadLocal<Integer> isolation = new ThreadLocal<Integer>();

	private DataSource dataSource;

	@Override
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public DataSource getDataSource() {
		return this.dataSource;
	}

	@Override
	public Connection getConnection() {
		return connection.get();
	}

	@Override
	public void setConnection(Connection connection) {
		// The connection is bound before the settings are applied, so if applying them fails it
		// stays bound and the SQLException surfaces wrapped in SqlRuntimeException.
		this.connection.set(connection);
		if (connection != null) {
			try {
				// Isolation is set before auto-commit. Both come from this thread's stored values,
				// or from the defaults of repeatable read and auto-commit true.
				connection.setTransactionIsolation(getTransactionIsolation());
				connection.setAutoCommit(getAutoCommit());
			} catch (SQLException e) {
				throw new SqlRuntimeException(e);
			}
		}
	}

	@Override
	public void releaseConnection() {
		Connection con = getConnection();
		if (con != null) {
			try {
				con.close();
			} catch (SQLException e) {
				throw new SqlRuntimeException(e);
			}
			// Passing null only unbinds the connection; no settings are applied to it.
			setConnection(null);
		}
	}

	@Override
	public boolean getAutoCommit() {
		// An unset flag counts as auto-commit on, which TransactionAdvice reads as no transaction
		// open on this thread.
		if (autoCommit.get() == null) {
			return true;
		}
		return autoCommit.get().booleanValue();
	}

	@Override
	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit.set(autoCommit);
		Connection con = getConnection();
		if (con != null) {
			try {
				con.setAutoCommit(getAutoCommit());
			} catch (SQLException e) {
				throw new SqlRuntimeException(e);
			}
		}
	}

	public int getTransactionIsolation() {
		if (isolation.get() == null) {
			return Constant.DEFAULT_TRANSACTION_ISOLATION;
		}
		return isolation.get().intValue();
	}

	@Override
	public void setTransactionIsolation(int isolation) {
		// The value is stored even when no connection is bound, so the next setConnection on this
		// thread picks it up.
		this.isolation.set(isolation);
		Connection con = getConnection();
		if (con != null) {
			try {
				con.setTransactionIsolation(isolation);
			} catch (SQLException e) {
				throw new SqlRuntimeException(e);
			}
		}
	}

	@Override
	public void commit() {
		try {
			if (getConnection() != null)
				getConnection().commit();
		} catch (SQLException e) {
			throw new SqlRuntimeException(e);
		} finally {
			// This runs whether or not the commit throws, so the connection is closed and the
			// thread reset in both cases.
			clear();
		}

	}

	@Override
	public void rollback() {
		try {
			if (getConnection() != null)
				getConnection().rollback();
		} catch (SQLException e) {
			throw new SqlRuntimeException(e);
		} finally {
			clear();
		}
	}

	@Override
	public void clear() {
		Connection con = getConnection();
		try {
			if (con != null) {
				if (con.isClosed()) {
					if (logger.isDebugEnabled()) {
						logger.info("Database connection is already closed");
					}
				} else {
					con.close();
					if (logger.isDebugEnabled()) {
						logger.debug("Database connection close successfully");
					}
				}
			}
		} catch (SQLException e) {
			throw new SqlRuntimeException(e);
		} finally {
			// Unbound, back to auto-commit and default isolation even when closing throws, so the
			// next use on this thread starts outside a transaction.
			setConnection(null);
			setAutoCommit(true);
			setTransactionIsolation(Constant.DEFAULT_TRANSACTION_ISOLATION);
		}
	}

}
