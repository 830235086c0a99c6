package kd.epm.eb.olap.impl.execute.impl.expr.panel;

import java.util.Map;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

public class PanelEnvironment {

    public IModelCacheHelper getModelCache() {
        // GAP: body to write
        return null;
    }

    public MemberPropCache getMemberPropCache() {
        // GAP: body to write
        return null;
    }

    public int createKey() {
        // GAP: body to write
        return 0;
    }

    public Map<String, RuleFunction> getFunctionMap() {
        // GAP: body to write
        return null;
    }
}
