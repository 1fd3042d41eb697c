package jallalor.framework.dao.templet.cache;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Tuple;

import jallalor.framework.dao.connect.cache.ICacheConnectionManager;
import jallalor.framework.dao.exception.CacheRuntimeException;

/**
 * redis接口封装
 */
@Component("cacheTemplet")
public class CacheTempletImpl implements ICacheTemplet {

    /** 命名空间 */
    private String namespace = "";
    /**
     * An optional bean, so the context can start without a cache data source; the failure only
     * comes on first use.
     */
    @Autowired(required = false)
    @Qualifier("cacheConnectionManager")
    private ICacheConnectionManager connectionManager;

    /**
     * redis管理者
     * @return 管理者
     */
    @Override
    public ICacheConnectionManager getConnectionManager() {
        // Every cache operation goes through here, so a missing manager fails with a clear message
        // instead of a NullPointerException.
        if (connectionManager != null) {
            return connectionManager;
        } else {
            throw new CacheRuntimeException("can not get the cache manager, please check the define of cache datasource");
        }
    }

    public void setConnectionManager(ICacheConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }


    /**
     * redis set String k-v 数据
     * @param  key the key
     * @param value the value
     * @throws Exception Exception
     */
    @Override
    public boolean set(String key, String value) throws Exception {
        // Every key passes through formatKey, so all reads and writes share the same namespace
        // prefix.
        return getConnectionManager().getConnection().addToCache(formatKey(key), value);
    }

    /**
     * redis set String object
     * @param key the key
     * @param value the value
     * @param expiry 过期时间
     * @throws Exception Exception
     */
    @Override
    public boolean set(String key, String value, int expiry) throws Exception {
        return getConnectionManager().getConnection().addToCache(formatKey(key), value, expiry);
    }

    /**
     * redis set Object
     * @param key the key
     * @param value the value
     * @param <T> <T>
     * @throws Exception Exception
     */
    @Override
    public <T extends Serializable> boolean set(String key, T value) throws Exception {
        return getConnectionManager().getConnection().addToCache(formatKey(key), value);
    }

    /**
     * redis set Object
     * @param key the key
     * @param value the value
     * @param expiry 过期时间
     * @param <T> <T>
     * @throws Exception Exception
     */
    @Override
    public <T extends Serializable> boolean set(String key, T value, int expiry) throws Exception {
        return getConnectionManager().getConnection().addToCache(formatKey(key), value, expiry);
    }


    /**
     * redis get String
     * @param key the key
     */
    @Override
    public String getString(String key) {
        return getConnectionManager().getConnection().getString(formatKey(key));
    }


    /**
     * redis get Object
     * @param key the key
     */
    @Override
    public <T extends Serializable> T getObject(String key) {
        return getConnectionManager().getConnection().getObject(formatKey(key));
    }

    /**
     * redis del
     * @param key the key
     */
    @Override
    public boolean delete(String key) {
        return getConnectionManager().getConnection().delFromCache(formatKey(key));
    }

    /**
     * redis add String list
     * @param key the key
     * @param value the value
     */
    @Override
    public long addToList(String key, String value) {
        return getConnectionManager().getConnection().addToList(formatKey(key), value);
    }

    /**
     * redis add Object list
     * @param key the key
     * @param object the value
     * @param <T> <T>
     */
    @Override
    public <T extends Serializable> long addToList(String key, T object) {
        return getConnectionManager().getConnection().addToList(formatKey(key), object);
    }

    /**
     * redis add Object list
     * @param key the key
     * @param objects the value
     * @param <T> <T>
     */
    @Override
    public <T extends Serializable> long addToList(String key, List<T> objects) {
        return getConnectionManager().getConnection().addToList(formatKey(key), objects);
    }

    /**
     * redis get String from list
     * @param key the key
     * @param index the index
     */
    @Override
    public String getStringFromList(String key, int index) {
        return getConnectionManager().getConnection().getStringFromList(formatKey(key), index);
    }

    /**
     * redis get Object from list
     * @param key String
     * @param index the index
     * @param <T> <T>
     */
    @Override
    public <T extends Serializable> T getObjectFromList(String key, int index) {
        return getConnectionManager().getConnection().getObjectFromList(formatKey(key), index);
    }

