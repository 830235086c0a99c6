package kd.epm.eb.formplugin.rulemanage.variable;

import java.util.Set;

public class VariableUtils {

    public static void setChildrens(String key, String value, String dimensionId, int value2, Set saves, Long modelId, Object userId, Long value3) {
        // GAP: body to write
    }
}
