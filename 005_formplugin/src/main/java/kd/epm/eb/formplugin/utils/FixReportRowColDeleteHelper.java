package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;

/**
 * Sheet adjustments of a fixed report built from its template: the metric header rows or columns
 * of templates set to hide the metric, and the hyperlink placeholder texts of the template.
 * <p>
 * The metric headers are hidden rather than removed, so that the sheet keeps the positions the
 * spread manager computed from the template areas.
 */
public class FixReportRowColDeleteHelper {

    /**
     * Hides the metric header columns (metric on the rows) or rows (metric on the columns) of every
     * area when the template hides the metric; resolveSpread tells whether the sheet was rebuilt
     * from the template itself rather than from a stored export layout (both are handled alike).
     */
    public static void invokeDeleteRowCol(ITemplateModel templateModel, IEbSpreadManager ebSpreadManager, ISpreadContainer spreadContainer, Object view, boolean value) {
        if (templateModel == null || spreadContainer == null || !templateModel.getIsHideMetric() || templateModel.getAreaRanges() == null) {
            return;
        }
        String metric = SysDimensionEnum.Metric.getNumber();
        Set<Integer> rows = new TreeSet<>();
        Set<Integer> cols = new TreeSet<>();
        for (IMultiAreaSetting area : templateModel.getAreaRanges()) {
            Point dataPoint = area == null ? null : FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
            if (dataPoint == null) {
                continue;
            }
            if (area.getRowdims() != null && area.getRowdims().contains(metric)) {
                Map<String, Integer> pos = DimPropertyHelper.getDimPosMap(area.getRowHeaders());
                Integer index = pos.get(metric);
                if (index != null) {
                    cols.add(dataPoint.x + index);
                }
            }
            if (area.getColdims() != null && area.getColdims().contains(metric)) {
                Map<String, Integer> pos = DimPropertyHelper.getDimPosMap(area.getColHeaders());
                Integer index = pos.get(metric);
                if (index != null) {
                    rows.add(dataPoint.y + index);
                }
            }
        }
        if (!rows.isEmpty()) {
            spreadContainer.setRowsVisible(new ArrayList<>(rows), false);
        }
        if (!cols.isEmpty()) {
            spreadContainer.setColumnsVisible(new ArrayList<>(cols), false);
        }
    }

    /**
     * Clears the hyperlink placeholder texts the template shows in its hyperlink cells.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void hiddenTemplateHyperLink(List areaRanges, ISpreadContainer cacheSpreadContainer) {
        if (areaRanges == null || cacheSpreadContainer == null) {
            return;
        }
        List<ECell> cells = new ArrayList<>(16);
        for (IMultiAreaSetting area : (List<IMultiAreaSetting>) areaRanges) {
            Map<String, Set<CellHyperLinkPOJO>> links = area == null ? null : area.getCellHyperLinkMap();
            if (links == null || links.isEmpty()) {
                continue;
            }
            Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
            if (dataPoint == null) {
                continue;
            }
            for (Set<CellHyperLinkPOJO> positions : links.values()) {
                if (positions == null) {
                    continue;
                }
                for (CellHyperLinkPOJO pos : positions) {
                    cells.add(new ECell(pos.getR() + dataPoint.y, pos.getC() + dataPoint.x, null));
                }
            }
        }
        if (!cells.isEmpty()) {
            cacheSpreadContainer.updateCellValue2(cells);
        }
    }
}
