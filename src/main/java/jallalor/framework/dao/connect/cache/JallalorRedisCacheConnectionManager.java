/*
 * Hands out one shared Redis cache connection. The connection is built lazily on the first
 * getConnection call from url, slaveUrl, config, expireDay and timeout, then reused. Those
 * properties must therefore be set before that first call; changing them later does not affect the
 * existing connection. release quits a client passed in.
 */
package jallalor.framework.dao.connect.cache;

import redis.clients.jedis.JedisPoolConfig;

import jallalor.framework.dao.cache.ICacheConnection;
import jallalor.framework.dao.cache.JallalorRedisConnectionImpl;
import jallalor.framework.dao.exception.CacheRuntimeException;
import jallalor.redis.JallalorRedis;

/**
 * 
 *<pre>Redis缓存连接管理器</pre>
 */
public class JallalorRedisCacheConnectionManager implements ICacheConnectionManager {
	
	/** 主redis链接url **/
	private String url;
	/** 从redis链接url **/
	private String slaveUrl;
	/** 过期时间，过期时间是按照天数来计算的 **/
	private int expireDay;
	/** 超时时间 **/
	private int timeout = 2000;
	/** jedis pool 配置 **/
	private JedisPoolConfig config;
	
	/** 唯一的Redis实现**/
	private volatile ICacheConnection redisConnectionImpl;
	
	@Override
	public ICacheConnection getConnection() {
		try {
			// Because the field is volatile, this unsynchronized read sees either null or a fully
			// built connection.
			if(null == this.redisConnectionImpl) {
				synchronized (this) {
					// 再次检查，避免并发时重复创建连接
					if(null == this.redisConnectionImpl) {
						redisConnectionImpl = new JallalorRedisConnectionImpl(url, slaveUrl, config, expireDay, timeout);
					}
				}
			}
			
			return this.redisConnectionImpl;
		} 
		catch (Exception e) {
			// A failed build is wrapped in CacheRuntimeException. The field stays null, so the
			// next call tries again.
			throw new CacheRuntimeException("fialed to get redis client", e);
		}
	}

	@Override
	public boolean release(Object connection) {
		// The argument must be a JallalorRedis; anything else fails the cast and is rethrown as
		// CacheRuntimeException. The method never returns false.
		try {
			((JallalorRedis) connection).quit();
		} catch (Exception e) {
			throw new CacheRuntimeException("fialed to close redis client", e);
		}
		return true;
	}

	public int getExpireDay() {
		return expireDay;
	}
	
	public void setExpireDay(int expireDay) {
		this.expireDay = expireDay;
	}
	
	/**
	 * Reads the same field as getConfig; both property names refer to one JedisPoolConfig.
	 */
	public JedisPoolConfig getJconfig() {
		return config;
	}

	public void setJconfig(JedisPoolConfig jconfig) {
		this.config = jconfig;
	}

	public int getTimeout() {
		return timeout;
	}
	
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSlaveUrl() {
		return slaveUrl;
	}

	public void setSlaveUrl(String slaveUrl) {
		this.slaveUrl = slaveUrl;
	}

	public JedisPoolConfig getConfig() {
		return config;
	}

	public void setConfig(JedisPoolConfig config) {
		this.config = config;
	}

	public ICacheConnection getRedisConnectionImpl() {
		return redisConnectionImpl;
	}

	/**
	 * Replaces the shared connection; setting null makes the next getConnection build a new one.
	 */
	public void setRedisConnectionImpl(ICacheConnection redisConnectionImpl) {
		this.redisConnectionImpl = redisConnectionImpl;
	}
}
