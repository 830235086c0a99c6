package kd.epm.eb.business.examinev2.vo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The formula of one check as shown for a report cell: its member operands by member key and its
 * display panels.
 */
public class ReportShowExamineRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, ReportShowExamineMemberBo> examineMemberBoMap = new LinkedHashMap<>(16);

    private List<ExprPanel> exprPanelList;

    public void addReportShowExamineMemberBo(ReportShowExamineMemberBo reportShowExamineMemberBo) {
        examineMemberBoMap.put(reportShowExamineMemberBo.getMemberKey(), reportShowExamineMemberBo);
    }

    public Map<String, ReportShowExamineMemberBo> getExamineMemberBoMap() {
        return examineMemberBoMap;
    }

    public void setExprPanelList(List<ExprPanel> exprPanelList) {
        this.exprPanelList = exprPanelList;
    }

    public List<ExprPanel> getExprPanelList() {
        return exprPanelList;
    }
}
