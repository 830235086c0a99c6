package kd.epm.eb.formplugin.utils;

import java.util.List;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

public class FixReportRowColDeleteHelper {

    public static void invokeDeleteRowCol(ITemplateModel templateModel, IEbSpreadManager ebSpreadManager, ISpreadContainer spreadContainer, Object view, boolean value) {
        // GAP: body to write
    }

    public static void hiddenTemplateHyperLink(List areaRanges, ISpreadContainer cacheSpreadContainer) {
        // GAP: body to write
    }
}
