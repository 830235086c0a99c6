package kd.epm.eb.business.ebupgrades.context;

import java.util.Map;

public class GroupContext {

    public void addParam(String value, Map adjustBillMap) {
        // GAP: body to write
    }

    public Object getParam(String key) {
        // GAP: body to write
        return null;
    }
}
