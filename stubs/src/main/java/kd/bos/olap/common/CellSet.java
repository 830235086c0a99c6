/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.common;

import java.util.Iterator;
import kd.bos.olap.dataSources.OlapDataWriter;
import kotlin.Pair;

public class CellSet {

    public int getCount() {
        return 0;
    }

    public Object get(String[] rowKeys, String field) {
        return null;
    }

    public void set(String[] rowKeys, String field, Object value) {
    }

    public void Save(OlapDataWriter writer) {
    }

    public Iterator<Pair<MembersKey, Object>> getMetricEntries(String key) {
        return null;
    }

    public CellSet(String[] dimKey, String[] values) {
    }

    public void setFromQuery(boolean fromQuery) {
    }
}
