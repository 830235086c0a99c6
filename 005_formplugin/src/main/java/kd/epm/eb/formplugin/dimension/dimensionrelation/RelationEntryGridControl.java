/*
 * Shows and saves the member combinations of one dimension relation in an entry grid. setPageIndex
 * clears the entry, reloads every stored combination of the relation held in the page cache, fills
 * the rows through fillRows and records the paging state. Edits are marked in rowtype,
 * getRowsToSave collects the marked rows, and saveMember validates them, updates or creates
 * records and writes the new ids back. All methods share the view, the model and the page cache,
 * and the public methods that need the model return early or empty until setModel has been called.
 */
package kd.epm.eb.formplugin.dimension.dimensionrelation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelation;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelationEntry;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.dimension.dimensionrelation.PropertyInfo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 维度关系成员分录（维度关系的成员组合，存于 epm_dimmemberrelation）。
 * <p>
 * 当前维度关系取页面缓存 dimRelation，体系取页面缓存 modelId。分录行的字段：id；每个关系维度 dimensionN
 * （成员编码）、dimensionNid（成员 id，按属性取值时为属性值 id）、dimensionNname；status、startperiod、
 * endperiod；rowtype（1 新增、2 已修改，保存后清空）。
 */
public class RelationEntryGridControl extends EntryGrid {

    /**
     * Records are read from and written to this entity, and the query and load field lists name
     * the columns dimension1 to dimension6.
     */
    private static final String ENTITY = "epm_dimmemberrelation";
    /**
     * These are the two rowtype values that getRowsToSave picks up; loading a row or saving it
     * resets rowtype to an empty string.
     */
    private static final String ROW_NEW = "1";
    private static final String ROW_CHANGED = "2";
    /**
     * Used when the grid state reports zero or a negative number of rows per page.
     */
    private static final int DEFAULT_PAGE_ROWS = 100;

    /**
     * Stays null until setEntryKey is called, and getEntryKey then falls back to the control key.
     */
    private String entryKey;

    private boolean splitPage;

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public void setEntryKey(String key) {
        this.entryKey = key;
    }

    @Override
    public String getEntryKey() {
        return entryKey == null ? key : entryKey;
    }

    @Override
    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    /**
     * The relation is stored Base64-serialized under "dimRelation". A missing view or an empty
     * cache value gives null, which leaves the grid empty on load and makes saving do nothing.
     */
    private DimRelation getCurRelation() {
        if (view == null) {
            return null;
        }
        String relationCache = view.getPageCache().get("dimRelation");
        return StringUtils.isEmpty(relationCache) ? null : (DimRelation) SerializationUtils.deSerializeFromBase64(relationCache);
    }

    /**
     * Without a view the id is 0; otherwise the "modelId" cache string is converted with
     * IDUtils.toLong.
     */
    private Long getModelId() {
        return view == null ? 0L : IDUtils.toLong(view.getPageCache().get("modelId"));
    }

    private int getPageRows() {
        int pageRows = getEntryState().getPageRows();
        return pageRows > 0 ? pageRows : DEFAULT_PAGE_ROWS;
    }

    /**
     * 从库中重新读取当前维度关系的全部成员组合，并显示第 pageIndex 页
     */
    @Override
    public void setPageIndex(int pageIndex) {
        setPageIndex(pageIndex, true);
    }

    /**
     * 从库中重新读取当前维度关系的全部成员组合，并显示第 pageIndex 页
     *
     * @param keepSelection 是否保留选中行（为 false 时清空选择）
     */
    public void setPageIndex(int pageIndex, boolean keepSelection) {
        if (model == null) {
            return;
        }
        String entity = getEntryKey();
        // Existing rows are removed first so a reload never adds to stale rows; if there is no
        // relation the grid stays empty.
        model.deleteEntryData(entity);
        DimRelation relation = getCurRelation();
        int rowCount = 0;
        if (relation != null && relation.getRelateId() != null) {
            // Fetches every combination of the relation in dseq order, not just one page; paging
            // is applied only through the state set below.
            DynamicObjectCollection data = QueryServiceHelper.query(ENTITY,
                    "id,dimension1,dimension2,dimension3,dimension4,dimension5,dimension6,startperiod,endperiod,status",
                    new QFilter[]{new QFilter("relationid", "=", relation.getRelateId())}, "dseq");
            rowCount = data.size();
            if (rowCount > 0) {
                fillRows(entity, relation, data);
            }
        }
        int pageRows = getPageRows();
        // Clamps the requested page into range. For example, 250 rows at 100 per page give maxPage
        // (250+99)/100 = 3, so a pageIndex of 5 shows page 3 starting at row 200. An empty result
        // still counts as one page, and a pageIndex below 1 becomes 1.
        int maxPage = rowCount == 0 ? 1 : (rowCount + pageRows - 1) / pageRows;
        int page = Math.max(1, Math.min(pageIndex, maxPage));
        if (!keepSelection) {
            clearEntryState();
        }
        setEntryPageInfo(pageRows, rowCount, (page - 1) * pageRows);
        if (view != null) {
            view.updateView(entity);
        }
    }

