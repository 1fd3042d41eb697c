/*
 * Maps t_account with a key allocated from the IDGenerator table and routes balance, points and
 * settings through converters; status has no converter and is stored as its enum name.
 */
package jallalor.test;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;

import jallalor.framework.dao.annotation.JallalorColumn;
import jallalor.framework.dao.annotation.JallalorPrimary;
import jallalor.framework.dao.annotation.JallalorTable;
import jallalor.framework.dao.convert.BigDecimalConvert;
import jallalor.framework.dao.convert.BigIntegerConvert;
import jallalor.framework.dao.convert.BinaryColumnConvert;

/** Id from the IDGenerator table, and a converter on each other column. */
@JallalorTable(alias = "t_account")
public class Account implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * With nativeAutoIncr off, add takes the id from the IDGenerator table, starting at 1000 in
	 * these tests.
	 */
	@JallalorPrimary(nativeAutoIncr = false)
	@JallalorColumn(nameUnderScore = true)
	public long accountId;
	public String owner;
	@JallalorColumn(converter = BigDecimalConvert.class)
	public BigDecimal balance;
	@JallalorColumn(converter = BigIntegerConvert.class)
	public BigInteger points;
	@JallalorColumn(converter = BinaryColumnConvert.class)
	public HashMap<String, String> settings;
	public Status status;
}
