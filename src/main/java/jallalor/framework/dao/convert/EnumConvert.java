/*
 * Writes any non-null value as its toString text and, on read, turns text back into a constant of
 * the enum type given to setColumnType.
 */
package jallalor.framework.dao.convert;

/**
 * Enum和String之间的转换
 * 
 */
public class EnumConvert implements IColumnConvert {
    @SuppressWarnings("rawtypes")
	private Class columnType;

	@Override
    public void setColumnType(Class<?> type) {
        this.columnType = type;
    }

    @Override
    public Object marshal(Object obj) {
    	if(obj != null){
    		return obj.toString();
    	}
        return null;
    }

    @SuppressWarnings({"unchecked","rawtypes"})
	@Override
	public Object unmarshal(Object data) {
        if (data != null){
        	// Non-enum column types and null data are returned unchanged; an unknown constant name
        	// makes Enum.valueOf throw IllegalArgumentException.
        	if(columnType.isEnum()){
        		return Enum.valueOf(columnType, data.toString());          	
        	}
        }
        
        return data;
    }
}
