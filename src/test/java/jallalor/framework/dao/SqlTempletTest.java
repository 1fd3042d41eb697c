/*
 * Calls the SQL template directly: existence, count and update queries, callback queries, id
 * allocation, a template built by hand without a transaction manager, and cleanup after failing
 * statements. setUp resets t_user to t1, t2 and t3 with ages 1 to 3, which the expected counts
 * rely on.
 */
package jallalor.framework.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import jallalor.framework.dao.exception.SqlRuntimeException;
import jallalor.framework.dao.templet.sql.ISqlTemplet;
import jallalor.framework.dao.templet.sql.SqlTempletImpl;
import jallalor.framework.dao.transaction.IDBTransaction;
import jallalor.test.TestSupport;

/** SqlTempletImpl used directly. */
public class SqlTempletTest {

	private ISqlTemplet sql;

	@Before
	public void setUp() {
		sql = TestSupport.context().getBean(ISqlTemplet.class);
		TestSupport.exec("jallalor_test", "DELETE FROM t_user",
				"INSERT INTO t_user (user_name, age) VALUES ('t1', 1), ('t2', 2), ('t3', 3)");
	}

	@Test
	public void directCalls() {
		assertTrue(sql.existRecord("select 1 from t_user where user_name = ?", "t1"));
		assertFalse(sql.existRecord("select 1 from t_user where user_name = ?", Arrays.<Object> asList("none")));
		// Ages 2 and 3 are above 1.
		assertEquals(2, sql.queryCount("select count(*) from t_user where age > ?", 1));
		// updateRecords returns the affected row count, and ages become 11 to 13.
		assertEquals(3, sql.updateRecords("update t_user set age = age + ?", 10));
		final List<ResultSet> seen = new ArrayList<ResultSet>();
		final List<String> names = new ArrayList<String>();
		// The callback gets the open ResultSet, and the template closes it afterwards, as the
		// isClosed check shows.
		sql.excuteQuery(rs -> {
			seen.add(rs);
			try {
				while (rs.next()) {
					names.add(rs.getString(1));
				}
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}, "select user_name from t_user where age > ? order by age", 11);
		// Only t2 (12) and t3 (13) are above 11.
		assertEquals(Arrays.asList("t2", "t3"), names);
		try {
			assertTrue(seen.get(0).isClosed());
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		final int[] rows = { 0 };
		// The callback runs once per row, so once for select 1.
		sql.excuteQueryWithCb(rs -> rows[0]++, "select 1");
		assertEquals(1, rows[0]);
		long first = sql.allocateRecordId("t_direct");
		// Ids for the same name are handed out consecutively.
		assertEquals(first + 1, sql.allocateRecordId("t_direct"));
	}

	@Test
	public void worksWithoutATransactionManager() {
		// Without Spring, a connection manager and init() are enough to run statements.
		SqlTempletImpl bare = new SqlTempletImpl();
		bare.setConnectionManager(TestSupport.manager(TestSupport.url("jallalor_test")));
		bare.init();
		assertEquals(1, bare.updateRecords("update t_user set age = ? where user_name = ?", 9, "t1"));
		// queryCount returns the first column as a number, here the age rather than a count.
		assertEquals(9, bare.queryCount("select age from t_user where user_name = ?", "t1"));
	}

	@Test
	public void badStatementLeavesNoBoundConnection() {
		IDBTransaction tx = TestSupport.context().getBean(IDBTransaction.class);
		// A failing update and a failing select must each leave no connection bound to the
		// transaction and auto-commit on.
		for (String bad : new String[] { "update t_user set nosuch = 1", "select nosuch from t_user" }) {
			try {
				if (bad.startsWith("select")) {
					sql.excuteQuery(bad);
				} else {
					sql.updateRecords(bad);
				}
				fail("bad statement must throw");
			} catch (SqlRuntimeException expected) {
			}
			assertNull(tx.getConnection());
			assertTrue(tx.getAutoCommit());
		}
	}
}
