/*
 * Exposes the host, port, timeout and Jedis pool settings for a Redis connection.
 */
package jallalor.conn.redis;

import redis.clients.jedis.JedisPoolConfig;

public interface IRedisServer {
	 String getHost();

	 int getPort();

	 int getTimeout();

	 JedisPoolConfig getConfig();
}
