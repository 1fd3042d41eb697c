/*
 * Implements the cache interface on a Redis client that this class extends. Every write (set,
 * setex, rpush, lset, lrem, del, incrBy, zadd) goes through the superclass connection built from
 * url. Every read (get, lindex, lrange, llen, exists, zrevrangeByScore) goes through
 * slaveRedisIns, which is this same object unless a separate slave URL is given. Plain strings use
 * the client's String overloads, and Serializable values use the byte[]-keyed ones built from
 * key.getBytes(). Status replies become booleans through a case-insensitive compare with "ok".
 * Most methods answer a null key with false, -1, null or an empty collection instead of calling
 * Redis.
 */
package jallalor.framework.dao.cache;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Tuple;
import redis.clients.jedis.exceptions.JedisDataException;

import jallalor.framework.dao.exception.CacheRuntimeException;
import jallalor.redis.JallalorRedis;

public class JallalorRedisConnectionImpl extends JallalorRedis implements ICacheConnection {

    private static Logger logger = Logger.getLogger(JallalorRedisConnectionImpl.class);
    /**
     * Expiry used by the two-argument addToCache overloads: any value above 0 is passed as the
     * expiry argument of setex, while 0 or the default -1 stores the value without expiry.
     */
    private int expireDay = -1;//forever
    /**
     * Read target for every query method; each constructor sets it, either to this or to a
     * separate client for the slave URL.
     */
    private JallalorRedis slaveRedisIns = null;
    /**
     * Text searched for in a JedisDataException message by getObject to decide whether one retry
     * is made.
     */
    private static final String TWEMPROXY_ERROR = "ERR";

    /**
     * Passes 3000 as the timeout and reads from the same connection it writes to; no isAlive check
     * is made here.
     */
    public JallalorRedisConnectionImpl(String url, JedisPoolConfig jconfig, int expireDay) {
        super(url, jconfig, 3000);
        this.expireDay = expireDay;
        slaveRedisIns = this;
    }

    public JallalorRedisConnectionImpl(String url, JedisPoolConfig jconfig, int expireDay, int timeout) {
        super(url, jconfig, timeout);
        this.expireDay = expireDay;
        slaveRedisIns = this;

    }


    /**
     * Checks the master with isAlive before anything else. A non-blank slaveUrl gets its own
     * client, which must also be alive, otherwise CacheRuntimeException is thrown. A blank or null
     * slaveUrl makes reads go to this instance.
     */
    public JallalorRedisConnectionImpl(String url, String slaveUrl, JedisPoolConfig jconfig, int expireDay, int timeout) {
        super(url, jconfig, timeout);
        if (!super.isAlive()) {
            throw new CacheRuntimeException("fialed to get redis client " + url);
        }
        if (StringUtils.isNotBlank(slaveUrl)) {
            slaveRedisIns = new JallalorRedis(slaveUrl, jconfig, timeout);
            if (!slaveRedisIns.isAlive()) {
                throw new CacheRuntimeException("fialed to get slave redis client " + slaveUrl);
            }
        } else {
            slaveRedisIns = this;
        }
        this.expireDay = expireDay;
    }


    public boolean addToCache(String key, String value) {

        // A positive default expiry reroutes to the setex overload, e.g. expireDay 60 stores the
        // value with setex(key, 60, value).
        if (expireDay > 0) {
            return addToCache(key, value, expireDay);
        }
        return super.set(key, value).toLowerCase().equals("ok");
    }

    public boolean addToCache(String key, String value, int expiry) {
        return super.setex(key, expiry, value).toLowerCase().equals("ok");
    }

    public <T extends Serializable> boolean addToCache(String key, T value) {
        // Rejects a null key or value before key.getBytes() could be reached.
        if (key == null || value == null) {
            return false;
        }
        if (expireDay > 0) {
            return addToCache(key, value, expireDay);
        }
        // Stored under key.getBytes(), the same form getObjectInner reads back, so getObject finds
        // it.
        return super.set(key.getBytes(), value).toLowerCase().equals("ok");
    }

    public <T extends Serializable> boolean addToCache(String key, T value, int expiry) {
        if (key == null || value == null) {
            return false;
        }
        return super.setex(key.getBytes(), expiry, value).toLowerCase().equals("ok");

    }

    public String getString(String key) {
        // Empty keys, like null ones, return null without a round trip.
        if (key == null || key.length() <= 0) {
            return null;
        }
        return slaveRedisIns.get(key);
    }

    /**
     * Reads through the slave. A JedisDataException whose message contains "ERR" gets exactly one
     * more read; any other data error, and any other exception, is logged and turned into null. An
     * exception thrown by the retry itself is not caught here and reaches the caller.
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
     * Returns the slave's byte[] get result with an unchecked cast, so a stored object of another
     * class fails only where the caller uses it as T.
     */
    private <T extends Serializable> T getObjectInner(String key) {
        Serializable o = slaveRedisIns.get(key.getBytes());
        if (o != null) {
            return (T) o;
        }
        return null;
    }


