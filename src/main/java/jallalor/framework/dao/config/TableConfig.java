/*
 * Holds a table's mapping from entity fields to database columns, plus its table and database
 * partition policies. The constructor makes one pass over fieldColumnMap and derives several views
 * from it: field and column lists, a column-to-field map, per-column classes and converters,
 * primary and policy columns, and the remaining normal columns. Those derived views are computed
 * only in the constructor. Each setter replaces just the one value it names, so e.g.
 * setFieldColumnMap afterwards leaves columns and columnFieldMap unchanged.
 */
package jallalor.framework.dao.config;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

import jallalor.framework.dao.convert.IColumnConvert;
import jallalor.framework.dao.partition.IPartitionPolicy;

/**
 * 
 *<pre>数据表配置</pre>
 * 表的配置
 */
public class TableConfig<DomainObject> {
	/**
	 * 表名
	 */
	private String tableName;
	/**
	 * 主键的类成员变量
	 */
	private List<String> primaryFields;
	/**
	 * 分区策略的类成员变量
	 */
	private List<String> policyFields;
	/**
	 * 业务实体类
	 */
	private Class<DomainObject> domainClazz;
	/**
	 * 业务实体和数据库字段关联
	 */
	private Map<String, String> fieldColumnMap;
	/**
	 * 业务实体和类型关联
	 */
	private Map<String, Class<?>> fieldClassMap;
	/**
	 * 数据库字段和类型关联
	 */
	private Map<String, Class<?>> columnClassMap;
	/**
	 * 主键对应的表字段
	 */
	private List<String> primaryColumns;
	
	/** 主键成员属性对应字段的map**/
	private Map<String, String> primaryColumnFieldMap;
	
	/** 分区策略对应的字段**/
	private List<String> policyColumns;
	
	/**分区策略字段对应成员的map**/
	private Map<String, String> policyColumnFieldMap;
	
	/**
	 * 所有成员属性
	 */
	private List<String> fields;
	
	/**
	 * 所有表字段
	 */
	private List<String> columns;
	/**
	 * 去除主键字段和成员属性
	 */
	private List<String> normalFields;
	/**
	 * Columns of the non-primary fields, appended in the same loop step as normalFields, so index
	 * i in one matches index i in the other.
	 */
	private List<String> normalColumns;
	
	/**
	 * Reverse of fieldColumnMap (column to field); if two fields name the same column, the field
	 * visited later wins.
	 */
	private Map<String, String> columnFieldMap;
	/**
	 * 转换def
	 */
	private Map<String, IColumnConvert> fieldConvertMap;
	/**
	 * Keyed by column, and holds only columns whose field has an entry in fieldConvertMap.
	 */
	private Map<String, IColumnConvert> columnConvertMap;
	/**
	 * 成员属性和是否数据库自增的关联
	 */
	private Map<String, Boolean> primaryFieldNativeAutoIncrMap;
	/**
	 * 成员属性和设置的mod数字的关联
	 */
	Map<String, Integer> policyFieldModBaseMap;
	/**
	 * 数据库内部表分区策略(分表)
	 */
	private IPartitionPolicy tablePartitionPolicy;
	/**
	 * 分库策略
	 */
	private IPartitionPolicy databasePartitionPolicy;
	
