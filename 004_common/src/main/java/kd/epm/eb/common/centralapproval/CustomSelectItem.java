package kd.epm.eb.common.centralapproval;

public class CustomSelectItem {

    public CustomSelectItem() {
        // GAP: body to write
    }

    public CustomSelectItem(String key, String name) {
        // GAP: body to write
    }
}
