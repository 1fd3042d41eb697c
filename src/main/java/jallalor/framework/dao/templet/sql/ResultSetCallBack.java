/*
 * Receives an open ResultSet, which the template closes after call returns.
 */
package jallalor.framework.dao.templet.sql;

import java.sql.ResultSet;

public interface ResultSetCallBack {
    
    void call(ResultSet rs);
    
}
