/*
 * Exercises DomainDaoSupport against jallalor_test: inserts with native and generated ids, keyed
 * and where-clause reads, column updates, deletes by single and composite key, batch forms, raw
 * SQL with a row-builder lambda, and column converters. setUp empties the user, account, tag and
 * IDGenerator tables before each test, which keeps the exact counts and the generated ids starting
 * at 1000 predictable. user() inserts a row and returns it with its new id; key() builds the key
 * lists that the getByPrimary and updateColumn overloads take.
 */
package jallalor.framework.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import jallalor.framework.dao.builder.IBeanBuiler;
import jallalor.framework.dao.exception.SqlRuntimeException;
import jallalor.test.Account;
import jallalor.test.Status;
import jallalor.test.Tag;
import jallalor.test.TestSupport;
import jallalor.test.Ticket;
import jallalor.test.User;

/** add, read, query, update, delete, batch and IBeanBuiler through DomainDaoSupport. */
public class SqlJobsTest {

	private DomainDaoSupport<User> users;
	private DomainDaoSupport<Account> accounts;

	@Before
	public void setUp() {
		users = TestSupport.dao(User.class);
		accounts = TestSupport.dao(Account.class);
		// Clearing IDGenerator resets the account id sequence, so each test's first account gets
		// 1000.
		TestSupport.exec("jallalor_test", "DELETE FROM t_user", "DELETE FROM t_account", "DELETE FROM t_tag",
				"DELETE FROM IDGenerator");
	}

	private User user(String name, int age) {
		return users.add(new User(name, age, Status.ACTIVE));
	}

	private static List<Object> key(Object... values) {
		// Copied into an ArrayList, so the key list is resizable, unlike the fixed-size list from
		// Arrays.asList.
		return new ArrayList<Object>(Arrays.asList(values));
	}

	@Test
	public void addCopiesNativeIdAndKeepsCallerId() {
		User u = user("ann", 30);
		// The auto-increment id from the database is copied back into the object.
		assertTrue(u.id > 0);
		User read = users.getById(u.id);
		assertEquals("ann", read.userName);
		assertEquals(Status.ACTIVE, read.status);

		User set = new User("bob", 31, Status.BLOCKED);
		set.id = u.id + 100;
		// A caller-set id is kept, not replaced by a generated one.
		assertEquals(u.id + 100, users.add(set).id);
		assertEquals("bob", users.getById(u.id + 100).userName);
	}

	@Test
	public void addTakesGeneratorIdsFromLastIdUpwards() {
		Account a = new Account();
		a.owner = "a";
		Account b = new Account();
		b.owner = "b";
		// Account ids come from the IDGenerator table, 1000 after setUp cleared it, then rising by
		// one per add.
		assertEquals(1000, accounts.add(a).accountId);
		assertEquals(1001, accounts.add(b).accountId);
		assertEquals("b", accounts.getById(1001).owner);
	}

	@Test
	public void duplicateKeyThrowsUnlessIgnored() {
		User u = user("dup", 1);
		User again = new User("dup2", 2, Status.ACTIVE);
		again.id = u.id;
		// addIgnoreError returns null on the duplicate key instead of throwing, and the original
		// row stays as it was.
		assertNull(users.addIgnoreError(again));
		try {
			users.add(again);
			fail("duplicate key must throw");
		} catch (SqlRuntimeException expected) {
		}
		assertEquals("dup", users.getById(u.id).userName);
	}

	@Test
	public void readByKeys() {
		User a = user("a", 1), b = user("b", 2), c = user("c", 3);
		assertNull(users.getById(c.id + 1000));
		// The array form takes one key and returns one object; the list-of-lists forms return
		// lists.
		assertEquals("b", users.getByPrimary(new Object[] { b.id }).userName);
		List<List<Object>> keys = new ArrayList<List<Object>>(Arrays.asList(key(a.id), key(b.id), key(c.id)));
		assertEquals(3, users.getByPrimary(keys).size());
		// Sorted by age descending, c (age 3) comes first.
		List<User> desc = users.getByPrimary("age", false, keys);
		assertEquals("c", desc.get(0).userName);
		// Ascending age, one row after skipping one, gives b (age 2).
		List<User> page = users.getByPrimary("age", true, 1, 1, keys);
		assertEquals(1, page.size());
		assertEquals("b", page.get(0).userName);
		assertEquals(2, users.getByPrimary(2, 0, keys).size());
		assertEquals(2, users.getListByIds(new long[] { a.id, c.id }).size());
	}

