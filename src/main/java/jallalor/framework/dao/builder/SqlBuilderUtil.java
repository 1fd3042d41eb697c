package jallalor.framework.dao.builder;

import java.util.List;

import org.springframework.util.Assert;

/**
 * 数据库增删改查SQL(带占位符)生成器。<br>
 * 生成的SQL可直接用于prepareStatement，填入SQL参数后即可执行。<br>
 *
 */
public class SqlBuilderUtil {

    /**
     * 生成INSERT SQL语句
     * @param tableName 表名
     * @param columns 列名
     * @param ignoreError 是否带上ignore字段
     * @return INSERT SQL语句
     */
    public static String buildInsertSql(String tableName, List<String> columns, boolean ignoreError) {
        return buildBatchInsertSql(tableName, columns, 1, ignoreError);
    }

    /**
     * 生成批量(BATCH)INSERT SQL语句
     * @param tableName 表名
     * @param columns 列名
     * @param batchSize 批量大小
     * @param ignoreError 是否带上ignore字段
     * @return INSERT SQL语句
     */
    public static String buildBatchInsertSql(String tableName, List<String> columns, int batchSize, boolean ignoreError) {
        StringBuilder sb = new StringBuilder();
        if (ignoreError) {
            // "insert ignore" is MySQL syntax, matching the backtick quoting used for column
            // names.
            sb.append("insert ignore into ");
        } else {
            sb.append("insert into ");
        }
        sb.append(tableName);
        sb.append(" (");
        sb.append(prepareConditionSql(null, null, columns, null, ", "));
        sb.append(") values ");
        // One "(?, ?, ...)" group per row, repeated batchSize times. For 3 columns and batchSize 2
        // this gives "(?, ?, ?), (?, ?, ?)", so parameters are bound row by row in column order.
        sb.append(prepareRepeatSql(null, null, prepareRepeatSql("(", ")", "?", ", ", columns.size()), ", ", batchSize));
        return sb.toString();
    }

    /**
     * 生成UPDATE SQL语句
     * @param tableName 表名
     * @param normalColumns 非主键列名
     * @param primaryColumns 主键列名
     * @return UPDATE SQL语句
     */
    public static String buildUpdateSql(String tableName, List<String> normalColumns, List<String> primaryColumns) {
        StringBuilder sb = new StringBuilder();
        sb.append("update ");
        sb.append(tableName);
        sb.append(" set ");
        // The set list is joined with "," and the where list with " and ". Parameters must be
        // bound as all normal columns first, then the primary columns.
        sb.append(prepareConditionSql(null, null, normalColumns, " = ?", ","));
        sb.append(" where ");
        sb.append(prepareConditionSql(null, null, primaryColumns, " = ?", " and "));
        return sb.toString();
    }

    /**
     * 生成SELECT SQL语句前缀（include 'where'）
     * @param tableName 表名
     * @param columns 列名
     * @return SELECT SQL语句前缀
     */
    public static String buildSelectPrefix(String tableName, List<String> columns) {
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        // An empty column list selects "*". The prefix always ends in " where ", so callers must
        // append a condition.
        if (columns.isEmpty()) {
            sb.append("*");
        } else {
            sb.append(prepareConditionSql(null, null, columns, null, ","));
        }
        sb.append(" from ");
        sb.append(tableName);
        sb.append(" where ");
        return sb.toString();
    }

    /**
     * 生成SELECT SQL语句
     * @param tableName 表名
     * @param columns 列名
     * @param primaryColumns where的条件（用AND连接）
     * @return SELECT SQL语句
     */
    public static String buildSelectSql(String tableName, List<String> columns, List<String> primaryColumns) {
        Assert.notEmpty(primaryColumns);
        return buildSelectSql(tableName, columns, primaryColumns, 1);
    }

