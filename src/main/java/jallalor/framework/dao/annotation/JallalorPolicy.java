package jallalor.framework.dao.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import jallalor.framework.dao.util.Constant;

/**
 * 定义切分分区的注解 <br>
 * modBase 默认是 10
 */

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface JallalorPolicy {
    /**
     * 切分基数 默认是10
     */

    int modBase() default Constant.MOD_BASE_DEFAULT;
}
