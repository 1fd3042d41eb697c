/*
 * Makes the library BinarySerializeUtils available in this package, adding no members.
 */
package jallalor.framework.dao.util;

public class BinarySerializeUtils extends jallalor.libs.bean.BinarySerializeUtils {

}