    /**
     * 生成批量式SELECT SQL语句，where的条件用AND作为分隔，各组之间用OR连接
     * @param tableName 表名
     * @param columns 列名
     * @param primaryColumns where的条件列名
     * @param quantity 批量大小
     * @return 批量式SELECT SQL语句
     */
    public static String buildSelectSql(String tableName, List<String> columns, List<String> primaryColumns, int quantity) {
        // A quantity of 0 or less leaves a dangling " where " with no condition.
        Assert.notEmpty(primaryColumns);
        StringBuilder sb = new StringBuilder(buildSelectPrefix(tableName, columns));
        // Each group is wrapped in parentheses so that AND binds inside a group before the ORs
        // join them, and the groups together, so that an appended policy binds to all of them.
        // For 2 keys and quantity 2: "((`a` = ? and `b` = ?) or (`a` = ? and `b` = ?))".
        sb.append("(");
        for (int i = 0; i < quantity; i++) {
            sb.append("(");
            sb.append(prepareConditionSql(null, null, primaryColumns, " = ?", " and "));
            sb.append(")");
            if (i < quantity-1) {
                sb.append(" or ");
            }
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * 生成DELETE SQL语句
     * @param tableName 表名
     * @param columns where的条件列名
     * @return DELETE SQL语句
     */
    public static String buildDeleteSql(String tableName, List<String> columns) {
        return buildBatchDeleteSql(tableName, columns, 1);
    }

    /**
     * 生成批量式DELETE SQL语句，where的条件用AND作为分隔，各组之间用OR连接
     * @param tableName 表名
     * @param columns 列名
     * @param quantity 批量大小
     * @return 批量式DELETE SQL语句
     */
    public static String buildBatchDeleteSql(String tableName, List<String> columns, int quantity) {
        StringBuilder sb = new StringBuilder();
        sb.append("delete from ");
        sb.append(tableName);
        sb.append(" where ");
        // Unlike select, the parentheses are added once around the shared condition, which is then
        // repeated quantity times with " or ".
        sb.append(prepareRepeatSql(null, null, prepareConditionSql("(", ")", columns, " = ?", " and "), " or ", quantity));
        return sb.toString();
    }

    /**
     * 生成create table like SQL语句
     * @param tableName 表名
     * @param originTableName 原表名
     * @return create table like SQL语句
     *
     * */
    public static String buildCreateLikeSql(String tableName, String originTableName) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table ");
        sb.append(tableName);
        sb.append(" like ");
        sb.append(originTableName);
        return sb.toString();
    }

    /**
     * 追加排序语句
     * @param sql 原是sql语句
     * @param orderColumn 排序字段
     * @param isAsc 是否正序，为真时为asc，为假时为desc，为空时不加排序方向
     * @return 带排序的sql语句
     */
    public static String appendOrder(String sql, String orderColumn, Boolean isAsc) {
        // The direction is appended even when orderColumn is null, which yields a bare " asc" or "
        // desc".
        StringBuilder sb = new StringBuilder(sql);
        if (orderColumn != null) {
            sb.append(" order by ");
            sb.append(orderColumn);
        }
        if (isAsc != null) {
            if (isAsc) {
                sb.append(" asc");
            } else {
                sb.append(" desc");
            }
        }
        return sb.toString();
    }

    /**
     * 追加限制语句，limit或offset不大于0时不追加对应部分
     */
    public static String appendLimit(String sql, int limit, int offset) {
        StringBuilder sb = new StringBuilder(sql);
        // Offset is emitted independently of limit, so limit 0 with offset 5 produces only "
        // offset 5".
        if (limit > 0) {
            sb.append(" limit ");
            sb.append(limit);
        }
        if (offset > 0) {
            sb.append(" offset ");
            sb.append(offset);
        }
        return sb.toString();
    }

    /**
     * 追加shard的策略语句
     */
    public static String appendPolicy(String sql, List<String> policyColumn) {
        StringBuilder sb = new StringBuilder(sql);
        // Assumes sql already ends in a where condition, because it is joined with " and ".
        sb.append(" and ");
        sb.append(prepareConditionSql(null, null, policyColumn, "= ?", " and "));
        return sb.toString();
    }

    /**
     * 在SQL语句中加入条件字段<br>
     * 逻辑为：[prefix]`column`[extra](join `column`[extra])...[suffix]<br>
     * @param prefix 前缀
     * @param suffix 后缀
     * @param columns 列名
     * @param extra 附加在每个列名后的字符串
     * @param join 分隔符
     * @return SQL语句
     */
    public static String prepareConditionSql(String prefix, String suffix, List<String> columns, String extra, String join) {
        StringBuilder sb = new StringBuilder();
        if (prefix != null) {
            sb.append(prefix);
        }
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sb.append(join);
            }
            // Names are wrapped in backticks but not escaped, so a backtick inside a name breaks
            // the quoting. An empty list yields only prefix and suffix.
            sb.append("`"+columns.get(i)+"`");
            if (extra != null) {
                sb.append(extra);
            }
        }
        if (suffix != null) {
            sb.append(suffix);
        }
        return sb.toString();
    }

    /**
     * 重复拼接SQL片段<br>
     * 逻辑为：[prefix]repeat(join repeat)...[suffix]<br>
     * @param prefix 前缀
     * @param suffix 后缀
     * @param repeat 重复的SQL片段
     * @param join 片段之间的分隔符
     * @param times 重复次数
     * @return SQL语句
     */
    public static String prepareRepeatSql(String prefix, String suffix, String repeat, String join, int times) {
        StringBuilder sb = new StringBuilder();
        if (prefix != null) {
            sb.append(prefix);
        }
        // If times is 0 or less, only the prefix and suffix are returned.
        for (int i = 0; i < times; i++) {
            if (i > 0) {
                sb.append(join);
            }
            sb.append(repeat);
        }
        if (suffix != null) {
            sb.append(suffix);
        }
        return sb.toString();
    }

}
