/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.spread;

import java.util.LinkedHashMap;
import java.util.List;

public class SpreadPostDataInfo {

    public List<LinkedHashMap<String, Object>> getValues() {
        return null;
    }

    public Object getSelRows() {
        return null;
    }

    public Object getSelCols() {
        return null;
    }

    public Object getInvokeParams() {
        return null;
    }
}
