/*
 * Two-way converter between Java values and column values; setColumnType supplies the Java type
 * that unmarshal may need.
 */
package jallalor.framework.dao.convert;

/**
 * <Mysql与Java对象之间进行封装转换的
 * 如java序列化  boolean 和int的移位等等，序列化转换都是> 
 * 
 */
public interface IColumnConvert {
	public void setColumnType(Class<?> type);
    public Object marshal(Object obj) ;
    public Object unmarshal(Object data);
}
