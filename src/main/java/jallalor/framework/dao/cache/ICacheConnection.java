package jallalor.framework.dao.cache;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import redis.clients.jedis.Tuple;

/**
 * Cache operations over a Redis-backed store; the implementations write through the master and
 * read through a slave instance.
 */
public interface ICacheConnection {

    /**
     * 添加数据到缓存
     * @param key 缓存key
     * @param value 值
     * @return
     */
    public boolean addToCache(String key, String value) throws Exception;
    /**
     * 添加数据到缓存
     * @param key 缓存key
     * @param value 值
     * @param expiry 过期时间: 秒
     * @return
     */
    public boolean addToCache(String key, String value, int expiry) throws Exception;

    /**
     * Stores a serialized object, using the implementation's default expiry when one is
     * configured.
     */
    public <T extends Serializable> boolean addToCache(String key, T value) throws Exception;

    public <T extends Serializable> boolean addToCache(String key, T value, int expiry) throws Exception;

    /**
     * Appends a plain string to the tail of a list and returns the new list length, or -1 when key
     * or value is null.
     */
    public long addToList(String key, String value);

    /**
     * Appends to the tail of a list and returns the new list length, or -1 when key or value is
     * null.
     */
    public <T extends Serializable> long addToList(String key, T value);

    /**
     * Appends each element in order; the result is the list length after the last push.
     */
    public <T extends Serializable> long addToList(String key, List<T> value);

    public String getStringFromList(String key, int index);


    public <T extends Serializable> T getObjectFromList(String key, int index);

    /**
     * Indexes are inclusive; the implementations reject a negative start or a start greater than
     * end.
     */
    public List<String> getStringListRange(String key, long start, long end);

	public <T extends Serializable> List<T> getObjectListRange(String key,
			int start, int end);

    /**
     * Returns -1 for a null key.
     */
    public int getListLength(String key);

    public boolean setStringToList(String key, int index, String value);

    public <T extends Serializable> boolean setObjectToList(String key, int index, T value);

    public boolean deleteStringFromList(String key, String value);

    public boolean deleteStringsFromList(String key, List<String> value);

    /**
     * Removes every occurrence of the value from the list.
     */
    public <T extends Serializable> boolean deleteObjectFromList(String key, T value);


    public <T extends Serializable> boolean deleteObjectsFromList(String key, List<T> value);

	public String getString(String key);

	/**
	 * get object value by key
	 * @param key
	 * @param <T>
	 * @return
     */
	public <T extends Serializable> T getObject(String key);


	/**
	 * delete value by key
	 * @param key
	 * @return
     */
	public boolean delFromCache(String key);

    /**
     * check the key exists or not
     * @param key
     * @return
     */
    public boolean keyExists(String key);

    /**
     * add counter with persist key
     * @param key
     * @return
     * @throws Exception
     */
    public boolean setCounter(String key, long initCount) throws Exception;

    /**
     * add counter with expiry seconds
     * @param key
     * @param expiry
     * @return
     * @throws Exception
     */
    public boolean setCounter(String key, long initCount, int expiry) throws Exception;

    /**
     * Returns -1 when the key is null, missing or not a number.
     */
    public long getCounter(String key);

    public long incrBy(String key, int inc);

    public Long expire(String key, int seconds);

    public long addToZSet(String key, String value, double score);

    /**
     * Returns members by descending score within [min, max], skipping offset and returning at most
     * count.
     */
    public Set<String> getStringZSetRevrangeByScore(String key, int offset, int count, double max,
			double min);

    public Set<Tuple> getStringZSetRevrangeByScoreWithScores(String key, int offset, int count,
			double max, double min);


}
