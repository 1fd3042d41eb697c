/*
 * Keeps a per-thread queue of cache operations that run later as a batch: addOperation appends to
 * the calling thread's list, commit runs every queued operation in insertion order and then
 * empties the list, and rollback and clear empty it without running anything. The auto-commit flag
 * is also per thread and reads as true until set, though no method here checks it.
 */
package jallalor.framework.dao.transaction;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

import jallalor.framework.dao.cache.operation.ICacheOperation;

@Component("cacheTransManager")
public class DefaultCacheTransaction implements ICacheTransaction {

	private ThreadLocal<List<ICacheOperation>> operations = new ThreadLocal<List<ICacheOperation>>();

	private ThreadLocal<Boolean> autoCommit = new ThreadLocal<Boolean>();


	private static final Logger logger = Logger.getLogger(DefaultCacheTransaction.class);


	@Override
	public boolean getAutoCommit() {
		if (autoCommit.get() == null) {
			return true;
		}
		return autoCommit.get().booleanValue();
	}

	@Override
	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit.set(autoCommit);
	}	
	@Override
	public void commit(){
		List<ICacheOperation> opList = getOperations();
		if (opList!=null) {

			// This only warns: at 1000 or more queued operations it logs the count and a
			// reflective dump of the first operation, and all of them still run.
			if (opList.size()>=1000) {
				logger.warn(" commit list over head " + opList.size() + ReflectionToStringBuilder.toString(opList.get(0)));
			}
			for(ICacheOperation operation: opList){
				// If an operation throws, the loop stops before the clear, so the whole list stays
				// queued, including the operations that already ran.
				operation.execute();
			}
			opList.clear();
		}
	}

	@Override
	public void rollback(){
		clear();
	}

	@Override
	public void clear(){
		List<ICacheOperation> opList = getOperations();
		if (opList!=null) {
			opList.clear();
		}
	}

	@Override
	public void addOperation(ICacheOperation operation){
		List<ICacheOperation> opList = getOperations();
		if (operations.get() == null) {
			opList = new ArrayList<ICacheOperation>();
		}
		opList.add(operation);

		operations.set(opList);
	}

	public List<ICacheOperation> getOperations(){
		return operations.get();
	}




}
