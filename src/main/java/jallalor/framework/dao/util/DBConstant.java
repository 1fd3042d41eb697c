/*
 * Adds the JDBC driver class names for MySQL and H2 to Constant.
 */
package jallalor.framework.dao.util;

public interface DBConstant extends Constant {

	public static final String MYSQL_JDBC_DRIVE = "com.mysql.jdbc.Driver";
	 
	public static final String MYSQL_H2_DRIVE = "org.h2.Driver";
	
}