    public boolean delFromCache(String key) {
        // True only when del reports exactly one removed key; a missing key gives false.
        return super.del(key) == 1;
    }

    public long addToList(String key, String value) {
        if (key == null || value == null) {
            return -1;
        }
        return super.rpush(key, value);
    }

    public <T extends Serializable> long addToList(String key, T value) {
        if (key == null || value == null) {
            return -1;
        }
        return super.rpush(key.getBytes(), value);
    }

    public <T extends Serializable> long addToList(String key, List<T> value) {
        if (key == null || value == null) {
            return -1;
        }
        // The slave's length is the result only when the value list is empty. Otherwise each rpush
        // overwrites it with the master's reply, e.g. three values pushed onto a two-element list
        // end at 5.
        long len = slaveRedisIns.llen(key);
        for (T obj : value) {
            len = super.rpush(key.getBytes(), obj);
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
        // Unchecked cast of the slave's lindex result to the caller's type.
        return (T) slaveRedisIns.lindex(key.getBytes(), index);
    }


    public int getListLength(String key) {
        if (key == null) {
            return -1;
        }
        // intValue() narrows the llen reply to an int.
        return slaveRedisIns.llen(key).intValue();
    }

    public List<String> getStringListRange(String key, long start, long end) {
        if (key == null) {
            return Collections.emptyList();
        }
        // Only non-negative, ordered bounds pass, so Redis-style negative tail indexes are
        // refused: start 0, end -1 throws IllegalArgumentException, while 0 to 9 asks for the
        // first ten elements.
        if(start < 0 || start > end){
            throw new IllegalArgumentException("start must > 0, and start must <= end");
        }
        return slaveRedisIns.lrange(key, start, end);
    }

    @SuppressWarnings("unchecked")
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
        // lset replaces the element at index in place, and its status reply decides the boolean.
        return super.lset(key, index,value).toLowerCase().equals("ok");
    }

    public <T extends Serializable> boolean setObjectToList(String key, int index, T value) {
        if (key == null || value == null) {
            return false;
        }
        return super.lset(key.getBytes(), index,value).toLowerCase().equals("ok");
    }


    public boolean deleteStringFromList(String key, String value) {
        if (key == null || value == null) {
            return false;
        }
        // Passes count 0 to lrem, which in Redis removes every element equal to value; true means
        // at least one was removed.
        return super.lrem(key, 0, value)>0;
    }

    public <T extends Serializable> boolean deleteObjectFromList(String key, T value) {
        if (key == null || value == null) {
            return false;
        }
        return super.lrem(key.getBytes(), 0, value)>0;
    }


    public boolean deleteStringsFromList(String key, List<String> value) {
        if (key == null || value == null) {
            return false;
        }
        // Each string gets its own lrem call and the replies are ignored, so true comes back even
        // when nothing matched or the list of strings is empty.
        for(String str:value){
            super.lrem(key, 0, str);
        }
        return true;
    }

    public <T extends Serializable> boolean deleteObjectsFromList(String key, List<T> value) {
        if (key == null || value == null) {
            return false;
        }
        for(T obj:value){
            super.lrem(key.getBytes(), 0, obj);
        }
        return true;
    }

    public boolean setCounter(String key, long initCount) {
        if (key == null ) {
            return false;
        }
        // Stores the count as decimal text, e.g. 42 becomes "42", the form incrBy and getCounter
        // work with.
        return super.set(key,Long.valueOf(initCount).toString()).toLowerCase().equals("ok");
    }

    public boolean setCounter(String key, long initCount, int expiry) {
        if (key == null) {
            return false;
        }
        return super.setex(key,expiry,Long.valueOf(initCount).toString()).toLowerCase().equals("ok");
    }

    public long getCounter(String key) {
        if (key == null) {
            return -1;
        }
        try {
            // Reads from the slave. A missing key or stored text that is not a long makes
            // parseLong throw, and the answer is -1, the same value a null key gives.
            return Long.parseLong(slaveRedisIns.get(key));
        } catch (Exception e) {
            return -1;
        }
    }

    public long incrBy(String key, int inc) {
        if (key == null) {
            return -1;
        }
        return super.incrBy(key,inc);
    }

    public long addToZSet(String key, String value, double score) {
        if (key == null || value == null) {
            return -1;
        }
        // zadd takes the score before the member; its reply is returned unchanged.
        return super.zadd(key, score, value);
    }

    public Set<String> getStringZSetRevrangeByScore(String key, int offset, int count,
                                                    double max, double min) {
        if (key == null) {
            return Collections.emptySet();
        }
        // max is passed before min because the range runs from high scores to low. A negative
        // offset or count, or min above max, throws before any call.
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
