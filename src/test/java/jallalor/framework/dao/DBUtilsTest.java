/*
 * Checks DBUtils, with no database except in the last test. It covers mapping result rows, given
 * as column-to-value maps, onto User or simple types, and the text of the SQL it builds. It also
 * covers table and column names read from SQL, type names and converter loading. The last test
 * runs a statement from the SQL builder through DomainDaoSupport against t_user.
 */
package jallalor.framework.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.junit.Test;

import jallalor.framework.dao.config.TableConfig;
import jallalor.framework.dao.convert.EnumConvert;
import jallalor.framework.dao.convert.IColumnConvert;
import jallalor.framework.dao.exception.CommonDomainDataAccessException;
import jallalor.framework.dao.jdbc.SQL;
import jallalor.framework.dao.util.DBUtils;
import jallalor.test.Status;
import jallalor.test.TestSupport;
import jallalor.test.User;

public class DBUtilsTest {

	/**
	 * Takes alternating key and value arguments; an odd count runs past the array on the last key.
	 */
	private static Map<String, Object> row(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	@Test
	public void rowMapsToObjects() {
		TableConfig<User> c = TestSupport.dao(User.class).getTableConfig();
		// Keys in mixed case, ID and USER_NAME beside age, all map, and the string BLOCKED becomes
		// Status.BLOCKED through the convert map.
		Map<String, Object> one = row("ID", 3L, "USER_NAME", "u", "age", 9, "status", "BLOCKED");
		User u = DBUtils.toObject(Collections.singletonList(one), User.class, c.getFieldColumnMap(), c.getFieldConvertMap());
		assertEquals(3L, u.id);
		assertEquals("u", u.userName);
		assertEquals(Status.BLOCKED, u.status);
		List<User> list = DBUtils.toList(Arrays.asList(one, row("ID", 4L, "USER_NAME", "v", "age", 1, "status", null)), User.class, c.getFieldColumnMap(), null);
		assertEquals(4L, list.get(1).id);
		// A single-column row maps to a simple type: the string 7 becomes Long 7, and ints become
		// strings below.
		assertEquals(Long.valueOf(7), DBUtils.toObject(row("c", "7"), Long.class, null, null));
		assertEquals(Arrays.asList("1", "2"), DBUtils.toList(Arrays.asList(row("c", 1), row("c", 2)), String.class, null, null));
		// No rows give null; two rows for one object are refused below.
		assertEquals(null, DBUtils.toObject(Collections.<Map<String, Object>> emptyList(), User.class, null, null));
		try {
			DBUtils.toObject(Arrays.asList(one, one), User.class, c.getFieldColumnMap(), null);
			fail("two rows for one object");
		} catch (CommonDomainDataAccessException expected) {
		}
	}

	@Test
	public void prepareSqlBuilders() {
		String[] cols = { "a", "b" };
		String[] ids = { "id" };
		assertEquals("select a,b from t where x = 1 order by a DESC limit 5 offset 10",
				DBUtils.prepareSelectSql("t", cols, "x = 1", DBUtils.prepareOrderLimitSql("a", false, 5, 10).trim()));
		assertEquals("select * from t where id = ?", DBUtils.prepareSelectSql("t", null, ids));
		// The id condition is repeated in parentheses once per requested row, joined by or.
		assertEquals("select a,b from t where ( id = ? ) or ( id = ? )", DBUtils.prepareRepeatSelectSql("t", cols, ids, 2));
		assertEquals("insert into t (a,b) values (?,?)", DBUtils.prepareInsertSql("t", cols));
		assertEquals("insert into t (a,b) values (?,?) on duplicate key update b = ?",
				DBUtils.prepareInsertOrUpdateSql("t", cols, new String[] { "b" }));
		assertEquals("update t set a = ?,b = ? where id = ?", DBUtils.prepareUpdateSql("t", cols, ids));
		// false gives a decrement guarded by a >= ?, so a row changes only when a holds at least
		// the bound value.
		assertEquals("update t set a = a - ? where id = ? and a >= ?",
				DBUtils.prepareIncrUnsignedCountSql("t", new String[] { "a" }, new String[] { "a" }, false, ids));
		assertEquals("delete from t where k = 1 and (( id = ? ) or ( id = ? ))",
				DBUtils.prepareRepeatDeleteSql("t", "k = 1", "id = ?", 2));
		assertEquals("select count(*) from t where id = ?", DBUtils.prepareCountSql("t", ids));
		assertEquals("select sum(a) from t", DBUtils.prepareSumSql("a", "t", null));
	}

	@Test
	public void tableNamesColumnsAndTypes() {
		assertEquals(ImmutablePair.of("t_order_3", "t_order"),
				DBUtils.getTableNameFromSql("insert  ignore into T_ORDER_3 (a) values (?)"));
		assertEquals(ImmutablePair.of("t_order_3", "t_order"), DBUtils.getTableNameFromSql("update t_order_3 set a = ?"));
		assertEquals(ImmutablePair.of("orders", "orders"), DBUtils.getTableNameFromSql("select a from orders where a = ?"));
		assertArrayEquals(new String[] { "age", "user_name", "id" },
				DBUtils.parseConditionColumnsFromSql(" `age` >= ? and user_name=? or id < ? and x = 1"));
		assertEquals("Long", DBUtils.toDataType("bigint(20)"));
		assertEquals("String", DBUtils.toDataType("VARCHAR(32)"));
		assertEquals("BigDecimal", DBUtils.toDataType("decimal(10,2)"));
		IColumnConvert convert = DBUtils.loadConvertByClazz(EnumConvert.class);
		// Converters are cached: the same class yields the same instance.
		assertSame(convert, DBUtils.loadConvertByClazz(EnumConvert.class));
		try {
			DBUtils.loadConvertByClazz(IColumnConvert.class);
			fail("an interface can't be made");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void sqlBuilderRunsWithParameters() {
		DomainDaoSupport<User> users = TestSupport.dao(User.class);
		TestSupport.exec("jallalor_test", "DELETE FROM t_user",
				"INSERT INTO t_user (user_name, age) VALUES ('s1', 1), ('s2', 2), ('s3', 3)");
		// age > 1 with descending order leaves s3 then s2.
		String sql = new SQL().SELECT("*").FROM("t_user").WHERE("age > ?").ORDER_BY("age desc").toString();
		List<User> list = users.getList(sql, 1);
		assertEquals(Arrays.asList("s3", "s2"), Arrays.asList(list.get(0).userName, list.get(1).userName));
	}
}
