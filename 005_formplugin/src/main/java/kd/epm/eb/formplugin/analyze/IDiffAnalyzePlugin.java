package kd.epm.eb.formplugin.analyze;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

/**
 * What the difference-analysis commands need from the form plugin, plus the page cache helpers
 * shared by the plugin and its scheme editor. Page F7 keys start with "ebf7_": "_p" for the
 * common page dimensions, "_p1" for the second page entry, "_multi" and "ebf7_page_" for the
 * switchable column dimensions. Card keys of the scheme columns start with "col_".
 */
public interface IDiffAnalyzePlugin {

    /** Page cache key prefix of the last member chosen on an F7. */
    String LAST_SELECT_PREFIX = "lastselect_";

    /** Page cache key set while a column header member is drilled. */
    String COL_DRILLED_KEY = "colDrilled";

    IFormView getView();

    String getSpreadKey();

    void cacheSpreadManager();

    long getBusModelId();

    long getDatasetId();

    Long getModelId();

    Set<String> getSchemeDims();

    boolean canRefreshCellData(DiffAnalyzeScheme scheme);

    DiffAnalyzeScheme refreshMetas(DiffAnalyzeScheme scheme);

    IMemberPermCache getMemberPerm();

    void setMultiSelectMembers(String dimNumber, List<Member> members);

    void displayDimInfoOnStatusBar(SpreadSelector selector);

    boolean isClickRowDimCell(SpreadSelector selector);

    boolean isClickColDimCell(SpreadSelector selector);

    List<Dimension> getAllDimension();

    Map<String, String> getF7KeyDimMap();

    Map<String, String> getF7KeyDimMapMulti();

    DiffAnalyzeScheme getSchemeConfig();

    Map<String, String> getDimCtrlKeyMap();

    IModelCacheHelper getModelCacheHelper();

    Map<String, Long> getDimensionViews();

    Map<String, Long> getEntryDimensionViews();

    Map<String, String> getColIndexNameMap();

    Long getF7Value(String ctrlKey, String dimNumber, String entryRow);

    IDiffAnalyzeSpreadManager getSpreadManager();

    default IPageCache getDiffPageCache() {
        return this.getView().getPageCache();
    }

    default String getCache(String key) {
        return this.getDiffPageCache().get(key);
    }

    /**
     * A null value removes the key.
     */
    default void setCache(String key, String value) {
        if (value == null) {
            this.getDiffPageCache().remove(key);
        } else {
            this.getDiffPageCache().put(key, value);
        }
    }

    default void clearCache(String key) {
        this.getDiffPageCache().remove(key);
    }

    default String getBigCache(String key) {
        return this.getDiffPageCache().getBigObject(key);
    }

    /**
     * A null value removes the key.
     */
    default void setBigCache(String key, String value) {
        if (value == null) {
            this.getDiffPageCache().removeBigObject(key);
        } else {
            this.getDiffPageCache().putBigObject(key, value);
        }
    }

    default void clearBigCache(String key) {
        this.getDiffPageCache().removeBigObject(key);
    }

    /**
     * A custom parameter the form was opened with, or null.
     */
    default Object getFormShowParameter(String key) {
        return this.getView().getFormShowParameter().getCustomParam(key);
    }

    /**
     * Forgets that a column header member was drilled. A rebuild of the spread starts again from
     * the selected column members.
     */
    default void resetColDrilled() {
        this.clearCache(COL_DRILLED_KEY);
    }

    /**
     * The member on a row header cell (column 0) or on a column header cell (rows 0 and 1). Any
     * other cell, or a position outside the lists, gives null.
     */
    default DiffCellDimMember getCellDimMember(int row, int col) {
        IDiffAnalyzeSpreadManager spreadManager = this.getSpreadManager();
        if (spreadManager == null) {
            return null;
        }
        List<DiffCellDimMember> cellDimMembers = null;
        int index = -1;
        if (col == 0) {
            cellDimMembers = spreadManager.getRowCellDimMembers();
            index = row;
        } else if (row <= 1) {
            cellDimMembers = spreadManager.getColCellDimMembers();
            index = col;
        }
        if (cellDimMembers == null || index < 0 || index >= cellDimMembers.size()) {
            return null;
        }
        return cellDimMembers.get(index);
    }

