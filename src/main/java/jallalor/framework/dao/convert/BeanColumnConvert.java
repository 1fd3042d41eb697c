/*
 * Records the column type it is given, while marshal and unmarshal return null for every input,
 * including non-null values.
 */
package jallalor.framework.dao.convert;

public class BeanColumnConvert implements IColumnConvert {
    private Class<?> columnType;

    @Override
    public void setColumnType(Class<?> type) {
        this.columnType = type;
    }

    public Class<?> getColumnType() {
        return columnType;
    }

    @Override
    public Object marshal(Object obj) {
        if (obj == null) {
            return null;
        }
        return null;
    }

    @Override
    public Object unmarshal(Object data) {

        return null;
    }
}
