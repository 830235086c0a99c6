package kd.epm.eb.formplugin.customstatustab;

import java.util.List;

public class CustomStatusTabAp {

    public void setCustomStatusTabs(List customStatusTabs) {
        // GAP: body to write
    }

    public void setFocusTabId(Object tabKey) {
        // GAP: body to write
    }

    public CustomStatusTab getStatusTabByTabId(String statusTabId) {
        // GAP: body to write
        return null;
    }
}
