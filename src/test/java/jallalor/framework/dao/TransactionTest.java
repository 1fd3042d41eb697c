/*
 * Checks @TransactionMethod on the Services bean: two inserts commit together; a thrown exception
 * or Error rolls back the inserts, including a batch and a nested call; the annotation's isolation
 * level reaches the connection. setUp clears t_user so rows() counts only this test's inserts. The
 * @After check requires each call, even a failing one, to leave the shared transaction with no
 * bound connection and auto-commit on.
 */
package jallalor.framework.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jallalor.framework.dao.transaction.IDBTransaction;
import jallalor.test.Services;
import jallalor.test.Status;
import jallalor.test.TestSupport;
import jallalor.test.User;

/** @TransactionMethod on a bean through TransactionAdvice. */
public class TransactionTest {

	private Services services;

	@Before
	public void setUp() {
		services = TestSupport.context().getBean(Services.class);
		TestSupport.exec("jallalor_test", "DELETE FROM t_user");
	}

	@After
	public void backInAutoCommit() {
		IDBTransaction tx = TestSupport.context().getBean(IDBTransaction.class);
		assertTrue(tx.getAutoCommit());
		assertNull(tx.getConnection());
	}

	private static long rows() {
		return TestSupport.count("jallalor_test", "select count(*) from t_user");
	}

	@Test
	public void commitsBoth() {
		services.addTwo(new User("a", 1, Status.ACTIVE), new User("b", 2, Status.ACTIVE));
		assertEquals(2, rows());
	}

	@Test
	public void rollsBackAndRethrows() {
		try {
			services.addThenFail(new User("a", 1, Status.ACTIVE));
			fail("must rethrow");
		} catch (IllegalStateException expected) {
		}
		// The advice rethrows the service's exception after rolling back, so the earlier insert is
		// gone.
		assertEquals(0, rows());
	}

	@Test
	public void rollsBackOnAnError() {
		try {
			services.addThenError(new User("a", 1, Status.ACTIVE));
			fail("must rethrow");
		} catch (AssertionError expected) {
			// An Error also triggers rollback, and the message shows the original error is the one
			// rethrown.
			assertEquals("error after add", expected.getMessage());
		}
		assertEquals(0, rows());
	}

	@Test
	public void batchJoinsTheOpenTransaction() {
		try {
			services.addThenBatchThenFail(new User("a", 1, Status.ACTIVE),
					Arrays.asList(new User("b", 2, Status.ACTIVE), new User("c", 3, Status.ACTIVE)));
			fail("must rethrow");
		} catch (IllegalStateException expected) {
		}
		// The batch ran inside the same transaction, so the later failure removes its rows too.
		assertEquals(0, rows());
	}

	@Test
	public void nestedCallJoinsOuter() {
		try {
			services.outer(new User("a", 1, Status.ACTIVE), new User("b", 2, Status.ACTIVE));
			fail("must rethrow");
		} catch (IllegalStateException expected) {
		}
		// The inner call joins the outer transaction instead of committing on its own.
		assertEquals(0, rows());
	}

	@Test
	public void isolationFromAnnotation() throws Exception {
		// isolationSeen reports the isolation the connection had inside the annotated method.
		assertEquals(Connection.TRANSACTION_SERIALIZABLE, services.isolationSeen());
	}
}
