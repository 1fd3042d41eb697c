/*
 * Exercises the cached path and the plain path side by side: dao is the context's UserDao, whose
 * annotated methods pass through the cache aspect, while users is the DomainDaoSupport called
 * directly. Each test starts with an empty Redis database and an empty t_user table. Most tests
 * detect a cache hit by changing a row with SQL behind the cache and checking whether the old
 * value comes back. The last tests build their own RedisTransaction on a named client, so CLIENT
 * LIST shows how many connections it holds.
 */
package jallalor.framework.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisClientConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

import jallalor.framework.dao.cache.ICacheConnection;
import jallalor.framework.dao.cache.operation.RemoveOperation;
import jallalor.framework.dao.cache.operation.SetOperation;
import jallalor.framework.dao.connect.cache.ICacheConnectionManager;
import jallalor.framework.dao.exception.DomainDataException;
import jallalor.framework.dao.transaction.ICacheTransaction;
import jallalor.framework.dao.transaction.impl.RedisTransaction;
import jallalor.test.Greeter;
import jallalor.test.Services;
import jallalor.test.Status;
import jallalor.test.TestSupport;
import jallalor.test.User;
import jallalor.test.UserDao;
import redis.clients.jedis.Jedis;

/** The @JallalorCache aspect, DomainDaoSupport's cache calls and cache transactions. */
public class CacheAspectTest {

	private UserDao dao;
	private DomainDaoSupport<User> users;
	private Jedis raw;

	@After
	public void closeClient() {
		raw.close();
	}

	@Before
	public void setUp() {
		dao = TestSupport.context().getBean(UserDao.class);
		users = TestSupport.dao(User.class);
		raw = TestSupport.jedis();
		raw.flushDB();
		TestSupport.exec("jallalor_test", "DELETE FROM t_user");
	}

	/**
	 * Writes straight to MySQL, bypassing the DAO and the cache, so a later read that still
	 * returns the old name must have come from Redis.
	 */
	private static void rename(long id, String name) {
		TestSupport.exec("jallalor_test", "UPDATE t_user SET user_name = '" + name + "' WHERE id = " + id);
	}

	@Test
	public void getIsServedFromRedisAfterAMiss() throws Exception {
		User u = users.add(new User("db", 5, Status.ACTIVE));
		assertEquals("db", dao.getById(u.id).userName);
		rename(u.id, "changed");
		// Still the old name after the rename: the first getById missed and stored the row, and
		// this one is answered from Redis.
		assertEquals("db", dao.getById(u.id).userName);
		assertEquals("db", users.<User> getObjectFromCacheById(u.id).userName);
	}

	@Test
	public void listTakesOnlyMissesFromTheDatabase() throws Exception {
		User a = users.add(new User("a", 1, Status.ACTIVE));
		User b = users.add(new User("b", 2, Status.ACTIVE));
		dao.getById(a.id);
		rename(a.id, "a2");
		rename(b.id, "b2");
		List<User> list = dao.getListByIds(new long[] { a.id, b.id });
		// a was cached before the renames and comes back as a; b was a miss, so it is read from
		// the database as b2 and then stored, as the next line checks.
		assertEquals(Arrays.asList("a", "b2"), Arrays.asList(list.get(0).userName, list.get(1).userName));
		assertEquals("b2", users.<User> getObjectFromCacheById(b.id).userName);
	}

	@Test
	public void listLookupsTakeIdsInEachFormAndReadMissesFromTheDatabase() throws Exception {
		User a = users.add(new User("a", 1, Status.ACTIVE));
		User b = users.add(new User("b", 2, Status.ACTIVE));
		dao.getById(a.id);
		User[] array = dao.getArrayByIds(new long[] { a.id, b.id });
		assertEquals(Arrays.asList("a", "b"), Arrays.asList(array[0].userName, array[1].userName));
		raw.flushDB();
		dao.getById(b.id);
		// After the flush only b is cached; asking for a then b returns b first, so cache hits
		// come ahead of database reads rather than in the order asked.
		List<User> list = dao.getListByIntIds(new int[] { (int) a.id, (int) b.id });
		assertEquals(Arrays.asList("b", "a"), Arrays.asList(list.get(0).userName, list.get(1).userName));
		raw.flushDB();
		dao.getById(a.id);
		list = dao.getListByIdList("label", Arrays.asList(b.id, a.id));
		assertEquals(Arrays.asList("a", "b"), Arrays.asList(list.get(0).userName, list.get(1).userName));
	}