    private void fillRows(String entity, DimRelation relation, DynamicObjectCollection data) {
        // Members are looked up in the model cache of the page's model id. Columns that hold
        // property values are resolved in one batch through propertyInfoMap, keyed by the stored
        // id.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        Map<Long, PropertyInfo> propertyInfoMap = DimensionRelationUtils.getPropertyInfoMap(data, relation);
        // All rows are created in one batch and filled by index, so grid row i matches data row i.
        model.beginInit();
        model.batchCreateNewEntryRow(entity, data.size());
        for (int row = 0; row < data.size(); row++) {
            DynamicObject doj = data.get(row);
            model.setValue("id", doj.getString("id"), row);
            for (Map.Entry<String, DimRelationEntry> entry : relation.getDimMap().entrySet()) {
                String field = entry.getKey();
                DimRelationEntry relationEntry = entry.getValue();
                long memberId = doj.getLong(field);
                String number = "";
                String name = "";
                // A nonzero property id means the column stores a property value id. Otherwise it
                // stores a member id, looked up in the relation's view when a nonzero view id is
                // set and in the whole dimension when it is not.
                if (relationEntry.getPropertyId() != null && relationEntry.getPropertyId() != 0L) {
                    PropertyInfo propertyInfo = propertyInfoMap.get(memberId);
                    if (propertyInfo != null) {
                        number = propertyInfo.getNumber();
                        name = propertyInfo.getName();
                    }
                } else {
                    Dimension dimension = modelCache.getDimension(relationEntry.getDimensionId());
                    Member member = null;
                    if (dimension != null) {
                        member = relationEntry.getViewId() != null && relationEntry.getViewId() != 0L
                                ? modelCache.getMember(dimension.getNumber(), relationEntry.getViewId(), memberId)
                                : modelCache.getMember(dimension.getNumber(), memberId);
                    }
                    if (member != null) {
                        number = member.getNumber();
                        name = member.getName();
                    }
                }
                // An id that cannot be resolved is still kept in the id column, while the number
                // and name stay empty strings.
                model.setValue(field, number, row);
                model.setValue(field + "id", memberId, row);
                model.setValue(field + "name", name, row);
            }
            model.setValue("status", doj.getBoolean("status"), row);
            long startPeriod = doj.getLong("startperiod");
            long endPeriod = doj.getLong("endperiod");
            // A stored period of 0 means no period and is shown as an empty field.
            model.setValue("startperiod", startPeriod == 0L ? null : startPeriod, row);
            model.setValue("endperiod", endPeriod == 0L ? null : endPeriod, row);
            // Loaded rows start unmarked, so getRowsToSave skips them until they are edited.
            model.setValue("rowtype", "", row);
        }
        model.endInit();
    }

    /**
     * 分页信息：每页行数、总行数和当前页第一行的行号（从 0 开始）
     */
    public void setEntryPageInfo(int pageRows, int entryRowCount, int startRowIndex) {
        // The current page is derived from the start row: a startRowIndex of 200 at 100 rows per
        // page is page 3. A page size of zero or less forces page 1.
        GridState state = getEntryState();
        state.put("pageRows", pageRows);
        state.put("rowCount", entryRowCount);
        state.put("startRowIndex", startRowIndex);
        state.setCurrentPageIndex(pageRows <= 0 ? 1 : startRowIndex / pageRows + 1);
    }

