package kd.epm.eb.formplugin.excel.report;

import kd.bos.form.events.SetFilterEvent;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

public class ExcelMemberListPropF7 {

    public void setView(Object view) {
        // GAP: body to write
    }

    public void initialize() {
        // GAP: body to write
    }

    public void setFilter(SetFilterEvent evt) {
        // GAP: body to write
    }

    public MemberF7Parameter getF7Parameter() {
        // GAP: body to write
        return null;
    }
}
