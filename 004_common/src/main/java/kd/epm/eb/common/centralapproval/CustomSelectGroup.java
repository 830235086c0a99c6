package kd.epm.eb.common.centralapproval;

import java.util.List;

public class CustomSelectGroup {

    public void setKey(String key) {
        // GAP: body to write
    }

    public void setSetting(CustomSelectItemSetting setting) {
        // GAP: body to write
    }

    public void setCustomSelectItems(List items) {
        // GAP: body to write
    }
}
