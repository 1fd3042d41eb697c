package jallalor.framework.dao.builder;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * JavaBean构造接口
 */
public interface IBeanBuiler<DomainObject> {

    /**
     * 使用ResultSet构建对象<br>
     * 请注意，不能假定该结果集只有单个值，仅仅取第一个值，也不能假定该结果集一定有值，可能为空
     * @param rs 数据库结果集
     * @return 实体对象
     * @throws java.sql.SQLException
     */
    public DomainObject buildBean(ResultSet rs) throws SQLException;

}
