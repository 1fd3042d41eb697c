package jallalor.framework.dao.transaction.impl;

import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisConnectionUtils;

import jallalor.framework.dao.transaction.DefaultCacheTransaction;

/**
 * Also holds one Redis connection per thread while auto-commit is off.
 */
public class RedisTransaction extends DefaultCacheTransaction {

	private ThreadLocal<RedisConnection> redisConnection = new ThreadLocal<RedisConnection>();

	private JedisConnectionFactory jedisConnectionFactory;

	@Override
	public void setAutoCommit(boolean autoCommit) {
		super.setAutoCommit(autoCommit);
		// Only manual mode gets a connection; setting auto-commit to true gives back one still
		// held, as when neither commit nor rollback ran.
		if (!autoCommit) {
			//手动提交时获取redis连接
			redisConnection.set(RedisConnectionUtils.getConnection(jedisConnectionFactory));
		} else {
			releaseConnection();
		}
	}

	@Override
	public void commit() {
		// Buffered operations run before the connection is released, while it is still held.
		super.commit();
		releaseConnection();
	}

	@Override
	public void rollback() {
		super.rollback();
		releaseConnection();
	}

	private void releaseConnection() {
		// The thread-local reference is cleared on release, so a connection is given back once.
		if (redisConnection.get() != null) {
			RedisConnectionUtils.releaseConnection(redisConnection.get(), jedisConnectionFactory);
			redisConnection.remove();
		}
	}

	public JedisConnectionFactory getJedisConnectionFactory() {
		return jedisConnectionFactory;
	}

	public void setJedisConnectionFactory(JedisConnectionFactory jedisConnectionFactory) {
		this.jedisConnectionFactory = jedisConnectionFactory;
	}

}
