/*
 * Edits the central relations of the scheme picked in the scheme field, one entry row per relation
 * holding an org, a JSON of other dimension members, a status and enable and disable dates.
 * Picking a scheme reloads its stored rows. The batch-set and import dialogs open modally with the
 * model, scheme and central range ids, and closedCallBack applies what they return: import appends
 * rows, and batch set overwrites one field on the selected rows. Save checks that every row has an
 * org, then deletes the scheme's stored relations and member references and writes the grid's rows
 * back, so the grid replaces what was stored.
 */
package kd.epm.eb.formplugin.centralrelation;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.centralrelation.CentralRelationService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralrelation.CentralRelation;
import kd.epm.eb.common.centralrelation.CentralRelationRecord;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 归口关系设置：所选归口关系方案的归口关系（归口组织、其他维度成员、状态、启用与禁用日期），由批量设置与引入填写后保存
 */
public class CentralRelationSettingPlugin extends AbstractFormPlugin {

    /**
     * Entry grid holding one row per central relation; addRows, batchSet and save all work on it.
     */
    private static final String ENTRY = "entryentity";
    private static final String SCHEME = "scheme";
    /**
     * Action ids that closedCallBack uses to tell which dialog returned the data.
     */
    private static final String CALL_BACK_BATCH_SET = "batchSetCallBack";
    private static final String CALL_BACK_IMPORT = "importCallBack";
    private final CentralRelationService centralRelationService = CentralRelationService.getInstance();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public Long getModelId() {
        // The model comes from the opener's "model" custom parameter, not from a field on this
        // page; it is sent on to both dialogs and used when saving member references.
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 切换方案时显示该方案已保存的归口关系
        if (SCHEME.equals(e.getProperty().getName())) {
            // Rows are cleared before the reload so two schemes' relations never mix; when the
            // scheme is cleared, getSchemeId gives 0 and the grid stays empty.
            getModel().deleteEntryData(ENTRY);
            Long schemeId = getSchemeId();
            if (IDUtils.isNotEmptyLong(schemeId)) {
                addRows(centralRelationService.getCentralRelationRecord(schemeId, false));
            }
        }
    }

    private void addRows(List<CentralRelationRecord> records) {
        for (CentralRelationRecord record : records) {
            // Each record becomes a new row after the existing ones, so an import adds to the grid
            // rather than replacing it.
            int row = getModel().createNewEntryRow(ENTRY);
            getModel().setValue("entity", record.getEntityId(), row);
            // The member info is kept as JSON text on the row; batchSet and save parse it back
            // into records.
            getModel().setValue("meminfojson", record.getCentralDimMemberInfoJson(), row);
            getModel().setValue("status", record.isStatus(), row);
            getModel().setValue("enabledate", record.getEnableDate(), row);
            getModel().setValue("disabledate", record.getDisableDate(), row);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "btn_batchset":
                showDialog("eb_centralrel_batchset", CALL_BACK_BATCH_SET);
                break;
            case "btn_import":
                showDialog("eb_centralrelation_import", CALL_BACK_IMPORT);
                break;
            case "btn_save":
                save();
                break;
            default:
                break;
        }
    }

