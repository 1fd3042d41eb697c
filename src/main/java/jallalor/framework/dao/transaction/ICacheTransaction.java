/*
 * Contract for queuing cache operations and then committing, rolling back or clearing them as a
 * group.
 */
package jallalor.framework.dao.transaction;

import jallalor.framework.dao.cache.operation.ICacheOperation;

public interface ICacheTransaction {

	boolean getAutoCommit();

	void setAutoCommit(boolean autoCommit);

	void commit();
	
	void rollback();

	void clear();

	void addOperation(ICacheOperation operation);
}
