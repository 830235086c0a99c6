/*
 * Prepares the cross-member view: it builds cross members on a copy of the spread, highlights the
 * original's edit-cross cells, rewrites the shown cell values and clears formulas, locks the sheet
 * and menus, then copies the cross_nums markers back to the original spread and caches it. The
 * copy is fetched once and shared by the build, display and sync steps, so the build has to run
 * before the other two. Only the clear, restore and modify cross buttons stay visible in this
 * view.
 */
package kd.epm.eb.budget.formplugin.template.multiview.handle;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.budget.formplugin.template.TemplateSetBaseVarForEB;
import kd.epm.eb.budget.formplugin.util.MarkSpecialCell;
import kd.epm.eb.common.ebcommon.common.Recorder;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.ebSpread.domain.view.Sheet;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.domain.view.builder.FreeStyleTemplateFinalBuilder;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties;

/**
 * Desc: 交叉成员视图处理
 */
public class MembCrossViewHandle extends AbstractViewHandle{
    // copy spread for processing during cross editing, synced back to the original spread
    private SpreadManager copySpread;

    @Override
    public void doHandleView() {
        // The full spread JSON is loaded first, so the later value, formula, style and lock calls
        // are sent on top of it.
        displayStyle();
        this.controlWholeToolBarItems(true);
        this.buildCrossMember();
        //构造完成后复最后对样式
        this.drawEditCrossColor();
        //画完样式后做显示标识处理
        this.displayCrossMemberInfo();
        //锁定sheet
        this.lockSheet();
        //将交叉标记同步到原表格
        this.syncroCopySpread2copyOriginalSpread();
        // 切换cross tab加上只读
        lockOrUnlockSpreadMenuItem(true);
        //绘制特殊单元格标记
        MarkSpecialCell.drawMarkPoint(plugin.getPageCache(), plugin.getView(), plugin.getSpreadModel(), spreadKey, false);
    }

    /**
     * Fetches the copy only once per handle instance; the build, display and sync steps all use
     * this same copy, which is how the builder's changes reach the later steps.
     */
    private SpreadManager getCopySpreadManager() {
        if(null == copySpread) {
            copySpread = plugin.getCopyOfSpread();
        }
        return copySpread;
    }

    private void displayCrossMemberInfo() {
        // 在copy spread上处理
        SpreadManager sm = getCopySpreadManager();
        // Only the copy's first sheet is read.
        Sheet sheet = sm.getBook().getSheet(0);
        //构造更新表格值列表
        List<Map<String, Object>> cellValues = new ArrayList<>();
        List<Map<String, Object>> formulas = new ArrayList<>();
        Recorder<Boolean> hasFormula = new Recorder<>(false);
        //获取面域
        sm.getAreaManager().forEach(area -> {
            String range = area.getKey().getAreaRange();
            String[] ranges = range.split(":");
            int[] startXY = ExcelUtils.pos2XY(ranges[0]);
            int[] endXY = ExcelUtils.pos2XY(ranges[1]);
            sheet.iteratorRangeCells(startXY[1], endXY[1], startXY[0], endXY[0], c -> {
                //数据区显示交叉成员名称
                String sDisplayValue;
                // Data cells flagged not_cross show their cross_name, or a localized fallback when
                // it is missing; other data cells show the base-variable text.
                if (c.isMdDataDomain()) {
                    Boolean crossFlag = c.getUserObject("not_cross", false);
                    if (crossFlag) {
                        sDisplayValue = c.getUserObject("cross_name", ResManager.loadKDString("找不到组合名称", "MembCrossViewHandle_0", "epm-eb-budget", new Object[0]));
                        cellValues.add(plugin.packedUpdateCellMap(c.getRow(), c.getCol(), sDisplayValue));
                    } else {
                        //基础维度
                        sDisplayValue = TemplateSetBaseVarForEB.replease2BaseVar(plugin, c);
                        cellValues.add(plugin.packedUpdateCellMap(c.getRow(), c.getCol(), sDisplayValue));
                    }
                } else {
                    // Cells outside the data domain that carry a non-empty variant are blanked by
                    // sending a null value.
                    if (c.getVariant() != null && !c.getVariant().isEmpty()) {
                        cellValues.add(plugin.packedUpdateCellMap(c.getRow(), c.getCol(), null));
                    }
                } //若设定了公式，则清除该单元格的公式
                // Formula clearing does not depend on the value branch above, so one cell can get
                // both a new value and a cleared formula.
                if (StringUtils.isNotEmpty(c.getFormula())) {
                    //spreadKey, [{r:,c:,f:}]
                    Map<String, Object> formula = new HashMap<>(3);
                    formula.put(SpreadProperties.SetFormulaMethod.R.k(), c.getRow());
                    formula.put(SpreadProperties.SetFormulaMethod.C.k(), c.getCol());
                    formula.put(SpreadProperties.SetFormulaMethod.F.k(), null);
                    formulas.add(formula);
                    hasFormula.setRecord(true);
                }
            });
        });
        //更新值
        if (!formulas.isEmpty()) {
            // Each list is sent only when non-empty, formulas before values.
            SpreadClientInvoker.invokeSetFormulaMethod(plugin.getClientViewProxy(), spreadKey, formulas);
        }
        if (!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(plugin.getClientViewProxy(), spreadKey, cellValues);
        }
        // The spread model is re-cached only when at least one formula was cleared.
        if (hasFormula.getRecord()) {
            //重新缓存表格
            plugin.cacheSpreadModel();
        }
    }

