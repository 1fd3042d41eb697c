/*
 * Runs SQL over JDBC for the DAO layer. Each public method logs the statement, prepares it on a
 * connection picked by getConnection and binds parameters by position. It then either returns a
 * count or flag, or hands back an open DBResource. Reads in auto-commit mode may use the slave
 * side of the ISqlConnectionManager; all other statements use the master side or the connection
 * held by the IDBTransaction. Single-statement updates close their statement and its auto-commit
 * connection in a finally block, and query results get the same cleanup from DBResource.close. A
 * SQLException with error code 1146 on any execution path goes through createPartitionTable, which
 * creates the table and runs the operation again.
 */
package jallalor.framework.dao.templet.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import jallalor.framework.dao.builder.SqlBuilderUtil;
import jallalor.framework.dao.callback.IPartitionTableCallback;
import jallalor.framework.dao.connect.sql.ISqlConnectionManager;
import jallalor.framework.dao.exception.SqlRuntimeException;
import jallalor.framework.dao.transaction.IDBTransaction;
import jallalor.framework.dao.util.Constant;
import jallalor.framework.dao.util.DBUtils;

/**
 * Registered as the Spring bean "sqlTemplet". Both collaborators are optional setter injections,
 * so either one may be null at runtime.
 */
@Component("sqlTemplet")
public class SqlTempletImpl implements ISqlTemplet {
    private static final Logger logger = Logger.getLogger(SqlTempletImpl.class);
    /**
     * When this is absent, init and getConnection only log a warning, getConnection returns null,
     * and prepared then throws because there is no connection.
     */
    private ISqlConnectionManager connectionManager;
    /**
     * When this is null, every connection comes straight from the connection manager and nothing
     * is ever cleared.
     */
    private IDBTransaction dbTransactionManager;

    @Override
    public ISqlConnectionManager getConnectionManager() {
        return connectionManager;
    }

