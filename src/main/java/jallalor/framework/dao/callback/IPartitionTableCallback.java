package jallalor.framework.dao.callback;

/**
 * 
 *<pre>分区表回调</pre>
 */
public interface IPartitionTableCallback<T> {

	/**
	 * 分区表回调
	 * @return 回调结果
	 */
	public T callback();
}
