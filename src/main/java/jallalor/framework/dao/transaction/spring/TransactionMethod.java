/*
 * Marks a method for TransactionAdvice. mcTransOn, which defaults to true, turns on the cache
 * operation queue, and isolation is the JDBC level applied to the connection.
 */
package jallalor.framework.dao.transaction.spring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.sql.Connection;

@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface TransactionMethod {
	
	public boolean mcTransOn() default true;
	
	/**
	 * TRANSACTION_READ_COMMITTED 
	 */
	public int  isolation() default Connection.TRANSACTION_READ_COMMITTED;
	
}
