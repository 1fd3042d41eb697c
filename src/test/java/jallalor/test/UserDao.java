package jallalor.test;

import java.util.List;

import jallalor.framework.dao.AbstractNoCacheDao;
import jallalor.framework.dao.annotation.JallalorCache;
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
		return super.update(id, "user_name", name);
	}
}
