/*
 * Maps query result rows, given as maps from column name to value, onto new objects, strings or
 * numbers, and builds SQL text with ? placeholders for select, insert, upsert, update, counter,
 * delete and order/limit clauses. toList and toObject create each result through its no-arg
 * constructor, match columns case-insensitively through a lowercase-to-actual key map, pass values
 * through an optional IColumnConvert and hand them to BaseUtils.setProperty. The SQL builders
 * append table names, columns and condition text exactly as given, so callers bind values in
 * placeholder order. A static initializer fills a column-type map from a classpath resource when
 * the class loads, and toDataType reads that map.
 */
package jallalor.framework.dao.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.springframework.util.Assert;
import org.springframework.util.NumberUtils;

import jallalor.framework.dao.convert.IColumnConvert;
import jallalor.framework.dao.exception.CommonDomainDataAccessException;
import jallalor.libs.util.ResourceUtil;

public class DBUtils extends SqlUtils {

	/**
	 * Holds one converter instance per converter class, shared by every caller and created on
	 * first request.
	 */
	private static Map<Class<? extends IColumnConvert>, IColumnConvert> convertMap = new ConcurrentHashMap<Class<? extends IColumnConvert>, IColumnConvert>();
	
	/**
	 * Creates the converter through its public no-arg constructor and wraps any creation failure
	 * in an IllegalArgumentException.
	 */
	public static IColumnConvert loadConvertByClazz(Class<? extends IColumnConvert> convertClazz) {
		IColumnConvert convert = convertMap.get(convertClazz);
		if(convert == null) {
			try {
				convert = convertClazz.newInstance();
			} catch (Exception e) {
				throw new IllegalArgumentException("load convert by clazz exception!", e);
			}
			convertMap.put(convertClazz, convert);
		}
		return convert;
	}
	
	/**
	 * Accepts at most one row: returns null for a null or empty list, throws for two or more rows,
	 * and otherwise maps the single row.
	 */
	public static <T> T toObject(List<Map<String, Object>> rsList, Class<T> metaClass, Map<String, String> fieldColumnMap, Map<String, IColumnConvert> fieldConvertMap) {
		Assert.isTrue(!metaClass.isPrimitive(), "meta class can't be primitive");
		
		if(rsList == null || rsList.isEmpty()) {
			return null;
		}
		
		if(rsList.size() != 1) {
			throw new CommonDomainDataAccessException("getObject incorrect result size: expected 1"
					+ ", actual " + rsList.size());
		}
		return toObject(rsList.get(0), metaClass, fieldColumnMap, fieldConvertMap);
	}
	
	/**
	 * Returns null for a null or empty row. If the target is String or any Number subclass, the
	 * row must hold exactly one column. Any exception thrown while creating or filling a bean,
	 * including from setProperty, is rethrown as CommonDomainDataAccessException.
	 */
	public static <T> T toObject(Map<String, Object> rs, Class<T> metaClass, Map<String, String> fieldColumnMap, Map<String, IColumnConvert> fieldConvertMap) {
		Assert.isTrue(!metaClass.isPrimitive(), "meta class can't be primitive");

		if(rs == null || rs.size() == 0) {
			return null;
		}
		
		// Integer.class counts as a single value because Number is assignable from it.
		// Object.class does not, so it gets bean mapping.
		boolean singleValue = String.class.equals(metaClass) || Number.class.isAssignableFrom(metaClass);
		if(singleValue) {
			return toStringOrNumber(rs, metaClass);
		} else {
			try {
				T t = metaClass.newInstance();
				Map<String, String> columnCaseMap = getColumnCaseMap(rs);
				fillObject(rs, t, columnCaseMap, fieldColumnMap, fieldConvertMap);
				return t;
			} catch (Exception e) {
				throw new CommonDomainDataAccessException("to Object exception!", e);
			}
		}
	}
	
