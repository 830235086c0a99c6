package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.HashSet;

public class ParamShowPageCachePojo {

    public ParamShowPageCachePojo setPropertyChangedKeyStringSet(HashSet propertyChangedKeyStringSet) {
        // GAP: body to write
        return null;
    }

    public Object getPropertyChangedKeyStringSet() {
        // GAP: body to write
        return null;
    }
}
