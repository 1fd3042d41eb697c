/*
 * A DAO for User without the cache annotations that UserDao adds.
 */
package jallalor.test;

import jallalor.framework.dao.AbstractNoCacheDao;

public class PlainUserDao extends AbstractNoCacheDao<User> {

	@Override
	public Class<User> getDomainClass() {
		return User.class;
	}
}
