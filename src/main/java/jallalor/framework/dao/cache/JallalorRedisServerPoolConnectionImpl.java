/*
 * Implements the cache interface by delegating to two JallalorRedis instances from
 * RedisServerPool, one for the master server and one for the slave server. When no slave server is
 * given, both are the same pooled instance. Writes go through redisIns and reads through
 * slaveRedisIns. Because the pool keeps one instance per server, connections built for the same
 * server share clients. String values use the client's String overloads and Serializable values
 * the byte[]-keyed ones, and status replies become booleans through a case-insensitive "ok"
 * compare.
 */
package jallalor.framework.dao.cache;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import redis.clients.jedis.Tuple;
import redis.clients.jedis.exceptions.JedisDataException;

import jallalor.conn.redis.IRedisServer;
import jallalor.framework.dao.exception.CacheRuntimeException;
import jallalor.redis.JallalorRedis;

/**
 * Same behavior as JallalorRedisConnectionImpl, but the master and slave instances come from
 * RedisServerPool.
 */
public class JallalorRedisServerPoolConnectionImpl implements ICacheConnection {

    static Logger logger = Logger.getLogger(JallalorRedisServerPoolConnectionImpl.class);
    /**
     * Both are set once in the constructor and point at instances the pool keeps in its map, so
     * RedisServerPool.destory quits them as well.
     */
    private JallalorRedis redisIns, slaveRedisIns;

    /**
     * Changed only through setExpireDay; a value above 0 makes the two-argument addToCache
     * overloads use setex with it as the expiry.
     */
    private int expireDay = -1;//forever

    private static final String TWEMPROXY_ERROR = "ERR";

    /**
     * A null slaveRedisServer falls back to the master server. Any failure, including the
     * IllegalArgumentException that Preconditions throws for a null master, is wrapped in
     * CacheRuntimeException.
     */
    public JallalorRedisServerPoolConnectionImpl(IRedisServer redisServer, IRedisServer slaveRedisServer) {
        try {
        	Preconditions.checkArgument(redisServer != null, "redisServer is null");
        	
            if(slaveRedisServer == null){
            	slaveRedisServer = redisServer;
            }
            
            redisIns = RedisServerPool.INSTANCE.getRedisIns(redisServer);
            slaveRedisIns = RedisServerPool.INSTANCE.getRedisIns(slaveRedisServer);

        } catch (Exception e) {
            throw new CacheRuntimeException("fialed to get redis client", e);
        }

    }

    public int getExpireDay() {
        return expireDay;
    }

    public void setExpireDay(int expireDay) {
        this.expireDay = expireDay;
    }


    public boolean addToCache(String key, String value) {

        // After setExpireDay(30), for instance, this call becomes setex(key, 30, value).
        if (expireDay > 0) {
            return addToCache(key, value, expireDay);
        }
        return redisIns.set(key, value).toLowerCase().equals("ok");
    }

    public boolean addToCache(String key, String value, int expiry) {
        return redisIns.setex(key, expiry, value).toLowerCase().equals("ok");
    }

    public <T extends Serializable> boolean addToCache(String key, T value) {
        // Null checks come first so key.getBytes() is never reached with a null key.
        if (key == null || value == null) {
            return false;
        }
        if (expireDay > 0) {
            return addToCache(key, value, expireDay);
        }
        return redisIns.set(key.getBytes(), value).toLowerCase().equals("ok");
    }

    public <T extends Serializable> boolean addToCache(String key, T value, int expiry) {
        if (key == null || value == null) {
            return false;
        }
        return redisIns.setex(key.getBytes(), expiry, value).toLowerCase().equals("ok");

    }

    public String getString(String key) {
        // Empty or null keys return null without contacting the slave.
        if (key == null || key.length() <= 0) {
            return null;
        }
        return slaveRedisIns.get(key);
    }

    /**
     * A JedisDataException whose message contains "ERR" causes one further read from the slave;
     * other data errors and all other exceptions are logged and yield null. The retry runs inside
     * the catch block, so an exception it throws goes to the caller.
     */
    @SuppressWarnings("unchecked")
    public <T extends Serializable> T getObject(String key) {

        try {
            if (key == null || key.length() <= 0) {
                return null;
            }
            return getObjectInner(key);
        } catch (JedisDataException e) {
            String msg = e.getMessage();
            logger.warn("get key JedisDataException error " + key + " " + e.getMessage());
            if (msg.indexOf(TWEMPROXY_ERROR) != -1) {

                T val = (T) getObjectInner(key);

                logger.warn(" re get key  " + key + " " + val);
                return val;
            } else {
                return null;
            }

        } catch (Exception se) {
            logger.error("get key error " + key + " " + se.getMessage());
            return null;

        }

    }

    /**
     * Unchecked cast of the slave's byte[] get result; a null reply stays null.
     */
    private <T extends Serializable> T getObjectInner(String key) {
        Serializable o = slaveRedisIns.get(key.getBytes());
        if (o != null) {
            return (T) o;
        }
        return null;
    }


    public boolean delFromCache(String key) {
        // Only a del reply of exactly 1 counts as success.
        return redisIns.del(key) == 1;
    }

    public long addToList(String key, String value) {
        if (key == null || value == null) {
            return -1;
        }
        return redisIns.rpush(key, value);
    }

    public <T extends Serializable> long addToList(String key, T value) {
        if (key == null || value == null) {
            return -1;
        }
        return redisIns.rpush(key.getBytes(), value);
    }

