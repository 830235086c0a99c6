/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.spread;

import java.util.LinkedHashMap;
import java.util.List;

public class SpreadPostDataInfo {

    private LinkedHashMap<String, Object> valueMap;

    /** The changed cells (r, c, v), kept under "values" of the map given to setValues. */
    @SuppressWarnings("unchecked")
    public List<LinkedHashMap<String, Object>> getValues() {
        Object values = valueMap == null ? null : valueMap.get("values");
        return values instanceof List ? (List<LinkedHashMap<String, Object>>) values : null;
    }

    public List<Integer> getSelRows() {
        return null;
    }

    public List<Integer> getSelCols() {
        return null;
    }

    private LinkedHashMap<String, Object> invokeParams;

    /** The plug-in method the client calls back (invokemethod) and its arguments. */
    public LinkedHashMap<String, Object> getInvokeParams() {
        return invokeParams;
    }

    @SuppressWarnings("unchecked")
    public void setInvokeParams(LinkedHashMap invokeParams) {
        this.invokeParams = invokeParams;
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

    @SuppressWarnings("unchecked")
    public void setValues(LinkedHashMap valueMapLinkedList) {
        this.valueMap = valueMapLinkedList;
    }
}