	/**
	 * Never returns null. A null or empty input gives an empty mutable list.
	 */
	public static <T> List<T> toList(List<Map<String, Object>> rsList, Class<T> metaClass, Map<String, String> fieldColumnMap, Map<String, IColumnConvert> fieldConvertMap) {
		Assert.isTrue(!metaClass.isPrimitive(), "meta class can't be primitive");

		List<T> resultList = new ArrayList<T>();
		if(rsList == null || rsList.isEmpty()) {
			return resultList;
		}
		boolean singleValue = String.class.equals(metaClass) || Number.class.isAssignableFrom(metaClass);
		Map<String, String> columnCaseMap = null;
		for(Map<String, Object> rs : rsList) {
			if(singleValue) {
				resultList.add(toStringOrNumber(rs, metaClass));
			} else {
				try {
					T t = metaClass.newInstance();
					// The case map is built from the first row only and reused for later rows, so
					// all rows are assumed to carry the same column keys.
					if(columnCaseMap == null) {
						columnCaseMap = getColumnCaseMap(rs);
					}
					fillObject(rs, t, columnCaseMap, fieldColumnMap, fieldConvertMap);
					resultList.add(t);
				} catch (Exception e) {
					throw new CommonDomainDataAccessException("to Object exception!", e);
				}
			}
		}
		return resultList;
	}
	
	/**
	 * Asserts that the row has exactly one column and converts that column's value.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T toStringOrNumber(Map<String, Object> rs, Class<T> metaClass) {
		Assert.isTrue(rs.size() == 1);
		Object value = rs.values().toArray()[0];
		if(String.class.equals(metaClass)) {
			return (T)value.toString();
		} else {
			return (T) toNumber(value, (Class<? extends Number>)metaClass);
		}
	}
	
	/**
	 * Asserts that the value and class are non-null, then applies the same String-or-Number
	 * conversion as the row overload.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T toStringOrNumber(Object value, Class<T> metaClass) {
		Assert.isTrue(value != null && metaClass != null);
		if(String.class.equals(metaClass)) {
			return (T)value.toString();
		} else {
			return (T) toNumber(value, (Class<? extends Number>)metaClass);
		}
	}
	
	/**
	 * Numbers are converted with Spring's NumberUtils, for example Long 5 becomes Integer 5, and a
	 * value that overflows the target class makes it throw. Any other value is parsed from its
	 * toString form, so "42" becomes Integer 42.
	 */
	@SuppressWarnings("unchecked")
	private static Number toNumber(Object value, Class<? extends Number> metaClass) {
		if(value instanceof Number) {
			return NumberUtils.convertNumberToTargetClass((Number)value, metaClass);
		} else {
			return NumberUtils.parseNumber(value.toString(), metaClass);
		}
	}
	
	/**
	 * Walks fieldColumnMap from field name to column name. It finds the actual row key through the
	 * lowercased column name, so "USER_ID" matches the row key "user_id". Columns absent from the
	 * row leave the field untouched, but a column present with a null value still sets the field
	 * to null. Converters are looked up by field name, not by column.
	 */
	private static void fillObject(Map<String, Object> rs, Object obj, Map<String, String> columnCaseMap, Map<String, String> fieldColumnMap, Map<String, IColumnConvert> fieldConvertMap) {
		Set<Map.Entry<String, String>> fieldColumnSet = fieldColumnMap.entrySet();
		for(Map.Entry<String, String> fieldColumn : fieldColumnSet) {
			String column = columnCaseMap.get(fieldColumn.getValue().toLowerCase());
			if(column != null) {
				Object value = rs.get(column);
				if(fieldConvertMap != null) {
					IColumnConvert convert = fieldConvertMap.get(fieldColumn.getKey());
					if(convert != null) {
						value = convert.unmarshal(value);
					}
				}
				BaseUtils.setProperty(obj, fieldColumn.getKey(), value);
			}
		}
	}
	
	/**
	 * 获得column的字符大小写映射关系
	 * @param rs
	 * @return
	 */
	private static Map<String, String> getColumnCaseMap(Map<String, Object> rs) {
		// If two keys differ only in case, the one iterated last wins.
		Set<String> keySet = rs.keySet();
		Map<String, String> columnCaseMap = new HashMap<String, String>();
		for(String key : keySet) {
			columnCaseMap.put(key.toLowerCase(), key);
		}
		return columnCaseMap;
	}
	