    private void showDialog(String formId, String callBackId) {
        Long schemeId = getSchemeId();
        // Both dialogs need a scheme, because they are given the scheme and its central range.
        if (IDUtils.isEmptyLong(schemeId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择归口关系方案。", "CentralRelationSettingPlugin_1", "epm-eb-formplugin"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("model", getModelId());
        parameter.setCustomParam("scheme", schemeId);
        // The same scheme id is sent under both "scheme" and "centralSchemeId", so a dialog can
        // read it under either key.
        parameter.setCustomParam("centralSchemeId", schemeId);
        parameter.setCustomParam("centralRangeId", getCentralRangeId());
        // The action id set here comes back in closedCallBack as e.getActionId().
        parameter.setCloseCallBack(new CloseCallBack(this, callBackId));
        getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object data = e.getReturnData();
        // A dialog closed without returning data leaves the grid unchanged.
        if (data == null) {
            return;
        }
        if (CALL_BACK_IMPORT.equals(e.getActionId())) {
            // The import dialog returns a list of records, which are appended as new rows.
            addRows((List<CentralRelationRecord>) data);
        } else if (CALL_BACK_BATCH_SET.equals(e.getActionId())) {
            batchSet((Map<String, Object>) data);
        }
    }

    /**
     * 批量设置所选行：归口组织、启用或禁用日期，或管理范围其他维度的成员（维度按批量设置界面的字段标识对应）
     */
    private void batchSet(Map<String, Object> data) {
        // The batch-set dialog returns the key of the field it edited and the new value.
        String field = (String) data.get("curBatchEditField");
        Object value = data.get("value");
        Map<String, Long> dimViews = centralRelationService.getCentralRangeDimView(getCentralRangeId());
        IModelCacheHelper modelCache = getIModelCacheHelper();
        String dimNumber = null;
        // Counts the non-preset dimensions to rebuild the dialog's field keys: preset dimensions
        // are "dim_" plus the lowercased number, and the others are "dim_userdefine1",
        // "dim_userdefine2" and so on, in the order of the range's dimension views. For example,
        // with views Entity, Account (preset), UD_A and UD_B, UD_A maps to "dim_userdefine1" and
        // UD_B to "dim_userdefine2". The counter only moves for dimensions that are found and not
        // preset.
        int i = 1;
        for (String number : dimViews.keySet()) {
            Dimension dimension = modelCache.getDimension(number);
            if (dimension != null && field.equals("dim_" + (dimension.isPreset() ? number.toLowerCase() : "userdefine" + i++))) {
                dimNumber = number;
            }
        }
        // Only the rows selected in the grid change; with none selected, nothing changes.
        for (int row : ((EntryGrid) getControl(ENTRY)).getSelectRows()) {
            if ("dim_entity".equals(field)) {
                getModel().setValue("entity", value, row);
            } else if ("enabledate".equals(field) || "disabledate".equals(field)) {
                getModel().setValue(field, value, row);
            } else if (dimNumber != null) {
                CentralRelationRecord record = new CentralRelationRecord();
                // Parses the row's member JSON and drops the old entry for this dimension, so the
                // new member replaces it instead of being added beside it; a value that is not a
                // DynamicObject only clears the dimension.
                record.setCentralDimMemberInfo(CentralRelation.parseDimMemberInfoJson((String) getModel().getValue("meminfojson", row)));
                record.getCentralDimMemberInfo().remove(dimNumber);
                if (value instanceof DynamicObject) {
                    Member member = modelCache.getMember(dimNumber, ((DynamicObject) value).getLong("id"));
                    // The member is stored with the dimension's view id from the central range and
                    // with the ALL range.
                    record.addCentralDimMemberInfo(dimViews.get(dimNumber), member, RangeEnum.ALL);
                }
                getModel().setValue("meminfojson", record.getCentralDimMemberInfoJson(), row);
            }
        }
    }

    /**
     * 以列表中的行替换方案的归口关系及其成员引用；每行须有归口组织
     */
    private void save() {
        Long schemeId = getSchemeId();
        if (IDUtils.isEmptyLong(schemeId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择归口关系方案。", "CentralRelationSettingPlugin_1", "epm-eb-formplugin"));
            return;
        }
        DynamicObjectCollection rows = getModel().getEntryEntity(ENTRY);
        List<CentralRelationRecord> records = new ArrayList<>(rows.size());
        // One timestamp is used as the modify date for every row of this save.
        Date now = TimeServiceHelper.now();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            DynamicObject entity = row.getDynamicObject("entity");
            // The first row without an org stops the save before anything is deleted, and the
            // message gives its 1-based row number.
            if (entity == null) {
                getView().showTipNotification(ResManager.loadResFormat("第%1行归口组织不能为空。", "CentralRelationSettingPlugin_2", "epm-eb-formplugin", i + 1));
                return;
            }
            CentralRelationRecord record = new CentralRelationRecord();
            record.setSchemeId(schemeId);
            record.setEntityId(entity.getLong("id"));
            record.setCentralDimMemberInfo(CentralRelation.parseDimMemberInfoJson(row.getString("meminfojson")));
            record.setStatus(row.getBoolean("status"));
            record.setEnableDate(row.getDate("enabledate"));
            record.setDisableDate(row.getDate("disabledate"));
            // The sequence follows the grid order, starting at 1.
            record.setSeq(i + 1);
            record.setModifier(getUserId());
            record.setModifyDate(now);
            records.add(record);
        }
        // Stored relations and member references are deleted before the rows are written again;
        // without this, saving twice would duplicate the scheme's relations.
        centralRelationService.delCentralRelation(Sets.newHashSet(schemeId));
        centralRelationService.delCentralRelationRelationMemberQuote(Lists.newArrayList(schemeId));
        centralRelationService.saveCentralRelationRecord(records);
        // References are added with this page's model and the business model of the scheme's
        // central range.
        centralRelationService.addCentralRelationRecordQuote(getModelId(), centralRelationService.getCentralRangeBizModelId(getCentralRangeId()), records);
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CentralRelationSettingPlugin_15", "epm-eb-formplugin"));
    }

    private Long getSchemeId() {
        DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
        // 0 stands for no scheme, and callers test it with isEmptyLong.
        return scheme == null ? 0L : scheme.getLong("id");
    }

    private Long getCentralRangeId() {
        DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
        // The central range is read through the scheme's centralrange reference, with 0 when no
        // scheme is picked.
        return scheme == null ? 0L : scheme.getLong("centralrange.id");
    }
}
