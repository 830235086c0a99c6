/*
 * Runs the save, delete and set-default actions of the case page against the stored cases. It uses
 * the page's button control to find the current case from the key cached under CURR_CASE_KEY. Save
 * and delete both clear the lock cache of the model and business model and rebuild the case
 * buttons through modelUpdate, so the page and later lock checks see the change. Problems the user
 * can fix are shown as tip notifications, and the action then ends without changes.
 */
package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

import java.util.ArrayList;
import java.util.List;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.StringUtils;

/**
 * Save, delete and set-default of the data lock case shown on the case page.
 */
public class DataLockCaseSaveOp implements DataLockConstant, DataLockPageCache {

    private static final String CASE_ENTITY = "bgmd_datalockcase";

    private static final String CASE_DETAIL_ENTITY = "bgmd_datalockcasedetail";

    private final DataLockCasePlugin plugin;

    private final IFormView view;

    private final IDataModel model;

    /**
     * 触发的按钮：新建方案按钮保存为新方案.
     */
    private final String key;

    public DataLockCaseSaveOp(DataLockCasePlugin plugin, IFormView view, IDataModel model, String key) {
        this.plugin = plugin;
        this.view = view;
        this.model = model;
        this.key = key;
    }

    private Long getCurrentCaseId() {
        // Null when no case is current or when its button is no longer cached.
        return plugin.getButtonControl().getCaseId(view.getPageCache().get(CURR_CASE_KEY));
    }

    /**
     * 删除当前方案、方案明细及成员引用.
     */
    public void delete() {
        Long caseId = getCurrentCaseId();
        if (caseId == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择方案再点击删除。", "DataLockService_21", "epm-eb-common"));
            return;
        }
        Long modelId = plugin.getModelId();
        Long bizModelId = plugin.getBizModelId();
        // Member references, details and the case are deleted in one transaction. Any failure
        // marks it for rollback and is rethrown as a business exception with the same message.
        try (TXHandle tx = TX.required("deleteDataLockCase")) {
            try {
                DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
                        new Object[]{MemberQuoteResourceEnum.DataLock.getType(), Lists.newArrayList(caseId)});
                DeleteServiceHelper.delete(CASE_DETAIL_ENTITY, new QFilter("case", "=", caseId).toArray());
                DeleteServiceHelper.delete(CASE_ENTITY, new QFilter("id", "=", caseId).toArray());
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        // Reached only when the transaction did not throw, so the cache is cleared after the
        // deletion.
        DataLockService.getInstance().clearCache(modelId, bizModelId);
        // Buttons are rebuilt only when a model is chosen; the deleted case's button drops out
        // because the case is no longer queried.
        if (modelId != null) {
            plugin.getButtonControl().modelUpdate(modelId);
        }
        view.showSuccessNotification(ResManager.loadKDString("删除成功。", "DataLockService_22", "epm-eb-common"));
    }

    /**
     * 保存页面上的方案：新建方案按钮或当前无方案时新增，否则更新当前方案.
     */
    public boolean save() {
        String name = (String) model.getValue(CASENAME);
        // A name of spaces only counts as empty, and the stored name is trimmed.
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(name.trim())) {
            view.showTipNotification(ResManager.loadKDString("请填写方案名称。", "DataLockService_10", "epm-eb-common"));
            return false;
        }
        Long modelId = plugin.getModelId();
        Long bizModelId = plugin.getBizModelId();
        Long entityViewId = plugin.getIdByDoj(ENTITYVIEW);
        List<Long> periods = plugin.getIdListByDoj(PERIOD);
        // Versions, data types and audit trails are optional, and the check here is for null only.
        if (modelId == null || bizModelId == null || entityViewId == null || periods == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择体系、业务模型、组织视图和期间。", "DataLockService_11", "epm-eb-common"));
            return false;
        }
        DataLockCase dataLockCase = new DataLockCase();
        // Any key other than the new-case button updates the current case; with no current case,
        // the id stays null as it does for a new case.
        if (!BTN_NEWCASE.equals(key)) {
            dataLockCase.setId(getCurrentCaseId());
        }
        dataLockCase.setName(name.trim());
        dataLockCase.setModelId(modelId);
        dataLockCase.setBizModelId(bizModelId);
        dataLockCase.setEntityViewId(entityViewId);
        dataLockCase.setPeriods(periods);
        dataLockCase.setVersions(plugin.getIdListByDoj(VERSION));
        dataLockCase.setDatatypes(plugin.getIdListByDoj(DATATYPE));
        dataLockCase.setAudittrails(plugin.getIdListByDoj(AUDITTRAIL));

        // Names are unique per model. When updating, the case itself is excluded so it can keep
        // its own name.
        QFilter sameName = new QFilter(MODEL, "=", modelId).and(NAME, "=", dataLockCase.getName());
        if (dataLockCase.getId() != null) {
            sameName.and("id", "!=", dataLockCase.getId());
        }
        if (QueryServiceHelper.exists(CASE_ENTITY, sameName.toArray())) {
            view.showTipNotification(ResManager.loadKDString("方案名称已存在。", "DataLockService_12", "epm-eb-common"));
            return false;
        }
        // Returns the names of the cases whose lock range overlaps this one; any overlap blocks
        // the save.
        List<String> intersections = DataLockCaseService.getInstance().checkIntersection(modelId, bizModelId, dataLockCase);
        if (!intersections.isEmpty()) {
            view.showTipNotification(ResManager.loadResFormat("与方案 %1 的锁定范围有交叉，请调整范围。", "DataLockService_13",
                    "epm-eb-common", String.join(",", intersections)));
            return false;
        }
        DataLockCaseService.getInstance().saveCase(dataLockCase);
        DataLockService.getInstance().clearCache(modelId, bizModelId);
        // modelUpdate may load the model's default case, so the saved case is loaded afterwards to
        // end up on the page; a null id makes that call do nothing.
        plugin.getButtonControl().modelUpdate(modelId);
        plugin.getButtonControl().setCaseByCaseId(dataLockCase.getId());
        view.showSuccessNotification(ResManager.loadKDString("保存成功。", "DataLockService_14", "epm-eb-common"));
        return true;
    }

    /**
     * 把当前方案设为体系的默认方案.
     */
    public void setDefault() {
        Long caseId = getCurrentCaseId();
        if (caseId == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择方案。", "DataLockService_23", "epm-eb-common"));
            return;
        }
        Long modelId = plugin.getModelId();
        // Loads every case of the model so that only the current one ends up default. For cases A
        // (default) and B with B current, A is cleared, B is set and both are saved.
        DynamicObject[] cases = BusinessDataServiceHelper.load(CASE_ENTITY, "id,isdefault",
                new QFilter(MODEL, "=", modelId).toArray());
        List<DynamicObject> changed = new ArrayList<>(cases.length);
        for (DynamicObject dataLockCase : cases) {
            boolean isDefault = dataLockCase.getLong("id") == caseId;
            if (dataLockCase.getBoolean("isdefault") != isDefault) {
                dataLockCase.set("isdefault", isDefault);
                changed.add(dataLockCase);
            }
        }
        // Only rows whose flag changes are saved. If the current case was already the sole
        // default, nothing is written, yet success is still shown.
        if (!changed.isEmpty()) {
            SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
        }
        view.showSuccessNotification(ResManager.loadKDString("设置默认方案成功。", "DataLockService_15", "epm-eb-common"));
    }
}