	/**
	 * <pre>构造器</pre>
	 */
	public TableConfig(String tableName,
			List<String> primaryFields,
			List<String> policyFields,
			Map<String, String> fieldColumnMap,
			Map<String, Class<?>> fieldClassMap,
			Map<String, IColumnConvert> fieldConvertMap,
			Map<String, Boolean> primaryFieldNativeAutoIncrMap,
			Map<String, Integer> policyFieldModBaseMap,
			IPartitionPolicy tablePartitionPolicy,
			IPartitionPolicy databasePartitionPolicy,
			Class<DomainObject> clazz)
	{
		// Assert throws IllegalArgumentException on failure. primaryFields, policyFields,
		// fieldClassMap and fieldConvertMap are not checked but are dereferenced below, so they
		// must be non-null too.
		Assert.notNull(tableName, "Table Name must be not null!");
		Assert.notNull(clazz, "Meta Class must be not null!");
		Assert.notEmpty(fieldColumnMap, "fieldColumnMap must be not empty!");
		
		this.tableName = tableName;              //表名
		this.domainClazz = clazz;                //业务实体类
		this.primaryFields = primaryFields;      //主键的类成员变量
		// An empty policyFields makes this field the very same list object as primaryFields.
		// Example: primaryFields [id] with policyFields [] partitions by id.
		this.policyFields = policyFields.isEmpty()?primaryFields:policyFields; //分区策略字段，未指定时使用主键
		this.fieldColumnMap = fieldColumnMap;    //业务实体和数据库字段关联
		this.fieldClassMap = fieldClassMap;      //业务实体和对应的类型关联
		this.fieldConvertMap = fieldConvertMap;
		this.primaryFieldNativeAutoIncrMap = primaryFieldNativeAutoIncrMap;//主键成员属性和是否数据库自增的关联
		this.policyFieldModBaseMap = policyFieldModBaseMap;//成员属性和设置的mod数字的关联
		this.databasePartitionPolicy = databasePartitionPolicy;
		this.tablePartitionPolicy = tablePartitionPolicy;
		
		// Each derived collection starts empty here and is filled only by the loop below.
		columnClassMap = new HashMap<String, Class<?>>();
		fields = new ArrayList<String>();
		columns = new ArrayList<String>();
		normalFields = new ArrayList<String>();
		normalColumns = new ArrayList<String>();
		primaryColumns = new ArrayList<String>();
		primaryColumnFieldMap = Maps.newHashMap();
		policyColumns = new ArrayList<String>();
		policyColumnFieldMap = Maps.newHashMap();
		columnConvertMap = new HashMap<String, IColumnConvert>();
		columnFieldMap = Maps.newHashMap();
		
		// Order follows fieldColumnMap's iteration order; fields.get(i) always maps to
		// columns.get(i).
		for(Map.Entry<String, String> fieldColumn:fieldColumnMap.entrySet()){
			String field = fieldColumn.getKey();
			String column = fieldColumn.getValue();
			
			fields.add(field);
			columns.add(column);
			
			// The column's class is then copied from fieldClassMap, which gives null for a field
			// absent there.
			columnFieldMap.put(column, field);
			
			//Set the column's class
			columnClassMap.put(column, this.fieldClassMap.get(field));
			//Set the column's convert
			if(this.fieldConvertMap.containsKey(field)){
				// Only fields that have a converter get a column entry, so getConvertByColumn
				// returns null for the rest.
				columnConvertMap.put(column, this.fieldConvertMap.get(field));
			}
			//Set the policy column for partition policy
			if(this.policyFields.contains(field)){
				// Policy membership is tested separately from the primary check below, so a field
				// can land in both policyColumns and primaryColumns.
				policyColumns.add(column);
				policyColumnFieldMap.put(column, field);
			}
			//Set the primary columns
			if(this.primaryFields.contains(field)){
				// Each mapped field ends up in exactly one of primaryColumns or normalColumns.
				// Example: {id→ID, name→NAME} with primaryFields [id] gives primaryColumns [ID]
				// and normalColumns [NAME]. A primary field missing from fieldColumnMap yields no
				// primary column.
				primaryColumns.add(column);
				primaryColumnFieldMap.put(column, field);
			}else{
				normalFields.add(field);
				normalColumns.add(column);
			}
		}
	}
	
	/**
	 * <pre>返回表名</pre>
	 */
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public List<String> getPrimaryFields() {
		return primaryFields;
	}
	public void setPrimaryFields(List<String> primaryFields) {
		this.primaryFields = primaryFields;
	}
	public List<String> getPolicyFields() {
		return policyFields;
	}
	public void setPolicyFields(List<String> policyFields) {
		this.policyFields = policyFields;
	}

	/**
	 * Ordered by fieldColumnMap iteration, not by the order of policyFields.
	 */
	public List<String> getPolicyColumns() {
		return policyColumns;
	}

	public void setPolicyColumns(List<String> policyColumns) {
		this.policyColumns = policyColumns;
	}

	public Class<DomainObject> getDomainClazz() {
		return domainClazz;
	}

	public void setDomainClazz(Class<DomainObject> domainClazz) {
		this.domainClazz = domainClazz;
	}

	public Map<String, String> getFieldColumnMap() {
		return fieldColumnMap;
	}

	public void setFieldColumnMap(Map<String, String> fieldColumnMap) {
		this.fieldColumnMap = fieldColumnMap;
	}

	public Map<String, Class<?>> getFieldClassMap() {
		return fieldClassMap;
	}

	public void setFieldClassMap(Map<String, Class<?>> fieldClassMap) {
		this.fieldClassMap = fieldClassMap;
	}

	public Map<String, Class<?>> getColumnClassMap() {
		return columnClassMap;
	}

