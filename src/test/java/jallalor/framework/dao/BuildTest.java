/*
 * Checks that the shared test context starts and that its ISqlTemplet can insert a t_user row and
 * query it back; try-with-resources closes the DBResource, and the row is read after one call to
 * next().
 */
package jallalor.framework.dao;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import jallalor.framework.dao.templet.sql.DBResource;
import jallalor.framework.dao.templet.sql.ISqlTemplet;
import jallalor.test.TestSupport;

public class BuildTest {

	@Test
	public void contextReadsRowThroughSqlTemplet() throws Exception {
		ISqlTemplet sql = TestSupport.context().getBean(ISqlTemplet.class);
		sql.addRecord("insert into t_user (user_name, age) values (?, ?)", "first", 7);
		try (DBResource r = sql.excuteQuery("select user_name, age from t_user where user_name = ?", "first")) {
			r.getResultSet().next();
			assertEquals("first", r.getResultSet().getString("user_name"));
			assertEquals(7, r.getResultSet().getInt("age"));
		}
	}
}
