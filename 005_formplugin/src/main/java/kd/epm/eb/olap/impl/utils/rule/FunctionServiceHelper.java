/*
 * Tells whether a rule member key names a function: keys that StringUtils treats as empty give
 * false, and other keys are trimmed and must match the whole FUNCTION_EXPR_TAG3 pattern.
 */
package kd.epm.eb.olap.impl.utils.rule;

import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.proxy.FunctionProxy;

/**
 * 规则函数的辅助方法.
 */
public class FunctionServiceHelper {

    /**
     * 规则成员的 key 是否是函数 key（形如 F`erate`1）.
     */
    public static boolean isFunctionKey(String ruleMembKey) {
        if (StringUtils.isEmpty(ruleMembKey)) {
            return false;
        }
        return ruleMembKey.trim().matches(FunctionProxy.FUNCTION_EXPR_TAG3);
    }
}
