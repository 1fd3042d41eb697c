/*
 * Suffixes the table with the current four-digit year, taken from the system clock in the default
 * time zone, ignoring the domain object, so the target table changes when the year does.
 */
package jallalor.framework.dao.partition;

import org.apache.commons.lang3.time.DateFormatUtils;

import jallalor.framework.dao.config.TableConfig;

/**
 * 年分区策略类
 */
public class YearPartitionPolicy<DomainObject> extends AbstractPartionPolicy<DomainObject> {

    @Override
    protected String suffix(TableConfig<DomainObject> tableConfig, DomainObject domainObject) {
        return DateFormatUtils.format(System.currentTimeMillis(), "yyyy");
    }

}
