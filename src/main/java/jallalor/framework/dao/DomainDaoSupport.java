/*
 * Maps a domain class, marked with the JallalorTable annotation, onto a database table and offers
 * insert, update, delete and select over SQL, plus pass-through helpers for a cache. initConfig
 * must run first. It reads the class's fields and annotations into one TableConfig, and every
 * annotation-driven method reads that shared state. Before building a statement, each of those
 * methods asks partitionForTableAndDatabase for a table name, passing a sample object built from
 * the values at hand. The raw-SQL methods, the IBeanBuiler methods and the cache methods skip the
 * mapping and call the SQL or cache templet directly.
 */
package jallalor.framework.dao;

import com.google.common.base.CaseFormat;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

import jallalor.framework.dao.annotation.JallalorColumn;
import jallalor.framework.dao.annotation.JallalorPolicy;
import jallalor.framework.dao.annotation.JallalorPrimary;
import jallalor.framework.dao.annotation.JallalorTable;
import jallalor.framework.dao.builder.BeanBuilderUtil;
import jallalor.framework.dao.builder.CachekeyBuilderUtil;
import jallalor.framework.dao.builder.IBeanBuiler;
import jallalor.framework.dao.builder.SqlBuilderUtil;
import jallalor.framework.dao.config.TableConfig;
import jallalor.framework.dao.convert.EmptyColumnConvert;
import jallalor.framework.dao.convert.EnumConvert;
import jallalor.framework.dao.convert.IColumnConvert;
import jallalor.framework.dao.exception.DomainDataException;
import jallalor.framework.dao.partition.IPartitionPolicy;
import jallalor.framework.dao.templet.sql.DBResource;
import jallalor.framework.dao.util.IDGenStrategy;
import jallalor.framework.dao.util.ReflectionUtils;

/**
 * @param <DomainObject>
 */
@Scope("prototype")
@Component("domainDaoSupport")
public class DomainDaoSupport<DomainObject> extends AbstractSqlDaoBase<DomainObject> {
	
	/**
	 * Instance logger. With prototype scope, each DAO instance gets its own.
	 */
	Logger logger = Logger.getLogger(DomainDaoSupport.class);
	
