/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.db;

import java.sql.ResultSet;

/** Reads the rows of a query; the ResultSet is open only during handle. */
@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet resultSet) throws Exception;
}
