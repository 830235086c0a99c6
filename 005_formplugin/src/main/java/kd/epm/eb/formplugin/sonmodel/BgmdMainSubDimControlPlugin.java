/*
 * Backs the dialog that edits a sub model's control strategy: whether dimensions are controlled,
 * the control range and the control types. When the dialog opens, MainSubSyncSchemeService fills
 * the fields. A user who may administer the sub model but not the main model gets read-only fields
 * and a close button. On OK, the code checks that the user administers the main model and that at
 * least one control type is chosen when the range is part_dim. It then writes the three values to
 * the eb_mainsubmodel_base record found by sub model number, saves it, logs the change and returns
 * true to the parent. The main model id is looked up once and kept in the page cache under
 * "mainModelId".
 */
package kd.epm.eb.formplugin.sonmodel;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.sonmodel.MainSubControlRangeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.sonmodel.sync.service.MainSubSyncSchemeService;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * Everything is derived from the subModelId and subModelNumber custom show parameters passed in by
 * the opening form.
 */
public class BgmdMainSubDimControlPlugin extends AbstractFormPlugin implements ClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is registered, so click below reacts to that button alone.
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        MainSubSyncSchemeService.getInstance().initControlType(this.getView(), getModelId());
        MainSubSyncSchemeService.getInstance().setControlDim(this.getView(), getSubModelNumber());
        this.getView().setVisible(false, "btn_close");
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        // Read-only case: the user has the sub model in the limited set but not the main model. A
        // user who has both, or neither, keeps edit mode.
        if (!modelIds.contains(getModelId()) && modelIds.contains(getSubModelId())) {
            this.getView().setEnable(false, "controldim", "controlrange", "controltype");
            this.getView().setVisible(true, "btn_close");
            this.getView().setVisible(false, "btncancel", "btnok");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btnok".equals(key)) {
            Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
            // Checked again on save because only main model administrators may change the
            // strategy, whatever the field states are.
            if (!modelIds.contains(getModelId())) {
                this.getView().showTipNotification(ResManager.loadResFormat("当前用户不是主体系管理员，不可修改管控策略。"
                        , "BgmdMainSubModelList_20", "epm-eb-formplugin"));
                return;
            }
            String controltype = (String) this.getModel().getValue("controltype");
            // Only the part_dim range requires control types; any other range skips both checks.
            if (MainSubControlRangeEnum.part_dim.getCode().equalsIgnoreCase(this.getControlRange())) {
                if (StringUtils.isEmpty(controltype)) {
                    throw new KDBizException(ResManager.loadKDString("请按要求填写必填项。", "MainSubModel_14", "epm-eb-formplugin"));
                }
                // controltype is held as a comma-joined value. For example ",," passes the isEmpty
                // check, but every piece is empty, so flag stays false and the same error is
                // thrown. ",a," sets flag on "a".
                String[] split = controltype.split(",");
                boolean flag = false;
                for (String s : split) {
                    if (StringUtils.isNotEmpty(s)) {
                        flag = true;
                        break;
                    }
                }

                if (!flag) {
                    throw new KDBizException(ResManager.loadKDString("请按要求填写必填项。", "MainSubModel_14", "epm-eb-formplugin"));
                }

            }

            QFilter qFilter = new QFilter("number", "=", getSubModelNumber());
            // Looked up by number, not id. If no record matches, nothing is saved, logged or
            // returned, and the dialog stays open.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_mainsubmodel_base", "id,controldim,controltype, controlrange", qFilter.toArray());
            if (dynamicObject != null) {
                MainSubSyncSchemeService.getInstance().setControlInfoToSave(dynamicObject, getControlDim(), getControlRange(), getControlType());
                SaveServiceHelper.update(dynamicObject);
                this.writeLog(ResManager.loadKDString("修改", "MainSubModel_44", "epm-eb-formplugin"), ResManager.loadResFormat("管控策略%1 修改成功", "MainSubModel_45", "epm-eb-formplugin", getSubModelNumber()));
                // The parent gets true only after a successful update, so it can tell a save from
                // a cancel.
                this.getView().returnDataToParent(true);
                this.getView().close();
            }

        }
    }

    private boolean getControlDim() {
        // The value is cast and unboxed directly, so it must never be null.
        return (boolean) this.getModel().getValue("controldim");
    }

    private String getControlRange() {
        return this.getModel().getValue("controlrange") == null ? "" : this.getModel().getValue("controlrange").toString();
    }

    private String getControlType() {
        return this.getModel().getValue("controltype") == null ? "" : this.getModel().getValue("controltype").toString();

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read; both handled fields are single header
        // fields.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        // Changes to controltype and any other property need no handling here.
        switch (key) {
            case "controldim": {
                MainSubSyncSchemeService.getInstance().controlDimPropChange(this.getView(), newValue);
                break;
            }
            case "controlrange": {
                MainSubSyncSchemeService.getInstance().controlRangePropChange(this.getView(), newValue);
                break;
            }
        }
    }

    /**
     * Resolution order: the page cache first. Otherwise, find the sub model's epm_model row by
     * subModelId and match its parentnumber to a main model's shownumber. If the sub model has no
     * epm_model row, fall back to the mainmodel field of eb_mainsubmodel_base. Only found ids are
     * cached, so a result of 0 repeats the queries on every call.
     */
    @Override
    public Long getModelId(){
        String mainModelId = getPageCache().get("mainModelId");
        if (StringUtils.isNotEmpty(mainModelId)){
            return IDUtils.toLong(mainModelId);
        }
        String subModelNumber = getSubModelNumber();
        // No number means no query is tried, even though the first query uses the id instead.
        if (StringUtils.isEmpty(subModelNumber)){
            return 0L;
        }
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", "parentnumber", new QFilter[]{new QFilter("id", "=", getSubModelId())});
        if (dynamicObject != null){
            String parentnumber = dynamicObject.getString("parentnumber");
            DynamicObject mainModelObj = QueryServiceHelper.queryOne("epm_model", "id, shownumber", new QFilter[]{new QFilter("shownumber", "=", parentnumber)});
            if (mainModelObj != null){
                long id = mainModelObj.getLong("id");
                getPageCache().put("mainModelId",id+"");
                return id;
            }
        }else {
            dynamicObject = QueryServiceHelper.queryOne("eb_mainsubmodel_base", "mainmodel", new QFilter[]{new QFilter("number", "=", subModelNumber)});
            if (dynamicObject != null){
                getPageCache().put("mainModelId",dynamicObject.getLong("mainmodel")+"");
                return dynamicObject.getLong("mainmodel");
            }

        }
        return 0L;
    }

    private Long getSubModelId() {
        // Converted with IDUtils so it can be compared with the Long ids in the permission set.
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("subModelId"));
    }

    private String getSubModelNumber() {
        return this.getView().getFormShowParameter().getCustomParam("subModelNumber");
    }


}
