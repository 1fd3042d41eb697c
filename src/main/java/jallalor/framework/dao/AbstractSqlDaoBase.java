/*
 * Maps one domain class to a SQL table through a TableConfig and turns add, update, delete and
 * single-object queries into SQL run by an injected ISqlTemplet. Each write reads the object's
 * field values, passing each through its field's converter if it has one, then asks the partition
 * policies where to go: the table policy yields the table name, and the database policy switches
 * the templet's connection manager to a connection number before the statement runs. Inserts
 * choose between keeping the caller's id, reading back a native auto-increment id and allocating
 * an id through the templet. tableConfig is never assigned in this class, and add, update, delete
 * and get assert that it is non-null.
 */
package jallalor.framework.dao;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.Assert;

import jallalor.framework.dao.builder.BeanBuilderUtil;
import jallalor.framework.dao.builder.SqlBuilderUtil;
import jallalor.framework.dao.config.TableConfig;
import jallalor.framework.dao.convert.IColumnConvert;
import jallalor.framework.dao.exception.DomainDataException;
import jallalor.framework.dao.exception.SqlRuntimeException;
import jallalor.framework.dao.partition.IPartitionPolicy;
import jallalor.framework.dao.partition.NoPartitionPolicy;
import jallalor.framework.dao.templet.cache.ICacheTemplet;
import jallalor.framework.dao.templet.sql.DBResource;
import jallalor.framework.dao.templet.sql.ISqlTemplet;
import jallalor.framework.dao.util.BaseUtils;
import jallalor.framework.dao.util.DBUtils;
import jallalor.framework.dao.util.IDGenStrategy;

public abstract class AbstractSqlDaoBase<DomainObject> {
   public static final int GEN_ID_TYPE_NO = 0;
   public static final int GEN_ID_TYPE_NATIVE = 1;
   public static final int GEN_ID_TYPE_GENERATOR = 2;

   Logger logger = Logger.getLogger(AbstractSqlDaoBase.class);

   /**
    * Filled with the domain class's simple name through %1$s and used as the message when
    * tableConfig is null.
    */
   protected static final String NO_OR_MESSAGE = "there's no OR mapping definition in %1$s, may be you can use the api with IBeanBuiler";
   /**
    * Runs the SQL and owns the connection manager that database partitioning switches.
    */
   private ISqlTemplet sqlTemplet;
   protected TableConfig<DomainObject> tableConfig;
   protected Class<DomainObject> domainClazz;
   private ICacheTemplet cacheTemplet;

   public TableConfig<DomainObject> getTableConfig() {
      return tableConfig;
   }

   public Class<DomainObject> getDomainClazz() {
      return domainClazz;
   }

   public void setDomainClazz(Class<DomainObject> domainClazz) {
      this.domainClazz = domainClazz;
   }

   public ISqlTemplet getSqlTemplet() {
      return sqlTemplet;
   }

   @Autowired
   @Qualifier("sqlTemplet")
   public void setSqlTemplet(ISqlTemplet sqlTemplet) {
      this.sqlTemplet = sqlTemplet;
   }

   public ICacheTemplet getCacheTemplet() {
      return cacheTemplet;
   }

   @Autowired
   @Qualifier("cacheTemplet")
   public void setCacheTemplet(ICacheTemplet cacheTemplet) {
      this.cacheTemplet = cacheTemplet;
   }

   public DomainObject add(DomainObject object) {
      return add(object, false);
   }

   /**
    * The true flag is passed on to SqlBuilderUtil.buildInsertSql; a failed insert can still return
    * null here.
    */
   public DomainObject addIgnoreError(DomainObject object) {
      return add(object, true);
   }

