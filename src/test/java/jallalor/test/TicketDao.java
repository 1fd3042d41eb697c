/*
 * A DAO for Ticket without cache annotations, registered in the shared context.
 */
package jallalor.test;

import jallalor.framework.dao.AbstractNoCacheDao;

public class TicketDao extends AbstractNoCacheDao<Ticket> {

	@Override
	public Class<Ticket> getDomainClass() {
		return Ticket.class;
	}
}
