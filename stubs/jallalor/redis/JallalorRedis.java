package jallalor.redis;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import jallalor.libs.bean.BinarySerializeUtils;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.Tuple;

/**
 * Stand-in for the maker's Redis client library, written from its callers: a Jedis pool on a
 * "host:port" url. Each call borrows a connection from the pool and gives it back; values given
 * with byte[] keys are stored in Java serialization.
 */
public class JallalorRedis {

	private final JedisPool pool;

	public JallalorRedis(String url, JedisPoolConfig config, int timeout) {
		String[] hostPort = url.trim().split(":");
		int port = hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : Protocol.DEFAULT_PORT;
		pool = new JedisPool(config == null ? new JedisPoolConfig() : config, hostPort[0], port, timeout);
	}

	private <T> T call(Function<Jedis, T> command) {
		try (Jedis jedis = pool.getResource()) {
			return command.apply(jedis);
		}
	}

	private static byte[] bytes(Serializable value) {
		return BinarySerializeUtils.serialize(value);
	}

	private static Serializable object(byte[] data) {
		return (Serializable) BinarySerializeUtils.deserialize(data);
	}

	public boolean isAlive() {
		try {
			return "PONG".equalsIgnoreCase(call(Jedis::ping));
		} catch (Exception e) {
			return false;
		}
	}

	public String set(String key, String value) {
		return call(j -> j.set(key, value));
	}

	public String set(byte[] key, Serializable value) {
		return call(j -> j.set(key, bytes(value)));
	}

	public String setex(String key, int seconds, String value) {
		return call(j -> j.setex(key, seconds, value));
	}

	public String setex(byte[] key, int seconds, Serializable value) {
		return call(j -> j.setex(key, seconds, bytes(value)));
	}

	public String get(String key) {
		return call(j -> j.get(key));
	}

	public Serializable get(byte[] key) {
		return object(call(j -> j.get(key)));
	}

	public Long del(String key) {
		return call(j -> j.del(key));
	}

	public Boolean exists(String key) {
		return call(j -> j.exists(key));
	}

	public Long incrBy(String key, long increment) {
		return call(j -> j.incrBy(key, increment));
	}

	public Long expire(String key, int seconds) {
		return call(j -> j.expire(key, seconds));
	}

	public Long rpush(String key, String value) {
		return call(j -> j.rpush(key, value));
	}

	public Long rpush(byte[] key, Serializable value) {
		return call(j -> j.rpush(key, bytes(value)));
	}

	public Long llen(String key) {
		return call(j -> j.llen(key));
	}

	public String lindex(String key, long index) {
		return call(j -> j.lindex(key, index));
	}

	public Serializable lindex(byte[] key, long index) {
		return object(call(j -> j.lindex(key, index)));
	}

	public List<String> lrange(String key, long start, long end) {
		return call(j -> j.lrange(key, start, end));
	}

	public List<Serializable> lrange(byte[] key, long start, long end) {
		List<Serializable> result = new ArrayList<Serializable>();
		for (byte[] data : call(j -> j.lrange(key, start, end))) {
			result.add(object(data));
		}
		return result;
	}

	public String lset(String key, long index, String value) {
		return call(j -> j.lset(key, index, value));
	}

	public String lset(byte[] key, long index, Serializable value) {
		return call(j -> j.lset(key, index, bytes(value)));
	}

	public Long lrem(String key, long count, String value) {
		return call(j -> j.lrem(key, count, value));
	}

	public Long lrem(byte[] key, long count, Serializable value) {
		return call(j -> j.lrem(key, count, bytes(value)));
	}

	public Long zadd(String key, double score, String member) {
		return call(j -> j.zadd(key, score, member));
	}

	public Set<String> zrevrangeByScore(String key, double max, double min, int offset, int count) {
		return call(j -> j.zrevrangeByScore(key, max, min, offset, count));
	}

	public Set<Tuple> zrevrangeByScoreWithScores(String key, double max, double min, int offset, int count) {
		return call(j -> j.zrevrangeByScoreWithScores(key, max, min, offset, count));
	}

	/**
	 * Closes the pool and every connection in it.
	 */
	public void quit() {
		pool.close();
	}

	/**
	 * Borrows a connection; the caller gives it back through onFinally or onBrokenFinally.
	 */
	public Jedis getClient() {
		return pool.getResource();
	}

	public void onFinally(Jedis jedis) {
		pool.returnResource(jedis);
	}

	public void onBrokenFinally(Jedis jedis) {
		pool.returnBrokenResource(jedis);
	}
}