   public DomainObject add(DomainObject object, boolean ignoreError) {
      // Checked before the null-object test, so a missing mapping fails even for a null object.
      Assert.notNull(tableConfig, String.format(NO_OR_MESSAGE, getDomainClazz().getSimpleName()));

      // A null object returns null without running any SQL.
      if (object == null)
         return null;

      List<String> primaryFields = tableConfig.getPrimaryFields();
      // Decided before any id is set, so the strategy reflects the id the caller supplied.
      IDGenStrategy keyGenStrategy = getPrimaryKeyGenStrategy(object, primaryFields);

      // Partitioning runs before id allocation so the id is allocated for the partitioned table
      // name; the insert goes to the table partitioned again with the allocated id.
      String tableName = partitionForTableAndDatabase(tableConfig, object);

      if (keyGenStrategy.equals(IDGenStrategy.ID_GENERATOR)) {
         long id = getSqlTemplet().allocateRecordId(tableName);

         setObjectFieldValue(object, primaryFields.get(0), id);
         // The allocation used up the one-shot database choice, so it is made again for the insert,
         // and a table split on the key now follows the allocated id.
         tableName = partitionForTableAndDatabase(tableConfig, object);
      }

      // Values follow getFields order, which must line up with getColumns in the insert statement
      // built below.
      List<Object> paras = new ArrayList<Object>();
      for (String field : tableConfig.getFields()) {
         paras.add(getObjectFieldValue(object, field));
      }
      try {
         String insertSql = SqlBuilderUtil.buildInsertSql(tableName, tableConfig.getColumns(), ignoreError);
         boolean ret = false;
         // For native ids the database assigns the key; it is read back into the object and an id
         // of 0 or less counts as failure.
         if (keyGenStrategy.equals(IDGenStrategy.NATIVE_AUTO_INCRY)) {
            long id = getSqlTemplet().addRecordNativeAutoIncId(insertSql, paras, tableName);

            setObjectFieldValue(object, primaryFields.get(0), id);

            ret = id > 0;
         } else {
            ret = getSqlTemplet().addRecord(insertSql, paras);
         }

         if (ret) {
            return object;
         } else {
            logger.error("failed to add object " + object + " to " + tableName);
            return null;
         }
      } catch (SqlRuntimeException e) {
         // Resetting a generated id to 0 makes a retried add pick ID_GENERATOR again, because 0 is
         // not above 0, and allocate a fresh id.
         if (keyGenStrategy.equals(IDGenStrategy.ID_GENERATOR)) {
            setObjectFieldValue(object, primaryFields.get(0), 0);
         }
         throw e;
      }
   }

   /**
    * Only a single primary key of type long or Long can have an id generated; composite keys and
    * other types always get NO.
    */
   protected IDGenStrategy getPrimaryKeyGenStrategy(Object object, List<String> primaryFields) {
      if (primaryFields.size() == 1) {
         Class<?> primaryClazz = tableConfig.getFieldClassMap().get(primaryFields.get(0));
         if (primaryClazz.equals(long.class) || primaryClazz.equals(Long.class)) {
            Object id = getObjectFieldValue(object, primaryFields.get(0));
            // Example: an id of 42 keeps the caller's key (NO); null or 0 falls through to the
            // native-or-generator choice.
            if (id != null && (long) id > 0) {
               return IDGenStrategy.NO;
            } else {
               // The map's Boolean is unboxed, so the primary field must have an entry in it.
               return tableConfig.getPrimaryFieldNativeAutoIncrMap().get(primaryFields.get(0)) ? IDGenStrategy.NATIVE_AUTO_INCRY :
                       IDGenStrategy.ID_GENERATOR;
            }
         }
      }
      return IDGenStrategy.NO;
   }

   @Deprecated
   public DomainObject update(DomainObject object) {
      Assert.notNull(tableConfig, String.format(NO_OR_MESSAGE, getDomainClazz().getSimpleName()));
      if (object == null)
         return null;

      // Parameters go in this order: normal fields for the SET part, then primary fields, then any
      // policy fields for the WHERE part.
      List<Object> paras = new ArrayList<Object>();
      if (!tableConfig.getPrimaryFields().isEmpty()) {
         for (String field : tableConfig.getNormalFields()) {
            paras.add(getObjectFieldValue(object, field));
         }

         for (String field : tableConfig.getPrimaryFields()) {
            paras.add(getObjectFieldValue(object, field));
         }

         List<String> conditionColumns = new ArrayList<>();
         conditionColumns.addAll(tableConfig.getPrimaryColumns());

         // When policy fields equal the primary fields they are already in the condition, so they
         // are not added twice.
         if (!tableConfig.getPolicyFields().equals(tableConfig.getPrimaryFields())) {
            for (String field : tableConfig.getPolicyFields()) {
               paras.add(getObjectFieldValue(object, field));
            }

            conditionColumns.addAll(tableConfig.getPolicyColumns());
         }

         // The partition call runs while the update's arguments are built, so the connection is
         // switched before updateRecord executes.
         if (getSqlTemplet().updateRecord(SqlBuilderUtil.buildUpdateSql(partitionForTableAndDatabase(tableConfig, object),
                 tableConfig.getNormalColumns(), conditionColumns), paras)) {
            return object;
         } else {
            logger.error("can not update object " + object);
            return null;
         }
      } else {
         // Without a primary key no SQL is run and null is returned.
         logger.error("can not update object which without the primary key");
         return null;
      }
   }

