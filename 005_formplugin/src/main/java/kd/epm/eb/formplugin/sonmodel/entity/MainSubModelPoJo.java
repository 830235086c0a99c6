package kd.epm.eb.formplugin.sonmodel.entity;

import java.util.Map;

public class MainSubModelPoJo {

    public Object getDataMap() {
        // GAP: body to write
        return null;
    }

    public Map<String, String> getUpDimensionMap() {
        // GAP: body to write
        return null;
    }
}
