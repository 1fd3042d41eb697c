package jallalor.framework.dao.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import jallalor.framework.dao.partition.IPartitionPolicy;
import jallalor.framework.dao.partition.NoPartitionPolicy;

/**
 * 定义表的一些信息 <br>
 * 可以定义什么属性<br>
 * <br>
 * <b>alias</b> the table name alias<br>
 * 表的别名 比如表名为 t_sources 别名可以t_s <br>
 * 而在各种sql操作中就会用到该别名 <br>
 * <br>
 * <b>recursion</b>the feild cursion or not<br>
 * this is for the attribution of the domain objects <br>
 * 是否为递归 比如对象有一属性是该对象本身 <br>
 * 如果是 在此添加该值 默认为false <br>
 * <br>
 * <b>columnNameUnderScore</b> name is defined with underscore method or not<br>
 * 是否把属性名中的"_"去掉作为数据库中字段的别名 <br>
 * 如果不开启此属性 在指定字段别名时需要指定该域的别名 <br>
 * 如:
 private long userId;
 @JallalorColumn(alias ="user_id",nameUnderScore = true)
 private long entityId; <br>
 * <br>
 * <b>tablePartitionPolicy</b> paratition policy class for this table <br>
 * <br>
 * <b>databasePartitionPolicy</b>
 * 切分 DB 对象。默认是不切分。 <br>
 */

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface JallalorTable {

    /**
     * the table name alias<br>
     * 表的别名 比如表名为 t_sources 别名可以t_s <br>
     * 而在各种sql操作中就会用到该别名 <br>
     * <br>
     */
    String alias() default "";

    /**
     * the feild cursion or not
     * this is for the attribution of the domain objects <br>
     * 是否为递归 比如对象有一属性是该对象本身 <br>
     * 如果是 在此添加该值 默认为false <br>

     */
    boolean recursion() default false;

    /**
     * indicate  name is defined with underscore method or not<br>
     * 是否把属性名中的"_"去掉作为数据库中字段的别名 <br>
     * 如果不开启此属性 在指定字段别名时需要指定该域的别名 <br>
     * 如:
     private long userId;
     @JallalorColumn(alias ="user_id",nameUnderScore = true)
     private long entityId; <br>
     */
    boolean columnNameUnderScore() default false;

    /**
     *
     * paratition policy class for this table
     */

    Class<? extends IPartitionPolicy> tablePartitionPolicy() default NoPartitionPolicy.class;

    /**
     * 切分 DB 对象。默认是不切分。
     */
    Class<? extends IPartitionPolicy> databasePartitionPolicy() default NoPartitionPolicy.class;
}
