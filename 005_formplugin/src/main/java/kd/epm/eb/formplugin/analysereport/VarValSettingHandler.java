/*
 * Keeps a form entry with one row per period variable that the template's dimension groups
 * reference, each row holding one member of that variable's dimension. initVarEntry builds the
 * rows from getDimVarInfo. openVarValSelForm opens a single-select member F7 for the current row,
 * and fillBackVarVal writes the returned member into that row. dealPropChange clears a row's value
 * when its variable changes, and selValInfo groups the chosen values by dimension number. Each
 * method re-reads the variable definitions from eb_periodvariable through loadVars.
 */
package kd.epm.eb.formplugin.analysereport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.analysereport.pojo.var.MemberVarValObj;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Setting of the member variable values of an analysis report: the variable entry lists the
 * period variables used by the report template's dimension groups, and each row takes one member
 * of the variable's dimension, chosen through the member F7.
 */
public interface VarValSettingHandler {

    String VAR_ENTRY = "varentryentity";

    String VAR_ITEM = "varitem";

    String VAR_VAL_ID = "varvalid";

    String VAR_VAL = "varval";

    /**
     * Action id given to the member F7 close callback in openVarValSelForm.
     */
    String VAR_VAL_SEL = "VarValSel";

    IFormView getView();

    IDataModel getModel();

    Long getModelId();

    Long getBizModelId();

    /**
     * 变量 id -> 上次为该变量选择的成员 id.
     */
    Map<Long, Long> getVarValUserRecord();

    /**
     * 维度组 id -> 维度组引用的变量 id.
     */
    Map<Long, Set<Long>> getDimVarInfo();

    /**
     * 是否带出上次选择的变量值.
     */
    boolean loadUserRecord();

    /**
     * 按模板引用的变量生成变量分录：已有的行保留其值，不再引用的变量删除，新增的变量取上次选择的值.
     */
    default void initVarEntry(Long modelId) {
        // Insertion-ordered, so new rows follow the order of the groups and of their variables. A
        // variable used by several groups appears only once.
        Set<Long> varIds = new LinkedHashSet<>(16);
        Map<Long, Set<Long>> dimVarInfo = getDimVarInfo();
        if (dimVarInfo != null) {
            dimVarInfo.values().forEach(varIds::addAll);
        }
        IDataModel model = getModel();
        DynamicObjectCollection rows = model.getEntryEntity(VAR_ENTRY);
        Set<Long> existVarIds = new HashSet<>(rows.size());
        // Rows whose variable is no longer referenced are dropped first, so existVarIds holds only
        // the rows that are kept.
        rows.removeIf(row -> !varIds.contains(getVarId(row)));
        for (DynamicObject row : rows) {
            existVarIds.add(getVarId(row));
        }
        // Null when user records are off, so new rows start without a value.
        Map<Long, Long> userRecord = loadUserRecord() ? getVarValUserRecord() : null;
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<Long, DynamicObject> vars = loadVars(varIds);
        for (Long varId : varIds) {
            // Skips variables that already have a row, keeping that row's value, and ids that have
            // no eb_periodvariable record.
            if (existVarIds.contains(varId) || !vars.containsKey(varId)) {
                continue;
            }
            DynamicObject row = rows.addNew();
            // The basedata field takes the full cached object, because loadVars only carries id,
            // number, name and dimension number.
            row.set(VAR_ITEM, BusinessDataServiceHelper.loadSingleFromCache(varId, "eb_periodvariable"));
            Long memberId = userRecord == null ? null : userRecord.get(varId);
            if (memberId != null) {
                // A remembered member is written only if the model cache still finds it in the
                // variable's dimension; otherwise the row stays empty.
                setVarVal(row, vars.get(varId).getString("dimension.number"), memberId, modelCache);
            }
        }
        // The collection was changed directly rather than through setValue, so the entry has to be
        // refreshed on the view.
        getView().updateView(VAR_ENTRY);
    }

