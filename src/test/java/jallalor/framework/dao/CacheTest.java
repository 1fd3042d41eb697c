/*
 * Runs CacheTempletImpl from the shared context against a flushed local Redis, using a raw Jedis
 * client to check what lands on the server, such as TTLs and namespaced keys. It covers strings,
 * objects, lists, counters and sorted sets. It then tests the connection classes built directly
 * and the RedisServerPool singleton. The pool test changes the shared RedisServer.DEFAULT config
 * and destroys the pool both before and after itself.
 */
package jallalor.framework.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jallalor.conn.redis.RedisServer;
import jallalor.framework.dao.cache.ICacheConnection;
import jallalor.framework.dao.cache.JallalorRedisConnectionImpl;
import jallalor.framework.dao.cache.JallalorRedisServerPoolConnectionImpl;
import jallalor.framework.dao.cache.RedisExecutor;
import jallalor.framework.dao.cache.RedisServerPool;
import jallalor.framework.dao.connect.cache.JallalorRedisCacheConnectionManager;
import jallalor.framework.dao.exception.CacheRuntimeException;
import jallalor.framework.dao.templet.cache.CacheTempletImpl;
import jallalor.framework.dao.templet.cache.ICacheTemplet;
import jallalor.redis.JallalorRedis;
import jallalor.test.Status;
import jallalor.test.TestSupport;
import jallalor.test.User;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.Tuple;

/** CacheTempletImpl and the server-pool connection on the local Redis. */
public class CacheTest {

	private CacheTempletImpl cache;
	private Jedis raw;

	@After
	public void closeClient() {
		raw.close();
	}

	@Before
	public void setUp() {
		cache = (CacheTempletImpl) TestSupport.context().getBean(ICacheTemplet.class);
		raw = TestSupport.jedis();
		raw.flushDB();
	}

	@Test
	public void valuesAndExpiry() throws Exception {
		assertTrue(cache.set("s", "one"));
		assertEquals("one", cache.getString("s"));
		assertTrue(cache.set("se", "two", 100));
		assertTrue(raw.ttl("se") > 0);
		User u = new User("cached", 3, Status.ACTIVE);
		assertTrue(cache.set("o", u));
		assertEquals("cached", cache.<User> getObject("o").userName);
		assertTrue(cache.set("oe", u, 100));
		assertTrue(raw.ttl("oe") > 0);
		// expire on an existing key answers 1.
		assertEquals(Long.valueOf(1), cache.expire("s", 50));
		assertTrue(raw.ttl("s") > 0);
		assertTrue(cache.delete("s"));
		assertNull(cache.getString("s"));
		assertNull(cache.getObject("missing"));

		cache.setNamespace("ns");
		try {
			cache.set("k", "v");
			// With namespace ns the key is stored as ns.k, while the templet still reads it back
			// by k.
			assertEquals("v", raw.get("ns.k"));
			assertEquals("v", cache.getString("k"));
		} finally {
			// The templet is the shared context bean, so the namespace is reset in finally for the
			// tests that follow.
			cache.setNamespace("");
		}
	}

