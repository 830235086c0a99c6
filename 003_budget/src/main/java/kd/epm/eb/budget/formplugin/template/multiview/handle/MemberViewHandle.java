/*
 * Prepares the member view of a budget template spreadsheet: for every area in the spread model it
 * colours and unlocks the area's first row and first column, writes dimension member text into
 * those edge cells, blanks the other member and variant cells, clears cell formulas on the client,
 * and marks edge cells as F7 selectors. Each step reads the area ranges from the plugin's
 * SpreadManager. Each step sends parameter maps to the client spread control through
 * SpreadClientInvoker under spreadKey. doHandleView fixes the order of these steps.
 */
package kd.epm.eb.budget.formplugin.template.multiview.handle;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.budget.formplugin.template.util.TemplateFloatUtil;
import kd.epm.eb.budget.formplugin.util.MarkSpecialCell;
import kd.epm.eb.common.ebcommon.common.Recorder;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.ebBusiness.template.model.AreaRangeEntry;
import kd.epm.eb.ebSpread.domain.view.Sheet;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties;

public class MemberViewHandle extends AbstractViewHandle {
    /**
     * Runs the member-view steps in a fixed order; passing true to the toolbar and menu helpers,
     * and the extra false to drawMarkPoint, is what sets it apart from the style view.
     */
    @Override
    public void doHandleView() {
        displayStyle();
        controlWholeToolBarItems(true);
        drawDimMemAreaColor();
        displayMemberInfo();
        setF7TypeCellOnSpreadJS();
        lockSheet();
        unlockDimCell();
        lockFloatColOrRow();
        lockOrUnlockSpreadMenuItem(true);
        MarkSpecialCell.drawMarkPoint(plugin.getPageCache(), plugin.getView(), plugin.getSpreadModel(), spreadKey, false);
    }

    /**
     * Builds two unlock requests per area, one for its first row and one for its first column, and
     * sends them all in one client call; nothing is sent when there are no areas. Each area range
     * must have the form start:end, or indexing areaRange[1] fails.
     */
    private void unlockDimCell() {
        SpreadManager sm = plugin.getSpreadModel();
        List<Map<String, Object>> cells = new ArrayList<>();
        sm.getAreaManager().forEach(area -> {
            String[] areaRange = area.getKey().getAreaRange().split(":");
            // pos2XY yields the column at index 0 and the row at index 1, which is why R takes [1]
            // and C takes [0] in the builders below.
            int[] startXY = ExcelUtils.pos2XY(areaRange[0]);
            int[] endXY = ExcelUtils.pos2XY(areaRange[1]);
            cells.add(constructUnlockCellParam(startXY, endXY, true));
            cells.add(constructUnlockCellParam(startXY, endXY, false));
        });
        if (!cells.isEmpty()) {
            SpreadClientInvoker.invokeUnLockCellMethod(plugin.getClientViewProxy(), spreadKey, cells);
        }
    }

    /**
     * Both strips are anchored at the area's top-left cell: a row strip is one row by the area's
     * column count, and a column strip is the area's row count by one column. Example: start
     * column 1, row 2 and end column 4, row 9 give R=2, C=1, RC=1, CC=4 for the row and R=2, C=1,
     * RC=8, CC=1 for the column.
     */
    private Map<String, Object> constructUnlockCellParam(int[] startXY, int[] endXY, boolean isRow) {
        Map<String, Object> cell = new HashMap<>();
        cell.put(SpreadProperties.LockCellMethod.R.k(), startXY[1]);
        cell.put(SpreadProperties.LockCellMethod.C.k(), startXY[0]);
        cell.put(SpreadProperties.LockCellMethod.RC.k(), isRow ? 1 : endXY[1] - startXY[1] + 1);
        cell.put(SpreadProperties.LockCellMethod.CC.k(), isRow ? (endXY[0] - startXY[0] + 1) : 1);
        return cell;
    }

