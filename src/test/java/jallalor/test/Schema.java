/*
 * Holds the SQL that rebuilds the test tables; TestSupport.context runs TABLES in array order on a
 * plain JDBC connection before the shared context starts.
 */
package jallalor.test;

import java.io.InputStream;
import java.util.Scanner;

/** The tables the tests use; IDGenerator comes from the schema file shipped with the library. */
public class Schema {

	public static final String ID_GENERATOR = read("IDGenerator.sql");

	public static final String USER = "CREATE TABLE t_user (id BIGINT AUTO_INCREMENT PRIMARY KEY, "
			+ "user_name VARCHAR(32), age INT, status VARCHAR(16), nick VARCHAR(32))";

	/**
	 * The DROP comes before every CREATE, so each test run starts with empty tables; it also drops
	 * t_order_0 to t_order_3, which are not created here.
	 */
	public static final String[] TABLES = { ID_GENERATOR,
			"DROP TABLE IF EXISTS t_user, t_account, t_tag, t_ticket, t_order, t_order_0, t_order_1, t_order_2, t_order_3",
			USER,
			"CREATE TABLE t_account (account_id BIGINT PRIMARY KEY, owner VARCHAR(32), balance DECIMAL(12,2), "
					+ "points BIGINT UNSIGNED, settings BLOB, status VARCHAR(16))",
			"CREATE TABLE t_tag (name VARCHAR(32), label VARCHAR(32), mark_score INT DEFAULT 0)",
			"CREATE TABLE t_ticket (id BIGINT AUTO_INCREMENT PRIMARY KEY, owner_id BIGINT, spec_list BLOB)",
			"CREATE TABLE t_order (id BIGINT AUTO_INCREMENT PRIMARY KEY, userId BIGINT, item VARCHAR(32))" };

	public static String read(String resource) {
		InputStream in = Schema.class.getClassLoader().getResourceAsStream(resource);
		try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			// The \A delimiter makes next() return the whole resource, then lines that start with
			// -- are blanked; since ";$" has no multiline flag, only the final semicolon left
			// after trim is removed.
			return s.next().replaceAll("(?m)^--.*$", "").trim().replaceAll(";$", "");
		}
	}
}
