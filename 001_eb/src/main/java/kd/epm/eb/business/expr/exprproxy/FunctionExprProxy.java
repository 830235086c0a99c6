package kd.epm.eb.business.expr.exprproxy;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Names of the member functions that FunctionExprServiceHelper can run.
 */
public class FunctionExprProxy {

    private static final Set<String> FUNCTION_NAMES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "Self", "Descendants", "Idescendants", "Children", "IChildrens", "Leafs", "NotLeafs")));

    public static Set<String> getFunctionName() {
        return FUNCTION_NAMES;
    }
}
