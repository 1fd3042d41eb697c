/*
 * Narrows a BigInteger to a long on marshal, keeping only the low 64 bits of larger values, and
 * returns unmarshal input unchanged.
 */
package jallalor.framework.dao.convert;

import java.math.BigInteger;

/**
 * <BIGINT to Long>
 */
public class BigIntegerConvert implements IColumnConvert {

    @Override
    public void setColumnType(Class<?> type) {
    }

    @Override
    public Object marshal(Object obj) {
        if (obj != null) {
            return ((BigInteger)obj).longValue();
        }
        return null;
    }

    @Override
    public Object unmarshal(Object data) {
        return data;
    }

}
