/*
 * Turns a BigDecimal into a double on marshal, which can lose precision, passes null through, and
 * returns unmarshal input unchanged.
 */
package jallalor.framework.dao.convert;

import java.math.BigDecimal;

/**
 * <BigDecimal to Double>
 */
public class BigDecimalConvert implements IColumnConvert {

    @Override
    public void setColumnType(Class<?> type) {

    }

    @Override
    public Object marshal(Object obj) {
        if (obj != null) {
            return ((BigDecimal)obj).doubleValue();
        }
        return null;
    }

    @Override
    public Object unmarshal(Object data) {
        return data;
    }

}
