/*
 * Suffixes the table with the current year and month as yyyyMM, taken from the system clock in the
 * default time zone, ignoring the domain object.
 */
package jallalor.framework.dao.partition;

import org.apache.commons.lang3.time.DateFormatUtils;

import jallalor.framework.dao.config.TableConfig;

public class MonthPartitionPolicy<DomainObject> extends AbstractPartionPolicy<DomainObject> {

    @Override
    protected String suffix(TableConfig<DomainObject> tableConfig, DomainObject domainObject) {
        return DateFormatUtils.format(System.currentTimeMillis(), "yyyyMM");
    }

}
