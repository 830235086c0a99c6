package kd.epm.eb.formplugin.control;

public class ControlModelFuzzySearchCommon {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
