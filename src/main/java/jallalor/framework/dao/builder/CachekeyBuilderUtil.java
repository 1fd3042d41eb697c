/*
 * Turns a domain object's field values into string cache keys: each value is read by field name
 * through BaseUtils.getProperty and appended after an underscore to the object's simple class
 * name. The key fields come from the table's primary fields or, with no table config, from the
 * cache annotation's comma-separated keyFields. getIdFromKey reverses the single-value form by
 * parsing the text after the last underscore.
 */
package jallalor.framework.dao.builder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.util.Assert;

import jallalor.framework.dao.annotation.JallalorCache;
import jallalor.framework.dao.config.TableConfig;
import jallalor.framework.dao.util.BaseUtils;

public class CachekeyBuilderUtil {
    private static Logger logger = Logger.getLogger(CachekeyBuilderUtil.class);

    /**
     * 构造子缓存key
     */
    public static String getSubkeyKey(String fields, Object domainObject) {
        // Fields are split on commas after only the whole string is trimmed, so "a,b" with values
        // 1 and 2 yields "a_1_b_2_", keeping the trailing underscore.
        if (StringUtils.isEmpty(fields)) {
            throw new IllegalArgumentException("Sub key fields must not be empty");
        }
        StringBuilder sb = new StringBuilder();
        for (String field : fields.trim().split(",")) {
            sb.append(field).append("_").append(BaseUtils.getProperty(domainObject, field)).append("_");
        }
        return sb.toString();
    }

    /**
     * 获取cacheKey
     */
    public static String getKey(TableConfig<?> tableConfig, JallalorCache cache, Object domainObject) {
        // The table's primary fields take precedence over keyFields; with neither, the error is
        // logged and null is returned instead of throwing.
        String key = null;
        if (tableConfig != null) {
            List<Object> fieldValues = new ArrayList<Object>();
            for (String field : tableConfig.getPrimaryFields()) {
                fieldValues.add(BaseUtils.getProperty(domainObject, field));
            }
            key = getKey(fieldValues, domainObject.getClass().getSimpleName());
        } else if (!StringUtils.isBlank(cache.keyFields())) {
            List<Object> fieldValues = new ArrayList<Object>();
            for (String field : cache.keyFields().trim().split(",")) {
                fieldValues.add(BaseUtils.getProperty(domainObject, field));
            }
            key = getKey(fieldValues, domainObject.getClass().getSimpleName());
        } else {
            logger.error("must have one of OR mapping info or Ncache keyFields value");
        }
        return key;
    }

    /**
     * 重载
     */
    public static String getKey(Class<?> clz, Object[] fieldValues) {
        Assert.isTrue(clz != null, " clz must have one value ");
        return getKey(fieldValues, clz.getSimpleName());
    }

    public static String getKey(TableConfig<?> tableConfig, Object domainObject) {
        String key = null;
        if (tableConfig != null) {
            List<Object> fieldValues = new ArrayList<Object>();
            for (String field : tableConfig.getPrimaryFields()) {
                fieldValues.add(BaseUtils.getProperty(domainObject, field));
            }
            key = getKey(fieldValues, domainObject.getClass().getSimpleName());
        } else {
            logger.error("must have mapping");
        }
        return key;
    }

    /**
     * 重载
     */
    public static String getKey(Object[] fieldValues, String name) {
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        for (Object obj : fieldValues) {
            sb.append("_").append(obj);
        }
        return sb.toString();
    }

    public static String getKey(List<Object> fieldValues, String name) {
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        // Null values print as "null", so ("User", [7, null]) gives "User_7_null"; an empty list
        // gives just the name.
        for (Object obj : fieldValues) {
            sb.append("_").append(obj);
        }
        return sb.toString();
    }

    /**
     * Produces the same string as the list form with one element, e.g. (42, "User") gives
     * "User_42".
     */
    public static String getKey(Object value, String name) {
        StringBuilder sb = new StringBuilder();
        sb.append(name).append("_").append(value);
        return sb.toString();
    }

    /**
     * 从key中获取id（最后一个下划线之后的部分）
     */
    public static long getIdFromKey(String key) {
        // For "User_42" this returns 42; a key with no underscore is parsed whole, and a
        // non-numeric tail throws NumberFormatException.
        return Long.parseLong(key.substring(key.lastIndexOf("_") + 1));
    }

}
