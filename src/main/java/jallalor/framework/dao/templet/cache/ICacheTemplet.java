package jallalor.framework.dao.templet.cache;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import redis.clients.jedis.Tuple;

import jallalor.framework.dao.connect.cache.ICacheConnectionManager;

/**
 * redis接口封装
 */
public interface ICacheTemplet {

    /**
     * Implementations may throw when no connection manager is available instead of returning null.
     */
    ICacheConnectionManager getConnectionManager();

    /**
     * redis set String object
     * @param  key the key
     * @param value the value
     * @throws Exception Exception
     */
    boolean set(String key, String value) throws Exception;

    /**
     * redis set String object
     * @param  key the key
     * @param value the value
     * @param expiry the expire time
     * @throws Exception Exception
     */
    boolean set(String key, String value, int expiry) throws Exception;

    /**
     * 设置过期时间
     * @param  key the key
     * @param seconds the seconds
     */
    Long expire(String key, int seconds);

    /**
     * redis set Object
     * @param key the key
     * @param value the value
     * @param <T> <T>
     * @throws Exception Exception
     */
    <T extends Serializable> boolean set(String key, T value) throws Exception;

    /**
     * redis set Object
     * @param key the key
     * @param value the value
     * @param expiry the expire time
     * @param <T> <T>
     * @throws Exception Exception
     */
    <T extends Serializable> boolean set(String key, T value, int expiry) throws Exception;

    /**
     * redis get String
     * @param key the key
     */
    String getString(String key) throws Exception;


    /**
     * redis get Object
     * @param key the key
     */
    <T extends Serializable> T getObject(String key) throws Exception;

    /**
     * redis del key
     * @param key the key
     */
    boolean delete(String key) throws Exception;

    /**
     * redis add String list
     * @param key the key
     * @param value the value
     */
    long addToList(String key, String value) throws Exception;

    /**
     * redis add Object list
     * @param key the key
     * @param object the value
     * @param <T> <T>
     */
    <T extends Serializable> long addToList(String key, T object) throws Exception;

    /**
     * redis add Object list
     * @param key the key
     * @param objects the value
     * @param <T> <T>
     */
    <T extends Serializable> long addToList(String key, List<T> objects) throws Exception;

    /**
     * redis get String from list
     * @param key String
     * @param index the index
     */
    String getStringFromList(String key, int index) throws Exception;

    /**
     * redis get Object from list
     * @param key String
     * @param index the index
     * @param <T> <T>
     */
    <T extends Serializable> T getObjectFromList(String key, int index) throws Exception;

    /**
     * redis get String list from list
     * @param key String
     * @param start the start
     * @param end the end
     */
    List<String> getStringListRange(String key, long start, long end) throws Exception;

    /**
     * redis getObjectListRange get Object list from list
     * @param key String
     * @param start the start
     * @param end the end
     */
    <T extends Serializable> List<T> getObjectListRange(String key, int start, int end) throws Exception;

    /**
     * redis get list size
     * @param key String
     */
    int getListLength(String key) throws Exception;

    /**
     * redis add String to list
     * @param key String
     * @param index Index
     * @param value value
     */
    boolean setStringToList(String key, int index, String value) throws Exception;

    /**
     * redis add Object to list
     * @param key String
     * @param index Index
     * @param object Object
     */
    <T extends Serializable> boolean setObjectToList(String key, int index, T object) throws Exception;

    /**
     * redis del list
     * @param key String
     * @param value value
     */
    boolean deleteStringFromList(String key, String value) throws Exception;

    /**
     * redis set counter
     * @param key String
     * @param initCount the init count value
     */
    boolean setCounter(String key, long initCount) throws Exception;

    /**
     * redis set counter and timeout
     * @param key String
     * @param initCount the init count value
     * @param expiry the timeout
     */
    boolean setCounter(String key, long initCount, int expiry) throws Exception;

    /**
     * redis get counter value
     * @param key String
     */
    long getCounter(String key) throws Exception;

    /**
     * redis 自增1
     * @param key String
     */
    long incr(String key) throws Exception;

    /**
     * redis 自增increment
     * @param key String
     * @param inc 累加值
     */
    long incrBy(String key, int inc) throws Exception;

    /**
     * redis 有序集合添加元素
     * @param key String
     * @param value 元素值
     * @param score 分数
     */
    long addToZSet(String key, String value, double score);

    /**
     *  从大到小返回排序集key中score值在min和max之间(默认包括score值等于min或max)的成员
     * @param key String
     * @param offset 起始位置
     * @param count 返回个数
     * @param max 最大分数
     * @param min 最小分数
     */
    Set<String> getStringZSetRevrangeByScore(String key, int offset, int count, double max, double min);

    /**
     *  从大到小返回排序集key中score值在min和max之间(默认包括score值等于min或max)的成员
     * @param key String
     * @param offset 起始位置
     * @param count 返回个数
     * @param max 最大分数
     * @param min 最小分数
     */
    Set<Tuple> getStringZSetRevrangeByScoreWithScores(String key, int offset, int count, double max, double min);

}
