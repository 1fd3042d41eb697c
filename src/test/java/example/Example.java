/*
 * Starts a Spring context from Config, which supplies MySQL and Redis connection managers and
 * BookDao, and scans the library for its other beans. main recreates ex_book and inserts two books
 * in one transaction. It then reads the first book twice, with a direct SQL update in between, to
 * show that the second read comes from Redis. Finally it prints the list, the count, and the
 * results of an update and a delete.
 */
package example;

import java.io.Serializable;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

import jallalor.framework.dao.AbstractNoCacheDao;
import jallalor.framework.dao.annotation.JallalorCache;
import jallalor.framework.dao.annotation.JallalorColumn;
import jallalor.framework.dao.annotation.JallalorPrimary;
import jallalor.framework.dao.annotation.JallalorTable;
import jallalor.framework.dao.connect.cache.JallalorRedisCacheConnectionManager;
import jallalor.framework.dao.connect.sql.MySQLSqlConnectionManager;
import jallalor.framework.dao.templet.sql.ISqlTemplet;
import jallalor.framework.dao.transaction.spring.TransactionMethod;
import jallalor.framework.dao.util.Constant.CacheOptionType;

/**
 * A caller of the library: its Spring configuration, one domain class and its DAO. Needs MariaDB
 * (database jallalor_test, user jallalor) and Redis on localhost; -Ddb.host, -Ddb.user,
 * -Ddb.password and -Dredis.host point elsewhere.
 */
public class Example {

	public enum Genre {
		NOVEL, POETRY
	}

	@JallalorTable(alias = "ex_book")
	public static class Book implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Marks the key; main reads first.id right after addBoth, so it relies on add writing the
		 * AUTO_INCREMENT value back into the object.
		 */
		@JallalorPrimary
		public long id;
		/**
		 * nameUnderScore turns bookTitle into the column book_title, as in the CREATE TABLE
		 * statement.
		 */
		@JallalorColumn(nameUnderScore = true)
		public String bookTitle;
		public Genre genre;

		public Book() {
		}

		Book(String title, Genre genre) {
			this.bookTitle = title;
			this.genre = genre;
		}

		@Override
		public String toString() {
			return "Book[" + id + ", " + bookTitle + ", " + genre + "]";
		}
	}

	public static class BookDao extends AbstractNoCacheDao<Book> {
		@Override
		public Class<Book> getDomainClass() {
			return Book.class;
		}

		@Override
		@JallalorCache(optionType = CacheOptionType.GET)
		public Book getById(long id) {
			return super.getById(id);
		}

		@Override
		@JallalorCache(optionType = CacheOptionType.ADD)
		public Book add(Book book) {
			return super.add(book);
		}

		@TransactionMethod
		public void addBoth(Book first, Book second) {
			domainDaoSupport.add(first);
			domainDaoSupport.add(second);
		}

		/** Drops what an earlier run left in Redis under the same id. */
		public void forget(Book book) throws Exception {
			domainDaoSupport.removeFromCache(book);
		}
	}

	/**
	 * The scan registers the library's own beans, such as the ISqlTemplet main fetches, and
	 * auto-proxying lets the cache and transaction annotations on BookDao take effect.
	 */
	@Configuration
	@ComponentScan("jallalor.framework.dao")
	@EnableAspectJAutoProxy
	public static class Config {
		@Bean
		public MySQLSqlConnectionManager sqlConnectionManager() {
			MySQLSqlConnectionManager m = new MySQLSqlConnectionManager();
			m.setUrl("jdbc:mysql://" + System.getProperty("db.host", "localhost") + ":3306/jallalor_test?useSSL=false");
			m.setUsername(System.getProperty("db.user", "jallalor"));
			m.setPassword(System.getProperty("db.password", "jallalor"));
			m.setInitialSize(1);
			return m;
		}

		@Bean
		public JallalorRedisCacheConnectionManager cacheConnectionManager() {
			JallalorRedisCacheConnectionManager m = new JallalorRedisCacheConnectionManager();
			m.setUrl(System.getProperty("redis.host", "localhost") + ":" + System.getProperty("redis.port", "6379"));
			return m;
		}

		/**
		 * Declared as a bean so the context can wrap it in proxies; a BookDao made with new
		 * outside the context would run without its annotations.
		 */
		@Bean
		public BookDao bookDao() {
			return new BookDao();
		}
	}

	public static void main(String[] args) throws Exception {
		try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(Config.class)) {
			ISqlTemplet sql = ctx.getBean(ISqlTemplet.class);
			// Dropping and recreating gives each run an empty table, so ids restart and can equal
			// ids that an earlier run cached in Redis, which is why forget runs before the first
			// read.
			sql.excuteUpdate("DROP TABLE IF EXISTS ex_book");
			sql.excuteUpdate("CREATE TABLE ex_book (id BIGINT AUTO_INCREMENT PRIMARY KEY, book_title VARCHAR(64), genre VARCHAR(16))");
			BookDao dao = ctx.getBean(BookDao.class);

			Book first = new Book("Dune", Genre.NOVEL);
			Book second = new Book("Odes", Genre.POETRY);
			dao.addBoth(first, second);
			System.out.println("added in one transaction: " + first + ", " + second);
			dao.forget(first);

			// This read misses and fills the cache; the UPDATE below bypasses the DAO, so the next
			// getById still prints Dune.
			System.out.println("getById (database): " + dao.getById(first.id));
			sql.excuteUpdate("UPDATE ex_book SET book_title = 'changed behind the cache' WHERE id = ?", first.id);
			System.out.println("getById (from Redis): " + dao.getById(first.id));
			System.out.println("list: " + dao.getList());
			System.out.println("count: " + dao.getCount());
			System.out.println("update genre of " + second.id + ": " + dao.update(second.id, "genre", Genre.NOVEL.name()));
			System.out.println("after update: " + dao.getList());
			System.out.println("delete " + second.id + ": " + dao.removeById(second.id));
			System.out.println("count after delete: " + dao.getCount());
		}
	}
}