    /**
     * The sheet is read only, so of the spread's own context menu only copy is left.
     */
    default void setContextMenus() {
        List<ContextMenuItemsEnum> hideItems = new ArrayList<>(Arrays.asList(ContextMenuItemsEnum.values()));
        hideItems.remove(ContextMenuItemsEnum.COPY);
        new SpreadContainer(this.getView(), this.getSpreadKey()).hideContextMenuItems(hideItems,
                new ArrayList<>(Arrays.asList(ContextMenuItemsEnum.COPY)));
    }

    default void handleCellClick(SpreadSelector selector) {
        if (selector == null) {
            return;
        }
        this.displayDimInfoOnStatusBar(selector);
    }

    /**
     * Page F7 controls, all keyed "ebf7_...".
     */
    default boolean isF7Key(String key) {
        return key != null && key.startsWith("ebf7_");
    }

    /**
     * Card fields of the scheme columns: "col_" + dimension key.
     */
    default boolean isSchemeDimF7(String key) {
        return key != null && key.startsWith("col_") && this.getDimCtrlKeyMap().containsKey(key.substring("col_".length()));
    }

    /**
     * Common page dimension F7s: "ebf7_" + dimension key + "_p".
     */
    default boolean isCommonDimF7(String key) {
        return key != null && key.startsWith("ebf7_") && key.endsWith("_p");
    }

    /**
     * Second page F7s of entryentity1: "ebf7_" + dimension key + "_p1".
     */
    default boolean isSecondPageDimF7(String key) {
        return key != null && key.startsWith("ebf7_") && key.endsWith("_p1");
    }

    /**
     * The view used for the dimension's members, 0 when there is none.
     */
    default long getViewId(String dimNumber) {
        Map<String, Long> views = this.getDimensionViews();
        Long viewId = views == null ? null : views.get(dimNumber);
        return viewId == null ? 0L : viewId;
    }

    /**
     * Remembers the last value chosen on an F7, per entry row when one is given. An empty value
     * removes it. Base data values are kept by their id.
     */
    default void cacheF7Select(String ctrlKey, String entryRow, Object value) {
        if (ctrlKey == null) {
            return;
        }
        String key = LAST_SELECT_PREFIX + (entryRow == null ? "" : entryRow) + ctrlKey;
        Object v = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (v == null || v.toString().isEmpty()) {
            this.clearCache(key);
        } else {
            this.setCache(key, v.toString());
        }
    }

    /**
     * Drops the remembered values of one F7 control, or of all of them for a null key.
     */
    default void clearCacheF7Select(String ctrlKey) {
        Map<String, String> all = this.getDiffPageCache().getAll();
        if (all == null) {
            return;
        }
        for (String key : new ArrayList<>(all.keySet())) {
            if (key != null && key.startsWith(LAST_SELECT_PREFIX) && (ctrlKey == null || key.endsWith(ctrlKey))) {
                this.clearCache(key);
            }
        }
    }

    /**
     * All remembered F7 values, keyed "lastselect_" + [entry row] + control key.
     */
    default Map<String, String> getCacheF7Select() {
        Map<String, String> selects = new HashMap<>(16);
        Map<String, String> all = this.getDiffPageCache().getAll();
        if (all != null) {
            for (Map.Entry<String, String> entry : all.entrySet()) {
                if (entry.getKey() != null && entry.getKey().startsWith(LAST_SELECT_PREFIX)) {
                    selects.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return selects;
    }

    /**
     * The page member a dimension starts with: for the budget period the current year, else the
     * first leaf member the user may see, else the dimension root.
     */
    default Member getDefaultDimMember(Dimension dimension) {
        if (dimension == null) {
            return null;
        }
        String dimNumber = dimension.getNumber();
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        Long viewId = this.getDimensionViews() == null ? null : this.getDimensionViews().get(dimNumber);
        List<Member> members = DiffAnalyzeHelper.getMember(modelCacheHelper, this.getMemberPerm(), dimNumber, viewId,
                dimNumber, RangeEnum.ALL.getIndex());
        if (members == null || members.isEmpty()) {
            return null;
        }
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
            List<Member> years = DiffAnalyzeHelper.defaultCurrentNextYear(members);
            if (years != null && !years.isEmpty()) {
                return years.get(0);
            }
        }
        for (Member member : members) {
            if (member.isLeaf()) {
                return member;
            }
        }
        return members.get(0);
    }
}
