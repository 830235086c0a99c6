package kd.epm.eb.olap.impl.execute.impl.expr.panel;

import java.util.Collections;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;

/**
 * Context for turning a rule formula into display panels: the rule's number, which prefixes the
 * panel keys, the model, the functions of the rule and the member operands shown for the cell.
 */
public class PanelEnvironment {

    private String ruleKey;

    private int seq;

    private IModelCacheHelper modelCache;

    private MemberPropCache memberPropCache;

    private Map<String, RuleFunction> functionMap;

    private Map<String, ReportShowBizRuleMemberBo> ruleMemberMap;

    public void setRuleKey(String ruleKey) {
        this.ruleKey = ruleKey;
    }

    /**
     * A key unique within this environment, e.g. "R01_3".
     */
    public String createKey() {
        return ruleKey + "_" + (seq++);
    }

    public void setModelCache(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    /**
     * Loaded on first use for the model of the model cache.
     */
    public MemberPropCache getMemberPropCache() {
        if (memberPropCache == null) {
            memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
        }
        return memberPropCache;
    }

    public void setFunctionMap(Map<String, RuleFunction> functionMap) {
        this.functionMap = functionMap;
    }

    public Map<String, RuleFunction> getFunctionMap() {
        return functionMap == null ? Collections.emptyMap() : functionMap;
    }

    public void setRuleMemberMap(Map<String, ReportShowBizRuleMemberBo> ruleMemberMap) {
        this.ruleMemberMap = ruleMemberMap;
    }

    public Map<String, ReportShowBizRuleMemberBo> getRuleMemberMap() {
        return ruleMemberMap == null ? Collections.emptyMap() : ruleMemberMap;
    }
}
