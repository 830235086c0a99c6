package kd.epm.eb.ebSpread.model.query;

import kd.epm.eb.ebSpread.model.dao.MDResultSetMetaData;

/**
 * What a query parser hands to MdDBUtils: the SQL, its parameters and the key metadata of the
 * result.
 */
public class QueryPostman {

    private final String sql;

    private final Object[] params;

    private final MDResultSetMetaData metaData;

    public QueryPostman(String sql, Object[] params, MDResultSetMetaData metaData) {
        this.sql = sql;
        this.params = params;
        this.metaData = metaData;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getParams() {
        return params;
    }

    public MDResultSetMetaData getMetaData() {
        return metaData;
    }
}
