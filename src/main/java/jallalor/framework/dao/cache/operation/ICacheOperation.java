package jallalor.framework.dao.cache.operation;

/**
 * 
 *<pre>缓存操作接口</pre>
 */
public interface ICacheOperation {
	
	/**
	 * 执行
	 */
	void execute();
}