	/**
	 * A null or empty columns array selects *. Example: ("user", {"id","name"}, "id = ?", "limit
	 * 1") gives "select id,name from user where id = ? limit 1". A null conditionSql or
	 * orderLimitSql is left out.
	 */
	public static String prepareSelectSql(String tableName, String[] columns, String conditionSql, String orderLimitSql) {
		StringBuilder sb = new StringBuilder();
		sb.append("select ");
		if(ArrayUtils.isEmpty(columns)) {
			sb.append("*");
		} else {
			prepareConditionSql(sb, columns, null, ",");
		}
		sb.append(" from ");
		sb.append(tableName);
		if(conditionSql != null) {
			sb.append(" where ");
			sb.append(conditionSql);
		}
		if(orderLimitSql != null) {
			sb.append(" ");
			sb.append(orderLimitSql);
		}
		return sb.toString();
	}
	
	/**
	 * Each id column becomes "col = ?" joined by " and ". Assert.notEmpty rejects null or empty
	 * ids.
	 */
	public static String prepareSelectSql(String tableName, String[] columns, String[] ids) {
		Assert.notEmpty(ids);
		StringBuilder sb = new StringBuilder();
		sb.append("select ");
		if(ArrayUtils.isEmpty(columns)) {
			sb.append("*");
		} else {
			prepareConditionSql(sb, columns, null, ",");
		}
		sb.append(" from ");
		sb.append(tableName);
		sb.append(" where ");
		prepareConditionSql(sb, ids, " = ?", " and ");
		return sb.toString();
	}
	
	/**
	 * Repeats conditionSql repeatCount times joined by "or" and appends it after baseCondition, so
	 * one statement can match several key sets.
	 */
	public static String prepareRepeatSelectSql(String tableName, String[] columns, String baseCondition, String conditionSql, int repeatCount) {
		return prepareSelectSql(tableName, columns, prepareConditionRepeat(baseCondition, conditionSql, repeatCount), null);
	}
	
	public static String prepareRepeatSelectSql(String tableName, String[] columns, String conditionSql, int repeatCount) {
		return prepareSelectSql(tableName, columns, prepareConditionRepeat(conditionSql, repeatCount), null);
	}
	
	/**
	 * Example: ids {a,b} with 2 repeats gives "where ( a = ? and b = ? ) or ( a = ? and b = ? )".
	 * The caller binds ids.length times repeatCount values in that order.
	 */
	public static String prepareRepeatSelectSql(String tableName, String[] columns, String[] ids, int repeatCount) {
		Assert.notEmpty(ids);
		return prepareRepeatSelectSql(tableName, columns, prepareConditionSql(ids, " = ?", " and "), repeatCount);
	}
	
	/**
	 * Emits one ? per column, for example "insert into t (a,b) values (?,?)".
	 */
	public static String prepareInsertSql(String tableName, String[] columns) {
		int len = columns.length;
		StringBuilder sb = new StringBuilder();
		sb.append("insert into ");
		sb.append(tableName);
		sb.append(" (");
		prepareConditionSql(sb, columns, null, ",");
		sb.append(") values (");
		for(int i = 0; i < len; i++) {
			if(i > 0) {
				sb.append(",");
			}
			sb.append("?");
		}
		sb.append(")");
		return sb.toString();
	}
	
	/**
	 * Update columns are rendered as "c = ?" joined by commas. Callers bind the insert values
	 * first, then the update values.
	 */
	public static String prepareInsertOrUpdateSql(String tableName, String[] columns, String[] updateColumns) {
		return prepareInsertOrUpdateSql(tableName, columns, prepareConditionSql(updateColumns, " = ?", ","));
	}
	
	/**
	 * Uses MySQL's "on duplicate key update" form and appends updateSql as given.
	 */
	public static String prepareInsertOrUpdateSql(String tableName, String[] columns, String updateSql) {
		int len = columns.length;
		StringBuilder sb = new StringBuilder();
		sb.append("insert into ");
		sb.append(tableName);
		sb.append(" (");
		prepareConditionSql(sb, columns, null, ",");
		sb.append(") values (");
		for(int i = 0; i < len; i++) {
			if(i > 0) {
				sb.append(",");
			}
			sb.append("?");
		}
		sb.append(")");
		sb.append(" on duplicate key update ");
		sb.append(updateSql);
		return sb.toString();
	}
	
