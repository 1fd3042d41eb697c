package jallalor.framework.dao.partition;

import jallalor.framework.dao.config.TableConfig;

/**
 * Chooses the physical table name and the database index for a domain object under a table
 * configuration.
 */
public interface IPartitionPolicy<DomainObject> {

    /**
     * 分表
     * @param tableConfig
     * @param domainObject
     * @return
     */
    String partionTable(TableConfig<DomainObject> tableConfig, DomainObject domainObject);

    /**
     * 分库
     * @param domainObject
     * @return
     */
    int partionDatabase(TableConfig<DomainObject> tableConfig, DomainObject domainObject);

}
