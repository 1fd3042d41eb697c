/*
 * Makes the library BaseUtils available in this package, adding no members.
 */
package jallalor.framework.dao.util;

public class BaseUtils extends jallalor.libs.bean.BaseUtils {

}
