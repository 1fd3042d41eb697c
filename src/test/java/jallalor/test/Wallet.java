/*
 * Maps t_wallet, where DefaultDatabasePartitionPolicy chooses the database from the
 * @JallalorPolicy field userId; Schema creates no table for it.
 */
package jallalor.test;

import jallalor.framework.dao.annotation.JallalorPolicy;
import jallalor.framework.dao.annotation.JallalorPrimary;
import jallalor.framework.dao.annotation.JallalorTable;
import jallalor.framework.dao.partition.DefaultDatabasePartitionPolicy;

/** One database per userId, over the partitioned url. */
@JallalorTable(alias = "t_wallet", databasePartitionPolicy = DefaultDatabasePartitionPolicy.class)
public class Wallet {
	@JallalorPrimary
	public long id;
	@JallalorPolicy
	public long userId;
	public long amount;
}
