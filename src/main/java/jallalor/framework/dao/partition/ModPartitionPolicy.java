package jallalor.framework.dao.partition;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;

import jallalor.framework.dao.config.TableConfig;
import jallalor.framework.dao.util.BaseUtils;
import jallalor.framework.dao.util.Constant;

/**
 * Splits tables by the first policy field's integer value modulo a per-field base, which defaults
 * to 10.
 */
public class ModPartitionPolicy<DomainObject> extends AbstractPartionPolicy<DomainObject> {

    @Override
    protected String suffix(TableConfig<DomainObject> tableConfig, DomainObject domainObject) {
        int intPolicy = getIntPolicy(tableConfig, domainObject);
        // A negative value only comes back when no policy fields are configured, and then no
        // suffix is added.
        if (intPolicy < 0) {
            return "";
        }
        // 先进行判断是否能够取得基数
        String policyFieldName = tableConfig.getPolicyFields().get(0);
        Integer modBase = tableConfig.getPolicyFieldModBaseMap().get(policyFieldName);
        // A missing, zero or negative base falls back to 10, which also avoids a division by zero;
        // for example value 1234 with base 10 gives suffix "4".
        if (modBase == null || modBase <= 0) {
            modBase = Constant.MOD_BASE_DEFAULT;
        }
        return String.valueOf(intPolicy % modBase);
    }

    /**
     * Returns -1 when no policy fields are configured, otherwise a strictly positive int taken
     * from the first field.
     */
    protected int getIntPolicy(TableConfig<DomainObject> tableConfig, DomainObject domainObject) {
        List<String> policyFields = tableConfig.getPolicyFields();
        if (CollectionUtils.isEmpty(policyFields)) {
            return -1;
        } else {
            // 多个策略字段时取第一个
            String policyFieldName = policyFields.get(0);
            // A null object with policy fields configured cannot be routed, so the operation fails
            // instead of picking a table.
            if (domainObject == null) {
                throw new NullPointerException("the operation doesn't support the mod partition policy : domainObject is null");
            } else {
                Object policyValue = BaseUtils.getProperty(domainObject, policyFieldName);
                // A null value becomes the string "null", and that or any other non-numeric text
                // converts to 0.
                int intPolicy = NumberUtils.toInt(String.valueOf(policyValue));
                // A non-numeric or non-positive value falls back to its hashCode without the sign
                // bit, so text keys still map to some table.
                if (intPolicy <= 0 && policyValue != null) {
                    intPolicy = policyValue.hashCode() & Integer.MAX_VALUE;
                }
                // Still not positive here means a null value, or a hashCode that is zero once the
                // sign bit is dropped, and both are rejected.
                if (intPolicy <= 0) {
                    throw new IllegalArgumentException("policy field cannot transfer to int : " + policyValue);
                } else {
                    return intPolicy;
                }
            }
        }
    }

}
