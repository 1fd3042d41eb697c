/*
 * Reads TableConfig through TestSupport.dao for small annotated classes and checks the mapping:
 * table and column names, primary and policy fields, converters, and the two cases that yield no
 * mapping or an error.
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

import org.junit.Test;

import jallalor.framework.dao.annotation.JallalorColumn;
import jallalor.framework.dao.annotation.JallalorPolicy;
import jallalor.framework.dao.annotation.JallalorPrimary;
import jallalor.framework.dao.annotation.JallalorTable;
import jallalor.framework.dao.config.TableConfig;
import jallalor.framework.dao.convert.BinaryColumnConvert;
import jallalor.framework.dao.convert.EnumConvert;
import jallalor.test.Status;
import jallalor.test.TestSupport;

/** DomainDaoSupport.initConfig: the mapping read from the annotations. */
public class MappingTest {

	/**
	 * columnNameUnderScore applies to every column, including an alias: labelText becomes
	 * label_text.
	 */
	@JallalorTable(alias = "m_item", columnNameUnderScore = true)
	static class Item {
		/**
		 * Static fields are not mapped, and neither is the ignore=true field below.
		 */
		static final String CONSTANT = "x";
		@JallalorPrimary(nativeAutoIncr = false)
		long itemId;
		/**
		 * modBase 8 makes owner_id the policy column instead of the primary key.
		 */
		@JallalorPolicy(modBase = 8)
		long ownerId;
		@JallalorColumn(alias = "labelText")
		String title;
		@JallalorColumn(ignore = true)
		String skipped;
		/**
		 * Has no annotation, yet as an enum it gets EnumConvert.
		 */
		Status status;
		@JallalorColumn(converter = BinaryColumnConvert.class)
		HashMap<String, String> data;
	}

	/**
	 * No alias and no underscore flag: the table name is the class name Plain, and only fullName
	 * is converted to underscores.
	 */
	@JallalorTable
	static class Plain {
		long id;
		@JallalorColumn(nameUnderScore = true)
		String fullName;
	}

	@JallalorTable
	static class TwoIds {
		long id;
		/**
		 * id and ID both count as the id field, so building the config throws
		 * IllegalArgumentException.
		 */
		long ID;
	}

	static class NoTable {
		long id;
	}

	private static <T> TableConfig<T> config(Class<T> clazz) {
		return TestSupport.dao(clazz).getTableConfig();
	}

	@Test
	public void mapsAnnotatedFields() {
		TableConfig<Item> c = config(Item.class);
		assertEquals("m_item", c.getTableName());
		assertEquals("item_id", c.getFieldColumnMap().get("itemId"));
		assertEquals("label_text", c.getFieldColumnMap().get("title"));
		assertFalse(c.getFieldColumnMap().containsKey("skipped"));
		assertFalse(c.getFieldColumnMap().containsKey("CONSTANT"));
		assertEquals(Collections.singletonList("itemId"), c.getPrimaryFields());
		assertFalse(c.getPrimaryFieldNativeAutoIncrMap().get("itemId"));
		assertEquals(Collections.singletonList("owner_id"), c.getPolicyColumns());
		assertEquals(Integer.valueOf(8), c.getPolicyFieldModBaseMap().get("ownerId"));
		assertTrue(c.getConvertByField("status") instanceof EnumConvert);
		assertTrue(c.getConvertByColumn("data") instanceof BinaryColumnConvert);
		assertNull(c.getConvertByField("title"));
	}

	@Test
	public void idFieldIsTheDefaultPrimary() {
		TableConfig<Plain> c = config(Plain.class);
		assertEquals("Plain", c.getTableName());
		assertEquals(Arrays.asList("id"), c.getPrimaryFields());
		assertTrue(c.getPrimaryFieldNativeAutoIncrMap().get("id"));
		assertEquals(c.getPrimaryFields(), c.getPolicyFields());
		assertEquals("full_name", c.getFieldColumnMap().get("fullName"));
	}

	@Test
	public void twoIdFieldsOrNoTable() {
		try {
			config(TwoIds.class);
			fail("two id fields must be rejected");
		} catch (IllegalArgumentException expected) {
		}
		assertNull(config(NoTable.class));
	}
}
