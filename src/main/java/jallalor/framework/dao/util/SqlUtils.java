package jallalor.framework.dao.util;

/**
 * Base of DBUtils; its callers need nothing beyond what DBUtils declares.
 */
public class SqlUtils {

}
