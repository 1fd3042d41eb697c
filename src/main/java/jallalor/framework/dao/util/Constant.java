/*
 * Shared constants: SQL keyword strings, an integer default, the isolation level that
 * DefaultDBTransaction falls back to and resets to (unlike the read-committed default that
 * TransactionMethod requests), and the cache operation types.
 */
package jallalor.framework.dao.util;

import java.sql.Connection;

public interface Constant {

	public static final String SELECT = "select";

	public static final String INSERT = "insert";

	public static final String UPDATE = "update";

	public static final String FROM = "from";

	public static final String INTO = "into";

	public static final String MASTER_SELECT = "m:select";

	public static final int MOD_BASE_DEFAULT = 10;
	
	/**
	 * TRANSACTION_REPEATABLE_READ 
	 */
	public static final int DEFAULT_TRANSACTION_ISOLATION = Connection.TRANSACTION_REPEATABLE_READ;

	/**
	 * 缓存操作类型
	 */
	public enum CacheOptionType{
		ADD,DELETE,UPDATE,GET
	}
	
}