    /**
     * redis get String list from list
     * @param key String
     * @param start the start
     * @param end the end
     */
    @Override
    public List<String> getStringListRange(String key, long start, long end) {
        return getConnectionManager().getConnection().getStringListRange(formatKey(key), start, end);
    }

    /**
     * redis getObjectListRange get Object list from list
     * @param key String
     * @param start the start
     * @param end the end
     */
    @Override
    public <T extends Serializable> List<T> getObjectListRange(String key, int start, int end) {
        return getConnectionManager().getConnection().getObjectListRange(formatKey(key), start, end);
    }

    /**
     * redis get list size
     * @param key String
     */
    @Override
    public int getListLength(String key) {
        return getConnectionManager().getConnection().getListLength(formatKey(key));
    }

    /**
     * redis add String to list
     * @param key String
     * @param index Index
     * @param value value
     */
    @Override
    public boolean setStringToList(String key, int index, String value) {
        return getConnectionManager().getConnection().setStringToList(formatKey(key), index, value);
    }

    /**
     * redis add Object to list
     * @param key String
     * @param index Index
     * @param object Object
     */
    @Override
    public <T extends Serializable> boolean setObjectToList(String key, int index, T object) {
        return getConnectionManager().getConnection().setObjectToList(formatKey(key), index, object);
    }

    /**
     * redis del list
     * @param key String
     * @param value value
     */
    @Override
    public boolean deleteStringFromList(String key, String value) {
        return getConnectionManager().getConnection().deleteStringFromList(formatKey(key), value);
    }

    /**
     * redis set counter
     * @param key String
     * @param initCount the init count value
     */
    @Override
    public boolean setCounter(String key, long initCount) throws Exception {
        return getConnectionManager().getConnection().setCounter(formatKey(key), initCount);
    }

    /**
     * redis set counter and timeout
     * @param key String
     * @param initCount the init count value
     * @param expiry the timeout
     */
    @Override
    public boolean setCounter(String key, long initCount, int expiry) throws Exception {
        return getConnectionManager().getConnection().setCounter(formatKey(key), initCount, expiry);
    }

    /**
     * redis get counter value
     * @param key String
     */
    @Override
    public long getCounter(String key) {
        return getConnectionManager().getConnection().getCounter(formatKey(key));
    }

    /**
     * redis 自增1
     * @param key String
     */
    @Override
    public long incr(String key) {
        // Implemented as an increment by 1, so incr and incrBy share the same counter semantics.
        return getConnectionManager().getConnection().incrBy(formatKey(key), 1);
    }

    /**
     * redis 自增increment
     * @param key String
     * @param inc 累加值
     */
    @Override
    public long incrBy(String key, int inc) {
        return getConnectionManager().getConnection().incrBy(formatKey(key), inc);
    }

    /**
     * redis 有序集合添加元素
     * @param key String
     * @param value 元素值
     * @param score 分数
     */
    @Override
    public long addToZSet(String key, String value, double score) {
        return getConnectionManager().getConnection().addToZSet(formatKey(key), value, score);
    }

    /**
     * The offset and count page through the results after they are filtered to scores from min to
     * max, ordered from high to low.
     */
    @Override
    public Set<String> getStringZSetRevrangeByScore(String key, int offset, int count, double max, double min) {
        return getConnectionManager().getConnection().getStringZSetRevrangeByScore(formatKey(key), offset, count, max, min);
    }

    @Override
    public Set<Tuple> getStringZSetRevrangeByScoreWithScores(String key, int offset, int count, double max, double min) {
        return getConnectionManager().getConnection().getStringZSetRevrangeByScoreWithScores(formatKey(key), offset, count, max, min);
    }

    /**
     * The namespace is applied here too, so expiry targets the same key that set wrote.
     */
    @Override
    public Long expire(String key, int seconds) {
        return getConnectionManager().getConnection().expire(formatKey(key), seconds);
    }

    /**
     * 给key增加命名空间
     * @param key key
     * @return Key
     */
    private String formatKey(String key) {
        // A blank namespace leaves keys untouched; namespace "app" turns key "user:1" into
        // "app.user:1".
        return StringUtils.isBlank(namespace) ? key : (namespace + '.' + key);
    }

    public String getNamespace() {
        return namespace;
    }

    /**
     * Changing the namespace at runtime makes earlier entries unreachable under their old prefix.
     */
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }


}
