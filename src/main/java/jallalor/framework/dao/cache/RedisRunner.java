/*
 * Callback to which RedisExecutor hands a borrowed Jedis connection.
 */
package jallalor.framework.dao.cache;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

public interface RedisRunner<T> {

    public T process(Jedis jedis) throws JedisConnectionException;
}
