package kd.epm.eb.business.examinev2.vo;

import java.util.List;

public class ReportShowExamineRow {

    public void addReportShowExamineMemberBo(ReportShowExamineMemberBo reportShowExamineMemberBo) {
        // GAP: body to write
    }

    public Object getExamineMemberBoMap() {
        // GAP: body to write
        return null;
    }

    public void setExprPanelList(List exprPanelList) {
        // GAP: body to write
    }
}
