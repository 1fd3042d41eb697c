/*
 * Maps every value to null in both directions and ignores the column type.
 */
package jallalor.framework.dao.convert;

/**
 * <向数据库 写入null的时候就可以任务数据类型   拿出来的
 * 时候还是 其类型>
 */
public class EmptyColumnConvert implements IColumnConvert {

    @Override
    public void setColumnType(Class<?> type) {
        
    }

    @Override
    public Object marshal(Object obj) {
        return null;
    }

    @Override
    public Object unmarshal(Object data) {
        return null;
    }

}
