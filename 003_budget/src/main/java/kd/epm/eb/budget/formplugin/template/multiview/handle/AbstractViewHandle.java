/*
 * Base for the handlers that reshape the template's spread control when a view is entered:
 * handleView stores the plugin and spread key, runs the subclass's doHandleView, then applies
 * button visibility and hides the context menu. The protected helpers turn the plugin's spread
 * model into client calls through SpreadClientInvoker, covering sheet locking, toolbar and menu
 * control, auto-fit and loading the spread JSON. The helpers read the plugin and spreadKey fields,
 * so they only work after handleView has set them.
 */
package kd.epm.eb.budget.formplugin.template.multiview.handle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.epm.eb.budget.formplugin.report.dynamic.DynamicUtils;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.budget.formplugin.template.AbstractTemplateBasePlugin;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.ebcommon.common.util.MapInitHelper;
import kd.epm.eb.ebSpread.domain.view.Sheet;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties;

public abstract class AbstractViewHandle implements IViewHandle {
    /**
     * Reassigned on every handleView call; helpers that run before the first call would see it as
     * null.
     */
    protected AbstractTemplateBasePlugin plugin;
    /**
     * Key of the spread control that every client call made by these helpers targets.
     */
    protected String spreadKey;

    @Override
    public void handleView(AbstractTemplateBasePlugin plugin0, String key) {
        plugin = plugin0;
        spreadKey = key;
        // Subclass work runs before the button and menu steps, so those steps win for any control
        // they also touch.
        doHandleView();
        // 处理所有按钮
        handleButtonDisplayStrategy();
        // 是否不隐藏ContextMenu菜单，不隐藏则为false，隐藏则为true
        hideWholeContextMenuItem(true);
    }

    protected abstract String getViewTabKey();

    protected abstract void doHandleView();

    protected void handleButtonDisplayStrategy() {
        // 所有按钮先隐藏，后续在具体的子类中实现显示
        setVisible(getAllHideCtrlKeys(), false);
        // Showing runs after hiding, so a key in both lists ends up visible.
        setVisible(getVisibleCtrlKeys(), true);
    }

    /**
     * Keys returned here are shown after the full hide list is applied; an empty array leaves
     * every listed control hidden.
     */
    protected abstract String[] getVisibleCtrlKeys();

    protected void lockSheet() {
        boolean isDynaTemplate = DynamicUtils.isDynamicReport(plugin.getSpreadModel());
        Sheet sheet = getEffectiveSheet();
        // Dynamic reports lock at most 100 rows: a 500-row sheet locks 100 and a 40-row sheet
        // locks 40, while other templates lock every row.
        int maxRow = isDynaTemplate ? Math.min(100, sheet.getMaxRowCount()) : sheet.getMaxRowCount();
        List<Map<String, Object>> cells = new ArrayList<Map<String, Object>>();
        Map<String, Object> cell = new HashMap<String, Object>();
        // A single lock region anchored at row 0, column 0 and sized by maxRow and the sheet's
        // column count.
        cell.put(SpreadProperties.LockCellMethod.R.k(), 0);
        cell.put(SpreadProperties.LockCellMethod.C.k(), 0);
        cell.put(SpreadProperties.LockCellMethod.RC.k(), maxRow);
        cell.put(SpreadProperties.LockCellMethod.CC.k(), sheet.getMaxColumnCount());
        cells.add(cell);
        SpreadClientInvoker.invokeLockCellMethod(plugin.getClientViewProxy(),spreadKey,cells);
    }

    protected void controlWholeToolBarItems(boolean isLock) {
        SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(plugin.getClientViewProxy(),spreadKey,isLock);
    }

    protected void hideWholeContextMenuItem(boolean isHide) {
        // The flag is sent as a one-entry map under the key isHide.
        SpreadClientInvoker.invokeHideContextMenuItems(plugin.getClientViewProxy(),spreadKey, MapInitHelper.ofMap("isHide",isHide));
    }

