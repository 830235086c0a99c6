/*
 * Serializable parameter bundle for showing the rules related to a report cell. It only stores
 * values, with no checks; the boolean flag defaults to false.
 */
package kd.epm.eb.formplugin.rulemanage.reportshowbizrule;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;

/**
 * 报表上显示单元格相关规则时的参数：是否从报表打开、规则成员键和要显示的规则。
 */
public class ReportShowBizRulePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean fromReportBoolean;

    private String ruleMembKeyString;

    /**
     * The list's ReportShowBizRuleBo elements must themselves be serialisable for Java
     * serialisation of this pojo to succeed.
     */
    private List<ReportShowBizRuleBo> reportShowBizRuleBoList;

    public boolean getFromReportBoolean() {
        return fromReportBoolean;
    }

    public void setFromReportBoolean(boolean fromReportBoolean) {
        this.fromReportBoolean = fromReportBoolean;
    }

    public String getRuleMembKeyString() {
        return ruleMembKeyString;
    }

    public void setRuleMembKeyString(String ruleMembKeyString) {
        this.ruleMembKeyString = ruleMembKeyString;
    }

    public List<ReportShowBizRuleBo> getReportShowBizRuleBoList() {
        return reportShowBizRuleBoList;
    }

    public void setReportShowBizRuleBoList(List<ReportShowBizRuleBo> reportShowBizRuleBoList) {
        this.reportShowBizRuleBoList = reportShowBizRuleBoList;
    }
}
