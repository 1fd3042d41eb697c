package jallalor.conn.redis;

import redis.clients.jedis.JedisPoolConfig;

/**
 * The Redis servers that RedisServerPool.init() builds; one server, on this machine unless the
 * settings redis.host and redis.port say otherwise.
 */
public enum RedisServer implements IRedisServer {

	/**
	 * Read once, when the enum class loads; later changes to redis.host or redis.port go unseen.
	 */
	DEFAULT(System.getProperty("redis.host", "localhost"), Integer.getInteger("redis.port", 6379));

	private final String host;
	private final int port;
	/**
	 * One shared, mutable config: CacheTest changes its pool size before pool.init() and sets it
	 * back.
	 */
	private final JedisPoolConfig config = new JedisPoolConfig();

	RedisServer(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public int getTimeout() {
		return 2000;
	}

	@Override
	public JedisPoolConfig getConfig() {
		return config;
	}
}
