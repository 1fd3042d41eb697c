package jallalor.framework.dao.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *定义主键的一些属性<br>
 * 能定义什么属性<br>
 字段参考:<br>
 <b>nativeAutoIncr</b>  if the column is the Primary and use auto increment
 if it is true, it will not add this column into the insert statement <br>
 如果添加了对此注解 认为表中默认此字段就是自增的 插入时不会在该字段上添加数值
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface JallalorPrimary {
    /**
     * if the column is the Primary and use auto increment
     * if it is true, it will not add this column into the insert statement <br>
     * 如果添加了对此注解 认为表中默认此字段就是自增的 插入时不会在该字段上添加数值
     */

    boolean nativeAutoIncr() default true;
}
