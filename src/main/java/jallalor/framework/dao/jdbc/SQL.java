/*
 * Concrete MyBatis statement builder whose chained calls keep returning this type.
 */
package jallalor.framework.dao.jdbc;

import org.apache.ibatis.jdbc.AbstractSQL;

public class SQL extends AbstractSQL<SQL> {

    @Override
    public SQL getSelf() {
        return this;
    }

}