	@Test
	public void listLookupFailureReachesTheCaller() throws Exception {
		User a = users.add(new User("a", 1, Status.ACTIVE));
		dao.getById(a.id);
		try {
			// a.id is cached but a.id + 1 is not, so the lookup has to reach the database.
			dao.getListFromMissingTable(new long[] { a.id, a.id + 1 });
			fail("the database failure must reach the caller");
		} catch (DomainDataException expected) {
		}
	}

	@Test
	public void getOnABeanWithoutDaoSupportRunsUncached() {
		assertEquals("hello 5", TestSupport.context().getBean(Greeter.class).greet(5));
	}

	@Test
	public void addUpdateDeleteKeepCacheAndSubkey() throws Exception {
		User u = dao.add(new User("new", 30, Status.ACTIVE));
		assertEquals("new", users.<User> getObjectFromCacheById(u.id).userName);
		assertEquals(Collections.singletonList(u.id), users.getIdsBySubkey("age", u));
		u.nickName = "nick";
		dao.update(u);
		assertEquals("nick", users.<User> getObjectFromCacheById(u.id).nickName);
		assertTrue(dao.rename(u.id, "renamed"));
		// rename returns true, but the cached copy keeps the name new, so this path changes the
		// row without refreshing Redis.
		assertEquals("new", users.<User> getObjectFromCacheById(u.id).userName);
		assertTrue(dao.delete(u));
		assertNull(users.getObjectFromCacheById(u.id));
		assertTrue(users.getIdsBySubkey("age", u).isEmpty());
		assertNull(users.getById(u.id));
	}

	@Test
	public void daoSupportCacheCalls() throws Exception {
		User u = new User("only", 1, Status.ACTIVE);
		u.id = 99;
		assertTrue(users.addToCacheOnly(u));
		assertEquals("only", users.<User> getObjectFromCacheById(99).userName);
		assertTrue(users.addToCacheOnly("s", "str"));
		assertTrue(users.addToCacheOnly("se", "str", 100));
		assertTrue(users.addToCacheOnly("o", (Object) u));
		assertTrue(users.addToCacheOnly("oe", (Object) u, 100));
		// The variants given 100 set an expiry, which TTL shows as positive for se and oe.
		assertTrue(raw.ttl("se") > 0 && raw.ttl("oe") > 0);
		assertEquals("str", users.getStringFromCache("se"));
		assertEquals("only", users.<User> getObjectFromCache("oe").userName);
		assertTrue(users.setCounter("c", 2));
		assertTrue(users.setCounter("ce", 2, 100));
		assertEquals(3, users.incr("c"));
		assertEquals(5, users.incrBy("c", 2));
		// Counter trace: set to 2, incr gives 3, incrBy 2 gives 5, and getCounter reads 5 without
		// changing it.
		assertEquals(5, users.getCounter("c"));
		assertTrue(users.removeFromCache("s"));
		assertTrue(users.removeFromCache(u));
		assertNull(users.getObjectFromCacheById(99));
	}

