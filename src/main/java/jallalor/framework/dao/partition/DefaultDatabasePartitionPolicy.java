/*
 * Picks the database as the first policy field's positive integer, not reduced by the mod base, or
 * -1 when no policy fields are configured; table suffixes still use the mod rule.
 */
package jallalor.framework.dao.partition;

import jallalor.framework.dao.config.TableConfig;

public class DefaultDatabasePartitionPolicy<DomainObject> extends ModPartitionPolicy<DomainObject> {

    @Override
    public int partionDatabase(TableConfig<DomainObject> tableConfig, DomainObject domainObject) {
        return getIntPolicy(tableConfig, domainObject);
    }

}
