/*
 * Represents one cache write as an object. The constructor stores the connection, key and value
 * through the base class setters. execute then stores the value under the key through that
 * connection. toString labels the operation for display.
 */
package jallalor.framework.dao.cache.operation;

import java.io.Serializable;

import jallalor.framework.dao.cache.ICacheConnection;

/**
 * 
 *<pre>设置缓存操作</pre>
 */
public class SetOperation extends AbstractCacheOperation {

	/** 待缓存值**/
	private Object value;
	
	/** 过期时间**/
	private Long expiry;
	
	/**
	 * 构造器
	 * @param connection 缓存连接器
	 * @param key 缓存
	 * @param value 缓存值
	 * @param checksum 校验和
	 * @param expiry 过期时间
	 */
	public SetOperation(ICacheConnection connection, String key, Object value, Integer checksum, Long expiry) {
		this.setConnection(connection);
		this.setKey(key);
		this.setValue(value);
		this.setExpiry(expiry);
	}
	
	/**
	 * @see ICacheOperation#execute()
	 */
	@Override
	public void execute() {
		try {
			// The value must be Serializable or this cast throws ClassCastException. That
			// exception, like any Exception from addToCache, is caught below and only printed, so
			// it does not reach the caller.
			getConnection().addToCache(getKey(), (Serializable) getValue());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Long getExpiry() {
		return expiry;
	}

	public void setExpiry(Long _expiry) {
		this.expiry = _expiry;
	}
	
	public Object getValue() {
		return value;
	}

	public void setValue(Object _value) {
		this.value = _value;
	}
	
	/**
	 * @see AbstractCacheOperation#toString()
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		// Yields "add " plus the key, e.g. key user:1 gives "add user:1".
		sb.append("add ");
		sb.append(getKey());
		
		return sb.toString();
	}
}
