/*
 * Supplies a null suffix, so the table name stays the configured base name and the database index
 * stays 0.
 */
package jallalor.framework.dao.partition;

import jallalor.framework.dao.config.TableConfig;

public class NoPartitionPolicy<DomainObject> extends AbstractPartionPolicy<DomainObject> {

    @Override
    protected String suffix(TableConfig<DomainObject> tableConfig, DomainObject domainObject) {
        return null;
    }

}