	@Test
	public void queries() {
		User a = user("q1", 10), b = user("q2", 20);
		user("q3", 30);
		// Columns are matched to fields by name; nick is the column behind nickName.
		assertEquals("q2", users.get("select id, user_name, age, status, nick from t_user where age = ?", 20).userName);
		// Ages above 5 sorted by age descending, two rows from offset 0: 30, then 20.
		List<User> list = users.getList("select * from t_user where age > ?", "age", false, 2, 0, new Object[] { 5 });
		assertEquals(Arrays.asList(30, 20), Arrays.asList(list.get(0).age, list.get(1).age));
		// Ages below 25 ordered by id ascending give a, then b.
		assertEquals(Arrays.asList(a.id, b.id), users.getIds(" age < ?", "id", true, new Object[] { 25 }));
		// getPrimarys returns each key as a list of column values, one element for this
		// single-column key.
		assertEquals(Collections.singletonList(key(b.id)), users.getPrimarys(" age = ?", 20));
		Account acc = new Account();
		acc.owner = "q";
		accounts.add(acc);
		// getIds also returns a generator-allocated key such as accountId.
		assertEquals(Collections.singletonList(acc.accountId), accounts.getIds(" owner = ?", "q"));
		assertEquals(3, users.getCount("select count(*) from t_user"));
		assertEquals("q1", users.getByWhere(" user_name = ?", new Object[] { "q1" }).userName);
		assertEquals(3, users.getListByWhere(" age >= ?", new Object[] { 10 }).size());
		List<User> paged = users.getListByWhere(" age >= ? order by age", 1, 1, new Object[] { 10 });
		assertEquals("q2", paged.get(0).userName);
		assertEquals(2, users.getCountByWhere(" age >= ?", new Object[] { 20 }));
		assertTrue(users.removeByWhere(" age = ?", new Object[] { 30 }));
		assertTrue(users.deleteByWhere(" age = ?", 20));
		// After removing age 30 and deleting age 20, only q1 is left.
		assertEquals(1, users.getCountByWhere(" 1=1", new Object[] {}));
	}

	@Test
	public void updates() {
		User u = user("up", 40);
		u.age = 41;
		u.nickName = "nick";
		// update returns the same instance it was passed.
		assertSame(u, users.update(u));
		assertEquals("nick", users.getById(u.id).nickName);
		assertTrue(users.updateColumn("age", 42, u.id));
		assertTrue(users.updateColumn("user_name", "up2", key(u.id)));
		assertTrue(users.updateColumn("nick", "n3", u.id, u.id));
		assertTrue(users.update(u.id, new String[] { "age" }, new Object[] { 43 }));
		User read = users.getById(u.id);
		// Each call changed a different column, so all three values survive; the last update wrote
		// only age.
		assertEquals(Arrays.asList("up2", "n3", 43), Arrays.asList(read.userName, read.nickName, read.age));

		Account acc = new Account();
		acc.status = Status.ACTIVE;
		accounts.add(acc);
		assertTrue(accounts.updateColumnValue(new String[] { "status", "owner" }, new Object[] { Status.BLOCKED, "o" },
				acc.accountId));
		// The enum is stored as its name, as the raw count on 'BLOCKED' shows.
		assertEquals(1, TestSupport.count("jallalor_test", "select count(*) from t_account where status = 'BLOCKED'"));
		assertEquals(Status.BLOCKED, accounts.getById(acc.accountId).status);
	}

	@Test
	public void deletes() {
		User a = user("d1", 1), b = user("d2", 2), c = user("d3", 3);
		assertTrue(users.delete(a));
		assertTrue(users.deleteById(b.id));
		assertTrue(users.deleteById(c.id, c.id));
		assertEquals(0, users.getCountByWhere(" 1=1", new Object[] {}));

		DomainDaoSupport<Tag> tags = TestSupport.dao(Tag.class);
		TestSupport.exec("jallalor_test", "INSERT INTO t_tag VALUES ('x', 'one', 5), ('x', 'two', 5), ('x', 'two', 6)");
		Tag t = new Tag();
		t.name = "x";
		t.label = "one";
		t.markScore = 5;
		// The three tag rows differ only in label and mark score; deleting by ('x','one',5) and
		// then batch-deleting ('x','two',5) leaves only the row with score 6.
		assertTrue(tags.delete(t));
		t.label = "two";
		assertTrue(tags.batchDelete(Arrays.asList(t)));
		assertEquals(6, TestSupport.count("jallalor_test", "select mark_score from t_tag"));
	}

