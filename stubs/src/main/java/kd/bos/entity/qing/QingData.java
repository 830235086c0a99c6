/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.Map;

public class QingData {

    public Object getRows() {
        return null;
    }

    public void setRows(ArrayList rows) {
    }

    public void setDataindex(Map dataIndex) {
    }
}
