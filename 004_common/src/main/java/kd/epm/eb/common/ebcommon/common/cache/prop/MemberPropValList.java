/*
 * Holds, for one member row, the number of the object each dynamic property field refers to, keyed
 * by field name such as dpropertyid3. Null fields are skipped, and a null row leaves the map
 * empty.
 */
package kd.epm.eb.common.ebcommon.common.cache.prop;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class MemberPropValList implements Serializable {
    private static final long serialVersionUID = 1L;
    // [{$dynaobj.dpropertyid1:'011}]
    private Map<String, String> fieldValMap = new HashMap<>();


    public MemberPropValList(DynamicObject dyna) {
        fillData(dyna);
    }


    private void fillData(DynamicObject dyna) {
        if (dyna != null) {
            for (String prop : PropFieldIterator.getFieldMapList()) {
                if (dyna.get(prop) != null) {
                    fieldValMap.put(prop, dyna.getString(prop + ".number"));
                }
            }
        }

    }


    /**
     * Expects a field name, not a property number; MemberPropMamanger passes the name that
     * DimPropList maps to.
     */
    public String getPropVal(String dimProp) {
        return fieldValMap.get(dimProp);
    }



}
