/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.Map;

public class QingData {

    private java.util.List<Object[]> rows;

    public java.util.List<Object[]> getRows() {
        return rows;
    }

    public void setRows(ArrayList rows) {
        this.rows = rows;
    }

    public void setDataindex(Map dataIndex) {
    }
}
