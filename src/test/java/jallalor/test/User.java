/*
 * Maps t_user: userName is written to user_name through underscore naming, nickName goes to the
 * nick alias, and note has no column.
 */
package jallalor.test;

import java.io.Serializable;

import jallalor.framework.dao.annotation.JallalorColumn;
import jallalor.framework.dao.annotation.JallalorPrimary;
import jallalor.framework.dao.annotation.JallalorTable;

/** Native auto-increment id, underscore column names, an alias, an enum and an ignored field. */
@JallalorTable(alias = "t_user", columnNameUnderScore = true)
public class User implements Serializable {
	/**
	 * Serializable lets a User pass through the Java serialization that the Redis client's byte[]
	 * methods use.
	 */
	private static final long serialVersionUID = 1L;
	@JallalorPrimary
	public long id;
	public String userName;
	public int age;
	public Status status;
	@JallalorColumn(alias = "nick")
	public String nickName;
	@JallalorColumn(ignore = true)
	public String note;

	public User() {
	}

	public User(String userName, int age, Status status) {
		this.userName = userName;
		this.age = age;
		this.status = status;
	}
}
