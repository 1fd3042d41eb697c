package jallalor.framework.dao.connect.cache;

import jallalor.framework.dao.cache.ICacheConnection;

/**
 * 
 *<pre>缓存链接管理器</pre>
 */
public interface ICacheConnectionManager{

	/**
	 * 获取有效的缓存连接
	 * @return 缓存连接
	 */
	public ICacheConnection getConnection();

	/**
	 * 释放缓存连接
	 * @param connection 有效的缓存连接
	 * @return 是否释放成功
	 */
	public boolean release(Object connection);
}