	@Test
	public void lists() {
		assertEquals(1, cache.addToList("l", "text"));
		assertEquals(2, cache.addToList("l", new User("u1", 1, null)));
		// addToList returns the list length after adding: text makes 1, one user makes 2, and a
		// list of two users adds both, making 4.
		assertEquals(4, cache.addToList("l", Arrays.asList(new User("u2", 2, null), new User("u3", 3, null))));
		assertEquals("text", cache.getStringFromList("l", 0));
		assertEquals("u2", cache.<User> getObjectFromList("l", 2).userName);
		assertEquals(Arrays.asList("text"), cache.getStringListRange("l", 0, 0));
		assertEquals(2, cache.<User> getObjectListRange("l", 2, 3).size());
		assertEquals(4, cache.getListLength("l"));
		assertTrue(cache.setStringToList("l", 0, "new"));
		assertTrue(cache.setObjectToList("l", 1, new User("u9", 9, null)));
		assertEquals("u9", cache.<User> getObjectFromList("l", 1).userName);
		assertTrue(cache.deleteStringFromList("l", "new"));
		// Returns false once the value is no longer in the list.
		assertFalse(cache.deleteStringFromList("l", "new"));
		assertEquals(3, cache.getListLength("l"));
		try {
			// start 2 after end 1 is rejected with IllegalArgumentException instead of returning
			// an empty list.
			cache.getStringListRange("l", 2, 1);
			fail("start > end is refused");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void countersAndSortedSets() throws Exception {
		// A missing counter reads as -1, not 0.
		assertEquals(-1, cache.getCounter("c"));
		assertTrue(cache.setCounter("c", 5));
		assertEquals(6, cache.incr("c"));
		assertEquals(10, cache.incrBy("c", 4));
		assertEquals(10, cache.getCounter("c"));
		assertTrue(cache.setCounter("ce", 1, 100));
		assertTrue(raw.ttl("ce") > 0);

		cache.addToZSet("z", "a", 1);
		cache.addToZSet("z", "b", 2);
		cache.addToZSet("z", "c", 3);
		// Scores 1 to 3 all lie between the last two arguments, 10 and 0; the two middle numbers
		// then pick from the descending order, 0 and 2 giving c, b and 1 and 1 giving b.
		assertEquals(Arrays.asList("c", "b"), new ArrayList<String>(cache.getStringZSetRevrangeByScore("z", 0, 2, 10, 0)));
		assertEquals(Arrays.asList("b"), new ArrayList<String>(cache.getStringZSetRevrangeByScore("z", 1, 1, 10, 0)));
		Tuple top = cache.getStringZSetRevrangeByScoreWithScores("z", 0, 1, 10, 0).iterator().next();
		assertEquals("c", top.getElement());
		assertEquals(3.0, top.getScore(), 0);
		try {
			// Here the last two are 0 and 10, the reverse of the calls above, which is refused.
			cache.getStringZSetRevrangeByScore("z", 0, 1, 0, 10);
			fail("min > max is refused");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void connectionWithoutASlaveReadsFromItsServer() {
		// No slave host, so reads go to the same server the write went to; quit in finally closes
		// the connection.
		JallalorRedisConnectionImpl con = new JallalorRedisConnectionImpl(TestSupport.REDIS, null, -1);
		try {
			assertTrue(con.addToCache("m", "v"));
			assertEquals("v", con.getString("m"));
		} finally {
			con.quit();
		}
	}

	@Test
	public void missingOrUnreachableServer() {
		try {
			// A templet made with new has no cache manager, so any read fails.
			new CacheTempletImpl().getString("k");
			fail("no cache manager");
		} catch (CacheRuntimeException expected) {
		}
		JallalorRedisCacheConnectionManager m = new JallalorRedisCacheConnectionManager();
		m.setUrl("localhost:1");
		try {
			m.getConnection();
			fail("unreachable master");
		} catch (CacheRuntimeException expected) {
		}
	}

	@Test
	public void serverPoolConnectionAndExecutor() throws Exception {
		RedisServerPool pool = RedisServerPool.INSTANCE;
		// Destroying first lets init rebuild the singleton's pools with the settings below: one
		// connection and a 500 ms wait.
		pool.destory();
		RedisServer.DEFAULT.getConfig().setMaxTotal(1);
		RedisServer.DEFAULT.getConfig().setMaxWaitMillis(500);
		pool.init();
		JallalorRedis ins = pool.getRedisIns(RedisServer.DEFAULT);
		// getRedisIns returns the same instance for a server on each call.
		assertSame(ins, pool.getRedisIns(RedisServer.DEFAULT));

		ICacheConnection con = new JallalorRedisServerPoolConnectionImpl(RedisServer.DEFAULT, null);
		assertTrue(con.addToCache("p", "v"));
		assertEquals("v", con.getString("p"));
		assertTrue(con.addToCache("po", new User("pooled", 1, null), 100));
		assertEquals("pooled", con.<User> getObject("po").userName);
		con.addToList("pl", "x");
		assertEquals("x", con.getStringFromList("pl", 0));
		assertTrue(con.deleteStringFromList("pl", "x"));
		assertTrue(con.setCounter("pc", 1));
		assertEquals(3, con.incrBy("pc", 2));
		con.addToZSet("pz", "m", 1);
		assertEquals(Collections.singleton("m"), new HashSet<String>(con.getStringZSetRevrangeByScore("pz", 0, 1, 1, 1)));
		assertTrue(con.delFromCache("p"));

		Jedis jedis = pool.getJedis(RedisServer.DEFAULT);
		assertEquals("PONG", jedis.ping());
		pool.release(RedisServer.DEFAULT, jedis);
		// pc exists, so the runner returns v.
		assertEquals("v", new RedisExecutor<String>().exe(j -> j.get("pc") == null ? null : "v", RedisServer.DEFAULT));
		// A runner that throws yields null from exe rather than an exception.
		assertNull(new RedisExecutor<String>().exe(j -> {
			throw new IllegalStateException("runner fails");
		}, RedisServer.DEFAULT));
		// with one connection in the pool, this only works if the failed runner gave it back
		assertEquals("3", new RedisExecutor<String>().exe(j -> j.get("pc"), RedisServer.DEFAULT));
		pool.destory();
		// After destroy, getRedisIns still hands out an instance.
		assertNotNull(pool.getRedisIns(RedisServer.DEFAULT));
		pool.destory();
		// Puts maxTotal back to 8 on the shared config.
		RedisServer.DEFAULT.getConfig().setMaxTotal(8);
	}
}
