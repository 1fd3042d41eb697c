/*
 * Lists three identifier generation choices: NO, NATIVE_AUTO_INCRY, ID_GENERATOR.
 */
package jallalor.framework.dao.util;

public enum IDGenStrategy {
	
	NO,
	NATIVE_AUTO_INCRY,
	ID_GENERATOR;
}