	@Test
	public void batches() {
		// Empty input: batchAdd returns an empty list and batchDelete reports success.
		assertTrue(users.batchAdd(Collections.<User> emptyList()).isEmpty());
		assertTrue(users.batchDelete(Collections.<User> emptyList()));
		List<User> list = Arrays.asList(new User("b1", 1, Status.ACTIVE), new User("b2", 2, Status.ACTIVE));
		users.batchAdd(list);
		users.batchAddIteratorly(Arrays.asList(new User("b3", 3, Status.ACTIVE)));
		List<User> stored = users.getListByWhere(" 1=1 order by age", new Object[] {});
		assertEquals(3, stored.size());
		User dup = stored.get(0);
		assertNotNull(users.batchAddIgnoreError(Arrays.asList(new User("b4", 4, Status.ACTIVE))));
		// a row that the ignore skips counts as a failed batch: it is rolled back, not thrown
		assertNull(users.batchAddIgnoreError(Arrays.asList(dup, new User("b5", 5, Status.ACTIVE))));
		// b1 to b4 remain, because the failed batch left out b5 as well.
		assertEquals(4, users.getCountByWhere(" 1=1", new Object[] {}));
		// Removing b4 makes the table match stored again.
		users.deleteById(users.getByWhere(" age = ?", new Object[] { 4 }).id);

		for (User u : stored) {
			u.age += 10;
		}
		users.batchUpdate(stored);
		// Ages become 11 to 13, so all three are above 10.
		assertEquals(3, users.getCountByWhere(" age > ?", new Object[] { 10 }));
		assertTrue(users.batchDeleteByPrimaryKey(stored.subList(0, 1)));
		assertTrue(users.batchDelete(stored.subList(1, 3)));
		assertEquals(0, users.getCountByWhere(" 1=1", new Object[] {}));

		Account a = new Account(), b = new Account();
		accounts.batchAddSingleSql(Arrays.asList(a, b));
		// batchAddSingleSql fills generator ids into the passed objects: 1000 and 1001.
		assertEquals(Arrays.asList(1000L, 1001L), Arrays.asList(a.accountId, b.accountId));
		assertEquals(2, TestSupport.count("jallalor_test", "select count(*) from t_account"));
	}

	@Test
	public void beanBuilderAndRawSql() {
		// The builder reads only user_name and age, so status is null in built objects.
		IBeanBuiler<User> builder = rs -> new User(rs.getString("user_name"), rs.getInt("age"), null);
		assertTrue(users.add("insert into t_user (user_name, age) values (?, ?)", "raw", 5));
		assertTrue(users.add("insert into t_user (user_name, age) values (?, ?)", key("raw2", 6)));
		assertEquals(5, users.get(builder, "select * from t_user where user_name = ?", "raw").age);
		assertNull(users.get(builder, "select * from t_user where user_name = ?", "none"));
		assertEquals(2, users.getList(builder, "select * from t_user").size());
		// Sorted by age descending: raw2 (6) before raw (5).
		assertEquals("raw2", users.getList(builder, "age", false, "select * from t_user", new Object[] {}).get(0).userName);
		assertTrue(users.update("update t_user set age = ? where user_name = ?", 7, "raw"));
		// raw had its age set to 7 just above, so this removes it.
		assertTrue(users.delete("delete from t_user where age = ?", 7));
		assertTrue(users.delete("delete from t_user where user_name = ?", key("raw2")));
		assertEquals(0, users.getCountByWhere(" 1=1", new Object[] {}));
	}

	@Test
	public void convertersRoundTripOnARow() {
		Account a = new Account();
		a.balance = new BigDecimal("12.50");
		a.points = new BigInteger("9000000000");
		a.settings = new HashMap<String, String>();
		a.settings.put("lang", "en");
		a.status = Status.BLOCKED;
		accounts.add(a);
		Account read = accounts.getById(a.accountId);
		// compareTo ignores scale, so 12.50 matches whatever scale the column returns.
		assertEquals(0, new BigDecimal("12.50").compareTo(read.balance));
		// 9000000000 exceeds the int range, so this checks the value survives beyond 32 bits.
		assertEquals(new BigInteger("9000000000"), read.points);
		assertEquals("en", read.settings.get("lang"));
		assertEquals(Status.BLOCKED, read.status);
	}

	@Test
	public void decimalColumnsReadAsTheFieldType() {
		// Decimal columns are converted to the field types: the 17-digit decimal into the long id
		// and decimal(4,2) into the String nick as 12.50.
		User u = users.get("select cast(12345678901234567 as decimal(20,0)) as id, 'd' as user_name, 1 as age,"
				+ " 'ACTIVE' as status, cast(12.50 as decimal(4,2)) as nick");
		assertEquals(12345678901234567L, u.id);
		assertEquals("12.50", u.nickName);
	}

	@Test
	public void listReadsConvertColumnsNamedApart() {
		DomainDaoSupport<Ticket> tickets = TestSupport.dao(Ticket.class);
		Ticket a = tickets.add(new Ticket(7, "x", "y")), b = tickets.add(new Ticket(7, "z"));
		// specList comes back as a list through both getListByIds overloads, with and without the
		// extra argument 7 the tickets were built with.
		assertEquals(Arrays.asList("x", "y"), tickets.getListByIds(new long[] { a.id }).get(0).specList);
		assertEquals(Arrays.asList("z"), tickets.getListByIds(new long[] { b.id }, 7).get(0).specList);
	}
}
