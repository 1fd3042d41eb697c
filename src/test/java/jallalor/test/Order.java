/*
 * Uses a database auto-increment key, while userId mod 4 picks the table: userId 9 goes to
 * t_order_1 and 4 to t_order_0.
 */
package jallalor.test;

import jallalor.framework.dao.annotation.JallalorPolicy;
import jallalor.framework.dao.annotation.JallalorPrimary;
import jallalor.framework.dao.annotation.JallalorTable;
import jallalor.framework.dao.partition.ModPartitionPolicy;

/** Split into t_order_0 .. t_order_3 by userId. */
@JallalorTable(alias = "t_order", tablePartitionPolicy = ModPartitionPolicy.class)
public class Order {
	@JallalorPrimary
	public long id;
	@JallalorPolicy(modBase = 4)
	public long userId;
	public String item;
}
