/*
 * Adds no members and inherits everything from JallalorReflectionUtils.
 */
package jallalor.framework.dao.util;

import jallalor.libs.reflect.JallalorReflectionUtils;

public class ReflectionUtils extends JallalorReflectionUtils {
	
	
}
