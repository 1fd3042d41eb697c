package jallalor.test;

import java.util.ArrayList;

import jallalor.framework.dao.annotation.JallalorColumn;
import jallalor.framework.dao.annotation.JallalorPolicy;
import jallalor.framework.dao.annotation.JallalorPrimary;
import jallalor.framework.dao.annotation.JallalorTable;
import jallalor.framework.dao.convert.BinaryColumnConvert;

/** A policy field apart from the key that splits nothing, and a converted list in column spec_list. */
@JallalorTable(alias = "t_ticket", columnNameUnderScore = true)
public class Ticket {

	@JallalorPrimary
	public long id;

	/**
	 * A policy field that is not the key; the table sets no partition policy.
	 */
	@JallalorPolicy
	public long ownerId;

	/**
	 * Stored in the BLOB column spec_list through the converter.
	 */
	@JallalorColumn(converter = BinaryColumnConvert.class)
	public ArrayList<String> specList;

	public Ticket() {
	}

	public Ticket(long ownerId, String... specs) {
		this.ownerId = ownerId;
		// Copied because the field is typed ArrayList, which Arrays.asList does not return.
		this.specList = new ArrayList<String>(java.util.Arrays.asList(specs));
	}
}
