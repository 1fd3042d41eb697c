/*
 * Builds DBCP connection pools for a master database and an optional read-only slave from its own
 * properties, then serves connections from them. A URL holding semicolons is split into several
 * partition pools instead of one. The partition used by the next lookup on a thread is chosen with
 * partitionConnection and goes back to 0 after every lookup. initAndCheck must run before
 * getConnection unless a DataSource was injected; otherwise no pool exists and null is returned.
 * genId and getLastInsertId work on a caller's connection, using MySQL's LAST_INSERT_ID session
 * value.
 */
package jallalor.framework.dao.connect.sql;

import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.support.JdbcUtils;

import jallalor.framework.dao.exception.SqlRuntimeException;
import jallalor.framework.dao.util.DBConstant;

public class MySQLSqlConnectionManager extends BasicDataSource implements ISqlConnectionManager {
    static final Logger LOGGER = LoggerFactory.getLogger(MySQLSqlConnectionManager.class);

    /**
     * Single master pool, either injected or built by initAndCheck; it stays null when the URL is
     * partitioned, which sends master lookups to partitionDataSources.
     */
    private DataSource dataSource;
    // 分区的主节点
    private List<DataSource> partitionDataSources;
    //分区的读节点
    private List<DataSource> partitionSlaveDataSources;
    // 当前连接线程采用的主节点NO
    private ThreadLocal<Integer> connectionNo;
    // 用于从库的读
    private DataSource slaveDataSource;

    /**
     * Driver class given to every pool built here; the setter ignores blank names, keeping this
     * MySQL default.
     */
    private String driverClassName = DBConstant.MYSQL_JDBC_DRIVE;
    //主节点
    private String username = null;
    private String password = null;
    private String url = null;
    //只读节点
    private String slaveUrl = null;
    private String slaveUsername = null;
    private String slavePassword = null;
    /**
     * Pool sizing values copied into each pool built by createDefaultDataSource; maxActive becomes
     * the pool's maxTotal and maxWait its maxWaitMillis.
     */
    private int initialSize = 10;
    private int maxActive = 50;
    private int maxIdle = 20;
    private int minIdle = 5;
    // 默认自增ID
    private long lastId = 1000;

    private boolean logAbandoned = true;
    private int maxWait = 5000;
    private String validationQuery = "select 1 from dual";
    private boolean testOnBorrow = true;
    /**
     * Concatenated directly into genId's SQL, so it must be a valid table name.
     */
    private String idTableName = "IDGenerator";

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
    
    /**
     * @return Returns the slaveDataSource.
     */
    public DataSource getSlaveDataSource() {
        return slaveDataSource;
    }

    /**
     * 设置用于读的DataSource
     * 
     * @param slaveDataSource The slaveDataSource to set.
     */
    public void setSlaveDataSource(DataSource slaveDataSource) {
        this.slaveDataSource = slaveDataSource;
    }

    public String getUsername() {
        return username;
    }

    /**
     * These overriding setters keep values in this class's own fields rather than in the inherited
     * pool; they only take effect through the pools that initAndCheck builds.
     */
    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public long getLastId() {
        return lastId;
    }

