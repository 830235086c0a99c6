package kd.epm.eb.formplugin.rulemanage.reportshowbizrule;

import java.util.Collection;
import java.util.List;

public class ReportShowBizRulePojo {

    public void setFromReportBoolean(boolean isFromReport) {
        // GAP: body to write
    }

    public void setReportShowBizRuleBoList(List reportShowBizRuleBoList) {
        // GAP: body to write
    }

    public void setRuleMembKeyString(String ruleMembKey) {
        // GAP: body to write
    }

    public Collection<?> getReportShowBizRuleBoList() {
        // GAP: body to write
        return null;
    }

    public boolean getFromReportBoolean() {
        // GAP: body to write
        return false;
    }

    public String getRuleMembKeyString() {
        // GAP: body to write
        return null;
    }
}
