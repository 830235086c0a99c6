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

    /** The rows selected, posted under "selRows"; null when none are posted. */
    public List<Integer> getSelRows() {
        return indexes("selRows");
    }

    public List<Integer> getSelCols() {
        return indexes("selCols");
    }

    /** A number the client posted under that key; 0 when none is. */
    private int number(String key) {
        Object value = valueMap == null ? null : valueMap.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    private final java.util.Map<String, List<Integer>> indexes = new java.util.HashMap<>();

    /** The indexes the client posted under that key, the same list each time (the caller may sort it). */
    private List<Integer> indexes(String key) {
        Object value = valueMap == null ? null : valueMap.get(key);
        if (!(value instanceof List)) {
            return null;
        }
        return indexes.computeIfAbsent(key, k -> {
            List<Integer> list = new java.util.ArrayList<>();
            for (Object index : (List<?>) value) {
                list.add(((Number) index).intValue());
            }
            return list;
        });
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
        return number("startCol");
    }

    public int getEndCol() {
        return number("endCol");
    }

    public int getSelcIndex() {
        return number("selcIndex");
    }

    public int getOprtCount() {
        return number("oprtCount");
    }

    public int getStartRow() {
        return number("startRow");
    }

    public int getEndRow() {
        return number("endRow");
    }

    @SuppressWarnings("unchecked")
    public void setValues(LinkedHashMap valueMapLinkedList) {
        this.valueMap = valueMapLinkedList;
        indexes.clear();
    }
}
