/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.spread;

import java.util.LinkedHashMap;
import java.util.List;

public class SpreadPostDataInfo {

    public List<LinkedHashMap<String, Object>> getValues() {
        return null;
    }

    public List<Integer> getSelRows() {
        return null;
    }

    public List<Integer> getSelCols() {
        return null;
    }

    public LinkedHashMap<String, Object> getInvokeParams() {
        return null;
    }

    public void setInvokeParams(LinkedHashMap invokeParams) {
    }

    public int getStartCol() {
        return 0;
    }

    public int getEndCol() {
        return 0;
    }

    public int getSelcIndex() {
        return 0;
    }

    public int getOprtCount() {
        return 0;
    }

    public int getStartRow() {
        return 0;
    }

    public int getEndRow() {
        return 0;
    }

    public void setValues(LinkedHashMap valueMapLinkedList) {
    }
}