   public boolean delete(DomainObject object) {
      Assert.notNull(tableConfig, String.format(NO_OR_MESSAGE, getDomainClazz().getSimpleName()));
      // Unlike add and update, a null object throws instead of returning null.
      Assert.notNull(object);

      List<Object> paras = new ArrayList<Object>();
      if (!tableConfig.getPrimaryFields().isEmpty()) {
         for (String field : tableConfig.getPrimaryFields()) {
            paras.add(getObjectFieldValue(object, field));
         }

         if (tableConfig.getPolicyFields().equals(tableConfig.getPrimaryFields())) {
            return deleteByPrimaryKey(paras.toArray());
         } else {
            List<Object> policyParas = new ArrayList<>();
            for (String field : tableConfig.getPolicyFields()) {
               policyParas.add(getObjectFieldValue(object, field));
            }
            // Policy values go into a separate array so the delete condition is the primary
            // columns followed by the policy columns.
            return deleteByPrimaryKey(paras.toArray(), policyParas.toArray());
         }
      } else {
         // With no primary key, the row is matched on every mapped column's value.
         for (String field : tableConfig.getFields()) {
            paras.add(getObjectFieldValue(object, field));
         }
         return getSqlTemplet().updateRecord(SqlBuilderUtil.buildDeleteSql(partitionForTableAndDatabase(tableConfig, object),
                 tableConfig.getColumns()), paras);
      }
   }

   protected boolean deleteByPrimaryKey(Object... paras) {
      Assert.notNull(tableConfig, String.format(NO_OR_MESSAGE, getDomainClazz().getSimpleName()));
      Assert.notEmpty(tableConfig.getPrimaryFields());
      // Example: a table with one primary field must be called with exactly one value, such as
      // deleteByPrimaryKey(5L).
      if (tableConfig.getPrimaryFields().size() != paras.length)
         throw new IllegalArgumentException("parameter size must be equal with the primary fields size");
      // The partition object is built from primary values only; without partition policies it is
      // null, which the no-partition path never reads.
      return getSqlTemplet().updateRecord(SqlBuilderUtil.buildDeleteSql(partitionForTableAndDatabase(tableConfig, newDomainObjectWithPrimaryAndPolicyValues(paras, null)),
              tableConfig.getPrimaryColumns()), paras);
   }

   protected boolean deleteByPrimaryKey(Object[] primaryParas, Object[] policyParas) {
      Assert.notNull(tableConfig, String.format(NO_OR_MESSAGE, getDomainClazz().getSimpleName()));
      Assert.notEmpty(tableConfig.getPrimaryFields());
      // Primary values are checked against primary fields and policy values against policy
      // columns, though the message names only the primary fields.
      if (tableConfig.getPrimaryFields().size() != primaryParas.length || tableConfig.getPolicyColumns().size() != policyParas.length)
         throw new IllegalArgumentException("parameter size must be equal with the primary fields size");
      // Primary values come first and policy values after, matching appendPolicy adding the policy
      // columns after the primary columns.
      List<Object> paras = new ArrayList<Object>();
      paras.addAll(Arrays.asList(primaryParas));
      paras.addAll(Arrays.asList(policyParas));
      String sql = SqlBuilderUtil.appendPolicy(SqlBuilderUtil.buildDeleteSql(partitionForTableAndDatabase(tableConfig,
              newDomainObjectWithPrimaryAndPolicyValues(primaryParas, policyParas)), tableConfig.getPrimaryColumns()), tableConfig.getPolicyColumns());
      return getSqlTemplet().updateRecord(sql, paras);
   }

   public DomainObject get(String sql, Object... paras) {
      Assert.notNull(tableConfig, String.format(NO_OR_MESSAGE, getDomainClazz().getSimpleName()));
      DBResource dbr = null;
      try {
         // Any failure, in the query or in building the bean, is rethrown as DomainDataException
         // carrying the SQL.
         dbr = getSqlTemplet().excuteQuery(sql, paras);
         return BeanBuilderUtil.buildObject(dbr.getResultSet(), tableConfig.getDomainClazz(), tableConfig.getFieldColumnMap(), tableConfig
                 .getFieldClassMap(), tableConfig.getFieldConvertMap());
      } catch (Exception e) {
         throw new DomainDataException("can not query object with the sql:" + sql, e);
      } finally {
         // dbr is still null when excuteQuery itself threw, so there is nothing to close in that
         // case.
         if (dbr != null)
            dbr.close();
      }
   }

   public int getCount(String sql, Object... paras) {
      // Runs the SQL as given, with no tableConfig check and no partition routing.
      return getSqlTemplet().queryCount(sql, paras);
   }

   protected Object getObjectFieldValue(Object object, String field) {
      Object value = BaseUtils.getProperty(object, field);
      IColumnConvert convert = tableConfig.getConvertByField(field);
      // marshal turns the field value into the value written to its column.
      return convert != null ? convert.marshal(value) : value;
   }