    /**
     * 需要保存的行：新增或修改过的行
     */
    public List<Integer> getRowsToSave() {
        List<Integer> rows = new ArrayList<>(16);
        if (model == null) {
            return rows;
        }
        // Scans every entry row, not only the visible page, and returns the row indexes in
        // ascending order.
        int count = model.getEntryRowCount(getEntryKey());
        for (int row = 0; row < count; row++) {
            Object rowType = model.getValue("rowtype", row);
            if (ROW_NEW.equals(rowType) || ROW_CHANGED.equals(rowType)) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * 保存给定行：新行生成记录（排在最后），已有记录更新；每行的关系维度都必须有成员
     *
     * @param showTip 保存后是否提示
     */
    public void saveMember(List<Integer> rows, boolean showTip) {
        DimRelation relation = getCurRelation();
        if (model == null || relation == null || rows == null || rows.isEmpty()) {
            return;
        }
        // Validation covers all rows before anything is written. The first row that has a relation
        // column with id 0 stops the whole save and shows a tip with the row number counted from
        // 1.
        for (int row : rows) {
            for (String field : relation.getDimMap().keySet()) {
                if (IDUtils.toLong(model.getValue(field + "id", row)) == 0L) {
                    view.showTipNotification(ResManager.loadResFormat("第%1行的维度成员不能为空。",
                            "RelationEntryGridControl_0", "epm-eb-formplugin", row + 1));
                    return;
                }
            }
        }
        Map<Long, Integer> existRows = new HashMap<>(16);
        List<Integer> newRows = new ArrayList<>(16);
        // Rows are split by record id: rows without one become new records and rows with one
        // update existing records. If two rows carry the same id, the later row wins in existRows.
        for (int row : rows) {
            String id = getSelectId(row);
            if (StringUtils.isEmpty(id)) {
                newRows.add(row);
            } else {
                existRows.put(IDUtils.toLong(id), row);
            }
        }
        List<DynamicObject> saves = new ArrayList<>(rows.size());
        Map<DynamicObject, Integer> rowOfObject = new HashMap<>(16);
        if (!existRows.isEmpty()) {
            DynamicObject[] objects = BusinessDataServiceHelper.load(ENTITY,
                    "id,relationid,dimension1,dimension2,dimension3,dimension4,dimension5,dimension6,startperiod,endperiod,status,modifier,modifytime,dseq",
                    new QFilter[]{new QFilter("id", "in", existRows.keySet())});
            // Each loaded record is overwritten from its grid row; a row whose id matches no
            // stored record is left out of the save.
            for (DynamicObject object : objects) {
                Integer row = existRows.get(object.getLong("id"));
                if (row != null) {
                    setValues(object, relation, row);
                    saves.add(object);
                    rowOfObject.put(object, row);
                }
            }
        }
        // New records continue after the relation's current largest dseq. With a maximum of 7, two
        // new rows get 8 and 9, and they are placed after the updated records.
        int seq = newRows.isEmpty() ? 0 : DimensionRelationUtils.getMaxSeq(relation.getRelateId());
        for (int row : newRows) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            object.set("relationid", relation.getRelateId());
            object.set("dseq", ++seq);
            setValues(object, relation, row);
            saves.add(object);
            rowOfObject.put(object, row);
        }
        DynamicObject[] saved = SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        // Saved objects are paired with saves by position to find their grid row. Each matched row
        // gets its stored id and an empty rowtype, so getRowsToSave no longer reports it.
        for (int i = 0; i < saved.length && i < saves.size(); i++) {
            Integer row = rowOfObject.get(saves.get(i));
            if (row != null) {
                model.setValue("id", saved[i].getString("id"), row);
                model.setValue("rowtype", "", row);
            }
        }
        if (showTip) {
            view.showSuccessNotification(ResManager.loadKDString("保存成功。", "DimensionRelationListPlugin_12", "epm-eb-formplugin"));
        }
    }

    /**
     * Copies the id of every relation column, both periods and the status from the grid row, and
     * stamps the current user and time as the modifier.
     */
    private void setValues(DynamicObject object, DimRelation relation, int row) {
        for (String field : relation.getDimMap().keySet()) {
            object.set(field, IDUtils.toLong(model.getValue(field + "id", row)));
        }
        object.set("startperiod", idOf(model.getValue("startperiod", row)));
        object.set("endperiod", idOf(model.getValue("endperiod", row)));
        Object status = model.getValue("status", row);
        // Status counts as enabled when it is null, is Boolean.TRUE, or prints as "1" or "true";
        // any other value saves as disabled.
        object.set("status", status == null || Boolean.TRUE.equals(status) || "1".equals(String.valueOf(status)) || "true".equals(String.valueOf(status)));
        object.set("modifier", UserUtils.getUserId());
        object.set("modifytime", new Date());
    }

    /**
     * A period field may hold a referenced DynamicObject or a raw id, and both become a Long id.
     */
    private static Long idOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return IDUtils.toLong(value);
    }

    /**
     * 行的记录 id，新行为空串
     */
    public String getSelectId(int row) {
        if (model == null) {
            return "";
        }
        Object id = model.getValue("id", row);
        // A null or zero id marks the row as new, which makes saveMember create a record instead
        // of updating one.
        return id == null || IDUtils.toLong(id) == 0L ? "" : String.valueOf(id);
    }

    /**
     * 在最后增加一个新行（启用状态）并选中
     */
    public void addRow() {
        if (model == null) {
            return;
        }
        // The new row is marked new and enabled, so the next save creates a record for it at the
        // end of the relation's order.
        int row = model.createNewEntryRow(getEntryKey());
        model.setValue("status", true, row);
        model.setValue("rowtype", ROW_NEW, row);
        selectRows(row);
    }
}
