package kd.epm.eb.business.ebupgrades.context;

import java.util.List;
import java.util.Map;

public class OldDataContext {

    public List<String> getSelectFields() {
        // GAP: body to write
        return null;
    }

    public String getTable() {
        // GAP: body to write
        return null;
    }

    public Map<String, String> getSpecialFieldMap() {
        // GAP: body to write
        return null;
    }

    public String getRealTable() {
        // GAP: body to write
        return null;
    }

    public void setTable(Object table) {
        // GAP: body to write
    }

    public void setSelectFields(Object selectFields) {
        // GAP: body to write
    }
}