   protected void setObjectFieldValue(Object object, String field, Object value) {
      IColumnConvert convert = tableConfig.getConvertByField(field);
      // unmarshal turns a column value, such as a generated id, back into the field's type before
      // it is set.
      BaseUtils.setProperty(object, field, convert != null ? convert.unmarshal(value) : value);
   }

   /**
    * The field this.tableConfig decides the base name and which policies apply, while the
    * parameter is what the policies receive; every caller here passes the field itself.
    */
   protected String partitionForTableAndDatabase(TableConfig<DomainObject> tableConfig, DomainObject object) {
      String tableName = this.tableConfig.getTableName();
      IPartitionPolicy tablePolicy = this.tableConfig.getTablePartitionPolicy();
      if (!(tablePolicy instanceof NoPartitionPolicy))
         tableName = tablePolicy.partionTable(tableConfig, object);
      IPartitionPolicy databasePolicy = this.tableConfig.getDatabasePartitionPolicy();
      if (!(databasePolicy instanceof NoPartitionPolicy)) {
         int connectionNo = databasePolicy.partionDatabase(tableConfig, object);
         // This changes the templet's connection state, so it has to run before the statement it
         // routes.
         getSqlTemplet().getConnectionManager().partitionConnection(connectionNo);
      }
      return tableName;
   }

   /**
    * Returns null when neither tables nor databases are partitioned, since the object only feeds
    * partition policies.
    * values may be longer than columns; extra values are ignored. Construction errors are logged
    * and a partly filled or null object is returned.
    */
   protected DomainObject newDomainObject(String[] columns, Object[] values) {
      if (tableConfig.getTablePartitionPolicy() instanceof NoPartitionPolicy
              && tableConfig.getDatabasePartitionPolicy() instanceof NoPartitionPolicy)
         return null;
      // Throws IllegalArgumentException on null arrays or on fewer values than columns.
      Preconditions.checkArgument(columns != null && values != null && columns.length <= values.length);
      DomainObject domainObject = null;
      try {
         domainObject = domainClazz.newInstance();
         for (int i = 0; i < columns.length; i++) {
            // Columns with no mapped field are skipped, and the value at the same index goes
            // unused.
            String field = tableConfig.getColumnFieldMap().get(columns[i]);
            if (StringUtils.isNotBlank(field)) {
               setObjectFieldValue(domainObject, field, values[i]);
            }
         }
      } catch (Exception e) {
         logger.error("instance domainObject error", e);
      }
      return domainObject;
   }

   protected DomainObject newDomainObject(String where, Object[] values) {
      if (tableConfig.getTablePartitionPolicy() instanceof NoPartitionPolicy
              && tableConfig.getDatabasePartitionPolicy() instanceof NoPartitionPolicy)
         return null;

      // Column names are parsed from the WHERE clause, so values must follow the order of the
      // placeholders in it.
      return newDomainObject(DBUtils.parseConditionColumnsFromSql(where), values);
   }

   protected DomainObject newDomainObjectWithPrimaryAndPolicyValues(Object[] primaryValues, Object[] policyValues) {
      if (tableConfig.getTablePartitionPolicy() instanceof NoPartitionPolicy
              && tableConfig.getDatabasePartitionPolicy() instanceof NoPartitionPolicy)
         return null;
      DomainObject domainObject = null;
      try {
         domainObject = domainClazz.newInstance();
         String field = null;
         if (ArrayUtils.isNotEmpty(primaryValues)) {
            // Values are matched to primary fields by position; fewer values than fields raises an
            // exception that the catch below logs, leaving the object partly filled.
            for (int i = 0; i < tableConfig.getPrimaryFields().size(); i++) {
               field = tableConfig.getPrimaryFields().get(i);
               if (!StringUtils.isBlank(field)) {
                  setObjectFieldValue(domainObject, field, primaryValues[i]);
               }
            }
         }
         // A null policyValues, as in the single-array deleteByPrimaryKey, leaves policy fields
         // unset.
         if (ArrayUtils.isNotEmpty(policyValues)) {
            for (int i = 0; i < tableConfig.getPolicyFields().size(); i++) {
               field = tableConfig.getPolicyFields().get(i);
               if (!StringUtils.isBlank(field)) {
                  setObjectFieldValue(domainObject, field, policyValues[i]);
               }
            }
         }
      } catch (Exception e) {
         // A failure in newInstance leaves domainObject null, and that null is what gets returned.
         logger.error("instance domainObject error", e);
      }
      return domainObject;
   }

}
