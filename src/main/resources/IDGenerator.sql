-- Counter table of MySQLSqlConnectionManager.genId (idTableName): one row per table name.
CREATE TABLE IF NOT EXISTS IDGenerator (
  id BIGINT NOT NULL,
  name VARCHAR(128) NOT NULL,
  PRIMARY KEY (name)
);
