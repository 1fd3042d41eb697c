package jallalor.libs.bean;

import org.springframework.beans.DirectFieldAccessor;

/**
 * Stand-in for the maker's bean library, written from its callers: reads and writes a property by
 * field name, so domain classes need no getters or setters. The work is done by Spring's
 * DirectFieldAccessor.
 */
public class BaseUtils {

	public static Object getProperty(Object bean, String name) {
		return new DirectFieldAccessor(bean).getPropertyValue(name);
	}

	public static void setProperty(Object bean, String name, Object value) {
		new DirectFieldAccessor(bean).setPropertyValue(name, value);
	}
}
