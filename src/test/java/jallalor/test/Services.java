/*
 * A Spring bean whose @TransactionMethod methods add users and then return or throw, so tests can
 * see what the transaction aspect keeps or rolls back. init binds the injected DomainDaoSupport to
 * User after injection, before any of these methods run. The nested case calls inner through the
 * lazy self-proxy, and the cache case hands Redis operations to the cache transaction alongside a
 * database insert.
 */
package jallalor.test;

import java.sql.SQLException;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

import jallalor.framework.dao.DomainDaoSupport;
import jallalor.framework.dao.cache.operation.RemoveOperation;
import jallalor.framework.dao.cache.operation.SetOperation;
import jallalor.framework.dao.connect.cache.ICacheConnectionManager;
import jallalor.framework.dao.transaction.ICacheTransaction;
import jallalor.framework.dao.transaction.IDBTransaction;
import jallalor.framework.dao.transaction.spring.TransactionMethod;

/** A caller's service with database transactions. */
public class Services {

	@Autowired
	public DomainDaoSupport<User> users;
	@Autowired
	@Lazy
	private Services self;
	@Autowired
	private IDBTransaction dbTransManager;
	@Autowired
	private ICacheTransaction cacheTransManager;
	@Autowired
	private ICacheConnectionManager cacheConnectionManager;

	@PostConstruct
	public void init() {
		users.initConfig(User.class);
	}

	@TransactionMethod
	public void addTwo(User a, User b) {
		users.add(a);
		users.add(b);
	}

	@TransactionMethod
	public void addThenFail(User a) {
		users.add(a);
		throw new IllegalStateException("fail after add");
	}

	@TransactionMethod
	public void addThenBatchThenFail(User a, List<User> batch) {
		users.add(a);
		users.batchAdd(batch);
		throw new IllegalStateException("fail after batch");
	}

	@TransactionMethod
	public void addThenError(User a) {
		users.add(a);
		// AssertionError is an Error, not an Exception, so this shows how the aspect handles
		// throwables beyond exceptions.
		throw new AssertionError("error after add");
	}

	@TransactionMethod
	public void outer(User a, User b) {
		users.add(a);
		// Through self, not this, so the nested call passes through the proxy; a plain this.inner
		// call would skip the aspect.
		self.inner(b);
		throw new IllegalStateException("outer fails after inner");
	}

	@TransactionMethod
	public void inner(User b) {
		users.add(b);
	}

	@TransactionMethod(isolation = java.sql.Connection.TRANSACTION_SERIALIZABLE)
	public int isolationSeen() throws SQLException {
		// Runs a query first so the method has done database work before it reads the isolation of
		// the manager's connection.
		users.getCount("select count(1) from t_user");
		return dbTransManager.getConnection().getTransactionIsolation();
	}

	/** Buffers a set and a remove; returns what Redis holds for the set key before the commit. */
	@TransactionMethod
	public String cacheInTransaction(String setKey, String removeKey, boolean fail) {
		// Both operations are handed to the cache transaction instead of being run here; the
		// return below reads Redis directly through the connection manager.
		cacheTransManager.addOperation(new SetOperation(cacheConnectionManager.getConnection(), setKey, "v", null, null));
		cacheTransManager.addOperation(new RemoveOperation(cacheConnectionManager.getConnection(), removeKey, null, null, null));
		users.add(new User("cached", 1, Status.ACTIVE));
		if (fail) {
			// With fail set, the method throws after both cache operations and the insert, so the
			// test can see what the rollback does to each.
			throw new IllegalStateException("fail");
		}
		return cacheConnectionManager.getConnection().getObject(setKey);
	}
}
