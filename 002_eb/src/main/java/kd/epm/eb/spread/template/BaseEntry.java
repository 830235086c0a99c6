package kd.epm.eb.spread.template;

public class BaseEntry {

    public BaseEntry() {
        // GAP: body to write
    }

    public BaseEntry(Long modelid, String number, String name) {
        // GAP: body to write
    }
}
