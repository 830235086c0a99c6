package kd.epm.eb.formplugin.mapping;

public class CheckResult {

    public void append(String value, int rowIndex) {
        // GAP: body to write
    }
}
