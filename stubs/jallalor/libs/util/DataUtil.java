package jallalor.libs.util;

import org.springframework.util.ClassUtils;

/**
 * Stand-in for the maker's utility library, written from its callers.
 */
public class DataUtil {

	/**
	 * The wrapper class of a primitive type, e.g. int to Integer; any other class is returned as it is.
	 */
	public static Class<?> convertPrimitive(Class<?> clazz) {
		return clazz == null ? null : ClassUtils.resolvePrimitiveIfNecessary(clazz);
	}
}
