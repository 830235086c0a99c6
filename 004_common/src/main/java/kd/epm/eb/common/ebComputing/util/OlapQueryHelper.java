/*
 * Runs an OLAP select and turns each returned row into a map from measure and dimension names to
 * values, dropping rows whose first value is null.
 */
package kd.epm.eb.common.ebComputing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;

public class OlapQueryHelper {

    public static List<Map<String, Object>> queryData(SelectCommandInfo queryInfo, OlapConnection conn) {
        List<Map<String, Object>> list = new ArrayList<>(10);
        // Sets exclude-null on the caller's query object itself, so the setting stays on it after
        // this call.
        queryInfo.setExcludeNull(true);
        OlapCommand cmd = new OlapCommand(conn, queryInfo);
        OlapDataReader olapDataReader = cmd.ExecuteReader();
        int fieldCount = olapDataReader.getFieldCount();
        Object[] values = new Object[fieldCount];

        while (olapDataReader.next()) {
            olapDataReader.getValues(values);
            // Column 0 is the first measure when any measure is requested, so a row missing that
            // value is left out even if other columns hold data.
            if (values == null || values[0] == null) {
                continue;
            }
            int i = 0;
            Map<String, Object> map = new HashMap<>(fieldCount);
            // Values are read by position, measures first and then dimensions: with measures [m]
            // and dimensions [d1, d2], values[0] goes to m, values[1] to d1 and values[2] to d2.
            for (String measure : queryInfo.getMeasures()) {
                map.put(measure, values[i++]);
            }
            for (String dimension : queryInfo.getDimensions()) {
                map.put(dimension, values[i++]);
            }
            list.add(map);
        }

        return list;
    }
}
