/*
 * The values of User.status, stored in its status VARCHAR(16) column.
 */
package jallalor.test;

public enum Status {
	ACTIVE, BLOCKED
}