	public static String prepareSumSql(String column, String tableName, String conditionSql) {
		StringBuilder sb = new StringBuilder();
		sb.append("select sum(");
		sb.append(column);
		sb.append(") from ");
		sb.append(tableName);
		if(conditionSql != null) {
			sb.append(" where ");
			sb.append(conditionSql);
		}
		return sb.toString();
	}

	public static String prepareCountSql(String tableName, String conditionSql) {
		StringBuilder sb = new StringBuilder();
		sb.append("select count(*) from ");
		sb.append(tableName);
		if(conditionSql != null) {
			sb.append(" where ");
			sb.append(conditionSql);
		}
		return sb.toString();
	}
	
	public static String prepareCountSql(String tableName, String[] ids) {
		StringBuilder sb = new StringBuilder();
		sb.append("select count(*) from ");
		sb.append(tableName);
		sb.append(" where ");
		prepareConditionSql(sb, ids, " = ?", " and ");
		return sb.toString();
	}
	
	/**
	 * Example: columns {a,b} with "id = ?" gives "update t set a = ?,b = ? where id = ?". The set
	 * values are bound before the condition values.
	 */
	public static String prepareUpdateSql(String tableName, String[] columns, String conditionSql) {
		StringBuilder sb = new StringBuilder();
		sb.append("update ");
		sb.append(tableName);
		sb.append(" set ");
		prepareConditionSql(sb, columns, " = ?", ",");
		if(conditionSql != null) {
			sb.append(" where ");
			sb.append(conditionSql);
		}
		return sb.toString();
	}
	
	public static String prepareUpdateSql(String tableName, String[] columns, String[] ids) {
		Assert.notEmpty(ids);
		StringBuilder sb = new StringBuilder();
		sb.append("update ");
		sb.append(tableName);
		sb.append(" set ");
		prepareConditionSql(sb, columns, " = ?", ",");
		sb.append(" where ");
		prepareConditionSql(sb, ids, " = ?", " and ");
		return sb.toString();
	}
	
	public static String prepareRepeatUpdateSql(String tableName, String[] columns, String baseCondition, String conditionSql, int repeatCount) {
		return prepareUpdateSql(tableName, columns, prepareConditionRepeat(baseCondition, conditionSql, repeatCount));
	}
	
	public static String prepareRepeatUpdateSql(String tableName, String[] columns, String conditionSql, int repeatCount) {
		return prepareUpdateSql(tableName, columns, prepareConditionRepeat(conditionSql, repeatCount));
	}
	
	public static String prepareRepeatUpdateSql(String tableName, String[] columns, String[] ids, int repeatCount) {
		Assert.notEmpty(ids);
		return prepareRepeatUpdateSql(tableName, columns, prepareConditionSql(ids, " = ?", " and "), repeatCount);
	}
	
	/**
	 * Each column becomes "c = c + ?" or "c = c - ?", and the bound value is the delta.
	 */
	public static String prepareIncrCountSql(String tableName, String[] columns, boolean isIncr, String conditionSql) {
		StringBuilder sb = new StringBuilder();
		prepareIncrSqlInner(sb, tableName, columns, isIncr);
		if(conditionSql != null) {
			sb.append(" where ");
			sb.append(conditionSql);
		}
		return sb.toString();
	}
	
	public static String prepareIncrCountSql(String tableName, String[] columns, boolean isIncr, String[] ids) {
		Assert.notEmpty(ids);
		StringBuilder sb = new StringBuilder();
		prepareIncrSqlInner(sb, tableName, columns, isIncr);
		sb.append(" where ");
		prepareConditionSql(sb, ids, " = ?", " and ");
		return sb.toString();
	}
	
	/**
	 * Example: columns {hits} with isIncr false gives "update t set hits = hits - ?".
	 */
	private static void prepareIncrSqlInner(StringBuilder sb, String tableName, String[] columns, boolean isIncr) {
		sb.append("update ");
		sb.append(tableName);
		sb.append(" set ");
		int len = columns.length;
		for(int i = 0; i < len; i++) {
			if(i > 0) {
				sb.append(",");
			}
			sb.append(columns[i]);
			sb.append(" = ");
			sb.append(columns[i]);
			if(isIncr) {
				sb.append(" + ?");
			} else {
				sb.append(" - ?");
			}
		}
	}
	
