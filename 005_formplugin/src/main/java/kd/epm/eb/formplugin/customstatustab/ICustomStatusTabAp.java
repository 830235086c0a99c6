package kd.epm.eb.formplugin.customstatustab;

import java.util.List;
import java.util.Set;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;

public interface ICustomStatusTabAp {

    default void closeStatusTabs(String statusTabControlKey, Set keys, String activeTabKey) {
        // GAP: body to write
    }

    default String getCurSelStatusTabId(String controlKey) {
        // GAP: body to write
        return null;
    }

    default boolean curCustomInitialized(String statusTabControlKey) {
        // GAP: body to write
        return false;
    }

    default CustomStatusTab getCustomStatusTabItemInfo(String cusControlKey, String statusTabId) {
        // GAP: body to write
        return null;
    }

    default void updateStatusTabs(String value, Object value2, Object value3) {
        // GAP: body to write
    }

    default void statusTabReLoad(Object statusTabControlKey, List customStatusTabs, Object tabKey) {
        // GAP: body to write
    }

    default void initStatusTabAp() {
        // GAP: body to write
    }

    default void statusTabCustomEvent(CustomEventArgs e) {
        // GAP: body to write
    }

    static RptPluginCommonLogic getInstance(ReportPreparationListPlugin reportPreparationListPlugin) {
        // GAP: body to write
        return null;
    }
}
