/*
 * Marshals any value to bytes through BinarySerializeUtils unless it already is a byte array,
 * which passes as is; unmarshal deserializes byte arrays and returns anything else, including
 * null, unchanged.
 */
package jallalor.framework.dao.convert;

import jallalor.framework.dao.util.BinarySerializeUtils;

/**
 * <java序列化数据打包、解包工具，用于强制将数据转为二进制字符串的转换>
 */
public class BinaryColumnConvert implements IColumnConvert {

    @Override
    public Object marshal(Object obj) {
        if(obj instanceof byte[]){
            return obj;
        }else{
            return BinarySerializeUtils.serialize(obj);
        }
    }

    @Override
    public Object unmarshal(Object data) {
        if (data instanceof byte[]) {
            return BinarySerializeUtils.deserialize((byte[])data);
        } else { //也可能是空或其他类型
            return data;
        }
    }

    @Override
    public void setColumnType(Class<?> type) {

    }

}
