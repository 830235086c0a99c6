package kd.epm.eb.formplugin.rulemanage;

import kd.epm.eb.common.rule.edit.RuleAuditPojo;

public class RuleManageSaveOp {

    public RuleManageSaveOp() {
        // GAP: body to write
    }

    public RuleManageSaveOp(RuleManagePlugin3 ruleManagePlugin3) {
        // GAP: body to write
    }

    public void saveRuleAuditPojo(RuleAuditPojo ruleAuditPojo) {
        // GAP: body to write
    }
}
