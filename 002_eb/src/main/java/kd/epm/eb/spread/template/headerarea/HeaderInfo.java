package kd.epm.eb.spread.template.headerarea;

public class HeaderInfo {

    public HeaderInfo() {
        // GAP: body to write
    }

    public HeaderInfo(String value, String number) {
        // GAP: body to write
    }

    public HeaderInfo(Object id, Object number, Object name, String value, String value2, Object value3) {
        // GAP: body to write
    }

    public HeaderInfo(String type, String number, String refDimension) {
        // GAP: body to write
    }

    public HeaderInfo(String value, Object number, String dimNumber) {
        // GAP: body to write
    }
}
