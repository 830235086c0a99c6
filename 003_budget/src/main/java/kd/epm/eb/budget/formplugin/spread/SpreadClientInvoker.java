package kd.epm.eb.budget.formplugin.spread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.form.IClientViewProxy;
import kd.epm.eb.ebSpread.model.StatusBarModel;

public class SpreadClientInvoker {

    public static void invokeSetFormulaMethod(IClientViewProxy clientViewProxy, String value, List formulas) {
        // GAP: body to write
    }

    public static void invokeLockOrHideSpreadMenuItems(IClientViewProxy clientViewProxy, String value) {
        // GAP: body to write
    }

    public static void invokeRegistShortcutKey(IClientViewProxy clientViewProxy, String value, String value2, String value3, boolean value4, boolean value5, boolean value6) {
        // GAP: body to write
    }

    public static void invokeSpreadToolBarItems(IClientViewProxy clientViewProxy, String value, boolean lock) {
        // GAP: body to write
    }

    public static void invokeUpdataValueMethod(Object clientViewProxy, Object value, List cellValues) {
        // GAP: body to write
    }

    public static void invokeUnLockSheetMethod(IClientViewProxy clientViewProxy, String spreadKey) {
        // GAP: body to write
    }

    public static void invokeHideContextMenuItems(IClientViewProxy clientViewProxy, String value, Object value2) {
        // GAP: body to write
    }

    public static void invokeLockClearSpreadMenuItems(IClientViewProxy clientViewProxy, String value) {
        // GAP: body to write
    }

    public static void invokeLockLockCells(IClientViewProxy clientViewProxy, String value) {
        // GAP: body to write
    }

    public static void invokeLockMergeCells(IClientViewProxy clientViewProxy, String value) {
        // GAP: body to write
    }

    public static void invokeCallBack(IClientViewProxy clientViewProxy, String value, Map params) {
        // GAP: body to write
    }

    public static void invokeSetSpreadJsonMethod(IClientViewProxy clientViewProxy, String value, Object spreadStr) {
        // GAP: body to write
    }

    public static void invokeExportExcelFileMethod(IClientViewProxy clientViewProxy, String value, Map map) {
        // GAP: body to write
    }

    public static void invokeGetRangeStylesMethod(IClientViewProxy clientViewProxy, String spreadId, List ls) {
        // GAP: body to write
    }

    public static void invokeGetSpreadJsonMethod(IClientViewProxy clientViewProxy, String value, Map params) {
        // GAP: body to write
    }

    public static void invokeSetDisplayCenterText(IClientViewProxy clientViewProxy, String value, String text) {
        // GAP: body to write
    }

    public static void invokeSetDisplayContent(IClientViewProxy clientViewProxy, String value, StatusBarModel statusBarModel) {
        // GAP: body to write
    }

    public static void invokeSetCellStyleMethod(IClientViewProxy clientViewProxy, String spreadKey, ArrayList arrayList) {
        // GAP: body to write
    }

    public static void invokeRegisterCustomFormulaMethod(IClientViewProxy clientViewProxy, String value, ArrayList arrayList) {
        // GAP: body to write
    }

    public static void invokeLockCellMethod(Object value, String spreadKey, List cells) {
        // GAP: body to write
    }

    public static void invokeUnLockCellMethod(Object view, String spreadKey, List cells) {
        // GAP: body to write
    }

    public static void invokeLockSwitchViewAndUploadFile(IClientViewProxy clientViewProxy, String spreadKey) {
        // GAP: body to write
    }

    public static void invokeSetSpanMethod(IClientViewProxy view, String spreadKey, Map features) {
        // GAP: body to write
    }

    public static void invokeSetF7TypeCellMethod(IClientViewProxy view, String spreadKey, Map features) {
        // GAP: body to write
    }

    public static void invokeSetColumsWidthMethod(IClientViewProxy view, String spreadKey, Map map) {
        // GAP: body to write
    }

    public static void invokeSetFrozenSheetMethod(IClientViewProxy view, String spreadKey, Map features) {
        // GAP: body to write
    }

    public static void invokeSetColumnsVisibleMethod(IClientViewProxy view, String spreadKey, Map features) {
        // GAP: body to write
    }

    public static void invokeSetRowsVisibleMethod(IClientViewProxy view, String spreadKey, Map features) {
        // GAP: body to write
    }

    public static void invokeSetWorksheetOptions(IClientViewProxy view, String spreadKey, ArrayList arrayList) {
        // GAP: body to write
    }

    public static void invokeMethod(IClientViewProxy view, String value, String spreadKey, Map features) {
        // GAP: body to write
    }

    public static void addContextMenuItemsMethod(IClientViewProxy view, String spreadKey, Map features) {
        // GAP: body to write
    }

    public static void setHyperLinkCellMethod(IClientViewProxy view, String spreadKey, Map features) {
        // GAP: body to write
    }

    public static void invokeLockToolbarItems(IClientViewProxy view, String spreadKey, List toolbarItems) {
        // GAP: body to write
    }

    public static void invokeSetSelectionsMethod(IClientViewProxy clientViewProxy, String value, Map params) {
        // GAP: body to write
    }

    public static void invokeLockOrUnlockWholeToolbar(IClientViewProxy clientViewProxy, String value, boolean value2) {
        // GAP: body to write
    }

    public static void invokeAutoFitColumns(IClientViewProxy clientViewProxy, String spreadKey, Map featureMap) {
        // GAP: body to write
    }

    public static void invokeAutoFitRows(IClientViewProxy clientViewProxy, String spreadKey, Map featureMap) {
        // GAP: body to write
    }

    public static void invokeUnLockOrShowSpreadMenuItems(IClientViewProxy clientViewProxy, String spreadKey) {
        // GAP: body to write
    }

    public static void invokeResetCellMethod(IClientViewProxy view, String spreadKey, Map resetFeatures) {
        // GAP: body to write
    }
}
