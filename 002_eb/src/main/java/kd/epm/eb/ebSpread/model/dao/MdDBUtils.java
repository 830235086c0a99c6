/*
 * Runs a SQL query through the platform DB API and copies the whole result into an in-memory
 * MDResultSet inside the handler. The short overloads use the fixed bcm route. The QueryPostman
 * overload also passes its metadata, so rows are indexed by key while they load.
 */
package kd.epm.eb.ebSpread.model.dao;

import java.sql.ResultSet;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.epm.eb.ebSpread.model.query.QueryPostman;

public class MdDBUtils {

    public static final DBRoute defaultRoute = new DBRoute("bcm");

    public static MDResultSet query(String sql, Object[] params) {
        return query(defaultRoute, sql, params, null);
    }

    public static MDResultSet query(QueryPostman postman) {
        return query(defaultRoute, postman.getSql(), postman.getParams(), postman.getMetaData());
    }

    public static MDResultSet query(DBRoute dbRoute, String sql, Object[] params, final MDResultSetMetaData meta) {
        return DB.query(dbRoute, sql, params, new ResultSetHandler<MDResultSet>() {
            @Override
            public MDResultSet handle(ResultSet rs) throws Exception {
                MDResultSet mdrs = new MDResultSet(meta);
                mdrs.populate(rs);
                return mdrs;
            }

        });
    }
}
