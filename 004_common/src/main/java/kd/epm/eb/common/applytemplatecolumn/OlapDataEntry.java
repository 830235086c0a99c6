/*
 * Mutable holder that pairs one value with the dimension-to-member map that locates it.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.util.HashMap;
import java.util.Map;

public class OlapDataEntry {

    private Map<String,String> dimMemMap =new HashMap<String,String>();

    private Object value=null;


    /**
     * Keeps the caller's map itself, not a copy, in place of the empty HashMap from the field
     * initializer, so later changes to that map show through here.
     */
    public OlapDataEntry(Map<String, String> dimMemMap, Object value) {
        this.dimMemMap = dimMemMap;
        this.value = value;
    }

    /**
     * Leaves the empty HashMap from the initializer and a null value.
     */
    public OlapDataEntry() {

    }

    public Map<String, String> getDimMemMap() {
        return dimMemMap;
    }

    public void setDimMemMap(Map<String, String> dimMemMap) {
        this.dimMemMap = dimMemMap;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

}
