package jallalor.framework.dao.builder;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.util.Assert;

import jallalor.framework.dao.convert.IColumnConvert;
import jallalor.framework.dao.util.BaseUtils;
import jallalor.libs.util.DataUtil;

/**
 * Maps JDBC rows onto beans by field name; each map is keyed by the bean's field name, not the
 * column name.
 */
public class BeanBuilderUtil {

    /**
     * 根据结果集构造对象
     * 若结果集为空，返回空
     * 若结果集中有超过1行的数据，则只使用第1行构造对象
     *
     * @param rs 数据库返回结果集
     * @param domainClazz 目标类
     * @param fieldColumnMap 目标类成员名和DaoBindColumn.column的映射
     * @param fieldClassMap 目标类成员名和类的映射
     * @param fieldConvertMap 目标类成员名和DaoBindColumn.convert的映射
     */
    public static <DomainObject> DomainObject buildObject(
            ResultSet rs,
            Class<DomainObject> domainClazz,
            Map<String, String> fieldColumnMap,
            Map<String, Class<?>> fieldClassMap,
            Map<String, IColumnConvert> fieldConvertMap)
            throws SQLException, InstantiationException, IllegalAccessException {
        // newInstance needs a non-primitive class with an accessible no-arg constructor.
        Assert.isTrue(!domainClazz.isPrimitive(), "meta class can't be primitive");
        // Only the cursor's next row is read; any further rows stay unread in rs.
        if (rs != null && rs.next()) {
            DomainObject object = domainClazz.newInstance();
            fillObject(rs, object, fieldColumnMap, fieldClassMap, fieldConvertMap);
            return object;
        }
        return null;
    }

    /**
     * 根据结果集构造对象列表
     * 若结果集为空，返回空列表
     * 若结果集中有超过1行的数据，会使用所有行构造对象列表
     *
     * @param rs 数据库返回结果集
     * @param domainClazz 目标类
     * @param fieldColumnMap 目标类成员名和DaoBindColumn.column的映射
     * @param fieldClassMap 目标类成员名和类的映射
     * @param fieldConvertMap 目标类成员名和DaoBindColumn.convert的映射
     * @return 对象列表
     */
    public static <DomainObject> List<DomainObject> buildObjectList(
            ResultSet rs,
            Class<DomainObject> domainClazz,
            Map<String, String> fieldColumnMap,
            Map<String, Class<?>> fieldClassMap,
            Map<String, IColumnConvert> fieldConvertMap)
            throws SQLException, InstantiationException, IllegalAccessException {
        Assert.isTrue(!domainClazz.isPrimitive(), "meta class can't be primitive");
        List<DomainObject> objectList = new ArrayList<DomainObject>();
        // The do/while is needed because rs.next() in the if has already moved onto the first row.
        // A while loop would skip that row.
        if (rs != null && rs.next()) {
            do {
                DomainObject object = domainClazz.newInstance();
                fillObject(rs, object, fieldColumnMap, fieldClassMap, fieldConvertMap);
                objectList.add(object);
            } while (rs.next());
            return objectList;
        }
        return objectList;
    }

    /**
     * 使用数据库返回结果集填充目标对象
     * @param rs 数据库返回结果集
     * @param obj 目标对象
     * @param fieldColumnMap 目标类成员名和DaoBindColumn.column的映射
     * @param fieldClassMap 目标类成员名和类的映射
     * @param fieldConvertMap 目标类成员名和DaoBindColumn.convert的映射
     */
    private static void fillObject(
            ResultSet rs,
            Object obj,
            Map<String, String> fieldColumnMap,
            Map<String, Class<?>> fieldClassMap,
            Map<String, IColumnConvert> fieldConvertMap)
            throws SQLException {
        Set<Map.Entry<String, String>> fieldColumnSet = fieldColumnMap.entrySet();
        for (Map.Entry<String, String> fieldColumn : fieldColumnSet) {
            String column = fieldColumn.getValue(); // 获取列名
            // Fields mapped to a null column are skipped, so the bean keeps its constructor
            // default for them.
            if (column != null) {
                // 从数据库返回结果集中获取值
                Object value = rs.getObject(column);
                // When fieldConvertMap is null, no conversion runs at all, not even the default
                // one, and the raw getObject value is set.
                if (fieldConvertMap != null) {
                    // 如果存在
                    IColumnConvert convert = fieldConvertMap.get(fieldColumn.getKey());
                    if (convert != null) {
                        // 使用指定的Convert转换对象
                        value = convert.unmarshal(value);
                    } else { // convert为空时使用默认方式
                        Class<?> clz = fieldClassMap.get(fieldColumn.getKey());
                        // 将原生类型转换为包装类型, 如int转Integer
                        clz = DataUtil.convertPrimitive(clz);
                        // Default conversion runs only when no convert is registered and the JDBC
                        // type differs from the field's boxed type. A null value or an unknown
                        // field class is passed through unchanged.
                        if (value != null && clz != null && !clz.equals(value.getClass())) { // if mismatch, use the bean type
                            // BigInteger is narrowed to long without checking the field type, and
                            // values outside the long range wrap. A BigDecimal becomes a double only
                            // for a Double field; other fields ask the driver for their own type.
                            if (value instanceof BigInteger) { // 通过jdbc连接, 某些情况下返回的是BigInteger
                                // 强制转换为long
                                value = ((BigInteger) value).longValue();
                            } else if (value instanceof BigDecimal && clz == Double.class) {
                                value = ((BigDecimal) value).doubleValue();
                            } else {
                                try {
                                    // Asks the driver for the field's type directly. Drivers built
                                    // before JDBC 4.1 may throw AbstractMethodError or
                                    // SQLFeatureNotSupportedException instead.
                                    value = rs.getObject(column, clz);
                                } catch (AbstractMethodError | SQLFeatureNotSupportedException e) {
                                    // On failure, only the Boolean-to-Integer case is recovered by
                                    // re-reading the column as int. Any other mismatch keeps the
                                    // original value for setProperty to handle.
                                    if (value instanceof Boolean && clz == Integer.class) {
                                        // get value from database as integer
                                        value = rs.getInt(column);
                                    }
                                }
                            }
                        }
                    }
                }
                BaseUtils.setProperty(obj, fieldColumn.getKey(), value);
            }
        }
    }

}
