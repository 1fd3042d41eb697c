/*
 * A DAO on t_user whose overrides call the base methods unchanged and add @JallalorCache, so the
 * cache aspect runs around each one. The extra read methods take their ids as a long array, an int
 * array or a List marked @JallalorCacheArg, and return either a List or an array. add and delete
 * name age as the subKey, and rename updates a single column.
 */
package jallalor.test;

import java.util.List;

import jallalor.framework.dao.AbstractNoCacheDao;
import jallalor.framework.dao.annotation.JallalorCache;
import jallalor.framework.dao.annotation.JallalorCacheArg;
import jallalor.framework.dao.util.Constant.CacheOptionType;

/** A DAO with the cache aspect on its methods. */
public class UserDao extends AbstractNoCacheDao<User> {

	@Override
	public Class<User> getDomainClass() {
		return User.class;
	}

	@Override
	@JallalorCache(optionType = CacheOptionType.GET)
	public User getById(long id) {
		return super.getById(id);
	}

	@Override
	@JallalorCache(optionType = CacheOptionType.GET)
	public List<User> getListByIds(long[] ids) {
		return super.getListByIds(ids);
	}

	@JallalorCache(optionType = CacheOptionType.GET)
	public User[] getArrayByIds(long[] ids) {
		return super.getListByIds(ids).toArray(new User[0]);
	}

	@JallalorCache(optionType = CacheOptionType.GET)
	public List<User> getListByIntIds(int[] ids) {
		// Widens each int to long for the base lookup, which takes long[]; for example, {3, 7}
		// becomes {3L, 7L}.
		long[] longIds = new long[ids.length];
		for (int i = 0; i < ids.length; i++) {
			longIds[i] = ids[i];
		}
		return super.getListByIds(longIds);
	}

	@JallalorCache(optionType = CacheOptionType.GET)
	public List<User> getListByIdList(String label, @JallalorCacheArg List<Long> ids) {
		return super.getListByIds(ids.stream().mapToLong(Long::longValue).toArray());
	}

	@JallalorCache(optionType = CacheOptionType.GET)
	public List<User> getListFromMissingTable(long[] ids) {
		// Ignores ids and queries t_missing, a table Schema does not create, so the database call
		// fails inside a cached method.
		return domainDaoSupport.getList("select * from t_missing");
	}

	@Override
	@JallalorCache(optionType = CacheOptionType.ADD, subKey = "age")
	public User add(User user) {
		return super.add(user);
	}

	@Override
	@JallalorCache(optionType = CacheOptionType.UPDATE)
	public User update(User user) {
		return super.update(user);
	}

	@Override
	@JallalorCache(optionType = CacheOptionType.DELETE, subKey = "age")
	public boolean delete(User user) {
		return super.delete(user);
	}

	@JallalorCache(optionType = CacheOptionType.UPDATE)
	public boolean rename(long id, String name) {
		// Updates only the user_name column of that id; the column is named as in the table, not
		// by the field name userName.
		return super.update(id, "user_name", name);
	}
}