	/**
	 * Adds one "c >= ?" guard per check column after any condition, using "and" if a condition
	 * exists and "where" otherwise. Example: columns {stock}, checks {stock}, false, "id = ?"
	 * gives "update t set stock = stock - ? where id = ? and stock >= ?", bound as delta, id,
	 * bound.
	 */
	public static String prepareIncrUnsignedCountSql(String tableName, String[] columns, String[] checkColumns, boolean isIncr, String conditionSql) {
		StringBuilder sb = new StringBuilder();
		prepareIncrSqlInner(sb, tableName, columns, isIncr);
		boolean hasCond = false;
		if(conditionSql != null) {
			sb.append(" where ");
			sb.append(conditionSql);
			hasCond = true;
		}
		if(!ArrayUtils.isEmpty(checkColumns)) {
			sb.append(hasCond ? " and ": " where ");
			prepareConditionSql(sb, checkColumns, " >= ?", " and ");
		}
		return sb.toString();
	}
	
	/**
	 * The id condition always opens the where clause, so the check guards always follow with " and
	 * ".
	 */
	public static String prepareIncrUnsignedCountSql(String tableName, String[] columns, String[] checkColumns, boolean isIncr, String[] ids) {
		Assert.notEmpty(ids);
		StringBuilder sb = new StringBuilder();
		prepareIncrSqlInner(sb, tableName, columns, isIncr);
		sb.append(" where ");
		prepareConditionSql(sb, ids, " = ?", " and ");
		if(!ArrayUtils.isEmpty(checkColumns)) {
			sb.append(" and ");
			prepareConditionSql(sb, checkColumns, " >= ?", " and ");
		}
		return sb.toString();
	}
	
	/**
	 * A null conditionSql yields a delete with no where clause, which matches every row.
	 */
	public static String prepareDeleteSql(String tableName, String conditionSql) {
		StringBuilder sb = new StringBuilder();
		sb.append("delete from ");
		sb.append(tableName);
		if(conditionSql != null) {
			sb.append(" where ");
			sb.append(conditionSql);
		}
		return sb.toString();
	}
	
	public static String prepareDeleteSql(String tableName, String[] ids) {
		Assert.notEmpty(ids);
		StringBuilder sb = new StringBuilder();
		sb.append("delete from ");
		sb.append(tableName);
		sb.append(" where ");
		prepareConditionSql(sb, ids, " = ?", " and ");
		return sb.toString();
	}
	
	public static String prepareRepeatDeleteSql(String tableName, String baseCondition, String conditionSql, int repeatCount) {
		return prepareDeleteSql(tableName, prepareConditionRepeat(baseCondition, conditionSql, repeatCount));
	}
	
	public static String prepareRepeatDeleteSql(String tableName, String conditionSql, int repeatCount) {
		return prepareDeleteSql(tableName, prepareConditionRepeat(conditionSql, repeatCount));
	}
	
	public static String prepareRepeatDeleteSql(String tableName, String[] ids, int repeatCount) {
		Assert.notEmpty(ids);
		return prepareRepeatDeleteSql(tableName, prepareConditionSql(ids, " = ?", " and "), repeatCount);
	}
	
	/**
	 * A null orderColumn skips ordering, and a limit or offset of zero or less is left out.
	 * Example: ("ctime", false, 10, 20) appends " order by ctime DESC limit 10 offset 20". Each
	 * part starts with a space so it can follow other SQL directly.
	 */
	public static void prepareOrderLimitSql(StringBuilder sb, String orderColumn, boolean orderAsc,  int limit,  long offset) {
		if(orderColumn != null) {
			sb.append(" order by " + orderColumn);
			if(orderAsc) {
				sb.append(" ASC");
			} else {
				sb.append(" DESC");
			}
		}
		if(limit > 0) {
			sb.append(" limit " + limit);
		}
		
		if(offset > 0) {
			sb.append(" offset " + offset);
		}
	}
	