    protected void setAutoExtendColWidth(){
        List<Integer> cols=new ArrayList<>();
        List<Integer> rows=new ArrayList<>();
        // Collects each column and row index covered by each area; overlapping areas add the same
        // index more than once.
        plugin.getSpreadModel().getAreaManager().forEach(area -> {
            String range = area.getKey().getAreaRange();
            String[] ranges = range.split(":");
            int[] startXY = ExcelUtils.pos2XY(ranges[0]);
            int[] endXY = ExcelUtils.pos2XY(ranges[1]);
            // Index 0 of a converted position is used as the column and index 1 as the row, so a
            // start of {1,2} and an end of {3,4} add columns 1, 2, 3 and rows 2, 3, 4.
            cols.addAll(IntStream.range(startXY[0], endXY[0] + 1).boxed().collect(Collectors.toList()));
            rows.addAll(IntStream.range(startXY[1], endXY[1] + 1).boxed().collect(Collectors.toList()));
        });
        // With no areas both lists stay empty and no auto-fit call is made.
        if(!cols.isEmpty()){
            Map<String, Object> featureMap = new HashMap<String, Object>();
            featureMap.put(SpreadProperties.AutoFitColumns.C.k(), cols);
            SpreadClientInvoker.invokeAutoFitColumns(plugin.getClientViewProxy(),spreadKey,featureMap);
        }
        if(!rows.isEmpty()){
            Map<String, Object> featureMap = new HashMap<String, Object>();
            featureMap.put(SpreadProperties.AutoFitRows.R.k(), rows);
            SpreadClientInvoker.invokeAutoFitRows(plugin.getClientViewProxy(),spreadKey,featureMap);
        }
    }

    private String[] getAllHideCtrlKeys() {
        // Every view starts by hiding these controls; subclasses bring back their own through
        // getVisibleCtrlKeys.
        return new String[]{"btn_baseinfo", "btn_weaveexplain", "btn_weaveinfo", "btn_dimsetting", "btn_areasetting",
                "btn_membsetting", "btn_floatsetting", "btn_circularsetting", "btn_clearcross", "btn_restorecross",
                "btn_modifycross", "btn_clearformula", "btn_restoreformula", "btn_modifyformula",
                "bar_formulaview","btn_rptparam"};
    }

    private void setVisible(String[] ctrlKeys, boolean v) {
        plugin.getView().setVisible(v, ctrlKeys);
    }

    /**
     * Prefers the spread JSON saved on the template model and falls back to serializing the
     * current book, then sends the whole JSON to the client in one call.
     */
    protected void displayStyle(){
        // 优先使用模板中保存的表格Json
        String json = plugin.getTemplateModel().getSpreadJson() != null ?plugin.getTemplateModel().getSpreadJson()
                : plugin.getSpreadModel().getBook().toJSon();
        SpreadClientInvoker.invokeSetSpreadJsonMethod(plugin.getClientViewProxy(), spreadKey, json);
    }

    protected boolean isSameWithPrevTabKey(String tabKey){
        // tabKey must not be null; a missing cache entry simply gives false.
        return tabKey.equals(plugin.getPageCache().get("tab_current_key"));
    }

    /**
     * 锁定or解锁表格中的右键菜单
     * @param isLocked 是否锁定所有菜单
     */
    protected void lockOrUnlockSpreadMenuItem(boolean isLocked) {
        if(isLocked) {
            SpreadClientInvoker.invokeLockOrHideSpreadMenuItems(plugin.getClientViewProxy(), spreadKey);
        }else {
            SpreadClientInvoker.invokeUnLockOrShowSpreadMenuItems(plugin.getClientViewProxy(), spreadKey);
        }
    }

    protected Sheet getEffectiveSheet(){
        // The first sheet of the plugin's own spread model; lockSheet and subclasses read it, so
        // overriding this changes which sheet they work on.
        return plugin.getSpreadModel().getBook().getSheet(0);
    }
}
