/*
 * Wraps one entry of a multidimensional cell set for scripts; property lookup returns the amount
 * for value and, for a dimension number, that dimension's member from the key.
 */
package kd.epm.eb.common.ebComputing.member;

import java.util.HashMap;

import kd.bos.olap.common.MembersKey;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSObject;

/**
 * 多维取数单个单元格
 */
@KSObject
public class ScriptCell implements ScriptObject {

    private MembersKey membersKey;
    private Object value;

    private HashMap<String ,Integer> dimensionIndexMap;


    public ScriptCell(HashMap<String ,Integer> dimensionIndexMap, MembersKey membersKey, Object value) {
        this.membersKey = membersKey;
        this.value=value;
        this.dimensionIndexMap=dimensionIndexMap;
    }

    @Override
    public Object __getUndefinedProperty(String s) {
        if("value".equals(s)){
            return this.value;
        }
        // A dimension named value is never reached here, since the value check runs first; names
        // absent from the map fall through to the exception.
        Integer dimensionIndex = dimensionIndexMap.get(s);
        if(dimensionIndex!=null){
            return membersKey.getKey(dimensionIndex);
        }
        throw new UnsupportedOperationException(String.format("cell not supported property [%s] operate",s));
    }
}