	/**
	 * Builds the table mapping from the class's JallalorTable annotation. Without that annotation
	 * tableConfig stays null, and every annotation-driven method then fails its Assert.notNull, so
	 * only the methods taking an IBeanBuiler or raw SQL still work.
	 */
	public void initConfig(Class<DomainObject> domainClazz) {
		
		// Stored before anything else, so that getDomainClazz can fill the NO_OR_MESSAGE asserts
		// even when the class has no table annotation.
		setDomainClazz(domainClazz);
		
		JallalorTable table = domainClazz.getAnnotation(JallalorTable.class);
		if (table != null) {
			// A blank alias falls back to the class's simple name. For a class named Order with no
			// alias, the table base name is "Order".
			String tableName = table.alias();
			if (StringUtils.isBlank(tableName)) {
				tableName = domainClazz.getSimpleName();
			}
			
			IPartitionPolicy tablePartitionPolicy = null;
			// Both partition policy classes are created through their no-arg constructors. If
			// either fails, initConfig throws IllegalArgumentException and tableConfig is left
			// unchanged.
			try {
				tablePartitionPolicy = table.tablePartitionPolicy().newInstance();
			} catch (Exception e) {
				throw new IllegalArgumentException("instance tablePartitionPolicy by clazz exception!",e);
			}
			
			IPartitionPolicy databasePartitionPolicy = null;
			try {
				databasePartitionPolicy = table.databasePartitionPolicy().newInstance();
			} catch (Exception e) {
				throw new IllegalArgumentException("instance databasePartitionPolicy by clazz exception!",e);
			}
			
			// Table-wide switch. When true, every mapped column name is converted from lower camel
			// case to lower underscore, whatever each field's own annotation says.
			boolean columnNameUnderScore = table.columnNameUnderScore();
			// All of these maps are keyed by Java field name, not column name.
			Map<String, String> fieldColumnMap = new HashMap<String, String>();
			Map<String, Class<?>> fieldClassMap = new HashMap<String, Class<?>>();
			Map<String, IColumnConvert> fieldConvertMap = new HashMap<String, IColumnConvert>();
			Map<String, Boolean> primaryFieldNativeAutoIncrMap = new HashMap<String, Boolean>();
			Map<String, Integer> policyFieldModBaseMap = new HashMap<String, Integer>();
			
			List<String> primaryFields = new ArrayList<String>();
			List<String> policyFields = new ArrayList<String>();
			
			// The recursion flag from the annotation is passed on to ReflectionUtils, which
			// decides whether inherited fields are collected. Field order in this list becomes the
			// order of primaryFields and policyFields.
			List<Field> fields  = ReflectionUtils.getAllDeclaredFields(domainClazz, table.recursion());
			int modifiers = -1;
			JallalorColumn column = null;
			JallalorPrimary primary = null;
			JallalorPolicy policy = null;
			Class<? extends IColumnConvert> convertClazz;
			Field idField = null;
			for (Field field : fields) {
				// Reset on each pass, so a converter chosen for one field never carries over to
				// the next, unannotated field.
				convertClazz = null;
				modifiers = field.getModifiers();
				// final和static的field不保存
				if (Modifier.isFinal(modifiers) || Modifier.isStatic(modifiers)) {
					continue;
				}
				String fieldName = field.getName();
				column = field.getAnnotation(JallalorColumn.class);
				if (column != null) {
					// An ignored field is skipped entirely. It gets no column, no converter, and
					// cannot become the id, primary or policy field.
					if (column.ignore()) {
						continue;
					}
					// The alias is converted as well as the field name. With underscores on, alias
					// "userId" and field name "userId" both map to "user_id".
					String columnValue = StringUtils.defaultIfEmpty(column.alias(), fieldName);
					if (columnNameUnderScore || column.nameUnderScore()) {
						// 驼峰式命名需要转换为下划线
						columnValue = CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, columnValue);
					}
					fieldColumnMap.put(fieldName, columnValue);
					fieldClassMap.put(fieldName, field.getType());
					convertClazz = column.converter();
				} else {
					// A field without JallalorColumn is still mapped. It gets its own name as the
					// column name, or the underscore form when the table flag is set.
					String columnValue = (columnNameUnderScore ? CaseFormat.LOWER_CAMEL.to(
							CaseFormat.LOWER_UNDERSCORE, fieldName) : fieldName);
					fieldColumnMap.put(fieldName, columnValue);
					fieldClassMap.put(fieldName, field.getType());
				}
				
				// 默认enum使用EnumConvert
				if (field.getType().isEnum() && (convertClazz == EmptyColumnConvert.class || convertClazz == null)) {
					convertClazz = EnumConvert.class;
				}
				
				// Each mapped field gets its own converter instance, told the field's Java type.
				// EmptyColumnConvert means no converter is registered.
				if (convertClazz != null && convertClazz != EmptyColumnConvert.class) {
					IColumnConvert columnConvert;
					try {
						columnConvert = convertClazz.newInstance();
					} catch (Exception e) {
						throw new IllegalArgumentException("instance convert by clazz exception!",e);
					}
					
					columnConvert.setColumnType(field.getType());
					fieldConvertMap.put(fieldName, columnConvert);
				}
				
				// The match ignores case, so "id", "Id" and "ID" all count. A class with two such
				// fields is rejected during initConfig.
				if (fieldName.toLowerCase().equals("id")) {
					if (idField != null) {
						throw new IllegalArgumentException("Object + [" + domainClazz.getSimpleName()
						        + "] should not define more than one id field");
					}
					idField = field;
				}
				
				// Primary fields are listed in field visiting order. Key values passed to the
				// by-primary methods are matched to key columns in this order.
				primary = field.getAnnotation(JallalorPrimary.class);
				if (primary != null) {
					primaryFieldNativeAutoIncrMap.put(fieldName, primary.nativeAutoIncr());
					primaryFields.add(fieldName);
				}
				
				// modBase is kept per policy field for TableConfig. Policy fields are listed in
				// field visiting order.
				policy = field.getAnnotation(JallalorPolicy.class);
				if (policy != null) {
					policyFieldModBaseMap.put(fieldName, policy.modBase());
					policyFields.add(fieldName);
				}
			}
			
			// Explicit JallalorPrimary fields take precedence. Only when none exist does the id
			// field become the sole primary key, and it is then marked as natively
			// auto-incremented.
			if (primaryFields.isEmpty() && idField != null) {
				primaryFieldNativeAutoIncrMap.put(idField.getName(), true);
				primaryFields.add(idField.getName());
			}
			
			// The single shared mapping read by every annotation-driven method of this instance.
			tableConfig = new TableConfig<DomainObject>(tableName, primaryFields, policyFields, fieldColumnMap,
			        fieldClassMap, fieldConvertMap, primaryFieldNativeAutoIncrMap, policyFieldModBaseMap,
			        tablePartitionPolicy, databasePartitionPolicy, domainClazz);
			
		} else {
			// Only logged, not thrown. The failure shows up later, when an annotation-driven
			// method asserts tableConfig.
			logger.info("Object [" + domainClazz.getSimpleName() + "] have no OR mapping info");
			tableConfig = null;
		}
	}
	
	/**
	 * Passes the id on as the one primary key value.
	 */
	public boolean deleteById(long id) {
		return deleteByPrimaryKey(id);
	}
	
	/**
	 * One primary value and one policy value, passed as separate arrays so the policy columns join
	 * the delete condition.
	 */
	public boolean deleteById(long id, long policyId) {
		Object[] primary = { id };
		Object[] policy = { policyId };
		return deleteByPrimaryKey(primary, policy);
	}
	
	/**
	 * Stops on error.
	 */
	public List<DomainObject> batchAdd(List<DomainObject> objects) {
		return batchAdd(objects, false);
	}
	
	/**
	 * Passes ignoreError = true to SqlBuilderUtil.buildInsertSql.
	 */
	public List<DomainObject> batchAddIgnoreError(List<DomainObject> objects) {
		return batchAdd(objects, true);
	}
	
	
	/**
	 * Inserts all objects with one batched statement and one parameter row per object. Returns the
	 * same list, with generated ids written into the objects, or null when the batch call reports
	 * failure.
	 */
	public List<DomainObject> batchAdd(List<DomainObject> objects, boolean ignoreError) {
		Assert.notNull(tableConfig, String.format(NO_OR_MESSAGE, getDomainClazz().getSimpleName()));
		
		// An empty list returns an immutable empty list, and no database call is made.
		if (objects.isEmpty()) {
			return Collections.emptyList();
		}
		
		List<String> primaryFields = tableConfig.getPrimaryFields();
		// The table comes from the first object only, so every row is inserted into that object's
		// partition table.
		String tableName = partitionForTableAndDatabase(tableConfig, objects.get(0));
		
		// 有自增需求
		if (primaryFields.size() == 1) {
			// Ids are generated only when there is exactly one primary field and it is long or
			// Long. Composite or non-long keys are inserted with whatever values the objects hold.
			Class<?> primaryClazz = tableConfig.getFieldClassMap().get(primaryFields.get(0));
			if (primaryClazz.equals(long.class) || primaryClazz.equals(Long.class)) {
				for (DomainObject obj : objects) {
					if (getPrimaryKeyGenStrategy(obj, primaryFields).equals(IDGenStrategy.ID_GENERATOR)) {
						// One allocation call is made per object whose strategy asks for the id
						// generator. The ids are drawn from the first object's partition table
						// name, and each allocation uses up the database choice, which is made
						// again for the next allocation or the insert.
						long id = getSqlTemplet().allocateRecordId(tableName);
						setObjectFieldValue(obj, primaryFields.get(0), id);
						partitionForTableAndDatabase(tableConfig, objects.get(0));
					}
				}
			} 
		} 
		
		// One parameter row per object, in getFields order. This has to match the column order of
		// getColumns used in the insert statement.
		List<List<Object>> paras = new ArrayList<List<Object>>();
		for (Object obj : objects) {
			List<Object> ps = new ArrayList<Object>();
			for (String field : tableConfig.getFields()) {
				ps.add(getObjectFieldValue(obj, field));
			}
			paras.add(ps);
		}
		String buildSql = SqlBuilderUtil.buildInsertSql(tableName, tableConfig.getColumns(), ignoreError);
		// Success returns the caller's own list, not a copy.
		if (getSqlTemplet().batchAddRecord(buildSql, paras)) {
			return objects;
		} else {
			logger.error("filed to add objects to " + tableName);
			return null;
		}
	}

	
	/**
	 * Inserts one object at a time through add, one statement each. Results keep the input order,
	 * and an empty input returns an immutable empty list.
	 */
	public List<DomainObject> batchAddIteratorly(List<DomainObject> objects) {
		Assert.notNull(tableConfig, String.format(NO_OR_MESSAGE, getDomainClazz().getSimpleName()));

		if (objects.isEmpty()) {
			return Collections.emptyList();
		}
		
		List<DomainObject> resultList = new ArrayList<DomainObject>();
		for (DomainObject object : objects) {
			resultList.add(add(object));
		}
		
		return resultList;
	}
	
	
	/**
	 * Builds a single multi-row INSERT instead of a JDBC batch. Id allocation and table choice
	 * work as in batchAdd.
	 */
	public List<DomainObject> batchAddSingleSql(List<DomainObject> objects) {
		
		Assert.notNull(tableConfig, String.format(NO_OR_MESSAGE, getDomainClazz().getSimpleName()));
		
		if (objects.isEmpty()) {
			return Collections.emptyList();
		}
		
		List<String> primaryFields = tableConfig.getPrimaryFields();
		String tableName = partitionForTableAndDatabase(tableConfig, objects.get(0));
		
		// 有自增需求
		if (primaryFields.size() == 1) {
			Class<?> primaryClazz = tableConfig.getFieldClassMap().get(primaryFields.get(0));
			if (primaryClazz.equals(long.class) || primaryClazz.equals(Long.class)) {
				for (DomainObject obj : objects) {
					if (getPrimaryKeyGenStrategy(obj, primaryFields).equals(IDGenStrategy.ID_GENERATOR)) {
						long id = getSqlTemplet().allocateRecordId(tableName);
						setObjectFieldValue(obj, primaryFields.get(0), id);
						partitionForTableAndDatabase(tableConfig, objects.get(0));
					}
				}
			} 
		} 
		
		// Flat parameter list, object after object. Two objects with three fields give six
		// parameters: the first object's three, then the second's.
		List<Object> paras = new ArrayList<Object>();
		for (Object obj : objects) {
			for (String field : tableConfig.getFields()) {
				paras.add(getObjectFieldValue(obj, field));
			}
		}

		// buildBatchInsertSql is told the row count so it can emit one placeholder group per
		// object. ignoreError is always false here.
		if (getSqlTemplet().addRecord(SqlBuilderUtil.buildBatchInsertSql(tableName, tableConfig.getColumns(), objects.size(), false), paras)) {
			return objects;
		} else {
			logger.error("filed to add objects to " + tableName);
			return null;
		}
	}

	
	/**
	 * Updates one column by primary key. The key values must match the primary columns in number
	 * and order, and they are bound without running any converter.
	 */
	public boolean updateColumn(String columnName, Object newValue, List<Object> primarysValue) {
		Assert.notNull(tableConfig, String.format(NO_OR_MESSAGE, getDomainClazz().getSimpleName()));
		
		// Without a primary key, nothing is sent to the database. The error is logged and false
		// returned.
		if (!tableConfig.getPrimaryFields().isEmpty()) {
			if (tableConfig.getPrimaryColumns().size() != primarysValue.size()) {
				throw new IllegalArgumentException("primarysValue size must equal with the primarykey's size");
			}
			return updateColumnValue(columnName, newValue, tableConfig.getPrimaryColumns(), primarysValue);
		} else {
			logger.error("can not update object which without the primary key");
			return false;
		}
		
	}
	
	/**
	 * Varargs form. Arrays.asList wraps the values in a fixed-size list.
	 */
	public boolean updateColumn(String columnName, Object newValue, Object... primarysValue) {
		return updateColumn(columnName, newValue, Arrays.asList(primarysValue));
	}
	
	
	/**
	 * Single long key form. The key count check in the list overload still applies.
	 */
	public boolean updateColumn(String columnName, Object newValue, long id) {
		List<Object> primary = new ArrayList<Object>();
		primary.add(id);
		return updateColumn(columnName, newValue, primary);
	}
	
	/*
	 * 
	 * 根据主键更新多个字段值
	 * 
	 */
	public boolean updateColumnValue(String[] columns, Object[] values, Object... ids){
		Assert.notNull(tableConfig);
		Assert.notEmpty(columns);
		Assert.notEmpty(values);
		Assert.isTrue(columns.length == values.length);
		// ids must hold exactly one value per primary column, for example two values for a
		// two-column key.
		Assert.isTrue(tableConfig.getPrimaryColumns().size() == ids.length, "argument length is not equals with primary key length");
		
		// Key values are converted with the primary columns' converters, in primary column order.
		Object[] innerIds = getPrimaryRawValues(ids);
		Object[] innerValues = getRawValuesByColumns(columns, values);
		
		List<String> columnsList = Arrays.asList(columns);
		
		// The partition table is chosen from a sample object that holds only the unconverted
		// primary values, with no policy values.
		String sql = SqlBuilderUtil.buildUpdateSql(partitionForTableAndDatabase(tableConfig, this.newDomainObjectWithPrimaryAndPolicyValues(ids, null)), 
				columnsList, tableConfig.getPrimaryColumns());
		
		// Update values come first and key values after, the same order in which the update
		// columns and key columns are passed to buildUpdateSql. Two columns and one id give
		// [value1, value2, id].
		Object[] params = new Object[innerValues.length + innerIds.length];
		System.arraycopy(innerValues, 0, params, 0, innerValues.length);
		System.arraycopy(innerIds, 0, params, innerValues.length, innerIds.length);
		
		return update(sql, params);
	}
	
	/**
	 * Converts key values using the primary columns in order.
	 */
	private Object[] getPrimaryRawValues(Object ... ids){

		List<String> columns = this.getTableConfig().getPrimaryColumns();
		
		return getRawValuesByColumns(columns.toArray(new String[columns.size()]), ids);
	}
	
	private Object getRawValueByColumn(String column, Object v){

		// A column without a registered converter passes its value through as it is.
		IColumnConvert convert = getTableConfig().getConvertByColumn(column);
		
		return convert == null ? v : convert.marshal(v);
	}
	
	private Object[] getRawValuesByColumns(String[] columns, Object[] vs){
		// A null value array returns null instead of failing.
		if(vs == null) return null;
		
		// The values may span several rows of the given columns, so the count must be a whole
		// multiple. With columns [a, b] and four values, values 0 and 2 use a's converter, and
		// values 1 and 3 use b's.
		Assert.isTrue(vs.length % columns.length == 0);
		
		Object[] rvs = new Object[vs.length];
		for(int i = 0; i < rvs.length; i++){
			rvs[i] = getRawValueByColumn(columns[i % columns.length], vs[i]);
		}
		
		return rvs;
	}

	/**
	 * Wraps the id and policy id into one-element lists for the policy-aware overload.
	 */
	public boolean updateColumn(String columnName, Object newValue, long id, long policyId) {
		List<Object> primary = new ArrayList<Object>();
		primary.add(id);
		List<Object> policy = new ArrayList<Object>();
		policy.add(policyId);
		return updateColumn(columnName, newValue, primary, policy);
	}
	
	public boolean updateColumn(String columnName, Object newValue, List<Object> primarysValue, List<Object> policysValue) {	
		Assert.notNull(tableConfig, String.format(NO_OR_MESSAGE, getDomainClazz().getSimpleName()));
		
		// With no policy fields, policysValue is ignored and only the primary key forms the
		// condition.
		if (tableConfig.getPolicyFields().isEmpty()) {
			return updateColumn(columnName, newValue, primarysValue);
		}
		
		List<Object> paras = new ArrayList<Object>();
		List<String> columns = new ArrayList<String>();
		if (!tableConfig.getPrimaryFields().isEmpty()) {
			if (tableConfig.getPrimaryColumns().size() != primarysValue.size()) {
				throw new IllegalArgumentException("primarysValue's size must equal with the primarykey's size");
			}
			if (tableConfig.getPolicyFields().size() != policysValue.size()) {
				throw new IllegalArgumentException("policysValue's size must equal with the policykey's size");
			}
			
			// Primary values first, then policy values, matching the column list built below. The
			// counts were checked above, so each value lines up with its column.
			paras.addAll(primarysValue);
			paras.addAll(policysValue);
			
			columns.addAll(tableConfig.getPrimaryColumns());
			columns.addAll(tableConfig.getPolicyColumns());
		} else {
			logger.error("can not update object which without the primary key");
			return false;
		}
		
		// Values are bound as given, without column converters.
		return updateColumnValue(columnName, newValue, columns, paras);
	}
	
	
	/**
	 * Sends a single-column update. The new value is the first parameter, followed by the
	 * condition values. The partition table comes from a sample object filled from the condition
	 * columns and values.
	 */
	private boolean updateColumnValue(String columnName, Object newValue, List<String> conditionColumn, List<Object> conditionValue) {

		List<Object> paras = new ArrayList<Object>();
		paras.add(newValue);
		paras.addAll(conditionValue);
		List<String> updateColumns = new ArrayList<String>();
		updateColumns.add(columnName);
		if (getSqlTemplet().updateRecord(SqlBuilderUtil.buildUpdateSql(partitionForTableAndDatabase(tableConfig, 
				newDomainObject(conditionColumn.toArray(new String[0]), conditionValue.toArray())), updateColumns, conditionColumn), paras)) {
			return true;
		} else {
			logger.error("can not update the colum" + columnName);
			return false;
		}
	}

	/**
	 * Updates every object by its key, in one batch against the first object's partition table.
	 * Returns the list on success and null on failure or when there is no primary key.
	 */
	public List<DomainObject> batchUpdate(List<DomainObject> objects) {
		Assert.notNull(tableConfig, String.format(NO_OR_MESSAGE, getDomainClazz().getSimpleName()));
		
		if (objects.isEmpty()) {
			return Collections.emptyList();
		}
		
		if (!tableConfig.getPrimaryFields().isEmpty()) {
			List<List<Object>> parasList = new ArrayList<List<Object>>();
			for (DomainObject obj : objects) {
				List<Object> paras = new ArrayList<Object>();
				// Parameter layout per object: the non-key fields for the SET part, then the
				// primary fields, then the policy fields for the WHERE part.
				for (String field : tableConfig.getNormalFields()) {
					paras.add(getObjectFieldValue(obj, field));
				}
				
				for (String field : tableConfig.getPrimaryFields()) {
					paras.add(getObjectFieldValue(obj, field));
				}
				
				// When the policy fields are exactly the primary fields, they are left out so that
				// no condition is bound twice.
				if (!tableConfig.getPolicyFields().equals(tableConfig.getPrimaryFields())) {
					for (String field : tableConfig.getPolicyFields()) {
						paras.add(getObjectFieldValue(obj, field));
					}
				}
				
				parasList.add(paras);
			}
			// The condition columns follow the same rule as the parameters above, so the
			// placeholder count and the value count agree.
			List<String> conditionColumns = new ArrayList<String>();
			conditionColumns.addAll(tableConfig.getPrimaryColumns());
			if (!tableConfig.getPolicyFields().equals(tableConfig.getPrimaryFields())) {
				conditionColumns.addAll(tableConfig.getPolicyColumns());
			}
			if (getSqlTemplet().batchUpdateRecords(
			        SqlBuilderUtil.buildUpdateSql(partitionForTableAndDatabase(tableConfig, objects.get(0)),
			                tableConfig.getNormalColumns(), conditionColumns), parasList)) {
				return objects;
			} else {
				logger.error("can not update " + getDomainClazz().getSimpleName() + " list");
				return null;
			}
		} else {
			logger.error("can not update object which without the primary key");
			return null;
		}
	}

	
	/**
	 * An empty list counts as success without a database call.
	 */
	public boolean batchDelete(List<DomainObject> objects) {
		Assert.notNull(tableConfig, String.format(NO_OR_MESSAGE, getDomainClazz().getSimpleName()));
		
		if (objects.isEmpty()) {
			return true;
		}
		
		// 仅使用主键删除,没有主键则使用全部字段删除
		if (!tableConfig.getPrimaryFields().isEmpty()) {
			return batchDeleteByPrimaryKey(objects);
		} else {
			// Without a primary key, each row is matched on all mapped columns. Every object
			// contributes getFields().size() values, in column order.
			List<Object> paras = new ArrayList<Object>();
			for (Object obj : objects) {
				for (String field : tableConfig.getFields()) {
					paras.add(getObjectFieldValue(obj, field));
				}
			}
			
			return getSqlTemplet().updateRecord(
			        SqlBuilderUtil.buildBatchDeleteSql(partitionForTableAndDatabase(tableConfig, objects.get(0)),
			                tableConfig.getColumns(), objects.size()), paras);
		}
	}

	
	/**
	 * Deletes all objects in one statement built for objects.size() key groups. Each group holds
	 * the primary values, and the policy values too when they differ from the key.
	 */
	public boolean batchDeleteByPrimaryKey(List<DomainObject> objects) {
		Assert.notNull(tableConfig, String.format(NO_OR_MESSAGE, getDomainClazz().getSimpleName()));

		// Asserted before the empty-list check, so a class without a primary key fails even for an
		// empty list.
		Assert.notEmpty(tableConfig.getPrimaryFields());
		
		if (objects.isEmpty()) {
			return true;
		}
		
		List<Object> paras = new ArrayList<Object>();
		for (Object obj : objects) {
			for (String field : tableConfig.getPrimaryFields()) {
				paras.add(getObjectFieldValue(obj, field));
			}
			// When policy and primary fields are the same list, only the key values are added,
			// matching the condition columns below.
			if (tableConfig.getPolicyFields().equals(tableConfig.getPrimaryFields())) {
				continue;
			}
			
			for (String field : tableConfig.getPolicyFields()) {
				paras.add(getObjectFieldValue(obj, field));
			}
		}
		
		List<String> conditionColumns = new ArrayList<String>();
		conditionColumns.addAll(tableConfig.getPrimaryColumns());
		if (!tableConfig.getPolicyFields().equals(tableConfig.getPrimaryFields())) {
			conditionColumns.addAll(tableConfig.getPolicyColumns());
		}
		
		return getSqlTemplet().updateRecord(
		        SqlBuilderUtil
		                .buildBatchDeleteSql(partitionForTableAndDatabase(tableConfig, objects.get(0)), conditionColumns,
		                        objects.size()), paras);
	}

	
	/**
	 * Fetches primary key values matching conditionSql. Allowed only for a single long or Long
	 * primary key, and fails with an assertion error otherwise.
	 */
	public List<Long> getIds(String conditionSql, Object... paras) {
		Assert.notNull(tableConfig, String.format(NO_OR_MESSAGE, getDomainClazz().getSimpleName()));

		Assert.isTrue(tableConfig.getPrimaryFields().size() == 1, "there's more than one primary keys in "
		        + tableConfig.getDomainClazz().getSimpleName() + ", can not use this method");
		Class<?> primaryFieldClazz = tableConfig.getFieldClassMap().get(tableConfig.getPrimaryFields().get(0));
		Assert.isTrue(primaryFieldClazz.equals(long.class) || primaryFieldClazz.equals(Long.class),
		        "the primary key type of " + tableConfig.getDomainClazz().getSimpleName()
		                + " is neither long or Long, can not use this method");
		
		List<List<Object>> primarys = getPrimarys(conditionSql, paras);
		List<Long> ids = new ArrayList<Long>();
		for (List<Object> obj : primarys) {
			// The cast expects the driver to return each key column value as a Long.
			ids.add((Long) obj.get(0));
		}
		
		return ids;
	}
	
	
	public List<Long> getIds(String conditionSql, int limit, int offset, Object... paras) {
		Assert.notNull(tableConfig, String.format(NO_OR_MESSAGE, getDomainClazz().getSimpleName()));
		
		Assert.isTrue(tableConfig.getPrimaryFields().size() == 1, "there's more than one primary keys in "
		        + tableConfig.getDomainClazz().getSimpleName() + ", can not use this method");
		Class<?> primaryFieldClazz = tableConfig.getFieldClassMap().get(tableConfig.getPrimaryFields().get(0));
		Assert.isTrue(primaryFieldClazz.equals(long.class) || primaryFieldClazz.equals(Long.class),
		        "the primary key type of " + tableConfig.getDomainClazz().getSimpleName()
		                + " is neither long or Long, can not use this method");
		
		// The limit clause is appended to the caller's condition before the key query runs.
		conditionSql = SqlBuilderUtil.appendLimit(conditionSql, limit, offset);
		List<List<Object>> primarys = getPrimarys(conditionSql, paras);
		List<Long> ids = new ArrayList<Long>();
		for (List<Object> obj : primarys) {
			ids.add((Long) obj.get(0));
		}
		
		return ids;
	}

	
	/**
	 * Same as the plain form, with an ORDER BY appended to the condition.
	 */
	public List<Long> getIds(String conditionSql, String orderColumn, boolean isAsc, Object... paras) {
		Assert.notNull(tableConfig, String.format(NO_OR_MESSAGE, getDomainClazz().getSimpleName()));

		Assert.isTrue(tableConfig.getPrimaryFields().size() == 1, "there's more than one primary keys in "
		        + tableConfig.getDomainClazz().getSimpleName() + ", can not use this method");
		Class<?> primaryFieldClazz = tableConfig.getFieldClassMap().get(tableConfig.getPrimaryFields().get(0));
		Assert.isTrue(primaryFieldClazz.equals(long.class) || primaryFieldClazz.equals(Long.class),
		        "the primary key type of " + tableConfig.getDomainClazz().getSimpleName()
		                + " is neither long or Long, can not use this method");
		
		conditionSql = SqlBuilderUtil.appendOrder(conditionSql, orderColumn, isAsc);
		List<List<Object>> primarys = getPrimarys(conditionSql, paras);
		List<Long> ids = new ArrayList<Long>();
		for (List<Object> obj : primarys) {
			ids.add((Long) obj.get(0));
		}
		
		return ids;
	}

	
	public List<Long> getIds(String conditionSql, String orderColumn, boolean isAsc, int limit, int offset,
	        Object... paras) {
		Assert.notNull(tableConfig, String.format(NO_OR_MESSAGE, getDomainClazz().getSimpleName()));

		Assert.isTrue(tableConfig.getPrimaryFields().size() == 1, "there's more than one primary keys in "
		        + tableConfig.getDomainClazz().getSimpleName() + ", can not use this method");
		Class<?> primaryFieldClazz = tableConfig.getFieldClassMap().get(tableConfig.getPrimaryFields().get(0));
		Assert.isTrue(primaryFieldClazz.equals(long.class) || primaryFieldClazz.equals(Long.class),
		        "the primary key type of " + tableConfig.getDomainClazz().getSimpleName()
		                + " is neither long or Long, can not use this method");
		
		// Order is appended first and limit after, so the limit applies to the sorted rows.
		conditionSql = SqlBuilderUtil.appendLimit(SqlBuilderUtil.appendOrder(conditionSql, orderColumn, isAsc), limit,
		        offset);
		List<List<Object>> primarys = getPrimarys(conditionSql, paras);
		List<Long> ids = new ArrayList<Long>();
		for (List<Object> obj : primarys) {
			ids.add((Long) obj.get(0));
		}
		
		return ids;
	}

	/**
	 * 根据subkey从cache中获取ids信息
	 * 
	 * @param subkeyFields
	 *        子key
	 * @param domainObject
	 *        子key的数据封装对象
	 * @return
	 * @throws Exception
	 */
	
	public List<Long> getIdsBySubkey(String subkeyFields, Object domainObject) throws Exception {
		
		// The subkey entry is the list of cache keys that ADD pushed; a missing entry reads as empty.
		List<String> keys = getCacheTemplet().getStringListRange(
		        CachekeyBuilderUtil.getSubkeyKey(subkeyFields, domainObject), 0, Long.MAX_VALUE);
		// Each cache key is turned back into its numeric id. A key whose id part is not a number
		// makes Long.valueOf throw NumberFormatException.
		if (!keys.isEmpty()) {
			List<Long> ids = new ArrayList<Long>();
			for (String key : keys) {
				ids.add(Long.valueOf(CachekeyBuilderUtil.getIdFromKey(key)));
			}
			return ids;
		}
		return Collections.emptyList();
	}

	
	/**
	 * Selects only the primary columns. conditionSql is appended verbatim after the select prefix
	 * and also passed to newDomainObject to pick the partition table. Each result row becomes a
	 * list of key values in primary column order.
	 */
	public List<List<Object>> getPrimarys(String conditionSql, Object... paras) {
		Assert.notNull(tableConfig, String.format(NO_OR_MESSAGE, getDomainClazz().getSimpleName()));
		
		String sql = SqlBuilderUtil.buildSelectPrefix(partitionForTableAndDatabase(tableConfig,
		        newDomainObject(conditionSql, paras)), tableConfig.getPrimaryColumns()) + conditionSql;
		DBResource dbr = null;
		ResultSet rs = null;
		List<List<Object>> primarys = new ArrayList<List<Object>>();
		try {
			dbr = getSqlTemplet().excuteQuery(sql, paras);
			rs = dbr.getResultSet();
			while (rs.next()) {
				List<Object> primary = new ArrayList<Object>();
				for (String column : tableConfig.getPrimaryColumns()) {
					// Values are read by column name, so the result set must expose the primary
					// columns under their mapped names.
					primary.add(rs.getObject(column));
				}
				primarys.add(primary);
			}
			return primarys;
		} catch (Exception e) {
			throw new DomainDataException("can not query object with the sql:" + sql, e);
		} finally {
			// The resource is closed in every case, including after a query failure that becomes a
			// DomainDataException.
			if (dbr != null) {
				dbr.close();
			}
		}
	}
	
	public List<DomainObject> getList(String sql, String orderColumn, boolean isAsc, Object... paras) {
		return getList(SqlBuilderUtil.appendOrder(sql, orderColumn, isAsc), paras);
	}
	
	
	public List<DomainObject> getList(String sql, int limit, int offset, Object... paras) {
		return getList(SqlBuilderUtil.appendLimit(sql, limit, offset), paras);
	}
	
	
	public List<DomainObject> getList(String sql, String orderColumn, boolean isAsc, int limit, int offset,
	        Object... paras) {
		return getList(SqlBuilderUtil.appendLimit(SqlBuilderUtil.appendOrder(sql, orderColumn, isAsc), limit, offset),
		        paras);
	}
	
	
	/**
	 * Runs the SQL exactly as given, with no partition table naming. Rows are turned into domain
	 * objects through the field-to-column map, the field types and the converters.
	 */
	public List<DomainObject> getList(String sql, Object... paras) {
		Assert.notNull(tableConfig, String.format(NO_OR_MESSAGE, getDomainClazz().getSimpleName()));
		
		DBResource dbr = null;
		try {
			dbr = getSqlTemplet().excuteQuery(sql, paras);
			return BeanBuilderUtil.buildObjectList(dbr.getResultSet(), tableConfig.getDomainClazz(), tableConfig
			        .getFieldColumnMap(), tableConfig.getFieldClassMap(), tableConfig.getFieldConvertMap());
		} catch (Exception e) {
			throw new DomainDataException("can not query object with the sql:" + sql, e);
		} finally {
			if (dbr != null) {
				dbr.close();
			}
		}
	}

	
	/**
	 * paras holds one value per primary field, in primary field order. The row is built from the
	 * result set by BeanBuilderUtil.buildObject.
	 */
	public DomainObject getByPrimary(Object[] paras) {
		Assert.notNull(tableConfig, String.format(NO_OR_MESSAGE, getDomainClazz().getSimpleName()));
		
		Assert.notEmpty(tableConfig.getPrimaryFields());

		DBResource dbr = null;
		String sql = null;
		// The length is checked before any SQL is built, so a mismatch fails with
		// IllegalArgumentException rather than a SQL error.
		if (tableConfig.getPrimaryFields().size() != paras.length) {
			throw new IllegalArgumentException("parameter size must be equal with the primary fields size");
		}

		try {
			// The partition table is chosen from a sample object that holds only the key values.
			// Key values are bound without conversion.
			sql = SqlBuilderUtil.buildSelectSql(partitionForTableAndDatabase(tableConfig, newDomainObjectWithPrimaryAndPolicyValues(paras, null)),
			        tableConfig.getColumns(), tableConfig.getPrimaryColumns());
			dbr = getSqlTemplet().excuteQuery(sql, paras);
			return BeanBuilderUtil.buildObject(dbr.getResultSet(), tableConfig.getDomainClazz(),
			        tableConfig.getFieldColumnMap(), tableConfig.getFieldClassMap(), tableConfig.getFieldConvertMap());
		} catch (Exception e) {
			throw new DomainDataException("can not query object with the sql:" + sql, e);
		} finally {
			if (dbr != null) {
				dbr.close();
			}
		}
	}

	
	public DomainObject getByPrimary(Object[] primaryParas, Object[] policyParas) {
		Assert.notNull(tableConfig, String.format(NO_OR_MESSAGE, getDomainClazz().getSimpleName()));

		Assert.notEmpty(tableConfig.getPrimaryFields());
		DBResource dbr = null;
		String sql = null;
		// The policy count is compared with the policy columns, and the key count with the primary
		// fields.
		if (tableConfig.getPrimaryFields().size() != primaryParas.length
		        || tableConfig.getPolicyColumns().size() != policyParas.length) {
			throw new IllegalArgumentException(
			        "parameter size must be equal with the primary fields size and policy fields size");
		}
		try {
			sql = SqlBuilderUtil.appendPolicy(SqlBuilderUtil.buildSelectSql(partitionForTableAndDatabase(tableConfig,
			        newDomainObjectWithPrimaryAndPolicyValues(primaryParas, policyParas)), tableConfig.getColumns(),
			        tableConfig.getPrimaryColumns()), tableConfig.getPolicyColumns());
			// Primary values first and policy values after, the order in which appendPolicy adds
			// its condition after the key condition.
			List<Object> paras = new ArrayList<Object>();
			paras.addAll(Arrays.asList(primaryParas));
			paras.addAll(Arrays.asList(policyParas));
			dbr = getSqlTemplet().excuteQuery(sql, paras);
			return BeanBuilderUtil.buildObject(dbr.getResultSet(), tableConfig.getDomainClazz(),
			        tableConfig.getFieldColumnMap(), tableConfig.getFieldClassMap(), tableConfig.getFieldConvertMap());
		} catch (Exception e) {
			throw new DomainDataException("can not query object with the sql:" + sql, e);
		} finally {
			if (dbr != null) {
				dbr.close();
			}
		}
	}

	
	/**
	 * Selects many rows by key. Each inner list is one full key.
	 */
	public List<DomainObject> getByPrimary(List<List<Object>> paras) {
		Assert.notNull(tableConfig, String.format(NO_OR_MESSAGE, getDomainClazz().getSimpleName()));
		
		Assert.notEmpty(tableConfig.getPrimaryFields());
		
		Assert.notEmpty(paras);
		checkPrimaryLen(paras);

		// No sample object is given for partitioning, and the statement gets one key group per
		// inner list.
		String sql = SqlBuilderUtil.buildSelectSql(partitionForTableAndDatabase(tableConfig, null), tableConfig.getColumns(),
		        tableConfig.getPrimaryColumns(), paras.size());
		return getByPrimary(sql, paras);
	}

	
	public List<DomainObject> getByPrimary(List<List<Object>> primaryParas, List<Object> policyParas) {
		Assert.notNull(tableConfig, String.format(NO_OR_MESSAGE, getDomainClazz().getSimpleName()));

		Assert.notEmpty(tableConfig.getPrimaryFields());
		Assert.notEmpty(primaryParas);
		checkPrimaryLen(primaryParas);
		checkPolicyLen(policyParas);
		// The partition table is picked from the policy values alone, because the key rows may
		// differ.
		String sql = SqlBuilderUtil.appendPolicy(SqlBuilderUtil.buildSelectSql(partitionForTableAndDatabase(tableConfig,
		        newDomainObjectWithPrimaryAndPolicyValues(null, policyParas.toArray())), tableConfig.getColumns(), tableConfig
		        .getPrimaryColumns(), primaryParas.size()), tableConfig.getPolicyColumns());
		// The caller's list is modified: the policy values are appended as one extra row, so that
		// after flattening they follow all the key values.
		primaryParas.add(policyParas);
		return getByPrimary(sql, primaryParas);
	}

	
	/**
	 * Key lookup with ORDER BY. The partition and parameter rules are the same as the unordered
	 * form.
	 */
	public List<DomainObject> getByPrimary(String orderColumn, boolean isAsc, List<List<Object>> paras) {
		Assert.notNull(tableConfig, String.format(NO_OR_MESSAGE, getDomainClazz().getSimpleName()));
		
		Assert.notEmpty(tableConfig.getPrimaryFields());
		Assert.notEmpty(paras);
		checkPrimaryLen(paras);
		String sql = SqlBuilderUtil.appendOrder(
		        SqlBuilderUtil.buildSelectSql(partitionForTableAndDatabase(tableConfig, null), tableConfig.getColumns(),
		                tableConfig.getPrimaryColumns(), paras.size()), orderColumn, isAsc);
		return getByPrimary(sql, paras);
	}

	
	/**
	 * Policy-aware lookup with ORDER BY, appended after the policy condition.
	 */
	public List<DomainObject> getByPrimary(String orderColumn, boolean isAsc, List<List<Object>> primaryParas,
	        List<Object> policyParas) {
		Assert.notNull(tableConfig, String.format(NO_OR_MESSAGE, getDomainClazz().getSimpleName()));
		
		Assert.notEmpty(tableConfig.getPrimaryFields());
		Assert.notEmpty(primaryParas);
		checkPrimaryLen(primaryParas);
		checkPolicyLen(policyParas);
		String sql = SqlBuilderUtil.appendOrder(SqlBuilderUtil.appendPolicy(SqlBuilderUtil.buildSelectSql(
		        partitionForTableAndDatabase(tableConfig, newDomainObjectWithPrimaryAndPolicyValues(null, policyParas.toArray())),
		        tableConfig.getColumns(), tableConfig.getPrimaryColumns(), primaryParas.size()), tableConfig
		        .getPolicyColumns()), orderColumn, isAsc);
		// Appends the policy row to the caller's list, as in the unordered policy form.
		primaryParas.add(policyParas);
		return getByPrimary(sql, primaryParas);
	}

	
	/**
	 * Key lookup with LIMIT and OFFSET, partitioned without a sample object.
	 */
	public List<DomainObject> getByPrimary(int limit, int offset, List<List<Object>> paras) {
		Assert.notNull(tableConfig, String.format(NO_OR_MESSAGE, getDomainClazz().getSimpleName()));

		Assert.notEmpty(tableConfig.getPrimaryFields());
		Assert.notEmpty(paras);
		checkPrimaryLen(paras);
		String sql = SqlBuilderUtil.appendLimit(
		        SqlBuilderUtil.buildSelectSql(partitionForTableAndDatabase(tableConfig, null), tableConfig.getColumns(),
		                tableConfig.getPrimaryColumns(), paras.size()), limit, offset);
		return getByPrimary(sql, paras);
	}

	
	/**
	 * Policy-aware form with LIMIT. The limit is added after the policy condition.
	 */
	public List<DomainObject> getByPrimary(int limit, int offset, List<List<Object>> primaryParas,
	        List<Object> policyParas) {
		Assert.notNull(tableConfig, String.format(NO_OR_MESSAGE, getDomainClazz().getSimpleName()));

		Assert.notEmpty(tableConfig.getPrimaryFields());
		Assert.notEmpty(primaryParas);
		checkPrimaryLen(primaryParas);
		checkPolicyLen(policyParas);
		String sql = SqlBuilderUtil.appendLimit(SqlBuilderUtil.appendPolicy(SqlBuilderUtil.buildSelectSql(
		        partitionForTableAndDatabase(tableConfig, newDomainObjectWithPrimaryAndPolicyValues(null, policyParas.toArray())),
		        tableConfig.getColumns(), tableConfig.getPrimaryColumns(), primaryParas.size()), tableConfig
		        .getPolicyColumns()), limit, offset);
		// The caller's list grows by the policy row here too.
		primaryParas.add(policyParas);
		return getByPrimary(sql, primaryParas);
	}

	
	/**
	 * Order is added before limit, so the limit applies to the sorted rows.
	 */
	public List<DomainObject> getByPrimary(String orderColumn, boolean isAsc, int limit, int offset,
	        List<List<Object>> paras) {
		Assert.notNull(tableConfig, String.format(NO_OR_MESSAGE, getDomainClazz().getSimpleName()));

		Assert.notEmpty(tableConfig.getPrimaryFields());
		Assert.notEmpty(paras);
		checkPrimaryLen(paras);
		String sql = SqlBuilderUtil.appendLimit(SqlBuilderUtil.appendOrder(
		        SqlBuilderUtil.buildSelectSql(partitionForTableAndDatabase(tableConfig, null), tableConfig.getColumns(),
		                tableConfig.getPrimaryColumns(), paras.size()), orderColumn, isAsc), limit, offset);
		return getByPrimary(sql, paras);
	}

	
	/**
	 * The nesting order is select, then policy condition, then ORDER BY, then LIMIT.
	 */
	public List<DomainObject> getByPrimary(String orderColumn, boolean isAsc, int limit, int offset,
	        List<List<Object>> primaryParas, List<Object> policyParas) {
		Assert.notNull(tableConfig, String.format(NO_OR_MESSAGE, getDomainClazz().getSimpleName()));

		Assert.notEmpty(tableConfig.getPrimaryFields());
		Assert.notEmpty(primaryParas);
		checkPrimaryLen(primaryParas);
		checkPolicyLen(policyParas);
		String sql = SqlBuilderUtil
		        .appendLimit(
		                SqlBuilderUtil
		                        .appendOrder(
		                                SqlBuilderUtil.appendPolicy(
		                                        SqlBuilderUtil.buildSelectSql(partitionForTableAndDatabase(tableConfig,
		                                                newDomainObjectWithPrimaryAndPolicyValues(null, policyParas.toArray())),
		                                                tableConfig.getColumns(), tableConfig.getPrimaryColumns(),
		                                                primaryParas.size()), tableConfig.getPolicyColumns()), orderColumn,
		                                isAsc), limit, offset);
		// Appends the policy row so that its values are bound last.
		primaryParas.add(policyParas);
		return getByPrimary(sql, primaryParas);
	}

	
	/**
	 * Flattens the key rows in order into one parameter list.
	 */
	private List<DomainObject> getByPrimary(String sql, List<List<Object>> paras) {
		DBResource dbr = null;
		try {
			List<Object> sqlParas = new ArrayList<Object>();
			// Rows [[1], [2]] become parameters [1, 2]. A trailing policy row [7] would make them
			// [1, 2, 7].
			for (List<Object> para : paras) {
				sqlParas.addAll(para);
			}
			
			dbr = getSqlTemplet().excuteQuery(sql, sqlParas);
			return BeanBuilderUtil.buildObjectList(dbr.getResultSet(), tableConfig.getDomainClazz(), tableConfig
			        .getFieldColumnMap(), tableConfig.getFieldClassMap(), tableConfig.getFieldConvertMap());
		} catch (Exception e) {
			throw new DomainDataException("can not query object with the sql:" + sql, e);
		} finally {
			if (dbr != null) {
				dbr.close();
			}
		}
	}
	
	/**
	 * Looks up by a single long key.
	 */
	public DomainObject getById(long id) {
		Object[] primary = { id };
		return getByPrimary(primary);
	}
	
	/**
	 * Lookup with one key value and one policy value.
	 */
	public DomainObject getById(long id, long policyId) {
		Object[] primary = { id };
		Object[] policy = { policyId };
		return getByPrimary(primary, policy);
	}
	
	/**
	 * Each id becomes its own one-value key row, so this suits only a single-column primary key.
	 */
	public List<DomainObject> getListByIds(long[] ids) {
		return getByPrimary(idsToPrimaryList(ids));
	}
	
	
	/**
	 * The policy id becomes a one-element policy list.
	 */
	public List<DomainObject> getListByIds(long[] ids, long policyId) {
		List<Object> policy = new ArrayList<Object>();
		policy.add(policyId);
		return getByPrimary(idsToPrimaryList(ids), policy);
	}

	/**
	 * {3, 5} becomes [[3], [5]].
	 */
	private List<List<Object>> idsToPrimaryList(long[] ids) {
		List<List<Object>> primaryList = new ArrayList<List<Object>>();
		for (long id : ids) {
			List<Object> primary = new ArrayList<Object>();
			primary.add(id);
			primaryList.add(primary);
		}
		
		return primaryList;
	}

	/**
	 * Every key row must have exactly as many values as there are primary fields.
	 */
	private void checkPrimaryLen(List<List<Object>> paras) {
		for (List<Object> obj : paras) {
			if (tableConfig.getPrimaryFields().size() != obj.size()) {
				throw new IllegalArgumentException("parameter number must be equal with the primary fields number");
			}
		}
	}
	
	/**
	 * Compares with the policy column count. A class without policy fields accepts only an empty
	 * list.
	 */
	private void checkPolicyLen(List<Object> paras) {
		if (tableConfig.getPolicyColumns().size() != paras.size()) {
			throw new IllegalArgumentException("parameter number must be equal with the primary fields number");
		}
	}

	
	/**
	 * The query runs before the try block, so a failure inside excuteQuery is not wrapped in
	 * DomainDataException. Only the first row is used. A null or empty result gives null.
	 */
	public DomainObject get(IBeanBuiler<DomainObject> beanBuilder, String sql, Object... paras) {
		DBResource dbr = getSqlTemplet().excuteQuery(sql, paras);
		ResultSet rs = dbr.getResultSet();
		try {
			if (rs == null || !rs.next()) {
				return null;
			}
			// next() has already moved onto the first row, so the builder reads that row and must
			// not advance the cursor itself.
			return beanBuilder.buildBean(dbr.getResultSet());
		} catch (Exception e) {
			throw new DomainDataException("can not get the object with sql:" + sql, e);
		} finally {
			if (dbr != null) {
				dbr.close();
			}
		}
	}

	
	/**
	 * The builder overloads take the SQL after the order or paging arguments. A plain string in
	 * that place would be read as the column name.
	 */
	public List<DomainObject> getList(IBeanBuiler<DomainObject> beanBuilder, String orderColumn, boolean isAsc,
	        String sql, Object... paras) {
		return getList(beanBuilder, SqlBuilderUtil.appendOrder(sql, orderColumn, isAsc), paras);
	}
	
	
	public List<DomainObject> getList(IBeanBuiler<DomainObject> beanBuilder, int limit, int offset, String sql,
	        Object... paras) {
		return getList(beanBuilder, SqlBuilderUtil.appendLimit(sql, limit, offset), paras);
	}

	
	/**
	 * Builds one object per row with the caller's builder. A null or empty result gives an empty,
	 * modifiable list.
	 */
	public List<DomainObject> getList(IBeanBuiler<DomainObject> beanBuilder, String sql, Object... paras) {
		DBResource dbr = getSqlTemplet().excuteQuery(sql, paras);
		ResultSet rs = dbr.getResultSet();
		List<DomainObject> objectList = new ArrayList<DomainObject>();
		try {
			if (rs == null || !rs.next()) {
				return objectList;
			}
			// The first row was consumed by the emptiness check, so do-while builds it before
			// calling next() again.
			do {
				objectList.add(beanBuilder.buildBean(rs));
			} while (rs.next());
			return objectList;
		} catch (Exception e) {
			throw new DomainDataException("can not get the object with sql:" + sql, e);
		} finally {
			if (dbr != null) {
				dbr.close();
			}
		}
	}
	
	
	/**
	 * Raw SQL pass-through to the SQL templet's insert call.
	 */
	public boolean add(String sql, List<Object> paras) {
		return getSqlTemplet().addRecord(sql, paras);
	}
	
	
	public boolean add(String sql, Object... paras) {
		return getSqlTemplet().addRecord(sql, paras);
	}

	
	/**
	 * Deletes go through updateRecord, the same call that the update methods use.
	 */
	public boolean delete(String sql, List<Object> paras) {
		return getSqlTemplet().updateRecord(sql, paras);
	}
	
	
	public boolean delete(String sql, Object... paras) {
		return getSqlTemplet().updateRecord(sql, paras);
	}

	
	/**
	 * Delegates to removeByWhere, so the where text is placed into the DELETE template.
	 */
	public boolean deleteByWhere(String where, Object... paras) {
		return removeByWhere(where, paras);
	}

	
	public boolean update(String sql, List<Object> paras) {
		return getSqlTemplet().updateRecord(sql, paras);
	}
	
	
	public boolean update(String sql, Object... paras) {
		return getSqlTemplet().updateRecord(sql, paras);
	}
	
	
	/**
	 * The key comes from the table mapping and the object. Because domainObject is typed Object,
	 * this calls the (String, Object) overload, which casts to Serializable and throws
	 * ClassCastException for a non-serializable object.
	 */
	public boolean addToCacheOnly(Object domainObject) throws Exception {
		return addToCacheOnly(CachekeyBuilderUtil.getKey(getTableConfig(), domainObject), domainObject);
	}
	
	
	public boolean addToCacheOnly(String key, String value) throws Exception {
		return getCacheTemplet().set(key, value);
	}
	
	
	public boolean addToCacheOnly(String key, String value, int expiry) throws Exception {
		return getCacheTemplet().set(key, value, expiry);
	}
	
	
	/**
	 * Object form with expiry. The object must implement Serializable, or the cast fails.
	 */
	public boolean addToCacheOnly(String key, Object object, int expiry) throws Exception {
		return getCacheTemplet().set(key, (Serializable) object, expiry);
	}

	
	public boolean addToCacheOnly(String key, Object object) throws Exception {
		return getCacheTemplet().set(key, (Serializable) object);
	}

	
	public String getStringFromCache(String key) throws Exception {
		return getCacheTemplet().getString(key);
	}
	
	
	/**
	 * The return type is inferred at the call site, so a wrong expected type fails with
	 * ClassCastException where the value is used.
	 */
	public <T extends Serializable> T getObjectFromCache(String key) throws Exception {
		return getCacheTemplet().getObject(key);
	}
	
	
	/**
	 * The key is built from the id and the class's simple name, without using tableConfig, so this
	 * works even without a table annotation.
	 */
	public <T extends Serializable> T getObjectFromCacheById(long id) throws Exception {
		return getCacheTemplet().getObject(CachekeyBuilderUtil.getKey(Long.valueOf(id), getDomainClazz().getSimpleName()));
	}
	
	
	/**
	 * Counter helpers pass straight through to the cache templet.
	 */
	public boolean setCounter(String key, long initCount) throws Exception {
		return getCacheTemplet().setCounter(key, initCount);
	}
	
	
	public boolean setCounter(String key, long initCount, int expiry) throws Exception {
		return getCacheTemplet().setCounter(key, initCount, expiry);
	}
	
	
	public long getCounter(String key) throws Exception {
		return getCacheTemplet().getCounter(key);
	}

	
	public long incr(String key) throws Exception {
		return getCacheTemplet().incr(key);
	}

	
	public long incrBy(String key, int inc) throws Exception {
		return getCacheTemplet().incrBy(key, inc);
	}
	
	
	public boolean removeFromCache(String key) throws Exception {
		return getCacheTemplet().delete(key);
	}

	
	/**
	 * The key comes from the table mapping. A String argument picks the String overload instead.
	 */
	public boolean removeFromCache(Object domainObject) throws Exception {
		return getCacheTemplet().delete(CachekeyBuilderUtil.getKey(getTableConfig(), domainObject));
	}
	
	
	/**
	 * Uses the inherited get to return one object. where is appended after the select prefix and
	 * also used, with args, to pick the partition table.
	 */
	public DomainObject getByWhere(String where, Object[] args) {
		String whereSql = SqlBuilderUtil.buildSelectPrefix(partitionForTableAndDatabase(tableConfig, newDomainObject(where, args)),
		        getTableConfig().getColumns()) + where;
		return get(whereSql, args);
	}
	
	
	/**
	 * Two placeholders: the partition table name, then the caller's where text. That text goes
	 * after the WHERE keyword, so it must not include the keyword itself.
	 */
	private static String SQL_COUNT_SELECT = "SELECT count(1) FROM %s WHERE %s ";
	
	
	/**
	 * The same placeholder order as the count template: table name, then the where text without
	 * the WHERE keyword.
	 */
	private static String REMOVE_OBJECT_SQL = " DELETE FROM %s WHERE %s ";
	
	
	/**
	 * limit and offset are written into the SQL text as numbers, not bound as parameters. Limit 10
	 * and offset 20 append " limit 10 offset 20".
	 */
	public List<DomainObject> getListByWhere(String where, int limit, long offset, Object[] args) {
		String whereSql = SqlBuilderUtil.buildSelectPrefix(partitionForTableAndDatabase(tableConfig, newDomainObject(where, args)),
		        getTableConfig().getColumns())
		        + where + " limit " + limit + " offset " + offset;
		return getList(whereSql, args);
	}
	
	
	/**
	 * The count statement is formatted from the partition table and the where text, and only args
	 * are bound.
	 */
	public int getCountByWhere(String where, Object[] args) {
		return getCount(String.format(SQL_COUNT_SELECT, partitionForTableAndDatabase(tableConfig, newDomainObject(where, args)),
		        where), args);
	}

	
	/**
	 * Deletes every row of the chosen partition table that matches the where text.
	 */
	public boolean removeByWhere(String where, Object[] args) {
		return delete(String.format(REMOVE_OBJECT_SQL, partitionForTableAndDatabase(tableConfig, newDomainObject(where,
		        args)), where), args);
	}
	
	
	/**
	 * Unpaged form of the where query, with the partition chosen the same way.
	 */
	public List<DomainObject> getListByWhere(String where, Object[] args) {
		String whereSql = SqlBuilderUtil.buildSelectPrefix(partitionForTableAndDatabase(tableConfig, newDomainObject(where, args)),
		        getTableConfig().getColumns())
		        + where;
		return getList(whereSql, args);
	}
	
	/**
	 * Parameters are the values in column order, then the id last, matching the SET columns
	 * followed by the key condition. The partition table is chosen from the id alone, and values
	 * are bound without converters.
	 */
	public boolean update(long id, String[] columns, Object[] values) {
		Assert.notEmpty(columns);
		Assert.notEmpty(values);
		Assert.isTrue(columns.length == values.length);
		
		List<Object> paras = new ArrayList<Object>();
		for (Object v : values) {
			paras.add(v);
		}
		
		paras.add(id);
		
		List<String> updateColumns = new ArrayList<String>();
		for (String c : columns) {
			updateColumns.add(c);
		}
		
		return getSqlTemplet().updateRecord(SqlBuilderUtil.buildUpdateSql(partitionForTableAndDatabase(tableConfig, this.newDomainObjectWithPrimaryAndPolicyValues(new Object[]{id}, null)), updateColumns, tableConfig.getPrimaryColumns()), paras) ;
	}
	
	/**
	 * 在delete之前增加null判断
	 */
	@Override
	public boolean delete(DomainObject object) {
		// A null object returns false without reaching the inherited delete.
		if (object == null) {
			return false;
		}

		return super.delete(object);
	}
}
