package kd.epm.eb.common.pojo;

import java.util.Map;

public class CellPojo {

    public void setDimensionAndMemberStringMap(Map itemDimensionAndMemberStringMap) {
        // GAP: body to write
    }

    public void setValueString(String valueString) {
        // GAP: body to write
    }

    public Map<String, String> getDimensionAndMemberStringMap() {
        // GAP: body to write
        return null;
    }

    public String getValueString() {
        // GAP: body to write
        return null;
    }
}