    public <T extends Serializable> long addToList(String key, List<T> value) {
        if (key == null || value == null) {
            return -1;
        }
        // The slave's starting length survives only for an empty value list; each rpush replaces
        // it, e.g. pushing 4 objects onto an empty list returns 4.
        long len = slaveRedisIns.llen(key);
        for (T obj : value) {
            len = redisIns.rpush(key.getBytes(), obj);
        }
        return len;
    }


    public String getStringFromList(String key, int index) {
        if (key == null) {
            return null;
        }
        return slaveRedisIns.lindex(key, index);

    }


    @SuppressWarnings("unchecked")
    public <T extends Serializable> T getObjectFromList(String key, int index) {
        if (key == null) {
            return null;
        }
        return (T) slaveRedisIns.lindex(key.getBytes(), index);
    }


    public int getListLength(String key) {
        if (key == null) {
            return -1;
        }
        // The llen reply is narrowed with intValue().
        return slaveRedisIns.llen(key).intValue();
    }

    public List<String> getStringListRange(String key, long start, long end) {
        if (key == null) {
            return Collections.emptyList();
        }
        // Bounds must satisfy 0 <= start <= end, so start 2, end 1 throws, and negative tail
        // indexes such as -1 cannot be used.
        if(start < 0 || start > end){
            throw new IllegalArgumentException("start must > 0, and start must <= end");
        }
        return slaveRedisIns.lrange(key, start, end);
    }

    @SuppressWarnings("unchecked")
	@Override
    public <T extends Serializable> List<T> getObjectListRange(String key, int start,
    		int end) {
        if (key == null) {
            return Collections.emptyList();
        }
        if(start < 0 || start > end){
            throw new IllegalArgumentException("start must > 0, and start must <= end");
        }
        return (List<T>) slaveRedisIns.lrange(key.getBytes(), start, end);
    }

    public boolean keyExists(String key) {
        return slaveRedisIns.exists(key);
    }

    public boolean setStringToList(String key, int index, String value) {
        if (key == null || value == null) {
            return false;
        }
        // The reply to lset on the master is compared with "ok" to give the boolean.
        return redisIns.lset(key, index,value).toLowerCase().equals("ok");
    }

    public <T extends Serializable> boolean setObjectToList(String key, int index, T value) {
        if (key == null || value == null) {
            return false;
        }
        return redisIns.lset(key.getBytes(), index,value).toLowerCase().equals("ok");
    }


    public boolean deleteStringFromList(String key, String value) {
        if (key == null || value == null) {
            return false;
        }
        // Count 0 asks lrem to remove every equal element; only a positive removal count gives
        // true.
        return redisIns.lrem(key, 0, value)>0;
    }

    public <T extends Serializable> boolean deleteObjectFromList(String key, T value) {
        if (key == null || value == null) {
            return false;
        }
        return redisIns.lrem(key.getBytes(), 0, value)>0;
    }


    public boolean deleteStringsFromList(String key, List<String> value) {
        if (key == null || value == null) {
            return false;
        }
        // Replies from the per-string lrem calls are discarded, so the result is true for any
        // non-null key and list.
        for(String str:value){
            redisIns.lrem(key, 0, str);
        }
        return true;
    }

    public <T extends Serializable> boolean deleteObjectsFromList(String key, List<T> value) {
        if (key == null || value == null) {
            return false;
        }
        for(T obj:value){
            redisIns.lrem(key.getBytes(), 0, obj);
        }
        return true;
    }

    public boolean setCounter(String key, long initCount) {
        if (key == null ) {
            return false;
        }
        // The counter is written as decimal text on the master, e.g. initCount 7 becomes "7".
        return redisIns.set(key,Long.valueOf(initCount).toString()).toLowerCase().equals("ok");
    }

    public boolean setCounter(String key, long initCount, int expiry) {
        if (key == null) {
            return false;
        }
        return redisIns.setex(key,expiry,Long.valueOf(initCount).toString()).toLowerCase().equals("ok");
    }

    public long getCounter(String key) {
        if (key == null) {
            return -1;
        }
        try {
            // Reads from the slave; any exception, such as parseLong failing on a missing or
            // non-numeric value, yields -1.
            return Long.parseLong(slaveRedisIns.get(key));
        } catch (Exception e) {
            return -1;
        }
    }

    public long incrBy(String key, int inc) {
        if (key == null) {
            return -1;
        }
        return redisIns.incrBy(key,inc);
    }

    public Long expire(String key, int seconds){
        // Sets a timeout in seconds on an existing key through the master and returns the client's
        // reply without checks.
        return redisIns.expire(key, seconds);
    }

    public long addToZSet(String key, String value, double score) {
        if (key == null || value == null) {
            return -1;
        }
        // A null key or value returns -1 instead of the client's reply from zadd.
        return redisIns.zadd(key, score, value);
    }

    public Set<String> getStringZSetRevrangeByScore(String key, int offset, int count,
                                                    double max, double min) {
        if (key == null) {
            return Collections.emptySet();
        }
        // Checks that offset and count are non-negative and min <= max before max and min are
        // passed high-to-low to the slave.
        if(offset <0 || count < 0 || min > max){
            throw new IllegalArgumentException("offset,count must >= 0 and min must <= max");
        }
        return slaveRedisIns.zrevrangeByScore(key, max, min, offset, count);
    }

    public Set<Tuple> getStringZSetRevrangeByScoreWithScores(String key, int offset, int count,
                                                             double max, double min) {
        if (key == null) {
            return Collections.emptySet();
        }
        if(offset <0 || count < 0 || min > max){
            throw new IllegalArgumentException("offset,count must >= 0 and min must <= max");
        }
        return slaveRedisIns.zrevrangeByScoreWithScores(key, max, min, offset, count);
    }

}
