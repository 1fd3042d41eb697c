/*
 * Holds the cache connection and key that a cache operation acts on; both stay null until the
 * setters run, and each concrete operation must supply its own toString.
 */
package jallalor.framework.dao.cache.operation;

import jallalor.framework.dao.cache.ICacheConnection;

/**
 * 
 *<pre>缓存操作基类</pre>
 */
public abstract class AbstractCacheOperation implements ICacheOperation {

	/** 缓存连接器**/
	private ICacheConnection connection;

	/** 缓存key**/
	private String key;

	public ICacheConnection getConnection() {
		return connection;
	}

	public void setConnection(ICacheConnection _connection) {
		this.connection = _connection;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String _key) {
		this.key = _key;
	}

	@Override
	public abstract String toString();
}
