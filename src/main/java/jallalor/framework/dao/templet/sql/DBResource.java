/*
 * Bundles a PreparedStatement, its ResultSet and the transaction manager so that one close() call
 * releases them in a fixed order. The order is the result set, then the statement, then the
 * statement's connection if it is in auto-commit mode, and finally the transaction manager's
 * clear() if that manager is also in auto-commit. A connection in manual-commit mode stays open,
 * so a running transaction can go on using it.
 */
package jallalor.framework.dao.templet.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jallalor.framework.dao.exception.SqlRuntimeException;
import jallalor.framework.dao.transaction.IDBTransaction;

public class DBResource implements AutoCloseable {
    
    /**
     * 数据库操作接口
     * The Statement interface is used to execute SQL statements and obtain the results
     */
    private PreparedStatement statement;
    
    /**
     * database resultSet
     * a table of data representing a database result set.
     */
    private ResultSet resultSet;
    
    /**
     * database transaction manager
     */
    private IDBTransaction transManager;

    /**
     * With no transaction manager set, close() skips the clear step.
     */
    public DBResource(PreparedStatement statement){
        setStatement(statement);
        setResultSet(null);
    }
    
    public DBResource(PreparedStatement statement, ResultSet resultSet, IDBTransaction transManager){
        setResultSet(resultSet);
        setStatement(statement);
        setTransManager(transManager);
    }
    
    public ResultSet getResultSet() {
        return resultSet;
    }
    
    public void setResultSet(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    public PreparedStatement getStatement() {
        return statement;
    }

    public void setStatement(PreparedStatement statement) {
        this.statement = statement;
    }
    
    public IDBTransaction getTransManager() {
        return transManager;
    }

    public void setTransManager(IDBTransaction transManager) {
        this.transManager = transManager;
    }
    
    public void close() {
        try {
            if (getResultSet()!=null) {
                getResultSet().close();
            }
            if (getStatement()!=null) {
                Connection connection = null;
                // The connection is read before the statement is closed, because JDBC does not
                // allow getConnection on a closed statement. If the statement is already closed,
                // connection stays null and the connection is left alone.
                if (!getStatement().isClosed()) {
                    connection = getStatement().getConnection();
                    getStatement().close();                    
                }
                if(connection != null && !connection.isClosed() && connection.getAutoCommit()){
                    connection.close();   
                }
            }
            if (getTransManager()!=null && getTransManager().getAutoCommit()) {
                getTransManager().clear();
            }
        } catch (SQLException e) {
            throw new SqlRuntimeException("数据库操作资源关闭失败"+e.getMessage(),e);
        }
    }
   
}
