package kd.epm.eb.ebSpread.model.query;

import kd.epm.eb.ebSpread.model.dao.MDResultSetMetaData;

public class QueryPostman {

    public String getSql() {
        // GAP: body to write
        return null;
    }

    public Object[] getParams() {
        // GAP: body to write
        return null;
    }

    public MDResultSetMetaData getMetaData() {
        // GAP: body to write
        return null;
    }
}
