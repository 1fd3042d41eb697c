package jallalor.framework.dao.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import jallalor.framework.dao.util.Constant;

/**
 * 用来对与cache相关的方法进行定义<br>
 * 里面需要定义一个CacheOptionType的对象,具体参考注释<br>
 * 字段参考:<br>
 * <b>optionType</b>  operation type of this cache 相关的操作 有:GET,ADD,UPDATE,DELETE<br>
 * <b>subKey</b> subKey used to correlate with many cache keys<br>
 * 如果设置了该属性 ADD 操作时 会把对象的 cache key 加入到该 subKey 对应的列表中<br>
 * DELETE 操作时 会把对象的 cache key 从该列表中去掉
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface JallalorCache {

    /**
     * operation type of this cache 相关的操作 有:GET,ADD,UPDATE,DELETE
     * @return the type of option
     */
    Constant.CacheOptionType optionType();
    /**
     * subKey used to correlate with many cache keys<br>
     * 如果设置了该属性 ADD 操作时 会把对象的 cache key 加入到该 subKey 对应的列表中<br>
     * DELETE 操作时 会把对象的 cache key 从该列表中去掉<br>
     * @return String of subkey
     */
    String subKey() default "";

    /**
     * Comma or field list read by the key builder; empty by default. How CachekeyBuilderUtil
     * splits or uses it is not shown here, so keep it aligned with the domain fields that form the
     * cache key.
     */
    String keyFields() default "";
}
