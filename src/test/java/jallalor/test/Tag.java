package jallalor.test;

import jallalor.framework.dao.annotation.JallalorColumn;
import jallalor.framework.dao.annotation.JallalorTable;

/** No primary key: rows are matched on all their fields. */
@JallalorTable(alias = "t_tag")
public class Tag {
	public String name;
	public String label;
	/**
	 * Maps to column mark_score, which defaults to 0.
	 */
	@JallalorColumn(nameUnderScore = true)
	public int markScore;
}
