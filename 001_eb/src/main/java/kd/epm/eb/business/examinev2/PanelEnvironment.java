package kd.epm.eb.business.examinev2;

import java.util.Map;

import kd.epm.eb.business.examinev2.vo.ReportShowExamineMemberBo;

/**
 * Context for turning a check formula into display panels: the check's number, which prefixes
 * the panel keys, and the member operands shown for the cell.
 */
public class PanelEnvironment {

    private String ruleKey;

    private int seq;

    private Map<String, ReportShowExamineMemberBo> examineMemberBoMap;

    public void setRuleKey(String ruleKey) {
        this.ruleKey = ruleKey;
    }

    public String getRuleKey() {
        return ruleKey;
    }

    public void setExamineMemberBoMap(Map<String, ReportShowExamineMemberBo> examineMemberBoMap) {
        this.examineMemberBoMap = examineMemberBoMap;
    }

    public Map<String, ReportShowExamineMemberBo> getExamineMemberBoMap() {
        return examineMemberBoMap;
    }

    /**
     * A key unique within this environment, e.g. "EX01_3".
     */
    public String createKey() {
        return ruleKey + "_" + (seq++);
    }
}