    private void syncroCopySpread2copyOriginalSpread() {
        SpreadManager copySpread = getCopySpreadManager();
        // Cells found through the copy's areas are written into the original sheet at the same row
        // and column, so both sheets must share one layout.
        Sheet copySheet = copySpread.getBook().getSheet(0);
        Sheet sheet = getEffectiveSheet();
        copySpread.getAreaManager().forEach(area -> {
            String range = area.getKey().getAreaRange();
            String[] ranges = range.split(":");
            int[] startXY = ExcelUtils.pos2XY(ranges[0]);
            int[] endXY = ExcelUtils.pos2XY(ranges[1]);
            copySheet.iteratorRangeCells(startXY[1], endXY[1], startXY[0], endXY[0], c -> {
                //只有数据区的交叉成员需要保存标记到源文件上
                if (c.isMdDataDomain()) {
                    sheet.getCell(c.getRow(), c.getCol()).setUserObject("cross_nums", c.getUserObject("cross_nums"));
                } else {
                    // Cells outside the data domain lose any cross_nums marker in the original.
                    sheet.getCell(c.getRow(), c.getCol()).removeUserObject("cross_nums");
                }
            });
        });
        // Caching after the loop keeps the copied markers in the stored spread model.
        plugin.cacheSpreadModel();
    }

    private void buildCrossMember() {
        // The builder runs on the copy, leaving the plugin's own spread model untouched by the
        // build.
        FreeStyleTemplateFinalBuilder builder = new FreeStyleTemplateFinalBuilder(this.getCopySpreadManager(), plugin.getTemplateModel());
        builder.doBuildReport(false, true);
    }

    private void drawEditCrossColor() {
        // edit_cross flags are read from the plugin's own spread model, not from the copy.
        SpreadManager sm = plugin.getSpreadModel();
        Sheet sheet = sm.getBook().getSheet(0);
        //构造样式范围列表
        List<Map<String, Object>> rangeList = new ArrayList<>();
        sm.getAreaManager().forEach(area -> {
            String range = area.getKey().getAreaRange();
            String[] ranges = range.split(":");
            int[] startXY = ExcelUtils.pos2XY(ranges[0]);
            int[] endXY = ExcelUtils.pos2XY(ranges[1]);
            sheet.iteratorRangeCells(startXY[1], endXY[1], startXY[0], endXY[0], c -> {
                //数据区的交叉成员高亮
                Boolean crossFlag = c.getUserObject("edit_cross", false);
                if(crossFlag){
                    int[] xy = {c.getCol(), c.getRow()};
                    // Each flagged cell becomes its own one-by-one range, with no merging of
                    // neighbours.
                    rangeList.add(constructRangeFeature(xy));
                }
            });
        });
        // All ranges share one style entry and go out in a single client call; nothing is sent
        // when no cell is flagged.
        if(!rangeList.isEmpty()){
            Map<String, Object> features = new HashMap<String, Object>();
            Map<String, Object> styleMap = new HashMap<String, Object>();
            styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#AAD4FF");//edit cross color
            features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
            features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
            SpreadClientInvoker.invokeSetCellStyleMethod(plugin.getClientViewProxy(),spreadKey, Lists.newArrayList(features));
        }
    }

    /**
     * The array holds column first: a cell at row 3, column 5 gives {5,3}, which maps to R 3, C 5
     * with RC and CC both 1.
     */
    private Map<String, Object> constructRangeFeature(int[] startXY){
        Map<String, Object> rangeMap = new HashMap<>();
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), startXY[1]);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), startXY[0]);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), 1);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), 1);
        return rangeMap;
    }

    @Override
    protected String getViewTabKey() {
        return "tab_cross";
    }

    @Override
    protected String[] getVisibleCtrlKeys() {
        // These three stay visible after the base class hides its full control list.
        return new String[]{ "btn_clearcross", "btn_restorecross", "btn_modifycross" };
    }
}
