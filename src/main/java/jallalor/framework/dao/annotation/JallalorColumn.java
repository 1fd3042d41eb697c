package jallalor.framework.dao.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import jallalor.framework.dao.convert.EmptyColumnConvert;
import jallalor.framework.dao.convert.IColumnConvert;

/**
 *
 字段一些基本属性<br>
 能定义什么属性<br>
 字段参考:<br>
 <b>alias</b>alias in db<br>
 如定义 字段code 对应数据库中name字段<br>
 就设置alias 为 name <br>
 <br>
 <b>ignore </b> To indicate ignore this column or not<br>
 如果为true 读取或者写入数据库中 就不会对此进行操作<br>
 <br>
 <b>nameUnderScore</b> the name defined by underscore<br>
 如定义 字段 userName对应数据库中user_name 字段<br>
 默认是驼峰法<br>

 <br>
 <b>converter</b> the IColumnConvert to write the object to db or read from db<br>
 some column may need to convert it to right type<br>
 如字段type 对应数据库中需要 把它存成字符串 就需要code 和 decode 把它转换和复原<br>
 */


@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface JallalorColumn {
    /**
     * alias in db<br>
     * 如定义 字段code 对应数据库中name字段<br>
     * 就设置alias 为 name <br>
     */
    String alias() default "";

    /**
     * To indicate ignore this column or not<br>
     * 如果为true 读取或者写入数据库中就不会对此进行操作
     */
    boolean ignore() default false;

    /**
     * the name is defined by underscore<br>
     * 如定义 字段 userName对应数据库中user_name 字段<br>
     * 默认是驼峰法<br>
     */
    boolean nameUnderScore() default false;

    /**
     *the IColumnConvert to write the object to db or read from db
     *some column may need to convert it to right type <br>
     * <br>
     * 用于列的转换
     */
    Class<? extends IColumnConvert> converter() default EmptyColumnConvert.class;

}
