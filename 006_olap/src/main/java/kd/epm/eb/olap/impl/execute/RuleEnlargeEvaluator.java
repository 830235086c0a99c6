package kd.epm.eb.olap.impl.execute;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class RuleEnlargeEvaluator {

    public RuleDto getRuleDto() {
        // GAP: body to write
        return null;
    }
}