    /**
     * Collects the same first-row and first-column strips as unlockDimCell and paints all of them
     * one background colour in a single style request, skipping the call when there are no areas.
     */
    private void drawDimMemAreaColor() {
        SpreadManager sm = plugin.getSpreadModel();
        List<Map<String, Object>> rangeList = new ArrayList<>();
        sm.getAreaManager().forEach(area -> {
            String[] areaRange = area.getKey().getAreaRange().split(":");
            int[] startXY = ExcelUtils.pos2XY(areaRange[0]);
            int[] endXY = ExcelUtils.pos2XY(areaRange[1]);
            // 构造行列属性信息
            rangeList.add(constructRangeFeature(startXY, endXY, true));
            rangeList.add(constructRangeFeature(startXY, endXY, false));
        });
        if (!rangeList.isEmpty()) {
            Map<String, Object> features = new HashMap<>();
            Map<String, Object> styleMap = new HashMap<>();
            styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#66CDAA");
            features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
            features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
            SpreadClientInvoker.invokeSetCellStyleMethod(plugin.getClientViewProxy(), spreadKey, Lists.newArrayList(features));
        }
    }

    /**
     * Same span arithmetic as constructUnlockCellParam, keyed with the SetCellStyleMethod names.
     */
    private Map<String, Object> constructRangeFeature(int[] startXY, int[] endXY, boolean isDrawRow) {
        Map<String, Object> rangeMap = new HashMap<>();
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), startXY[1]);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), startXY[0]);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), isDrawRow ? 1 : endXY[1] - startXY[1] + 1);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), isDrawRow ? (endXY[0] - startXY[0] + 1) : 1);
        return rangeMap;
    }

    /**
     * Walks each cell of each area once and builds two batches, value updates and formula clears.
     * Formulas are sent before values, and the spread model is cached again only when at least one
     * cell had a formula.
     */
    private void displayMemberInfo() {
        SpreadManager sm = plugin.getSpreadModel();
        Sheet sheet = sm.getBook().getSheet(0);
        List<Map<String, Object>> cellValues = new ArrayList<>();
        List<Map<String, Object>> formulas = new ArrayList<>();
        // A Recorder holds the flag because it is set inside lambdas, where a local boolean could
        // not be reassigned.
        Recorder<Boolean> hasFormula = new Recorder<>(false);
        sm.getAreaManager().forEach(area -> {
            String[] areaRange = area.getKey().getAreaRange().split(":");
            int[] startXY = ExcelUtils.pos2XY(areaRange[0]);
            int[] endXY = ExcelUtils.pos2XY(areaRange[1]);
            // Arguments are start row, end row, start column and end column, taken from the
            // inclusive area corners.
            sheet.iteratorRangeCells(startXY[1], endXY[1], startXY[0], endXY[0], cell -> {
                if (cell.getMemberFromUserObject() != null && !cell.getMemberFromUserObject().isEmpty()) {
                    // 仅区域首行、首列展示维度成员信息
                    if (cell.getRow() == startXY[1] || cell.getCol() == startXY[0]) {
                        cellValues.add(plugin.packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.displayDimMsg()));
                    }
                    else {
                        // Member cells away from the area edges get a null value, so the client
                        // shows them empty.
                        cellValues.add(plugin.packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
                    }
                }
                else if (cell.getVariant() != null && !cell.getVariant().isEmpty()) {
                    // A cell with no member but a non-empty variant is blanked too; a cell with
                    // neither is sent no value.
                    cellValues.add(plugin.packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
                }
                // 清空客户端单元格公式
                if (StringUtils.isNotEmpty(cell.getFormula())) {
                    // This check does not depend on the branches above, so a member or variant
                    // cell can also have its formula set to an empty string.
                    Map<String, Object> formula = new HashMap<>(3);
                    formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
                    formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
                    formula.put(SpreadProperties.SetFormulaMethod.F.k(), "");
                    formulas.add(formula);
                    hasFormula.setRecord(true);
                }
            });
        });
        if (!formulas.isEmpty()) {
            SpreadClientInvoker.invokeSetFormulaMethod(plugin.getClientViewProxy(), spreadKey, formulas);
        }
        if (!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(plugin.getClientViewProxy(), spreadKey, cellValues);
        }
        if (hasFormula.getRecord()) {
            plugin.cacheSpreadModel();
        }
    }

    /**
     * For each area with an exactly matching template entry, sends three F7 requests: the first
     * row, the first column, then the top-left cell alone with type 1. The row gets type 0 when
     * the entry has exactly one column dimension and 1 otherwise, and the column likewise by its
     * row dimensions. For example, two column dims and one row dim give 1 for the row and 0 for
     * the column. Areas without a matching entry get no F7 setting.
     */
    private void setF7TypeCellOnSpreadJS() {
        SpreadManager sm = plugin.getSpreadModel();
        sm.getAreaManager().forEach(area -> {
            String[] areaRange = area.getKey().getAreaRange().split(":");
            int[] startXY = ExcelUtils.pos2XY(areaRange[0]);
            int[] endXY = ExcelUtils.pos2XY(areaRange[1]);
            AreaRangeEntry entry = getOverlapAreaRange(area.getKey().getAreaRange());
            if (entry != null) {
                // 区域首行、首列单元格设置选择类型
                constructF7TypeFeature(entry.getColDimEntries().size() == 1 ? 0 : 1, startXY, endXY, true);
                constructF7TypeFeature(entry.getRowDimEntries().size() == 1 ? 0 : 1, startXY, endXY, false);
                // 将区域内的左上角默认转换为F7选择器
                constructF7TypeFeature(1, startXY, startXY, false);
            }
        });
    }

    /**
     * Returns the first entry whose range string equals the area range exactly, or null when none
     * does.
     */
    private AreaRangeEntry getOverlapAreaRange(String tarArea) {
        for (AreaRangeEntry e : plugin.getTemplateModel().getAreaRangeEntries()) {
            if (tarArea.equals(e.getAreaRange())) {
                return e;
            }
        }
        return null;
    }

    /**
     * Lists one cell per column of the start row when isRow is true, or one cell per row of the
     * start column otherwise, up to endXY inclusive. It sends them with selectType in a separate
     * client call. Passing startXY as endXY yields a single cell.
     */
    private void constructF7TypeFeature(int selectType, int[] startXY, int[] endXY, boolean isRow) {
        Map<String, Object> features = new HashMap<>();
        List<Map<String, Object>> items = new ArrayList<>();
        if (isRow) {
            for (int c = startXY[0]; c <= endXY[0]; c++) {
                Map<String, Object> feature = new HashMap<>();
                feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), startXY[1]);
                feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), c);
                items.add(feature);
            }
        }
        else {
            for (int r = startXY[1]; r <= endXY[1]; r++) {
                Map<String, Object> feature = new HashMap<>();
                feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), r);
                feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), startXY[0]);
                items.add(feature);
            }
        }
        features.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), items);
        features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), selectType);
        SpreadClientInvoker.invokeSetF7TypeCellMethod(plugin.getClientViewProxy(), spreadKey, features);
    }


    @Override
    protected String getViewTabKey() {
        return ViewSwitchers.TAB_MEMB_VIEW;
    }

    @Override
    protected String[] getVisibleCtrlKeys() {
        return new String[]{"btn_dimsetting", "btn_areasetting", "btn_membsetting", "btn_floatsetting"};
    }

    /**
     * Makes one TemplateFloatUtil call per position info of the area manager, each with a null
     * last argument.
     */
    private void lockFloatColOrRow() {
        for (PositionInfo ps : plugin.getSpreadModel().getAreaManager().getPostionInfoSet()) {
            TemplateFloatUtil.setFloatAreaCellLock(plugin.getView(), spreadKey, ps, null);
        }
    }
}
