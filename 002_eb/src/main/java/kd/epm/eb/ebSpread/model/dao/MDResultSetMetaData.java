/*
 * Holds an ordered list of column names; MDResultSet joins the values of these columns, in this
 * order, to build the keys it looks rows up by.
 */
package kd.epm.eb.ebSpread.model.dao;

import java.util.ArrayList;
import java.util.List;

public class MDResultSetMetaData {
    private List<String> colMetaData = new ArrayList<String>();

    public void addColumMeta(String columnName) {
        colMetaData.add(columnName);
    }

    public String getColumnName(int i) {
        return colMetaData.get(i);
    }

    public String[] toArray() {
        return colMetaData.toArray(new String[0]);
    }
}
