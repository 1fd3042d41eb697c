/*
 * Runs a Spring-managed user DAO through insert, batch insert, count, paged and keyed reads,
 * single and batch updates and each delete form against jallalor_test. It then checks that
 * deleting a ticket removes only the row with that ticket's own key. Both tests take their DAO
 * bean from the shared TestSupport context.
 */
package jallalor.framework.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import jallalor.test.PlainUserDao;
import jallalor.test.Status;
import jallalor.test.TestSupport;
import jallalor.test.Ticket;
import jallalor.test.TicketDao;
import jallalor.test.User;

/** Every public method of AbstractNoCacheDao on a Spring bean. */
public class NoCacheDaoTest {

	@Test
	public void daoBeanWorksEnd2End() {
		PlainUserDao dao = TestSupport.context().getBean(PlainUserDao.class);
		// Clearing t_user makes the counts of 4 and then 0 exact; the ticket test does not clear
		// its table and only asserts on rows it inserted.
		TestSupport.exec("jallalor_test", "DELETE FROM t_user");
		User a = dao.add(new User("n1", 1, Status.ACTIVE));
		dao.batchAdd(Arrays.asList(new User("n2", 2, Status.ACTIVE), new User("n3", 3, Status.ACTIVE),
				new User("n4", 4, Status.ACTIVE)));
		assertEquals(4, dao.getCount());
		List<User> all = dao.getList();
		assertEquals(4, all.size());
		// Whichever argument is the offset, a page of two is expected from four rows.
		assertEquals(2, dao.getList(2, 2).size());
		assertEquals("n1", dao.getById(a.id).userName);
		assertEquals("n1", dao.getById(a.id, a.id).userName);
		a.age = 11;
		dao.update(a);
		assertTrue(dao.update(a.id, "nick", "nn"));
		User read = dao.getById(a.id);
		assertEquals(11, read.age);
		assertEquals("nn", read.nickName);
		for (User u : all) {
			u.status = Status.BLOCKED;
		}
		dao.batchUpdate(all);
		// The status was changed only in memory before batchUpdate, so this read proves the batch
		// write reached the table.
		assertEquals(Status.BLOCKED, dao.getById(all.get(3).id).status);
		long[] ids = { all.get(1).id, all.get(2).id };
		assertEquals(2, dao.getListByIds(ids).size());
		assertTrue(dao.delete(a));
		assertNull(dao.getById(a.id));
		assertTrue(dao.removeById(all.get(1).id));
		assertTrue(dao.removeById(all.get(2).id, all.get(2).id));
		// a, all.get(1) and all.get(2) are already gone, so subList(3, 4) holds the last remaining
		// row and the count falls to 0.
		assertTrue(dao.batchDelete(all.subList(3, 4)));
		assertEquals(0, dao.getCount());
	}

	@Test
	public void deleteGoesByPrimaryKey() {
		TicketDao dao = TestSupport.context().getBean(TicketDao.class);
		Ticket x = dao.add(new Ticket(1));
		// y is built from x's id, so the two rows share that value; the delete is expected to
		// match y by its own key and leave x.
		Ticket y = dao.add(new Ticket(x.id));
		assertTrue(dao.delete(y));
		assertNull(dao.getById(y.id));
		assertNotNull(dao.getById(x.id));
	}
}
