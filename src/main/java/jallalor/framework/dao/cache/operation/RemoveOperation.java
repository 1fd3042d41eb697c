package jallalor.framework.dao.cache.operation;

import jallalor.framework.dao.cache.ICacheConnection;

/**
 * 
 *<pre>删除缓存操作</pre>
 */
public class RemoveOperation extends AbstractCacheOperation{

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
	public RemoveOperation(ICacheConnection connection, String key, Object value, Integer checksum, Long expiry) {
		// The checksum argument is not stored; value and expiry are kept but play no part in the
		// delete, which goes by key alone.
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
		getConnection().delFromCache(getKey());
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
		// Gives "remove " plus the key, e.g. key user:1 gives "remove user:1".
		StringBuilder sb = new StringBuilder();
		
		sb.append("remove ");
		sb.append(getKey());
		
		return sb.toString();
	}
}