    /**
     * 打开当前变量行的变量值（维度成员）选择.
     */
    default void openVarValSelForm(IFormPlugin plugin) {
        int row = getModel().getEntryCurrentRowIndex(VAR_ENTRY);
        if (row < 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择变量行。", "VarValSettingHandler_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        DynamicObject varRow = getModel().getEntryRowEntity(VAR_ENTRY, row);
        DynamicObject var = loadVars(Set.of(getVarId(varRow))).get(getVarId(varRow));
        if (var == null) {
            return;
        }
        Dimension dimension = ModelCacheContext.getOrCreate(getModelId()).getDimension(var.getString("dimension.number"));
        // Returns without a message when the variable record or its dimension in the model cache
        // is missing.
        if (dimension == null) {
            return;
        }
        MemberF7Parameter f7Param = NewF7Utils.singleF7(getModelId(), dimension.getId());
        f7Param.setBusModelId(getBizModelId());
        NewF7Utils.openF7(getView(), f7Param, NewF7Utils.closeCallBack(plugin, VAR_VAL_SEL));
    }

    /**
     * 变量值选择返回：写到当前变量行.
     */
    default void fillBackVarVal(ListSelectedRowCollection selectedRows) {
        // An empty selection or no current row leaves the entry unchanged.
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }
        int rowIndex = getModel().getEntryCurrentRowIndex(VAR_ENTRY);
        if (rowIndex < 0) {
            return;
        }
        DynamicObject row = getModel().getEntryRowEntity(VAR_ENTRY, rowIndex);
        DynamicObject var = loadVars(Set.of(getVarId(row))).get(getVarId(row));
        if (var == null) {
            return;
        }
        // The F7 opens single-select, so only the first returned row is read.
        ListSelectedRow selectedRow = selectedRows.get(0);
        Long memberId = IDUtils.toLong(selectedRow.getPrimaryKeyValue());
        getModel().setValue(VAR_VAL_ID, memberId, rowIndex);
        Member member = ModelCacheContext.getOrCreate(getModelId()).getMember(var.getString("dimension.number"), memberId);
        // The name comes from the model cache, and falls back to the name the list returned when
        // the member is not found there.
        getModel().setValue(VAR_VAL, member == null ? selectedRow.getName() : member.getName(), rowIndex);
    }

    /**
     * 变量改变时清空已选的变量值.
     */
    default void dealPropChange(PropertyChangedArgs e) {
        if (e.getProperty() != null && VAR_ITEM.equals(e.getProperty().getName())) {
            // Only the first change in the set is handled; both the id and the name of that row
            // are cleared.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            getModel().setValue(VAR_VAL_ID, null, rowIndex);
            getModel().setValue(VAR_VAL, null, rowIndex);
        }
    }

    /**
     * 已选的变量值：维度编码 -> 该维度的变量及其值.
     */
    default Map<String, List<MemberVarValObj>> selValInfo() {
        Map<String, List<MemberVarValObj>> result = new LinkedHashMap<>(16);
        DynamicObjectCollection rows = getModel().getEntryEntity(VAR_ENTRY);
        Set<Long> varIds = new LinkedHashSet<>(rows.size());
        for (DynamicObject row : rows) {
            varIds.add(getVarId(row));
        }
        Map<Long, DynamicObject> vars = loadVars(varIds);
        for (DynamicObject row : rows) {
            DynamicObject var = vars.get(getVarId(row));
            if (var == null) {
                continue;
            }
            // An unset member id reads as 0 and is passed on as null.
            Long varValId = row.getLong(VAR_VAL_ID);
            // Example: rows for v1 and v2 on dimension D1 and v3 on D2 give {D1=[v1, v2],
            // D2=[v3]}, in row order.
            result.computeIfAbsent(var.getString("dimension.number"), k -> new ArrayList<>(4))
                    .add(new MemberVarValObj(var.getLong("id"), var.getString("number"), varValId == 0L ? null : varValId));
        }
        return result;
    }

    /**
     * The field may hold a loaded object or a raw id; an empty field gives 0.
     */
    private static Long getVarId(DynamicObject row) {
        Object var = row.get(VAR_ITEM);
        if (var instanceof DynamicObject) {
            return ((DynamicObject) var).getLong("id");
        }
        return var == null ? 0L : IDUtils.toLong(var);
    }

    /**
     * Ids without a record are absent from the map, and callers use this to skip stale rows. An
     * empty set returns without querying.
     */
    private static Map<Long, DynamicObject> loadVars(Set<Long> varIds) {
        Map<Long, DynamicObject> vars = new LinkedHashMap<>(varIds.size());
        if (varIds.isEmpty()) {
            return vars;
        }
        DynamicObjectCollection varObjs = QueryServiceHelper.query("eb_periodvariable", "id,number,name,dimension.number",
                new QFilter("id", "in", varIds).toArray());
        for (DynamicObject var : varObjs) {
            vars.put(var.getLong("id"), var);
        }
        return vars;
    }

    private static void setVarVal(DynamicObject row, String dimNumber, Long memberId, IModelCacheHelper modelCache) {
        Member member = modelCache.getMember(dimNumber, memberId);
        if (member != null) {
            row.set(VAR_VAL_ID, memberId);
            row.set(VAR_VAL, member.getName());
        }
    }
}
