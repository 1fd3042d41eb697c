/*
 * DataSource prepared by initAndCheck that hands out master or slave connections, picks a
 * partition by number, and generates or reads back IDs on a connection.
 */
package jallalor.framework.dao.connect.sql;

import java.sql.Connection;

import javax.sql.DataSource;

public interface ISqlConnectionManager extends DataSource {
    
    public boolean initAndCheck();
    
    @Override
    public Connection getConnection();
    
    public Connection getSlaveConnection();
    
    public void partitionConnection(int no);
    
    public long genId(Connection connection, String tableName);
    
    public long getLastInsertId(Connection connection, String tableName);
    

}
