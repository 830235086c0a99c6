package kd.epm.eb.olap.impl.utils.rule;

public class FunctionServiceHelper {

    public static boolean isFunctionKey(String ruleMembKey) {
        // GAP: body to write
        return false;
    }
}
