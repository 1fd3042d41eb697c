/*
 * Builds the Spring contexts the tests run in, and gives tests JDBC and Redis access that bypasses
 * the library. context() builds one shared context on first use: it recreates the tables from
 * Schema, empties the Redis database, then starts a context with the test DAOs and services. start
 * builds further contexts on any sql manager a test supplies. exec and count open a new JDBC
 * connection on each call, so they see the data as a separate client would.
 */
package jallalor.test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

import jallalor.framework.dao.DomainDaoSupport;
import jallalor.framework.dao.connect.cache.JallalorRedisCacheConnectionManager;
import jallalor.framework.dao.connect.sql.ISqlConnectionManager;
import jallalor.framework.dao.connect.sql.MySQLSqlConnectionManager;

/**
 * The caller's part for the tests: a Spring context that scans the library, with the beans
 * sqlConnectionManager and cacheConnectionManager on the local servers. Settings db.host,
 * db.user, db.password and redis.host, redis.port point them elsewhere.
 */
public class TestSupport {

	public static final String HOST = System.getProperty("db.host", "localhost");
	public static final String USER = System.getProperty("db.user", "jallalor");
	public static final String PASSWORD = System.getProperty("db.password", "jallalor");
	/**
	 * A host:port string used by the library's cache manager and by jedis(); jedis() splits it on
	 * the colon, so the host part must not contain one.
	 */
	public static final String REDIS = System.getProperty("redis.host", "localhost") + ":"
			+ System.getProperty("redis.port", "6379");

	/**
	 * Built once by context() under the class lock.
	 */
	private static AnnotationConfigApplicationContext shared;

	/**
	 * Scans the library's DAO package and enables AspectJ auto-proxying, so aspects found there
	 * can wrap the registered beans.
	 */
	@Configuration
	@ComponentScan("jallalor.framework.dao")
	@EnableAspectJAutoProxy
	public static class Wiring {
	}

	public static String url(String database) {
		return "jdbc:mysql://" + HOST + ":3306/" + database + "?useSSL=false&allowPublicKeyRetrieval=true";
	}

	public static MySQLSqlConnectionManager manager(String url) {
		MySQLSqlConnectionManager manager = new MySQLSqlConnectionManager();
		manager.setUrl(url);
		manager.setUsername(USER);
		manager.setPassword(PASSWORD);
		manager.setInitialSize(1);
		manager.setMinIdle(1);
		return manager;
	}

	/** A new context with the given sql manager and extra beans (DAOs, services). */
	public static AnnotationConfigApplicationContext start(ISqlConnectionManager sql, Class<?>... beans) {
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
		// The suppliers return the instances built here, so the context uses exactly the manager
		// objects the caller passed or this method created.
		ctx.registerBean("sqlConnectionManager", ISqlConnectionManager.class, () -> sql);
		JallalorRedisCacheConnectionManager cache = new JallalorRedisCacheConnectionManager();
		cache.setUrl(REDIS);
		ctx.registerBean("cacheConnectionManager", JallalorRedisCacheConnectionManager.class, () -> cache);
		ctx.register(Wiring.class);
		// Spring's register rejects an empty class array, so it is only called when extra beans
		// were given.
		if (beans.length > 0) {
			ctx.register(beans);
		}
		// refresh creates the non-lazy singletons, so wiring or connection errors show up here
		// instead of on first use.
		ctx.refresh();
		return ctx;
	}

	/** The context shared by the tests on the main test database. */
	public static synchronized AnnotationConfigApplicationContext context() {
		// Runs only on the first call: tables are rebuilt and the Redis database is flushed before
		// the context exists; synchronized keeps two threads from doing this twice.
		if (shared == null) {
			exec("jallalor_test", Schema.TABLES);
			try (redis.clients.jedis.Jedis jedis = jedis()) {
				jedis.flushDB();
			}
			shared = start(manager(url("jallalor_test")), UserDao.class, PlainUserDao.class, TicketDao.class,
					Services.class, Greeter.class);
		}
		return shared;
	}

	/** A plain client on the test Redis, outside the library. */
	public static redis.clients.jedis.Jedis jedis() {
		// The caller must close the client, as context() does with try-with-resources.
		return new redis.clients.jedis.Jedis(REDIS.split(":")[0], Integer.parseInt(REDIS.split(":")[1]));
	}

	public static <T> DomainDaoSupport<T> dao(Class<T> clazz) {
		return dao(context(), clazz);
	}

	@SuppressWarnings("unchecked")
	public static <T> DomainDaoSupport<T> dao(AnnotationConfigApplicationContext ctx, Class<T> clazz) {
		// Lookup by raw type fails if the context holds no DomainDaoSupport bean or more than one;
		// initConfig then binds the bean to clazz before it is returned.
		DomainDaoSupport<T> dds = ctx.getBean(DomainDaoSupport.class);
		dds.initConfig(clazz);
		return dds;
	}

	/** Runs statements on a plain JDBC connection, outside the library. */
	public static void exec(String database, String... sqls) {
		try (Connection con = DriverManager.getConnection(url(database), USER, PASSWORD);
				Statement st = con.createStatement()) {
			// The connection is in auto-commit, so each statement is applied as it runs; a failure
			// stops the loop and the earlier statements stay applied.
			for (String sql : sqls) {
				st.execute(sql);
			}
		} catch (Exception e) {
			// SQL and connection errors are wrapped unchecked, so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	public static long count(String database, String sql) {
		try (Connection con = DriverManager.getConnection(url(database), USER, PASSWORD);
				Statement st = con.createStatement();
				java.sql.ResultSet rs = st.executeQuery(sql)) {
			// Expects a query that returns a row, such as select count(1); with an empty result,
			// getLong throws, and that is wrapped below.
			rs.next();
			return rs.getLong(1);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