	public static String prepareOrderLimitSql(String orderColumn, boolean orderAsc,  int limit,  long offset) {
		StringBuilder sb = new StringBuilder();
		prepareOrderLimitSql(sb, orderColumn, orderAsc, limit, offset);
		return sb.toString();
	}
	
	public static String prepareAndSql(String[] columns) {
		return prepareConditionSql(columns, " = ?", " and ");
	}
	
	public static String prepareOrSql(String[] columns) {
		return prepareConditionSql(columns, " = ?", " or ");
	}
	
	/**
	 * The cast picks the (String, String, int) overload, because a bare null would also fit the
	 * StringBuilder overload and the call would not compile.
	 */
	public static String prepareConditionRepeat(String condition, int count) {
		return prepareConditionRepeat((String)null, condition, count);
	}
	
	public static void prepareConditionRepeat(StringBuilder sb, String condition, int count) {
		prepareConditionRepeat(sb, null, condition, count);
	}
	
	public static String prepareConditionRepeat(String baseCondition, String condition, int count) {
		StringBuilder sb = new StringBuilder();
		prepareConditionRepeat(sb, baseCondition, condition, count);
		return sb.toString();
	}
	
	/**
	 * Example: base "status = 1", condition "id = ?", count 2 gives "status = 1 and (( id = ? ) or
	 * ( id = ? ))". Without a base there are no outer parentheses. A count of zero puts nothing
	 * between the base's parentheses.
	 */
	public static void prepareConditionRepeat(StringBuilder sb, String baseCondition, String condition, int count) {
		if(baseCondition != null) {
			sb.append(baseCondition);
			sb.append(" and (");
		}
		for(int i = 0; i < count; i++) {
			sb.append("( ");
			sb.append(condition);
			sb.append(" )");
			// "or" goes only between repeats, never after the last one.
			if(i != count - 1) {
				sb.append(" or ");
			}
		}
		if(baseCondition != null) {
			sb.append(")");
		}
	}
	
	public static String prepareConditionSql(String[] columns, String extra, String join) {
		StringBuilder sb = new StringBuilder();
		prepareConditionSql(sb, columns, extra, join);
		return sb.toString();
	}
	
	/**
	 * Appends extra after every column and join between columns. Example: ({a,b}, " = ?", ",")
	 * gives "a = ?,b = ?", and a null extra gives a plain "a,b". An empty array appends nothing.
	 */
	public static void prepareConditionSql(StringBuilder sb, String[] columns, String extra, String join) {
		int len = columns.length;
		for(int i = 0; i < len; i++) {
			if(i > 0) {
				sb.append(join);
			}
			sb.append(columns[i]);
			if(extra != null) {
				sb.append(extra);
			}
		}
	}
	
	/**
	 * 获取数据库表名，原始表名，利用"_" 切分为分表和原始表名；原始表名为切分后前面不变的一部分 目前该方法不考虑原型分表的逻辑
	 *
	 * @param sql
	 * @return
	 */
	public static ImmutablePair<String, String> getTableNameFromSql(String sql) {
		// Lowercases the whole statement before matching, so the names returned are lowercase.
		Preconditions.checkArgument(StringUtils.isNotBlank(sql));
		sql = sql.toLowerCase();
		String tableName = "";
		String originTableName = "";

		int tableNameIndex = 0;
		// StringUtils.split already merges runs of spaces. The loop below drops tokens that
		// contain only other whitespace, such as tabs.
		String[] sqlSplit = StringUtils.split(sql, " ");
		List<String> listSql = new ArrayList<String>(Arrays.asList(sqlSplit));
		final Iterator<String> iterator = listSql.iterator();
		while (iterator.hasNext()) {
			if (StringUtils.isBlank(iterator.next())) {
				iterator.remove();
			}
		}
		// For an insert the name is the token after the INTO token, for an update it is the second
		// token, and otherwise it is the token after the FROM token. If no such token exists, the
		// index runs past the list and get throws IndexOutOfBoundsException.
		String begin = listSql.get(0);
		if (Constant.INSERT.equals(begin)) {
			for (; tableNameIndex < listSql.size(); tableNameIndex++) {
				if (Constant.INTO.equals(listSql.get(tableNameIndex))) {
					tableNameIndex++;
					break;
				}
			}
		} else if (Constant.UPDATE.equals(begin)) {
			tableNameIndex = 1;
		} else {
			for (; tableNameIndex < listSql.size(); tableNameIndex++) {
				if (Constant.FROM.equals(listSql.get(tableNameIndex))) {
					tableNameIndex++;
					break;
				}
			}
		}

		tableName = listSql.get(tableNameIndex);
		// Cuts at the last underscore, so "order_item_03" gives ("order_item_03", "order_item")
		// and "user" gives ("user", "user").
		int index = tableName.lastIndexOf("_");
		if (index < 0) {
			originTableName = tableName;
		} else {
			originTableName = tableName.substring(0, index);
		}
		return ImmutablePair.of(tableName, originTableName);
	}
	
