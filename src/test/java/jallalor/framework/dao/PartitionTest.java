/*
 * Tests how tables and databases are chosen for split entities: mod, year, month and
 * caller-defined table policies, partition tables created on first use, policy values passed with
 * keys, routing of rows and generated ids across two databases, and sending selects to a read
 * node. The nested classes are mappings used through their annotations; table() asks a DAO's
 * TableConfig for its policy and applies it to an object without a query. Tests that need two
 * databases or a read node start their own context from a custom connection manager and close it
 * with try-with-resources.
 */
package jallalor.framework.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Calendar;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import jallalor.framework.dao.annotation.JallalorPolicy;
import jallalor.framework.dao.annotation.JallalorPrimary;
import jallalor.framework.dao.annotation.JallalorTable;
import jallalor.framework.dao.config.TableConfig;
import jallalor.framework.dao.connect.sql.MySQLSqlConnectionManager;
import jallalor.framework.dao.exception.SqlRuntimeException;
import jallalor.framework.dao.partition.AbstractPartionPolicy;
import jallalor.framework.dao.partition.DefaultDatabasePartitionPolicy;
import jallalor.framework.dao.partition.ModPartitionPolicy;
import jallalor.framework.dao.partition.MonthPartitionPolicy;
import jallalor.framework.dao.partition.YearPartitionPolicy;
import jallalor.framework.dao.templet.sql.ISqlTemplet;
import jallalor.framework.dao.util.BaseUtils;
import jallalor.test.Order;
import jallalor.test.Schema;
import jallalor.test.TestSupport;
import jallalor.test.Wallet;

/** Table and database partitions, and the read node. */
public class PartitionTest {

	/**
	 * The mod policy on a string field takes the name's hashCode mod 3, so the expected table is
	 * t_name_ plus that remainder.
	 */
	@JallalorTable(alias = "t_name", tablePartitionPolicy = ModPartitionPolicy.class)
	static class ByName {
		@JallalorPolicy(modBase = 3)
		String name;
	}

	@JallalorTable(alias = "t_year", tablePartitionPolicy = YearPartitionPolicy.class)
	static class ByYear {
		long id;
	}

	@JallalorTable(alias = "t_month", tablePartitionPolicy = MonthPartitionPolicy.class)
	static class ByMonth {
		long id;
	}

	@JallalorTable(alias = "t_none")
	static class Unsplit {
		long id;
	}

	/**
	 * Split on two levels: the table by userId mod 4 and the database by the default database
	 * policy; with nativeAutoIncr off, ids come from the IDGenerator table.
	 */
	@JallalorTable(alias = "t_purse", tablePartitionPolicy = ModPartitionPolicy.class,
			databasePartitionPolicy = DefaultDatabasePartitionPolicy.class)
	public static class Purse {
		@JallalorPrimary(nativeAutoIncr = false)
		public long id;
		@JallalorPolicy(modBase = 4)
		public long userId;
		public long amount;
	}

	@SuppressWarnings("unchecked")
	private static <T> String table(Class<T> clazz, T object) {
		TableConfig<T> c = TestSupport.dao(clazz).getTableConfig();
		return c.getTablePartitionPolicy().partionTable(c, object);
	}

	private static Order order(long userId, String item) {
		Order o = new Order();
		o.userId = userId;
		o.item = item;
		return o;
	}