	public void setColumnClassMap(Map<String, Class<?>> columnClassMap) {
		this.columnClassMap = columnClassMap;
	}

	/**
	 * Ordered by fieldColumnMap iteration, not by the order of primaryFields.
	 */
	public List<String> getPrimaryColumns() {
		return primaryColumns;
	}

	public void setPrimaryColumns(List<String> primaryColumns) {
		this.primaryColumns = primaryColumns;
	}

	public List<String> getFields() {
		return fields;
	}

	public void setFields(List<String> fields) {
		this.fields = fields;
	}

	public List<String> getColumns() {
		return columns;
	}

	public void setColumns(List<String> columns) {
		this.columns = columns;
	}

	public List<String> getNormalFields() {
		return normalFields;
	}

	public void setNormalFields(List<String> normalFields) {
		this.normalFields = normalFields;
	}

	public List<String> getNormalColumns() {
		return normalColumns;
	}

	public void setNormalColumns(List<String> normalColumns) {
		this.normalColumns = normalColumns;
	}

	public Map<String, IColumnConvert> getFieldConvertMap() {
		return fieldConvertMap;
	}

	public void setFieldConvertMap(Map<String, IColumnConvert> fieldConvertMap) {
		this.fieldConvertMap = fieldConvertMap;
	}

	public Map<String, IColumnConvert> getColumnConvertMap() {
		return columnConvertMap;
	}

	public void setColumnConvertMap(Map<String, IColumnConvert> columnConvertMap) {
		this.columnConvertMap = columnConvertMap;
	}
	
	/**
	 * 通过字段获取转换
	 * @param field 成员属性
	 * @return 转换器
	 */
	public IColumnConvert getConvertByField(String field) {
		// Reads fieldConvertMap directly; a field without a converter gives null.
		return this.fieldConvertMap.get(field);
	}

	
	/**
	 * 通过数据表所在字段获取转换，类型转换
	 * @param column 表字段
	 * @return 转换器
	 */
	public IColumnConvert getConvertByColumn(String column) {
		// This check covers a columnConvertMap set to null via the setter; an unknown column also
		// gives null.
		if(this.columnConvertMap == null) return null;
		return this.columnConvertMap.get(column);
	}

	public Map<String, Boolean> getPrimaryFieldNativeAutoIncrMap() {
		return primaryFieldNativeAutoIncrMap;
	}

	public void setPrimaryFieldNativeAutoIncrMap(
			Map<String, Boolean> primaryFieldNativeAutoIncrMap) {
		this.primaryFieldNativeAutoIncrMap = primaryFieldNativeAutoIncrMap;
	}

	public Map<String, Integer> getPolicyFieldModBaseMap() {
		return policyFieldModBaseMap;
	}

	public void setPolicyFieldModBaseMap(Map<String, Integer> policyFieldModBaseMap) {
		this.policyFieldModBaseMap = policyFieldModBaseMap;
	}

	public IPartitionPolicy getTablePartitionPolicy() {
		return tablePartitionPolicy;
	}
	
	public void setTablePartitionPolicy(IPartitionPolicy tablePartitionPolicy) {
		this.tablePartitionPolicy = tablePartitionPolicy;
	}
	
	public IPartitionPolicy getDatabasePartitionPolicy() {
		return databasePartitionPolicy;
	}
	
	public void setDatabasePartitionPolicy(IPartitionPolicy databasePartitionPolicy) {
		this.databasePartitionPolicy = databasePartitionPolicy;
	}

	/**
	 * Holds exactly the primaryColumns entries, each mapped back to its entity field.
	 */
	public Map<String, String> getPrimaryColumnFieldMap() {
		return primaryColumnFieldMap;
	}

	public void setPrimaryColumnFieldMap(Map<String, String> primaryColumnFieldMap) {
		this.primaryColumnFieldMap = primaryColumnFieldMap;
	}

	/**
	 * Holds exactly the policyColumns entries, each mapped back to its entity field.
	 */
	public Map<String, String> getPolicyColumnFieldMap() {
		return policyColumnFieldMap;
	}

	public void setPolicyColumnFieldMap(Map<String, String> policyColumnFieldMap) {
		this.policyColumnFieldMap = policyColumnFieldMap;
	}

	public Map<String, String> getColumnFieldMap() {
		return columnFieldMap;
	}

	public void setColumnFieldMap(Map<String, String> columnFieldMap) {
		this.columnFieldMap = columnFieldMap;
	}
}
