/*
 * Drives parameter-setting pages that keep one JSON settings row per node and model in
 * t_eb_param_setting. On new data it picks the user's last model, or a permitted one if that model
 * is not allowed, and asks the subclass to fill the fields through setDefaultValue. Edits raise a
 * dataChange flag in the page cache. When the model is then switched, beforePropertyChanged
 * snapshots the current entity and asks whether to save. confirmCallBack then either writes that
 * snapshot through saveData or drops it before applying the new model, with page-cache keys
 * carrying this state between the separate events.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.cache.control.BgLockCacheServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.elasticsearch.OlapDataAuditService;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserSelectServiceHelperNew;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 参数维护基类
 */
public abstract class AbstractParamShowPlugin extends AbstractBasePlugin {

    /**
     * Field key of the model selector, shared with subclasses and with the static getModelId.
     */
    protected static final String MODEL="model";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Start clean: only propertyChanged on a non-model field sets this to true, and
        // beforePropertyChanged prompts on a model switch only when it is true.
        getPageCache().put("dataChange","false");
        // 根据用户选择初始体系，无权限时取有权限的体系
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), MODEL, false);
        if(IDUtils.isNotNull(modelId)){
            Set<Long> permModelList = getPermModelList();
            // No permitted model: leave the field empty and skip setDefaultValue, with no tip
            // shown.
            if (permModelList.isEmpty()) {
                return;
            }
            // The remembered model is not permitted for this user, so one is chosen from the
            // permitted set instead.
            if (!permModelList.contains(modelId)) {
                modelId = UserSelectServiceHelperNew.strMoedlChcea(permModelList);
            }
            getModel().setValue(MODEL, modelId);
            // Fields are filled only after the model is set, because subclasses read it back
            // through getModelId.
            setDefaultValue();
        }else {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "DataIntegrationOutListPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        String dataChange = getPageCache().get("dataChange");
        // Only a model switch after unsaved edits needs the prompt; a switch on untouched data
        // goes straight through.
        if(MODEL.equals(name)&& StringUtils.equals("true",dataChange)){
            Object oldModel=e.getChangeSet()[0].getOldValue();
            String needShowConfirmForModelChange = getPageCache().get("needShowConfirmForModelChange");
            // The flag stops the setValue issued from confirmCallBack from prompting again; a null
            // old value means no loaded data can be lost.
            if (StringUtils.isEmpty(needShowConfirmForModelChange) && oldModel!=null) {
                Object newValue = e.getChangeSet()[0].getNewValue();
                if (newValue!=null) {
                    // The new value may arrive as the selected entity or as a bare id, and either
                    // way only the id is kept, as a string, for confirmCallBack. Any other type
                    // leaves newModelValue unset, which later resets the model to null.
                    if (newValue instanceof DynamicObject){
                        getPageCache().put("newModelValue",String.valueOf(((DynamicObject) newValue).getLong("id")));
                    }else if( newValue instanceof Long){
                        getPageCache().put("newModelValue",String.valueOf(newValue));
                    }
                }
                IDataModel parameterModel = getView().getService(IDataModel.class);
                DynamicObject dataEntity = parameterModel.getDataEntity();
                // The snapshot is taken before the change applies, so it still holds the edits
                // made under the old model; saveData persists this copy, not the live entity.
                getPageCache().put("oldDataEntity", SerializationUtils.serializeToBase64(dataEntity));
                getPageCache().put("needShowConfirmForModelChange", "false");// 避免死循环
                getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否保存修改？若不保存，将丢失这些更改？", "EbParamSettingPlugin_31", "epm-eb-formplugin", new Object[0]),  MessageBoxOptions.YesNo, new ConfirmCallBackListener("modelChangeConfirm", this));
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (MODEL.equals(key)) {
            // 体系变化
            DynamicObject newModel = (DynamicObject)e.getChangeSet()[0].getNewValue();
            // Clear the guard so the next model switch can prompt again.
            getPageCache().remove("needShowConfirmForModelChange");
            if (newModel == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "DataIntegrationOutListPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // 保存用户选择
            UserSelectUtil.saveUserSelectWhenModelChange(getView(),newModel.getLong("id"));

            // Loading defaults between beginInit and endInit keeps those writes from being handled
            // as user edits, so the load itself does not raise dataChange.
            getModel().beginInit();
            setDefaultValue();
            getModel().endInit();
            // Push the values set in init mode to the client.
            getView().updateView();
        } else {
            // 修改内容变化
            getPageCache().put("dataChange","true");
            LambdaUtils.run(
                    () -> {
                        // Only the custom attribute relation field is tracked. Its key is added to
                        // the set in the cached ParamShowPageCachePojo, which is created with an
                        // empty set on first use.
                        if (!"custom_attribute_relation".equals(key)) return;
                        ParamShowPageCachePojo paramShowPageCachePojo = CacheUtils.get(getPageCache(), ParamShowPageCachePojo.class);
                        if (paramShowPageCachePojo == null) paramShowPageCachePojo = new ParamShowPageCachePojo()
                                .setPropertyChangedKeyStringSet(new HashSet<>(1));
                        paramShowPageCachePojo.getPropertyChangedKeyStringSet().add("custom_attribute_relation");
                        CacheUtils.put(getPageCache(), paramShowPageCachePojo);
                    }
            );
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("modelChangeConfirm".equals(callBackId)){
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Yes saves the snapshot taken before the switch, then re-applies the model id stored
            // in newModelValue; an empty value sets the model to null.
            if (MessageBoxResult.Yes == result) {
                saveData();
                String newModelValue  = getPageCache().get("newModelValue");
                Long newValue = null;
                if (StringUtils.isNotEmpty(newModelValue)){
                    newValue = Long.parseLong(newModelValue);
                }
                getModel().setValue(MODEL, newValue);
            }else {
                // No: the guard is set before the model is re-applied so it does not prompt again,
                // and dataChange is dropped so the discarded edits no longer count.
                String newModelValue  =  getPageCache().get("newModelValue");
                Long newValue = null;
                if (StringUtils.isNotEmpty(newModelValue)){
                    newValue = Long.parseLong(newModelValue);
                }
                getPageCache().put("needShowConfirmForModelChange","false");// 避免死循环
                getModel().setValue(MODEL, newValue);
                getPageCache().remove("dataChange");
            }
            // Clear all switch state whatever the answer, so the next switch starts fresh.
            getPageCache().remove("needShowConfirmForModelChange");
            getPageCache().remove("newModelValue");
            getPageCache().remove("oldDataEntity");
        }
    }

    /**
     * Persists the oldDataEntity snapshot, not the live form entity, as the fparams JSON of the
     * row for this node and model. The model id comes from the snapshot, so it is the model in use
     * before the switch. Missing required fields abort with one tip listing them, and nothing is
     * written.
     */
    private void saveData() {
        if (!beforeSave()) {
            return;
        }
        String oldDataEntity = getPageCache().get("oldDataEntity");
        if ( StringUtils.isEmpty(oldDataEntity)  )return;
        // Cleared before validation runs, so it stays false even when the required-field check
        // below returns early.
        getPageCache().put("dataChange","false");
        IFormView view=getView();
        DynamicObject dataEntity =  (DynamicObject)SerializationUtils.deSerializeFromBase64(oldDataEntity);
        List<FieldTip> fieldKeys = getMustInputKey(dataEntity);
        if (fieldKeys.size() != 0) {
            StringBuilder errorDesc = new StringBuilder().append(ResManager.loadResFormat("体系%1保存失败，请按要求填写", "EbParamSettingPlugin_34", "epm-eb-formplugin", new Object[]{dataEntity.getDynamicObject("model").getString("shownumber")}));

            for(FieldTip fieldKey : fieldKeys) {
                String paramKey = fieldKey.getFieldKey();
                String paramName = dataEntity.getDataEntityType().getProperties().get(paramKey).getDisplayName().getLocaleValue();
                errorDesc.append("“").append(paramName).append("”,");
            }

            // Example: with missing fields A and B the text ends …请按要求填写“A”,“B”, and this replaces
            // the final comma so it ends “B”。
            errorDesc.setCharAt(errorDesc.length() - 1, '。');
            getView().showTipNotification(errorDesc.toString());
            return;
        }
        long modelId = dataEntity.getDynamicObject("model").getLong("id");
        // The node id comes from this view's own nodeid parameter, while getParamSettings reads it
        // through the parent view's settingPageCache entry.
        Long nodeId =  IDUtils.toLong(view.getFormShowParameter().getCustomParam("nodeid")) ;
        boolean isExist = false;
        // Existence check only: whether a row for this node and model exists decides between
        // update and insert below.
        String querySql = "select fparams from t_eb_param_setting where fnodeid = ? and fmodelid = ?";
        DataSet ds = DB.queryDataSet(this.getClass().toString(), BgBaseConstant.epm, querySql, new Object[]{IDUtils.toLong(nodeId), modelId});
        Throwable e = null;

        // The DataSet is closed on every path; a close failure after an earlier error is attached
        // to it as suppressed instead of replacing it.
        try {
            if (ds != null && ds.hasNext()) {
                isExist = true;
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (ds != null) {
                if (e != null) {
                    try {
                        ds.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    ds.close();
                }
            }

        }
        // The whole snapshot is stored as JSON; getParamSettings returns this string, and
        // subclasses rebuild their fields from it.
        String jsonString = SerializationUtils.toJsonString(dataEntity);
        Date date = new Date();
        String sql;
        Object[] params;
        if (isExist) {
            sql = "update t_eb_param_setting set fparams = ?, fmodifydate = ? where fnodeid = ? and fmodelid = ?";
            params = new Object[]{jsonString, date, nodeId, modelId};
        } else {
            sql = "insert into t_eb_param_setting (fid, fnodeid, fmodelid, fparams, fcreatedate, fmodifydate) values (?,?,?,?,?,?)";
            // New rows get a generated global id, and both dates are set to now.
            params = new Object[]{DBServiceHelper.genGlobalLongId(), nodeId, modelId, jsonString, date, date};
        }

        boolean result = DB.execute(BgBaseConstant.epm, sql, params);
        if (result) {
            // The rule parameter form also clears the audit service cache for the model, keyed by
            // the model's number.
            if("eb_rule_param".equals(view.getFormShowParameter().getFormId())){
                OlapDataAuditService.getInstance().clearCache(dataEntity.getDynamicObject("model").getString("shownumber"));
            }
            // 按参数重新加载缓存
            BgLockCacheServiceHelper.reloadCacheByParam(dataEntity);
            afterSave(modelId, nodeId);
            getView().showSuccessNotification(ResManager.loadKDString("保存成功", "EbParamSettingPlugin_32", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 保存前检查
     */
    protected boolean beforeSave() {
        // The default allows every save; an override returning false makes saveData return before
        // touching the cache or the database.
        return true;
    }
    /**
     * 保存后处理
     */
    protected void afterSave(long modelId, long nodeId){

    }

    /**
     * Adds an error tip for each must-input field or basedata property whose value is blank in the
     * given entity; boolean properties are never reported. An empty list lets the save go on.
     */
    private List<FieldTip> getMustInputKey(DynamicObject dataEntity) {
        IDataEntityType type = dataEntity.getDataEntityType();
        DataEntityPropertyCollection props = type.getProperties();
        List<FieldTip> keys = new ArrayList<>(props.size());

        for (IDataEntityProperty prop : props) {
            if (!(prop instanceof BooleanProp)) {
                if (prop instanceof FieldProp) {
                    FieldProp fieldProp = (FieldProp)prop;
                    if (fieldProp.isMustInput() && kd.bos.dataentity.utils.StringUtils.isBlank(dataEntity.get(fieldProp.getName()))) {
                        keys.add(new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.notNull, fieldProp.getName(), (new LocaleString(ResManager.loadKDString("值不能为空", "EbParamSettingPlugin_33", "epm-eb-formplugin", new Object[0]))).getLocaleValue()));
                    }
                } else if (prop instanceof BasedataProp) {
                    BasedataProp basedataProp = (BasedataProp)prop;
                    if (basedataProp.isMustInput() && kd.bos.dataentity.utils.StringUtils.isBlank(dataEntity.get(basedataProp.getName()))) {
                        keys.add(new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.notNull, basedataProp.getName(), (new LocaleString(ResManager.loadKDString("值不能为空", "EbParamSettingPlugin_33", "epm-eb-formplugin", new Object[0]))).getLocaleValue()));
                    }
                }
            }
        }

        return keys;
    }


    /**
     * Fills the form fields for the current model. It runs after the model is set on new data and
     * again, in init mode, on each model change.
     */
    protected abstract void setDefaultValue();

    /**
     * Returns the stored fparams JSON for the current model and for the node from getNodeId, or an
     * empty string when no row exists; if several rows match, the last one read wins.
     */
    protected String  getParamSettings(){
        Long modelId = getModelId();
        Long nodeId = getNodeId();
        String paramJson = "";
        String sql = "select fparams from t_eb_param_setting where fnodeid = ? and fmodelid = ?";
        DataSet ds = DB.queryDataSet(this.getClass().toString(), BgBaseConstant.epm, sql, new Object[]{nodeId, modelId});
        Throwable e = null;

        try {
            while(ds != null && ds.hasNext()) {
                Row row = ds.next();
                paramJson = row.getString("fparams");
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (ds != null) {
                if (e != null) {
                    try {
                        ds.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    ds.close();
                }
            }

        }
        return paramJson;
    }


    @Override
    public Long getModelId() {
        return getModelId(getView());
    }

    /**
     * Returns 0, never null, when the view, its data model or the model field is missing.
     */
    public static Long getModelId(IFormView view) {
        if (view == null || view.getModel() == null) {
            return 0L;
        } else {
            Long modelId = 0L;
            DynamicObject model = (DynamicObject)view.getModel().getValue(MODEL);
            if (model != null) {
                modelId = model.getLong("id");
            }

            return modelId;
        }
    }
    /**
     * Reads the nodeid parameter of the settings view whose page id the parent caches under
     * settingPageCache. Returns 0 when there is no parent or that view is not found; if the view
     * exists but its nodeid is null or not numeric, Long.valueOf throws NumberFormatException.
     */
    protected Long getNodeId() {
        Long nodeId = 0L;
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return nodeId;
        } else {
            IPageCache pageCache = parentView.getPageCache();
            IFormView parameterView = parentView.getViewNoPlugin(pageCache.get("settingPageCache"));
            if (parameterView != null) {
                String nodeIdStr = (String)parameterView.getFormShowParameter().getCustomParam("nodeid");
                nodeId = Long.valueOf(nodeIdStr);
            }

            return nodeId;
        }
    }

    /**
     * Models the user may use in the BGBD application; subclasses override this to pick another
     * application.
     */
    public Set<Long> getPermModelList() {
        return MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.BGBD);
    }

}
