/*
 * Runs one RedisRunner on a Jedis connection borrowed from RedisServerPool and returns its result.
 * The connection goes back to the pool as broken after a JedisConnectionException and normally
 * otherwise. Failures are logged and yield null.
 */
package jallalor.framework.dao.cache;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

import jallalor.conn.redis.IRedisServer;

public class RedisExecutor<T>{

    static Logger logger = Logger.getLogger(RedisExecutor.class);

    public T exe(RedisRunner<T> jedisRunner, IRedisServer redisServer) {
        T result = null;
        Jedis jedis = null;
        try {
            // getJedis answers null when no client can be had; the runner then gets null, and
            // release ignores a null connection.
            jedis = RedisServerPool.INSTANCE.getJedis(redisServer);
            result = jedisRunner.process(jedis);
            RedisServerPool.INSTANCE.release(redisServer, jedis);
        } catch (JedisConnectionException e) {
            RedisServerPool.INSTANCE.releaseBrokenJedis(redisServer, jedis);
            logger.error(e, e);
        } catch (Exception e){
            RedisServerPool.INSTANCE.release(redisServer, jedis);
            logger.error(e, e);
        }
        return result;
    }

}
