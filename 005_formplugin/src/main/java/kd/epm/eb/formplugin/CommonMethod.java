package kd.epm.eb.formplugin;

import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.budget.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.model.Page;
import kd.epm.eb.formplugin.report.designer.ReportQueryDesigner;

public interface CommonMethod {

    default void customEvent(CustomEventArgs e) {
        // GAP: body to write
    }

    default void sendMsg(Object view, CommandParam commandParam) {
        // GAP: body to write
    }

    default void addF7SelectListener(ReportQueryDesigner reportQueryDesigner, String[] values) {
        // GAP: body to write
    }

    default void setPage(Object view, Page page) {
        // GAP: body to write
    }

    default void allDrag(Object view, Page page) {
        // GAP: body to write
    }

    default Object getModel() {
        // GAP: body to write
        return null;
    }
}
