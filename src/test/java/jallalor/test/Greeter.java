package jallalor.test;

import jallalor.framework.dao.annotation.JallalorCache;
import jallalor.framework.dao.util.Constant.CacheOptionType;

/** A caller's bean with a cached lookup and no DomainDaoSupport field. */
public class Greeter {

	/**
	 * The result depends on id alone, so a cached value equals a fresh one.
	 */
	@JallalorCache(optionType = CacheOptionType.GET)
	public String greet(long id) {
		return "hello " + id;
	}
}
