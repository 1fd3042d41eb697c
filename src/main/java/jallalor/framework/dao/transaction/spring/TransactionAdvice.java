/*
 * Wraps each method annotated with TransactionMethod in a database transaction and, when mcTransOn
 * is true, in a cache-operation transaction. The database manager's auto-commit flag shows whether
 * a transaction is open. When it is true, the advice sets the isolation, turns auto-commit off on
 * both managers, runs the method and commits. When it is false, an outer call already holds the
 * transaction, so the method simply proceeds. On any Throwable it rolls back the cache queue
 * before the database and rethrows, and cache auto-commit is always restored.
 */
package jallalor.framework.dao.transaction.spring;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;

import jallalor.framework.dao.transaction.ICacheTransaction;
import jallalor.framework.dao.transaction.IDBTransaction;

@Aspect
@Component
public class TransactionAdvice implements Ordered {

	private static final Logger logger = Logger.getLogger(TransactionAdvice.class);

	@Resource
	private IDBTransaction transactionManager;
	@Resource
	private ICacheTransaction cacheTransactionManager;
	
	@Around("@annotation(method)")
	public Object doInTransaction(ProceedingJoinPoint pjp, TransactionMethod method) throws Throwable {

		if (transactionManager.getAutoCommit()) {
			Object result = null;
			try {
				//如果支持mc事务，则先清理已有的op
				if (method != null && method.mcTransOn()) {
					cacheTransactionManager.clear();
				} 
				transactionManager.setTransactionIsolation(method.isolation()); 
				transactionManager.setAutoCommit(false);
				cacheTransactionManager.setAutoCommit(false);
				if (logger.isDebugEnabled()) {
					logger.debug(pjp + "事务增强");
				}
				result = pjp.proceed();
				// The database commits first, so queued cache operations run only after the
				// database commit succeeds.
				transactionManager.commit();
				if (method != null && method.mcTransOn()) {
					cacheTransactionManager.commit();
				}
			} catch (Throwable sre) {
				logger.error("事务失败", sre);
				if (method != null && method.mcTransOn()) {
					cacheTransactionManager.rollback();
				}
				transactionManager.rollback();
				throw sre;
			} finally {
				//事务走完，恢复缓存自动提交
				cacheTransactionManager.setAutoCommit(true);
			}
			if (logger.isDebugEnabled()) {
				logger.debug(pjp + "事务增强结束");
			}
			return result;

		} else {
			// 已在事务中，直接执行
			return pjp.proceed();
		}
	}

	@Override
	public int getOrder() {
		return 200;
	}

}
