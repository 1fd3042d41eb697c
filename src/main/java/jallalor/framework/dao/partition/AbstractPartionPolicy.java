/*
 * Builds a partitioned table name from the configured base name plus a suffix that each subclass
 * supplies. The database index is 0 unless a subclass overrides partionDatabase.
 */
package jallalor.framework.dao.partition;

import org.apache.commons.lang3.StringUtils;

import jallalor.framework.dao.config.TableConfig;

public abstract class AbstractPartionPolicy<DomainObject> implements IPartitionPolicy<DomainObject> {

    @Override
    public String partionTable(TableConfig<DomainObject> tableConfig, DomainObject domainObject) {
        String tableName = tableConfig.getTableName();
        String suffix = suffix(tableConfig, domainObject);
        // A null, empty or whitespace suffix leaves the base name as it is, while base orders with
        // suffix 3 gives orders_3.
        if (StringUtils.isNotBlank(suffix)) {
            tableName += "_" + suffix;
        }
        return tableName;
    }

    /**
     * 获取后缀
     * @param tableConfig
     * @return
     */
    protected abstract String suffix(TableConfig<DomainObject> tableConfig, DomainObject domainObject);

    @Override
    public int partionDatabase(TableConfig<DomainObject> tableConfig, DomainObject domainObject) {
        return 0;
    }

}