    @Autowired(required = false)
    @Qualifier("sqlConnectionManager")
    public void setConnectionManager(ISqlConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    @Override
    public IDBTransaction getDbTransactionManager() {
        return dbTransactionManager;
    }

    @Autowired(required = false)
    @Qualifier("dbTransManager")
    public void setDbTransactionManager(IDBTransaction dbTransactionManager) {
        this.dbTransactionManager = dbTransactionManager;
    }
    
    /**
     * Runs once after injection and asks the connection manager to initialise and check itself,
     * but only when one is present.
     */
    @PostConstruct
    public void init(){
        if(getConnectionManager() == null){
            logger.warn("no datasource...");
        } else {
            getConnectionManager().initAndCheck();
        }
    }
    
    /**
     * Picks the connection for a statement. A select in auto-commit mode first tries the slave
     * connection, and a null from it falls through to the master path. For example, with a manager
     * in manual mode, "SELECT 1" skips the slave and reuses the transaction's connection. A new
     * connection is opened and bound to the manager only when the held one is null or closed.
     */
    @Override
    public Connection getConnection(String sql){
        if(getConnectionManager() == null){
            logger.warn("no datasource...");
            return null;
        }
        Connection con = null;
        // Without a transaction manager every call counts as auto-commit.
        if (getDbTransactionManager() == null || getDbTransactionManager().getAutoCommit()) {
            if (StringUtils.isNotBlank(sql)
                    && sql.trim().toLowerCase().startsWith(Constant.SELECT)) {
                con = getConnectionManager().getSlaveConnection();
            }
        }
        if (con == null) {
            if (getDbTransactionManager() == null) {
                con = getConnectionManager().getConnection();
            } else {
                con = getDbTransactionManager().getConnection();
                try {
                    if (con == null || con.isClosed()) {
                        con = getConnectionManager().getConnection();
                        getDbTransactionManager().setConnection(con);
                    }
                } catch (SQLException e) {
                    throw new SqlRuntimeException("failed to get database connection", e);
                }
            }
        }

        if (con == null) {
            throw new SqlRuntimeException("failed to get database connection");
        }
        // The transaction manager receives the connection manager as its data source lazily, on
        // the first connection handed out.
        if (getDbTransactionManager() != null && getDbTransactionManager().getDataSource() == null) {
            getDbTransactionManager().setDataSource(getConnectionManager());
        }
        if(logger.isDebugEnabled()){
            logger.debug("get database connection successfully " + con.toString());    
        }
        return con;
    }

    /**
     * Clears the transaction manager only while it is in auto-commit mode. In manual mode its
     * state is kept, so a later commit or rollback by the transaction owner still has its
     * connection.
     */
    @Override
    public void close() {
        if (getDbTransactionManager() != null && getDbTransactionManager().getAutoCommit()) {
            getDbTransactionManager().clear();
        }
    }

    /**
     * A null sql never matches the select check, so the id is generated on a master or transaction
     * connection.
     */
    @Override
    public long allocateRecordId(String tableName) {
        try{
            return getConnectionManager().genId(getConnection(null), tableName);
        } finally {
            close();
        }
    }

    @Override
    public boolean addRecord(String sql) {
        print(sql);
        return updateRecord(sql);
    }

    @Override
    public boolean addRecord(String sql, List<Object> paras) {
        print(sql, paras);
        return updateRecord(sql, paras);
    }

    /**
     * Returns 0 when no row is affected. Otherwise the last inserted id is read on the same
     * connection the insert used, before the finally block closes the statement and possibly that
     * connection.
     */
    @Override
    public long addRecordNativeAutoIncId(final String sql, final List<Object> paras,
            final String tableName) {
        print(sql, paras);
        PreparedStatement stmt = getPreparedStatement(sql, paras);
        try {
            int ret = stmt.executeUpdate();
            if(ret <= 0){
                return 0;
            }
            return getConnectionManager().getLastInsertId(stmt.getConnection(), tableName);
        } catch (SQLException e) {
            // On a missing table, the table is created and the whole method is re-invoked, which
            // prepares a fresh statement on the connection bound to this thread.
            if (e.getErrorCode() == 1146) {
                return createPartitionTable(sql, new IPartitionTableCallback<Long>() {
                    @Override
                    public Long callback() {
                        return addRecordNativeAutoIncId(sql, paras, tableName);
                    }
                });
            }
            throw new SqlRuntimeException("failed to execute " + sql + " : " + e.getMessage(), e);
        } finally {
            closeStatement(stmt);
            close();
        }
    }

    @Override
    public boolean addRecord(String sql, Object... paras) {
        print(sql, paras);
        return updateRecord(sql, paras);
    }

    @Override
    public boolean batchAddRecord(String sql, List<List<Object>> parasList) {
        print(sql, parasList);
        return batchUpdateRecords(sql, parasList);
    }

    @Override
    public boolean existRecord(String sql) {
        print(sql);
        return existRecord(excuteQuery(sql));
    }

    @Override
    public boolean existRecord(String sql, List<Object> paras) {
        print(sql, paras);
        return existRecord(excuteQuery(sql, paras));
    }

    @Override
    public boolean existRecord(String sql, Object... paras) {
        print(sql, paras);
        return existRecord(excuteQuery(sql, paras));
    }

    /**
     * Returns true as soon as one row exists. The resource is closed in every case, including when
     * next() throws.
     */
    private boolean existRecord(DBResource dbResource) {
        try {
            return dbResource.getResultSet().next(); 
        } catch (SQLException e) {
            throw new SqlRuntimeException(" failed query: " + e.getMessage(), e);
        } finally{
            dbResource.close();
        }
    }

    /**
     * Success means at least one row changed, so an update that matches no rows returns false.
     */
    @Override
    public boolean updateRecord(String sql) {
        print(sql);
        return updateRecords(sql) > 0;
    }

    @Override
    public boolean updateRecord(String sql, List<Object> paras) {
        print(sql, paras);
        return updateRecords(sql, paras) > 0;
    }

    @Override
    public boolean updateRecord(String sql, Object... paras) {
        print(sql, paras);
        return updateRecords(sql, paras) > 0;
    }

    @Override
    public int updateRecords(String sql) {
        print(sql);
        return excuteUpdate(sql);
    }

    @Override
    public int updateRecords(String sql, List<Object> paras) {
        print(sql, paras);
        return excuteUpdate(sql, paras);
    }

    @Override
    public int updateRecords(String sql, Object... paras) {
        print(sql, paras);
        return excuteUpdate(sql, paras);
    }

    @Override
    public boolean batchUpdateRecords(String sql, List<List<Object>> parasList) {
        print(sql, parasList);
        return batchExcuteUpdate(sql, parasList);
    }
    
    @Override
    public int queryCount(String sql) {
        print(sql);
        return queryCount(excuteQuery(sql));
    }

    @Override
    public int queryCount(String sql, List<Object> paras) {
        print(sql, paras);
        return queryCount(excuteQuery(sql, paras));
    }

    @Override
    public int queryCount(String sql, Object... paras) {
        print(sql, paras);
        return queryCount(excuteQuery(sql, paras));
    }

    /**
     * Reads the first column of the first row. For example, a count(*) query yielding 42 returns
     * 42, and an empty result gives 0.
     */
    private int queryCount(DBResource dbResource) {
        try {
            if (dbResource.getResultSet().next()) {
                return dbResource.getResultSet().getInt(1);
            }
            return 0;
        } catch (SQLException e) {
            throw new SqlRuntimeException(" failed to query count: " + e.getMessage(), e);
        } finally {
            dbResource.close();
        }
    }

    /**
     * Returns an open DBResource that the caller must close. Closing it also releases the
     * statement and, in auto-commit mode, the connection.
     */
    @Override
    public DBResource excuteQuery(String sql){
        print(sql);
        return executeQuery(getPreparedStatement(sql), sql);
    }
    
    @Override
    public DBResource excuteQuery(String sql, List<Object> paras) {
        print(sql, paras);
        return executeQuery(getPreparedStatement(sql, paras), sql);
    }

    @Override
    public DBResource excuteQuery(String sql, Object... paras) {
        print(sql, paras);
        return executeQuery(getPreparedStatement(sql, paras), sql);
    }
    
    /**
     * The DBResource is built before execution so that a failure can still close the statement
     * through it. After the table is created, the retry runs the same prepared statement again.
     */
    private DBResource executeQuery(final PreparedStatement stmt, final String sql) {
        DBResource dbResource = null;
        try {
            print(sql);
            dbResource = new DBResource(stmt, null, getDbTransactionManager());
            ResultSet resultSet = stmt.executeQuery();
            dbResource.setResultSet(resultSet);
            return dbResource;
        } catch (SQLException e) {
            if (e.getErrorCode() == 1146) {
                return createPartitionTable(sql, new IPartitionTableCallback<DBResource>() {
                    @Override
                    public DBResource callback() {
                        return executeQuery(stmt, sql);
                    }
                });
            }
            dbResource.close();
            throw new SqlRuntimeException("failed to execute " + sql + " : " + e.getMessage(), e);
        }
    }

    @Override
    public int excuteUpdate(String sql) {
        print(sql);
        return excuteUpdate(getPreparedStatement(sql), sql);
    }

    @Override
    public int excuteUpdate(String sql, List<Object> paras) {
        print(sql, paras);
        return excuteUpdate(getPreparedStatement(sql,paras), sql);
    }

    @Override
    public int excuteUpdate(String sql, Object... paras) {
        print(sql, paras);
        return excuteUpdate(getPreparedStatement(sql,paras), sql);
    }

    @Override
    public boolean batchExcuteUpdate(String sql, List<List<Object>> parasList) {
        print(sql, parasList);
        return batchExcuteUpdate(getBatchPreparedStatement(sql, parasList), sql, parasList);
    }

    /**
     * The finally block closes the statement and its auto-commit connection, then clears an
     * auto-commit transaction manager.
     */
    private int excuteUpdate(final PreparedStatement stmt, final String sql) {
        try {
            print(sql);
            return stmt.executeUpdate();
        } catch (SQLException e) {
            if (e.getErrorCode() == 1146) {
                return createPartitionTable(sql, new IPartitionTableCallback<Integer>() {
                    @Override
                    public Integer callback() {
                        return excuteUpdate(stmt, sql);
                    }
                });
            }
            throw new SqlRuntimeException("failed to execute " + sql + " : " + e.getMessage(), e);
        } finally {
            closeStatement(stmt);
            close();
        }
    }
    
    /**
     * Switches the transaction to manual commit first, so every row in the batch commits or rolls
     * back together. A transaction already open on the thread is joined, and its owner commits,
     * rolls back and clears it.
     */
    private boolean batchExcuteUpdate(final PreparedStatement stmt, final String sql, final List<List<Object>> parasList) {
        print(sql);
        // own is true only when no transaction was open, which makes this call the one that must
        // commit or roll back.
        boolean own = getDbTransactionManager().getAutoCommit();
        getDbTransactionManager().setAutoCommit(false);
        boolean ret = false;
        try {
            // Every per-row count must be at least 1. For example, counts [1, 1, 0] return false,
            // and the finally block rolls back an owned transaction. An empty batch returns an
            // empty array and so counts as success.
            int res[] = stmt.executeBatch();
            for (int r : res) {
                if (r < 1) {
                    return false;
                }
            }
            // ret is set only on success, so the finally block can tell a commit from a rollback
            // even when an exception escapes.
            return ret = true;
        } catch (SQLException e) {
            if (e.getErrorCode() == 1146) {
                // The table is created and the batch retried on this batch's connection, which
                // keeps its database partition; the retry joins this transaction.
                return ret = createPartitionTable(sql, new IPartitionTableCallback<Boolean>() {
                    @Override
                    public Boolean callback() {
                        return batchExcuteUpdate(sql, parasList);
                    }
                });
            }
            throw new SqlRuntimeException("failed to batch excute " + sql + " : " + e.getMessage(), e);
        } finally {
            closeStatement(stmt);
            if (own && ret) {
                getDbTransactionManager().commit();
            } else if (own) {
                getDbTransactionManager().rollback();
            }
        }
    }
    
    /**
     * Runs each parameter list as its own statement inside one manual transaction and commits once
     * after the last row. Any SQLException rolls back every row before a possible table-creation
     * retry. Unlike batchExcuteUpdate, this method commits or rolls back itself even when a
     * transaction was already open.
     */
    private boolean batchExcuteUpdateIteratorly(final List<List<Object>> parasList, final String sql) {
        print(sql, parasList);
        getDbTransactionManager().setAutoCommit(false);
        PreparedStatement stmt = null;
        try {
            for(List<Object> paras : parasList){
                // Each row prepares a new statement. If a row fails, its statement is the one the
                // finally block closes.
                stmt = getPreparedStatement(sql);
                int i = 1;
                for(Object obj : paras){
                    stmt.setObject(i++, obj);
                }
                stmt.executeUpdate();
                stmt.close();
            }
            getDbTransactionManager().commit();
            return true;
        } catch (SQLException e) {
            getDbTransactionManager().rollback();
            if (e.getErrorCode() == 1146) {
                return createPartitionTable(sql, new IPartitionTableCallback<Boolean>() {
                    @Override
                    public Boolean callback() {
                        return batchExcuteUpdateIteratorly(parasList, sql);
                    }
                });
            }
            throw new SqlRuntimeException("failed to batch excute " + sql + " : " + e.getMessage(), e);
        } finally {
            closeStatement(stmt);
        }
    }

    /**
     * The connection is chosen from the sql as given, before the Constant.MASTER_SELECT marker is
     * handled. When the trimmed sql starts with that marker, its first two characters are cut off
     * before preparing.
     */
    private PreparedStatement prepared(String sql) {
        print(sql);
        Connection con = getConnection(sql);
        if (sql.trim().startsWith(Constant.MASTER_SELECT)) {
            sql = sql.trim().substring(2);
        }
        // getConnection returns null only when no connection manager is configured.
        if (con == null) {
            throw new SqlRuntimeException("can not get the connection for prepard : " + sql);
        }
        try {
            return con.prepareStatement(sql);
        } catch (SQLException e) {
            throw new SqlRuntimeException("failed to get the prepareStatement for " + "["
                    + sql + "]" + e.getMessage(), e);
        }

    }

    private PreparedStatement getPreparedStatement(String sql) {
        return prepared(sql);
    }
    
    /**
     * Binds the list in order to positions starting at 1, and a null list leaves the statement
     * unbound. If the third value fails, i has already reached 4, so the message reports position
     * 3.
     */
    private PreparedStatement getPreparedStatement(String sql,List<Object> paras) {
        print(sql, paras);
        PreparedStatement statement = prepared(sql);
        int i = 1;
        if(paras!=null){
            for ( Object para : paras) {
                try {
                    statement.setObject(i++, para);
                } catch (SQLException e) {
                    throw new SqlRuntimeException(
                            "[" + sql + "] failed to set the " + (i - 1) + "th parameter:"
                                    + para, e);
                }
            }
        }
        return statement;
    }

    /**
     * Binds the varargs array the same way as the list form. A call with no extra arguments binds
     * nothing.
     */
    private PreparedStatement getPreparedStatement(String sql, Object... paras) {
        print(sql, paras);
        PreparedStatement statement = prepared(sql);
        int i = 1;
        if(paras!=null){
            for ( Object  para : paras) {
                try {
                    statement.setObject(i++, para);
                } catch (SQLException e) {
                    throw new SqlRuntimeException(
                            "[" + sql + "] failed to set the " + (i - 1) + "th parameter:"
                                    + para, e);
                }
            }
        }
        return statement;
    }
    
    /**
     * Each inner list is bound again from position 1 and then added as one batch row. For example,
     * [[a, 1], [b, 2]] gives two rows of two parameters each. A null list yields an empty batch,
     * which batchExcuteUpdate treats as success.
     */
    private PreparedStatement getBatchPreparedStatement(String sql, List<List<Object>> parasList) {
        PreparedStatement statement = prepared(sql);
        print(sql, parasList);
        if(parasList != null){
            for(List<Object> paras : parasList){
                int i = 1;
                for (Object para : paras) {
                    try {
                        statement.setObject(i++, para);
                    } catch (SQLException e) {
                        throw new SqlRuntimeException(
                                "[" + sql + "] failed to set the " + (i - 1) + "th parameter:"
                                        + para, e);
                    }
                }
                try {
                    statement.addBatch();
                } catch (SQLException e) {
                    throw new SqlRuntimeException("add " + sql + " to batch operation error", e);
                }
            }
        }
        return statement;
    }
    
    /**
     * Reads the connection before closing the statement. It closes that connection only in
     * auto-commit mode, so a connection owned by a manual transaction stays open for later
     * statements.
     */
    private void closeStatement(PreparedStatement stmt) {
        try {
            Connection connection = null;
            if (stmt != null && !stmt.isClosed()) {
                connection = stmt.getConnection();
                stmt.close();
            }
            if (connection != null && !connection.isClosed()
                    && connection.getAutoCommit()) {
                connection.close();
            }
        } catch (SQLException e) {
            throw new SqlRuntimeException("failed to close the preparedStatement "
                    + e.getMessage(), e);
        }
    }
    
    /**
     * The arguments are wrapped into one array and rendered by reflection, but only when debug
     * logging is on.
     */
    private void print(Object ... args) {
        if(logger.isDebugEnabled()){
            logger.debug(ReflectionToStringBuilder.toString(args, ToStringStyle.SIMPLE_STYLE));
        }
    }

	/**
	 * The callback gets the result set while it is still open. The resource is closed after the
	 * callback returns or throws, so the callback must not keep the result set. If the query
	 * itself fails, rs stays null and nothing is closed here.
	 */
	@Override
	public void excuteQueryWithCb(ResultSetCallBack cb, String sql) {
		DBResource rs = null;
		try {
			rs = excuteQuery(sql);
			cb.call(rs.getResultSet());
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
	}

	@Override
	public void excuteQueryWithCb(ResultSetCallBack cb, String sql,
			List<Object> paras) {
		DBResource rs = null;
		try {
			rs = excuteQuery(sql, paras);
			cb.call(rs.getResultSet());
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
	}
	
	/**
	 * Varargs counterpart of excuteQueryWithCb, with the same lifetime rule for the result set.
	 */
	@Override
	public void excuteQuery(final ResultSetCallBack cb, final String sql, final Object... paras){
	    DBResource rs = null;
        try {
            rs = excuteQuery(sql, paras);
            cb.call(rs.getResultSet());
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
	}
	
	/**
	 * Asks DBUtils for a pair of table names parsed from the sql. Only when the two names differ
	 * is a table created, from SQL that SqlBuilderUtil.buildCreateLikeSql builds from both names,
	 * and the operation retried through the callback. Equal names end in an exception that names
	 * the left table. Failure to create the table is rethrown unchecked, and no retry happens.
	 */
	private <T> T createPartitionTable(String sql, IPartitionTableCallback<T> cb){
	    ImmutablePair<String, String> result = DBUtils.getTableNameFromSql(sql);
	    if(!result.getLeft().equals(result.getRight())){
	        // Runs on the connection bound to this thread, which the failed statement holds, and
	        // leaves it open so the callback can retry that statement.
	        try (Statement stmt = getConnection(null).createStatement()) {
	            stmt.executeUpdate(SqlBuilderUtil.buildCreateLikeSql(result.getLeft(), result.getRight()));
	        } catch (SQLException e) {
	            throw new SqlRuntimeException("failed to create table " + result.getLeft() + " : " + e.getMessage(), e);
	        }
	        return cb.callback();
	    }
        throw new SqlRuntimeException("failed to batch excute " + sql + " : table "
                + result.getLeft() + " not exists");
	}

}