	/**
	 * Declared above the static block because static initializers run in textual order, and the
	 * map must exist before initColumnDataTypeMap fills it.
	 */
	private static final Map<String, String> COLUMN_DATA_TYPE_MAP = Maps.newHashMap();

	static {
		initColumnDataTypeMap();
	}

	/**
	 * 初始化一个列类型与java类型的对应map，方便代码操作
	 *
	 */
	private static void initColumnDataTypeMap() {
		try {
			// Lines are tab-separated. Blank lines and lines starting with "#" are skipped. Field
			// 0, lowercased, is the key, and field 3 is the Java type. An IOException is printed
			// and swallowed, which leaves the map empty and makes toDataType return null.
			List<String> lines = ResourceUtil.readLines("mysql_java_data_type_map", DBUtils.class.getClassLoader());
			for (String line : lines) {
				if (StringUtils.isBlank(line) || line.startsWith("#")) {
					continue;
				}
				// A line with fewer than four fields throws ArrayIndexOutOfBoundsException. That
				// exception is not caught here, so class initialization fails.
				String[] fields = StringUtils.split(line, "\t");
				final String columnType = fields[0].toLowerCase();
				String dataType = fields[3];
				int index = dataType.lastIndexOf(".");
				// Keeps only the simple class name, so "java.lang.Long" becomes "Long". A value
				// with no dot is kept whole.
				if (index > 0) {
					index = index + 1;
					dataType = dataType.substring(index);
				}
				COLUMN_DATA_TYPE_MAP.put(columnType, dataType);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解析 表字段类型对应javar中的对象
	 *
	 * @param columnType
	 * @return
	 */
	public static String toDataType(String columnType) {
		// A blank input returns "". Any size suffix is stripped and the result lowercased, so
		// "VARCHAR(64)" looks up "varchar". Unknown types return null.
		if (StringUtils.isBlank(columnType)) {
			return "";
		}
		int index = columnType.indexOf("(");
		if (index > 0) {
			columnType = columnType.substring(0, index);
		}
		return COLUMN_DATA_TYPE_MAP.get(columnType.toLowerCase());
	}
	/**
	 * Group 1 captures the word characters and backticks before a run of =, > or < that is
	 * followed by ?. "`age` >= ?" therefore captures "`age` ". Conditions with literals, LIKE or
	 * IN are not matched.
	 */
	public static Pattern SQL_CONDITION_PATTERN = Pattern.compile("( *[\\w`]+ *)[=><]+( *\\? *)");

	/**
	 * 解析select 语句中得where条件，返回列条件的数组
	 *
	 * @param where
	 * @return
	 */
	public static String[] parseConditionColumnsFromSql(String where) {
		// Example: "a = ? and `b` > ?" gives {"a", "b"}. A backticked name has its first and last
		// characters removed before trimming.
		Preconditions.checkArgument(StringUtils.isNotBlank(where));
		List<String> result = Lists.newArrayList();
		Matcher matcher = SQL_CONDITION_PATTERN.matcher(where);
		while (matcher.find()) {
			String column = matcher.group(1).trim();
			if (column.startsWith("`")) {
				column = column.substring(1, column.length() - 1).trim();
			}
			result.add(column);
		}
		return result.toArray(new String[0]);
	}
	
}
