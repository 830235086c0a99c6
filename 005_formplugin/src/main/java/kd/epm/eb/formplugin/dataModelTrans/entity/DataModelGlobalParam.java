package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.util.Map;

public class DataModelGlobalParam {

    public void setSpecialMapFromJson(Object specialMapFromJson) {
        // GAP: body to write
    }

    public Map<String, Map<Long, Long>> getNeedUpdatePKIDMap() {
        // GAP: body to write
        return null;
    }

    public Object getSpecialMapFromJson() {
        // GAP: body to write
        return null;
    }

    public Object getNumberJsonMap() {
        // GAP: body to write
        return null;
    }

    public Object getDimenstionMap() {
        // GAP: body to write
        return null;
    }

    public Object getMemberJsonMap() {
        // GAP: body to write
        return null;
    }
}
