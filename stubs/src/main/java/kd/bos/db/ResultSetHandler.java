/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.db;

import java.sql.ResultSet;

public class ResultSetHandler<T> {

    public Object handle(ResultSet resultSet) throws Exception {
        return null;
    }
}
