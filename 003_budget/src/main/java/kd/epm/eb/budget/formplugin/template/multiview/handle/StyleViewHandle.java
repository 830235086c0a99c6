/*
 * Prepares the style view: runs the shared display step, passes false to the toolbar and
 * spread-menu helpers where the member view passes true, and uses the shorter drawMarkPoint call.
 */
package kd.epm.eb.budget.formplugin.template.multiview.handle;

import kd.epm.eb.budget.formplugin.util.MarkSpecialCell;

public class StyleViewHandle extends AbstractViewHandle {
    @Override
    public void doHandleView() {
        displayStyle();
        controlWholeToolBarItems(false);
        lockOrUnlockSpreadMenuItem(false);
        MarkSpecialCell.drawMarkPoint(plugin.getPageCache(), plugin.getView(), plugin.getSpreadModel(), spreadKey);
    }

    @Override
    protected String getViewTabKey() {
        return ViewSwitchers.TAB_SYTLE_VIEW;
    }

    @Override
    protected String[] getVisibleCtrlKeys() {
        return new String[]{"btn_baseinfo", "btn_weaveexplain", "btn_weaveinfo"};
    }
}
