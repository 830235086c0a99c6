package kd.epm.eb.common.enums;

public class MultiLangEnumBridge {

    public MultiLangEnumBridge(String value, String value2, String value3) {
        // GAP: body to write
    }

    public MultiLangEnumBridge() {
        // GAP: body to write
    }

    public String loadKDString() {
        // GAP: body to write
        return null;
    }

    public String getDescription() {
        // GAP: body to write
        return null;
    }

    public void setDescription(String value) {
        // GAP: body to write
    }

    public Object getResourceID() {
        // GAP: body to write
        return null;
    }
}
