package kd.epm.eb.formplugin.template.templateview;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

public class FixTemplateProcessHelper {

    public static String checkRowColOverlapOnAreas(List areaRanges) {
        // GAP: body to write
        return null;
    }

    public static Point getAbsolutePosPoint(String areaRange, String startPosition) {
        // GAP: body to write
        return null;
    }

    public static int getPropertyCount(Map propertyMap, List list) {
        // GAP: body to write
        return 0;
    }

    public static List<ECell> getRealECells(List updateECells, Object value) {
        // GAP: body to write
        return null;
    }

    public static String getXYRelatedToAreaRange(String areaRange, String value) {
        // GAP: body to write
        return null;
    }

    public static String getValidFloatRange(IMultiAreaSetting areaRange, Map propertysMap) {
        // GAP: body to write
        return null;
    }

    public static boolean validateArea(String floatRange) {
        // GAP: body to write
        return false;
    }

    public static boolean removeInvalidDimensionViews(ITemplateModel templateModel) {
        // GAP: body to write
        return false;
    }

    public static List<IMultiAreaSetting> getListOverlapAreaRange(String rect, List areaRanges) {
        // GAP: body to write
        return null;
    }

    public static String checkRowColOverlap(String value, List otherRanges) {
        // GAP: body to write
        return null;
    }

    public static void sortAreas(List areaRanges) {
        // GAP: body to write
    }

    public static void setFloatLockInfo(ITemplateModel templateModel) {
        // GAP: body to write
    }

    public static void adjustDimensionViews(ITemplateModel templateModel, Map originToAdjustedRanges) {
        // GAP: body to write
    }

    public static CellStyleInfo getCellHyperLinkStyleInfo(boolean value) {
        // GAP: body to write
        return null;
    }

    public static CellStyleInfo getDimensionCellStyleInfo(boolean value) {
        // GAP: body to write
        return null;
    }

    public static IMultiAreaSetting getAreaSettingOnRowCol(int r, int c, List areaRanges) {
        // GAP: body to write
        return null;
    }

    public static boolean hasFloatSettingOnRowCol(int value, int value2, List areaRanges) {
        // GAP: body to write
        return false;
    }

    public static String parseSpreadSerial(String spreadSerial) {
        // GAP: body to write
        return null;
    }

    public static CellStyleInfo getPropertyCellStyleInfo() {
        // GAP: body to write
        return null;
    }

    public static void setStylesOnDataCellArea(String selectedArea, ITemplateModel templateModel, ISpreadContainer spreadContainer, CellStyleInfo cellStyleInfo) {
        // GAP: body to write
    }

    public static String getExpendedAreaRange(String areaRange, int rowCount, int colCount) {
        // GAP: body to write
        return null;
    }

    public static void rePositionAreaRanges(List rowindexs, List colindexs, List otherRanges, boolean value) {
        // GAP: body to write
    }

    public static ECell getECellOnRowCol(int value, int value2, List areaRanges) {
        // GAP: body to write
        return null;
    }

    public static CellArea getDataCellArea(String areaRage, ITemplateModel templateModel) {
        // GAP: body to write
        return null;
    }

    public static Map<String, String> insertDelRowCol(ISpreadContainer spreadContainer, List indexes, boolean insertRow, boolean value, List areaRanges) {
        // GAP: body to write
        return null;
    }
}