	@Test
	public void partitionPolicies() {
		// userId 9 mod 4 is 1, so the order maps to t_order_1.
		assertEquals("t_order_1", table(Order.class, order(9, "x")));
		ByName n = new ByName();
		n.name = "abc";
		assertEquals("t_name_" + ("abc".hashCode() % 3), table(ByName.class, n));
		n.name = null;
		// A null policy field cannot be hashed, and the policy is expected to throw
		// IllegalArgumentException instead of picking a table.
		try {
			table(ByName.class, n);
			fail("a missing policy value is rejected");
		} catch (IllegalArgumentException expected) {
		}
		Calendar now = Calendar.getInstance();
		// Year and month policies read the current date, not a field, so the expected names are
		// built from Calendar at run time.
		assertEquals("t_year_" + now.get(Calendar.YEAR), table(ByYear.class, new ByYear()));
		// Calendar.MONTH is zero-based, hence the +1, and %02d pads it, so March gives
		// t_month_<year>03.
		assertEquals(String.format("t_month_%d%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1),
				table(ByMonth.class, new ByMonth()));
		// Without a tablePartitionPolicy the alias is used unchanged.
		assertEquals("t_none", table(Unsplit.class, new Unsplit()));
	}

	@Test
	public void negativeHashCodesMapAndRejectedPolicyValueIsNamed() {
		ByName n = new ByName();
		n.name = "zebra-key";
		// Masking with Integer.MAX_VALUE clears the sign bit, so a negative hashCode still gives a
		// suffix from 0 to 2 instead of a negative one.
		assertEquals("t_name_" + (("zebra-key".hashCode() & Integer.MAX_VALUE) % 3), table(ByName.class, n));
		// hashCode Integer.MIN_VALUE, which is zero without the sign bit
		n.name = "polygenelubricants";
		try {
			table(ByName.class, n);
			fail("a zero hashCode is rejected");
		} catch (IllegalArgumentException expected) {
			// The message ends with the rejected value, which lets a failure be traced to the
			// field content.
			assertTrue(expected.getMessage().endsWith(": polygenelubricants"));
		}
	}

	/** A caller's policy that splits on the key: even and odd ids. */
	public static class KeyParityPolicy<T> extends AbstractPartionPolicy<T> {
		@Override
		protected String suffix(TableConfig<T> tableConfig, T object) {
			// Slot has no @JallalorPolicy field, so this relies on the first policy field being
			// the key; the cast to Long fails for any other field type.
			return String.valueOf((Long) BaseUtils.getProperty(object, tableConfig.getPolicyFields().get(0)) % 2);
		}
	}

	@JallalorTable(alias = "t_slot", tablePartitionPolicy = KeyParityPolicy.class)
	public static class Slot {
		@JallalorPrimary(nativeAutoIncr = false)
		public long id;
	}

	@Test
	public void generatedIdPicksTheTableOfAKeySplitClass() {
		// Only the base table t_slot is left, so the first add has to create t_slot_0 or t_slot_1
		// from it.
		TestSupport.exec("jallalor_test", "DROP TABLE IF EXISTS t_slot_0, t_slot_1",
				"CREATE TABLE IF NOT EXISTS t_slot (id BIGINT PRIMARY KEY)");
		DomainDaoSupport<Slot> slots = TestSupport.dao(Slot.class);
		Slot a = slots.add(new Slot()), b = slots.add(new Slot());
		// If a.id is even, b.id is taken as the odd one, so the test relies on the two generated
		// ids differing in parity.
		long odd = a.id % 2 == 1 ? a.id : b.id;
		// The query selects id rather than count(*), so the expected value is the one odd id
		// stored in t_slot_1.
		assertEquals(odd, TestSupport.count("jallalor_test", "select id from t_slot_1"));
		assertEquals(odd, slots.getById(odd).id);
	}

	@Test
	public void policyValueBindsToEveryKeyGroup() {
		DomainDaoSupport<Order> orders = TestSupport.dao(Order.class);
		// userIds 1 and 5 both map to t_order_1 under mod 4, so all three orders share one table
		// and only the userId column tells them apart.
		Order o1 = orders.add(order(1, "o1")), o2 = orders.add(order(5, "o2")), o3 = orders.add(order(1, "o3"));
		// The trailing 1 picks the table and, as the single result o3 shows, also filters on
		// userId, dropping o2 whose userId is 5.
		List<Order> owned = orders.getListByIds(new long[] { o2.id, o3.id }, 1);
		assertEquals(1, owned.size());
		assertEquals("o3", owned.get(0).item);
		List<List<Object>> keys = new ArrayList<List<Object>>();
		keys.add(new ArrayList<Object>(Arrays.asList((Object) o2.id)));
		keys.add(new ArrayList<Object>(Arrays.asList((Object) o1.id)));
		owned = orders.getByPrimary(keys, Arrays.<Object> asList(1L));
		assertEquals(1, owned.size());
		assertEquals("o1", owned.get(0).item);
		keys = new ArrayList<List<Object>>();
		keys.add(new ArrayList<Object>(Arrays.asList((Object) o1.id)));
		keys.add(new ArrayList<Object>(Arrays.asList((Object) o3.id)));
		// Both keys belong to userId 1, so the one row returned comes from descending id order
		// with a page of one, which the test expects to be o3, inserted after o1.
		owned = orders.getByPrimary("id", false, 1, 0, keys, Arrays.<Object> asList(1L));
		assertEquals(1, owned.size());
		assertEquals("o3", owned.get(0).item);
	}

	@Test
	public void missingPartitionTablesAreCreatedOnFirstUse() {
		DomainDaoSupport<Order> orders = TestSupport.dao(Order.class);
		// Dropping all four partitions means each call below meets a missing table.
		TestSupport.exec("jallalor_test", "DROP TABLE IF EXISTS t_order_0, t_order_1, t_order_2, t_order_3");
		// first insert with a database id
		Order first = orders.add(order(1, "first"));
		assertEquals("first", orders.getById(first.id, 1).item);
		// first select
		assertNull(orders.getById(1, 2));
		assertEquals(0, TestSupport.count("jallalor_test", "select count(*) from t_order_2"));
		// first batch insert
		assertNotNull(orders.batchAdd(Arrays.asList(order(3, "b1"), order(3, "b2"))));
		assertEquals(2, TestSupport.count("jallalor_test", "select count(*) from t_order_3"));
		// getIds takes a where fragment starting with a space, not a full select.
		List<Long> ids = orders.getIds(" userId = ?", 3L);
		List<List<Object>> keys = new ArrayList<List<Object>>();
		keys.add(new ArrayList<Object>(Arrays.asList((Object) ids.get(0))));
		keys.add(new ArrayList<Object>(Arrays.asList((Object) ids.get(1))));
		assertEquals(2, orders.getByPrimary(keys, Arrays.<Object> asList(3L)).size());
		assertEquals(2, orders.getListByIds(new long[] { ids.get(0), ids.get(1) }, 3).size());
		// first insert with the caller's id
		Order own = order(4, "own");
		// A caller-set id goes through add as well; userId 4 maps to t_order_0, another dropped
		// table.
		own.id = 77;
		orders.add(own);
		assertEquals("own", orders.getById(77, 4).item);

		ISqlTemplet sql = TestSupport.context().getBean(ISqlTemplet.class);
		try {
			// t_nobase_1 has a suffix but there is no t_nobase base table to create it from, so
			// the insert is expected to throw.
			sql.addRecord("insert into t_nobase_1 (a) values (?)", 1);
			fail("no base table");
		} catch (SqlRuntimeException expected) {
		}
		try {
			// A name with no underscore gives no base-table prefix, so the missing table is
			// reported as an error.
			sql.excuteQuery("select * from nounderscore");
			fail("no table");
		} catch (SqlRuntimeException expected) {
		}
	}

	@Test
	public void databasePartitionsPickTheDatabase() {
		String ddl = "CREATE TABLE IF NOT EXISTS t_wallet (id BIGINT AUTO_INCREMENT PRIMARY KEY, userId BIGINT, amount BIGINT)";
		TestSupport.exec("jallalor_p0", ddl, "DELETE FROM t_wallet");
		TestSupport.exec("jallalor_p1", ddl, "DELETE FROM t_wallet");
		try (AnnotationConfigApplicationContext ctx = TestSupport
				.start(TestSupport.manager(TestSupport.url("jallalor_p0") + ";" + TestSupport.url("jallalor_p1")))) {
			DomainDaoSupport<Wallet> wallets = TestSupport.dao(ctx, Wallet.class);
			Wallet odd = new Wallet();
			odd.userId = 7;
			odd.amount = 70;
			Wallet even = new Wallet();
			even.userId = 4;
			even.amount = 40;
			wallets.add(odd);
			wallets.add(even);
			assertEquals(70, TestSupport.count("jallalor_p1", "select sum(amount) from t_wallet"));
			assertEquals(40, TestSupport.count("jallalor_p0", "select sum(amount) from t_wallet"));
			assertEquals(70, wallets.getById(odd.id, 7).amount);
			assertEquals(40, wallets.getById(even.id, 4).amount);
			// The delete also needs the policy value to reach the database that holds the row.
			assertTrue(wallets.deleteById(even.id, 4));
			assertEquals(0, TestSupport.count("jallalor_p0", "select count(*) from t_wallet"));
		}
		MySQLSqlConnectionManager broken = TestSupport
				.manager(TestSupport.url("jallalor_p0") + ";jdbc:mysql://localhost:1/none");
		try {
			broken.initAndCheck();
			fail("an unreachable partition fails init");
		} catch (SqlRuntimeException expected) {
		}
	}

	/** Two databases, each with the base table t_purse, no t_purse_1 or t_purse_3, and an empty IDGenerator. */
	private static AnnotationConfigApplicationContext twoDatabases() {
		for (String db : new String[] { "jallalor_p0", "jallalor_p1" }) {
			// In both databases IDGenerator is emptied and t_purse_1 and t_purse_3 are dropped, so
			// the tests can see where ids are generated and where missing tables get created.
			TestSupport.exec(db, Schema.ID_GENERATOR, "DELETE FROM IDGenerator", "DROP TABLE IF EXISTS t_purse_1, t_purse_3",
					"CREATE TABLE IF NOT EXISTS t_purse (id BIGINT PRIMARY KEY, userId BIGINT, amount BIGINT)");
		}
		return TestSupport.start(TestSupport.manager(TestSupport.url("jallalor_p0") + ";" + TestSupport.url("jallalor_p1")));
	}

	private static Purse purse(long id, long userId) {
		Purse p = new Purse();
		p.id = id;
		p.userId = userId;
		return p;
	}

	@Test
	public void generatedIdsStayInThePolicyDatabase() {
		try (AnnotationConfigApplicationContext ctx = twoDatabases()) {
			DomainDaoSupport<Purse> purses = TestSupport.dao(ctx, Purse.class);
			// userId 1 sends all five purses to table t_purse_1 in jallalor_p1, through single
			// add, batch add and single-statement batch add.
			purses.add(purse(0, 1));
			purses.batchAdd(Arrays.asList(purse(0, 1), purse(0, 1)));
			purses.batchAddSingleSql(Arrays.asList(purse(0, 1), purse(0, 1)));
			assertEquals(5, TestSupport.count("jallalor_p1", "select count(*) from t_purse_1"));
			// Generator ids start at 1000, so five allocations end at 1004, and the generator rows
			// exist only in the policy database.
			assertEquals(1004, TestSupport.count("jallalor_p1", "select max(id) from IDGenerator"));
			assertEquals(0, TestSupport.count("jallalor_p0", "select count(*) from IDGenerator"));
		}
	}

	@Test
	public void firstBatchIntoANewTableStaysInThePolicyDatabase() {
		try (AnnotationConfigApplicationContext ctx = twoDatabases()) {
			// Explicit ids 1 to 3 with userId 3: t_purse_3 is missing in both databases, and the
			// first batch must create it only in jallalor_p1.
			TestSupport.dao(ctx, Purse.class).batchAdd(Arrays.asList(purse(1, 3), purse(2, 3), purse(3, 3)));
			assertEquals(3, TestSupport.count("jallalor_p1", "select count(*) from t_purse_3"));
			assertEquals(0, TestSupport.count("jallalor_p0",
					"select count(*) from information_schema.tables where table_schema = 'jallalor_p0' and table_name = 't_purse_3'"));
		}
	}

	private static String value(ISqlTemplet sql, String select) throws Exception {
		// Returns the first column of the first row; the DBResource is closed when the block ends.
		try (jallalor.framework.dao.templet.sql.DBResource r = sql.excuteQuery(select)) {
			r.getResultSet().next();
			return r.getResultSet().getString(1);
		}
	}

	@Test
	public void readNodeServesPlainSelects() throws Exception {
		String ddl = "CREATE TABLE IF NOT EXISTS t_node (v VARCHAR(16))";
		// Each database holds a different marker row, so the value returned shows which node
		// answered.
		TestSupport.exec("jallalor_test", ddl, "DELETE FROM t_node", "INSERT INTO t_node VALUES ('master')");
		TestSupport.exec("jallalor_read", ddl, "DELETE FROM t_node", "INSERT INTO t_node VALUES ('read')");
		MySQLSqlConnectionManager m = TestSupport.manager(TestSupport.url("jallalor_test"));
		m.setSlaveUrl(TestSupport.url("jallalor_read"));
		try (AnnotationConfigApplicationContext ctx = TestSupport.start(m)) {
			ISqlTemplet sql = ctx.getBean(ISqlTemplet.class);
			assertEquals("read", value(sql, "select v from t_node"));
			// The m: prefix sends a select to the master that would otherwise go to the read node.
			assertEquals("master", value(sql, "m:select v from t_node"));
			sql.addRecord("insert into t_node values (?)", "written");
			// The insert is expected on the master only, not copied to the read node.
			assertEquals(1, TestSupport.count("jallalor_test", "select count(*) from t_node where v = 'written'"));
			assertEquals(0, TestSupport.count("jallalor_read", "select count(*) from t_node where v = 'written'"));
		}
		MySQLSqlConnectionManager gone = TestSupport.manager(TestSupport.url("jallalor_test"));
		// An unreachable read node is dropped at startup: getSlaveDataSource stays null and plain
		// selects fall back to the master.
		gone.setSlaveUrl("jdbc:mysql://localhost:1/none");
		try (AnnotationConfigApplicationContext ctx = TestSupport.start(gone)) {
			assertNull(gone.getSlaveDataSource());
			assertEquals("master", value(ctx.getBean(ISqlTemplet.class), "select v from t_node limit 1"));
		}
	}
}
