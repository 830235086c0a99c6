package kd.epm.eb.business.examinev2.vo;

import java.util.Map;

public class ReportShowExamineMemberBo {

    public ReportShowExamineMemberBo() {
        // GAP: body to write
    }

    public ReportShowExamineMemberBo(String name, String value, String memberKey, Long datasetId) {
        // GAP: body to write
    }

    public ReportShowExamineMemberBo(Object name, Object value, CharSequence memberKey, Long datasetId) {
        // GAP: body to write
    }

    public void setValue(Object value) {
        // GAP: body to write
    }

    public void setDimToMemMap(Map dimToMemMap) {
        // GAP: body to write
    }

    public Object getName() {
        // GAP: body to write
        return null;
    }

    public Object getValue() {
        // GAP: body to write
        return null;
    }
}