    public void setLastId(long lastId) {
        this.lastId = lastId;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return Returns the slaveUrl.
     */
    public String getSlaveUrl() {
        return slaveUrl;
    }

    /**
     * @param slaveUrl The slaveUrl to set.
     */
    public void setSlaveUrl(String slaveUrl) {
        this.slaveUrl = slaveUrl;
    }

    /**
     * @return Returns the slaveUsername.
     */
    public String getSlaveUsername() {
        // Falls back to the master username when no slave username is set, so one credential pair
        // can serve both sides.
        return slaveUsername == null ? username : slaveUsername;
    }

    /**
     * @param slaveUsername The slaveUsername to set.
     */
    public void setSlaveUsername(String slaveUsername) {
        this.slaveUsername = slaveUsername;
    }

    /**
     * @return Returns the slavePassword.
     */
    public String getSlavePassword() {
        // Likewise falls back to the master password.
        return slavePassword == null ? password : slavePassword;
    }

    /**
     * @param slavePassword The slavePassword to set.
     */
    public void setSlavePassword(String slavePassword) {
        this.slavePassword = slavePassword;
    }

    @Override
    public void setDriverClassName(String driverClassName) {
        if (StringUtils.isNotBlank(driverClassName)) {
            this.driverClassName = driverClassName;
        }
    }

    public int getInitialSize() {
        return initialSize;
    }

    @Override
    public void setInitialSize(int initialSize) {
        this.initialSize = initialSize;
    }

    public int getMaxActive() {
        return maxActive;
    }

    public void setMaxActive(int maxActive) {
        this.maxActive = maxActive;
    }

    public int getMaxIdle() {
        return maxIdle;
    }

    @Override
    public void setMaxIdle(int maxIdle) {
        this.maxIdle = maxIdle;
    }

    public int getMinIdle() {
        return minIdle;
    }

    @Override
    public void setMinIdle(int minIdle) {
        this.minIdle = minIdle;
    }

    public int getMaxWait() {
        return maxWait;
    }

    public void setMaxWait(int maxWait) {
        this.maxWait = maxWait;
    }

    public String getValidationQuery() {
        return validationQuery;
    }

    @Override
    public void setValidationQuery(String validationQuery) {
        this.validationQuery = validationQuery;
    }

    public boolean isTestOnBorrow() {
        return testOnBorrow;
    }

    @Override
    public void setTestOnBorrow(boolean testOnBorrow) {
        this.testOnBorrow = testOnBorrow;
    }

    public String getIdTableName() {
        return idTableName;
    }

    public void setIdTableName(String idTableName) {
        this.idTableName = idTableName;
    }

    public boolean isLogAbandoned() {
        return logAbandoned;
    }

    @Override
    public void setLogAbandoned(boolean logAbandoned) {
        this.logAbandoned = logAbandoned;
    }

    /**
     * Builds the master pool only when none was injected, and the slave only when a slave URL is
     * set and no slave pool exists; returns true, while a master connection failure throws
     * SqlRuntimeException instead.
     */
    public boolean initAndCheck() {
        if (dataSource == null) {
            initDataSource();
        }

        if (slaveDataSource == null && StringUtils.isNotBlank(slaveUrl)) {
            initSlaveDataSource();
        }

        return true;
    }

    private void initDataSource() {
        // Partitioned URLs are tried first; an empty result means a single URL, for which one
        // default pool is built.
        partitionDataSources = createPartitionDataSources(getUrl(), getUsername(), getPassword());

        if (CollectionUtils.isEmpty(partitionDataSources)) {
            setDataSource(createDefaultDataSource(getUrl(), getUsername(), getPassword()));
        }

        // Only the single pool is checked here, since each partition pool was already checked
        // while being created.
        if (getDataSource() != null) {
            checkDataSource(getDataSource(), getUrl());
        }
    }

    private void initSlaveDataSource() {
        partitionSlaveDataSources = createPartitionDataSources(getSlaveUrl(), getSlaveUsername(), getSlavePassword());

        if (CollectionUtils.isEmpty(partitionSlaveDataSources)) {
            setSlaveDataSource(createDefaultDataSource(getSlaveUrl(), getSlaveUsername(), getSlavePassword()));
        }

        if (getSlaveDataSource() != null) {
            // A failing single slave pool is logged and dropped, so slave lookups then return
            // null; a failing slave partition is not caught here and throws from
            // createPartitionDataSources.
            try {
                checkDataSource(slaveDataSource, getSlaveUrl());
            } catch (SqlRuntimeException e) {
                LOGGER.warn("Fail to get Mysql read connection for " + getSlaveUrl() + " ,set null to the slave datasource");
                setSlaveDataSource(null);
            }
        }

    }

    private List<DataSource> createPartitionDataSources(String tempUrl, String tempUserName, String tempPassword) {
        // Without a semicolon the URL is not partitioned; "jdbc:a;jdbc:b" gives two pools, and
        // "jdbc:a;" gives one partition pool rather than the default pool.
        if (StringUtils.isBlank(tempUrl) || !tempUrl.contains(";")) {
            return Collections.emptyList();
        }

        String[] urls = StringUtils.split(tempUrl, ";");

        // A URL made only of semicolons splits into no parts and yields no pools.
        if (!ArrayUtils.isNotEmpty(urls)) {
            return Collections.emptyList();
        }

        LOGGER.info("There are partition datasources: {}", tempUrl);
        List<DataSource> result = Lists.newArrayList();
        DataSource ds = null;
        for (String partitionUrl : urls) {
            if (StringUtils.isBlank(partitionUrl)) {
                continue;
            }

            ds = createDefaultDataSource(partitionUrl, tempUserName, tempPassword);
            // Each partition is opened once on creation; the first unreachable one aborts the
            // whole build with SqlRuntimeException.
            checkDataSource(ds, partitionUrl);
            result.add(ds);
        }

        // A new ThreadLocal replaces any earlier one each time partitions are built, so indexes
        // set before a slave build are dropped.
        connectionNo = new ThreadLocal<>();

        return result;

    }

    /**
     * Each pool gets this object's sizing and validation settings; the eviction and testOnReturn
     * values come from the inherited BasicDataSource getters, which this class does not override.
     */
    private DataSource createDefaultDataSource(String tempUrl, String tempUserName, String tempPassword) {
        BasicDataSource ds = new BasicDataSource();
        ds.setDriverClassName(driverClassName);
        ds.setUsername(tempUserName);
        ds.setPassword(tempPassword);
        ds.setUrl(tempUrl);
        ds.setMaxTotal(getMaxActive());
        ds.setMaxIdle(getMaxIdle());
        ds.setMaxWaitMillis(getMaxWait());
        ds.setMinIdle(getMinIdle());
        ds.setInitialSize(getInitialSize());
        ds.setValidationQuery(getValidationQuery());
        ds.setTestOnBorrow(isTestOnBorrow());
        ds.setLogAbandoned(isLogAbandoned());
        ds.setMinEvictableIdleTimeMillis(getMinEvictableIdleTimeMillis());
        ds.setTimeBetweenEvictionRunsMillis(getTimeBetweenEvictionRunsMillis());
        ds.setNumTestsPerEvictionRun(getNumTestsPerEvictionRun());
        ds.setTestWhileIdle(getTestWhileIdle());
        ds.setTestOnReturn(getTestOnReturn());
        return ds;
    }

    /**
     * Verifies reachability by opening and at once closing one connection; a null pool is skipped
     * and any failure becomes SqlRuntimeException naming the URL.
     */
    private void checkDataSource(DataSource ds, String url) {
        if (ds == null) {
            return;
        }

        Connection conn = null;
        try {
            // 这里可以缓存起来
            conn = ds.getConnection();
        } catch (Exception e) {

            throw new SqlRuntimeException("Fail to get Mysql connection for " + url + " .", e);
        } finally {
            JdbcUtils.closeConnection(conn);
        }
    }

    
    @Override
    public Connection getConnection() {
        return getConnection(true);
    }
    public Connection getSlaveConnection(){
        return getConnection(false);
    }
    
    /**
     * true reads the master side and false the slave side; the single pool wins, and partitions
     * are used only when it is null. Returns null when neither exists, for example a slave request
     * with no slave URL configured.
     */
    public Connection getConnection(boolean masterFlag) {
        DataSource ds = masterFlag?getDataSource():getSlaveDataSource();

        if (ds == null) {
            ds = getDataSourceFromPartitions(masterFlag?partitionDataSources:partitionSlaveDataSources);
        }

        try {
            return ds == null ? null : ds.getConnection();
        } catch (Exception e) {
            // For the error message the pool's own URL is preferred; the master URL is the
            // fallback for pools of other types.
            String url = getUrl();
            if (ds instanceof BasicDataSource) {
                url = ((BasicDataSource) ds).getUrl();
            }

            throw new SqlRuntimeException("Fail to get Mysql connection for " + url + " .", e);
        }

    }

    /**
     * Picks the pool by the thread's index modulo the pool count, so index 4 with 3 partitions
     * gives the second pool; the index must not be negative.
     */
    private DataSource getDataSourceFromPartitions(List<DataSource> dataSources) {
        if (CollectionUtils.isEmpty(dataSources)) {
            return null;
        }

        int no = 0;
        
        if (connectionNo != null && connectionNo.get() != null) {
            no = connectionNo.get().intValue();
        }

        // Resetting to 0 makes the chosen index apply to this one lookup only, so later lookups on
        // the thread use the first partition unless partitionConnection is called again.
        partitionConnection(0);//还原

        return dataSources.get(no % dataSources.size());

    }

    /**
     * Uses a counter table with one row per name: the UPDATE bumps the row and stores the new
     * value as the session's LAST_INSERT_ID, which the SELECT then reads, so both must run on the
     * same connection.
     */
    @Override
    public long genId(Connection connection, String tableName) {

        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {

            String sql = " UPDATE " + idTableName + " SET id = LAST_INSERT_ID(id + 1) WHERE name = ?";
            stmt = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            stmt.setString(1, tableName);
            long res = stmt.executeUpdate();

            // No row matched the name: a row is inserted with lastId and that value is returned
            // without touching LAST_INSERT_ID, and the next call continues from lastId + 1.
            if (res == 0) { // this id is not exists
                JdbcUtils.closeStatement(stmt);
                sql = "insert into " + idTableName + " (id,name) values(?,?)";
                stmt = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                stmt.setLong(1, lastId);
                stmt.setString(2, tableName);
                stmt.executeUpdate();
                return lastId;
            }

            JdbcUtils.closeStatement(stmt);
            // The FROM and WHERE only control how many rows come back; each row carries the same
            // session value and the first one is used.
            sql = "select last_insert_id() from   " + idTableName + " where name = ?";
            stmt = connection.prepareStatement(sql);
            stmt.setString(1, tableName);
            rs = stmt.executeQuery();
            rs.next();
            return rs.getLong(1);

        } catch (SQLException e) {

            throw new SqlRuntimeException(" Msyql fail to generate ID for table: " + tableName + " .", e);
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeStatement(stmt);
        }

    }

    @Override
    public long getLastInsertId(Connection connection, String tableName) {
        ResultSet rs = null;
        Statement stmt = null;
        try {

            String sql = " SELECT LAST_INSERT_ID()";

            stmt = connection.createStatement();

            rs = stmt.executeQuery(sql);
            rs.next();
            return rs.getLong(1);

        } catch (SQLException e) {
            throw new SqlRuntimeException(" Msyql fail to get native autoInc ID for table: " + tableName + " .", e);
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeStatement(stmt);
        }
    }

    @Override
    public void partitionConnection(int no) {
        if (connectionNo != null) {
            connectionNo.set(no);
        }
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return null;
    } 

}
