/*
 * Contract for holding a JDBC connection with its auto-commit and isolation settings, and for
 * committing, rolling back, clearing or releasing it.
 */
package jallalor.framework.dao.transaction;

import java.sql.Connection;

import javax.sql.DataSource;

public interface IDBTransaction {

	Connection getConnection();

	void setConnection(Connection connection);

	void setDataSource(DataSource dataSource);

	DataSource getDataSource();

	void releaseConnection();

	boolean getAutoCommit();

	void setAutoCommit(boolean autoCommit);

	void setTransactionIsolation(int isolation);

	void commit();

	void rollback();

	void clear();

}
