package jallalor.libs.reflect;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the maker's reflection library, written from its callers.
 */
public class JallalorReflectionUtils {

	/**
	 * The fields declared by the class, and with recursion those of its superclasses too.
	 */
	public static List<Field> getAllDeclaredFields(Class<?> clazz, boolean recursion) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = clazz; c != null && c != Object.class; c = recursion ? c.getSuperclass() : null) {
			fields.addAll(Arrays.asList(c.getDeclaredFields()));
		}
		return fields;
	}
}