	@Test
	public void cacheTransactions() throws Exception {
		ICacheTransaction tx = TestSupport.context().getBean(ICacheTransaction.class);
		ICacheConnection con = TestSupport.context().getBean(ICacheConnectionManager.class).getConnection();
		con.addToCache("gone", "x");
		tx.addOperation(new SetOperation(con, "k", "v1", null, null));
		tx.addOperation(new SetOperation(con, "k", "v2", null, null));
		tx.addOperation(new RemoveOperation(con, "gone", null, null, null));
		// Queued operations are not applied yet, so k is still absent before commit.
		assertNull(con.getObject("k"));
		tx.commit();
		// Both sets on k were applied in order, so the later v2 wins, and the queued remove
		// deleted gone.
		assertEquals("v2", con.getObject("k"));
		assertNull(con.getString("gone"));
		tx.addOperation(new SetOperation(con, "r", "v", null, null));
		tx.rollback();
		tx.addOperation(new SetOperation(con, "c", "v", null, null));
		tx.clear();
		tx.commit();
		// Neither r, discarded by rollback, nor c, discarded by clear, was written by the commit
		// that followed.
		assertNull(con.getObject("r"));
		assertNull(con.getObject("c"));

		Services services = TestSupport.context().getBean(Services.class);
		con.addToCache("keep", "x");
		// With false the call returns null and its cache writes are applied afterwards: after is
		// set and keep is removed.
		assertNull(services.cacheInTransaction("after", "keep", false));
		assertEquals("v", con.getObject("after"));
		assertNull(con.getString("keep"));
		con.addToCache("keep", "x");
		try {
			services.cacheInTransaction("never", "keep", true);
			fail("must rethrow");
		} catch (IllegalStateException expected) {
		}
		// When the method throws, its cache operations are dropped: after the rethrow, never is
		// unset and keep is still x.
		assertNull(con.getObject("never"));
		assertEquals("x", con.getString("keep"));
	}

	private int clients(String name) {
		int n = 0;
		for (String line : raw.clientList().split("\n")) {
			// The trailing space stops name=rtx from also matching the rtxback client of the other
			// test.
			n += line.contains("name=" + name + " ") ? 1 : 0;
		}
		return n;
	}

	private RedisTransaction redisTransaction(String client) {
		String[] hostPort = TestSupport.REDIS.split(":");
		// A private factory with a client name, so CLIENT LIST can count the connections this
		// transaction holds; afterPropertiesSet must run before the factory hands out connections.
		JedisConnectionFactory factory = new JedisConnectionFactory(
				new RedisStandaloneConfiguration(hostPort[0], Integer.parseInt(hostPort[1])),
				JedisClientConfiguration.builder().clientName(client).build());
		factory.afterPropertiesSet();
		RedisTransaction tx = new RedisTransaction();
		tx.setJedisConnectionFactory(factory);
		return tx;
	}

	@Test
	public void redisTransactionHoldsAConnectionUntilCommit() {
		RedisTransaction tx = redisTransaction("rtx");
		Map<String, Integer> seen = new HashMap<String, Integer>();
		// Counts are stored and asserted only after destroy, so a failing assertion can't leave
		// the factory's pool open.
		seen.put("before", clients("rtx"));
		tx.setAutoCommit(false);
		seen.put("held", clients("rtx"));
		tx.commit();
		seen.put("released", clients("rtx"));
		tx.getJedisConnectionFactory().destroy();
		assertEquals(0, (int) seen.get("before"));
		assertEquals(1, (int) seen.get("held"));
		assertEquals(0, (int) seen.get("released"));
		assertFalse(tx.getAutoCommit());
	}

	@Test
	public void redisTransactionGivesTheConnectionBackOnRollback() {
		RedisTransaction tx = redisTransaction("rtxback");
		tx.setAutoCommit(false);
		tx.rollback();
		tx.setAutoCommit(true);
		int held = clients("rtxback");
		// neither commit nor rollback, as under @TransactionMethod(mcTransOn = false)
		tx.setAutoCommit(false);
		tx.setAutoCommit(true);
		// Switching autoCommit back to true without commit or rollback must also release the held
		// connection.
		int heldWithoutEnd = clients("rtxback");
		tx.getJedisConnectionFactory().destroy();
		assertEquals(0, held);
		assertEquals(0, heldWithoutEnd);
	}
}
