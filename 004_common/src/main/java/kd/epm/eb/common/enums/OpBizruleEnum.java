/*
 * Defines the budget-control operation rules (request, return and close). The code string of each
 * constant is identical to its constant name, and each also carries a localized label.
 * SearchByOpbizrule resolves a constant from a code and reports no match with null.
 */
package kd.epm.eb.common.enums;

public enum OpBizruleEnum {
    requestBudget("requestBudget", getrequestBudget()),//预算控制扣减
    returnBudget("returnBudget", getreturnBudget()),//预算控制返还
    closeBudget("closeBudget", getcloseBudget());//预算控制关闭


    private String opbizrule;
    private MultiLangEnumBridge bridge;

    private static MultiLangEnumBridge getcloseBudget() {
        return new MultiLangEnumBridge("预算控制关闭","OpBizruleEnum_2","epm-eb-common");
    }

    private static MultiLangEnumBridge getreturnBudget() {
        return new MultiLangEnumBridge("预算控制返还","OpBizruleEnum_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getrequestBudget() {
        return new MultiLangEnumBridge("预算控制扣减","OpBizruleEnum_0","epm-eb-common");
    }

    OpBizruleEnum(String opbizrule, MultiLangEnumBridge bridge) {
        this.opbizrule = opbizrule;
        this.bridge = bridge;
    }

    public String getOpbizrule() {
        return opbizrule;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Calls equals on each constant's non-null code, so a null argument matches nothing and
     * returns null. The comparison is case-sensitive: "returnBudget" gives returnBudget, but
     * "ReturnBudget" gives null. This differs from the built-in valueOf(String), which throws on
     * an unknown name.
     */
    public static OpBizruleEnum SearchByOpbizrule(String opbiz) {
        for (OpBizruleEnum op : OpBizruleEnum.values()) {
            if (op.getOpbizrule().equals(opbiz)) {
                return op;
            }
        }

        return null;
    }

}
