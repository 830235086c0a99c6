/*
 * Works out which model a user should see when a form opens, and saves the user's model choice.
 * getUserSelectAfterCreateNewData loads the user's saved selection for the current application,
 * per form or overall. It then checks that selection's model against the set of models the user
 * has permission for, and swaps in a permitted model when needed. getModelIdAfterCreateNewData
 * returns a model or scenario id from that result, falling back to the form's own F7 field. The
 * save methods skip null or "0" model ids, so a placeholder is never stored.
 */
package kd.epm.eb.budget.formplugin.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.log.BcmLogFactory;
import kd.epm.eb.common.ebcommon.common.log.WatchLogger;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.model.UserSelectModel;
import kd.epm.eb.ebBusiness.serviceHelper.BcmFunPermissionHelper;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;
import kd.epm.eb.ebBusiness.serviceHelper.UserSelectServiceHelper;

public class UserSelectUtil {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(UserSelectUtil.class);
    /**
     * Field keys used with the form model; scene is "scenario", which getModelIdAfterCreateNewData
     * answers from the saved selection instead of the form.
     */
    public static final String model = "model";
    public static final String year = "year";
    public static final String period = "period";
    public static final String scene = "scenario";
    public static final String entity = "entity";
    public static final String currency = "currency";
    public static final String version = "version";
    public static final String cslScheme = "cslscheme";

    /**
     * Reads the F7 field's DynamicObject and returns its "id" as text, treating a missing value, a
     * thrown exception (logged only) and the id "0" all as null.
     */
    public static String getF7SelectId(IFormView formView, String f7key) {
        String f7SelectId = null;
        try {
            DynamicObject dynamicObject = (DynamicObject)formView.getModel().getValue(f7key);
            if (dynamicObject == null) {
                return null;
            }
            f7SelectId = dynamicObject.getString("id");
        } catch (Exception e) {
            log.error("error", e);
        }
        // "0" stands for an empty reference, so callers only ever get a real id or null.
        return f7SelectId == null || f7SelectId.equals("0")?null:f7SelectId;
    }

    /**
     * The model parameter here is a field key and hides the static model constant.
     */
    public static String getModelIdAfterCreateNewData(IFormView formView, String model,boolean byForm) {
        UserSelectModel userSelect = getUserSelectAfterCreateNewData(formView,model,byForm);
        // For "scenario" the answer comes only from the saved selection and never falls back to
        // the F7 field.
        if (scene.equals(model)) {
            return userSelect!=null ? userSelect.getScene() : null;
        }
        if (userSelect!=null){
            return userSelect.getModel();
        }
        // Reached only when no selection could be resolved, for example when the user has no
        // permitted models.
        return getF7SelectId(formView, model);
    }

    public static UserSelectModel getUserSelectAfterCreateNewData(IFormView formView, String model,boolean byForm){
        //Get the model of user self-selection
        UserSelectModel userSelect = null;
        // modelId starts empty, so the saved selection is always looked up below and the new
        // UserSelectModel is replaced by the service result.
        String modelId = "";
            userSelect=new UserSelectModel();
            ApplicationTypeEnum application = ModelUtil.queryApp(formView);
            String formsign = formView.getFormShowParameter().getFormId();
            if(StringUtils.isEmpty(modelId) || modelId.equals("0")){
                if(byForm){
                    // byForm narrows the lookup to the current form id as well as user and
                    // application; both branches request the same field list.
                    userSelect = UserSelectServiceHelper.getUserSelectByForm(UserUtils.getUserId(),"id,model,application,entity,year,period,scenario,currency,modifier,onlymodel,formid,version,modeltype",application,formsign);
                }else{
                    userSelect = UserSelectServiceHelper.getUserSelect(UserUtils.getUserId(), "id,model,application,entity,year,period,scenario,currency,modifier,onlymodel,formid,version,modeltype",application);
                }
                // A missing selection or model "0" leaves modelId as "0", which Long.valueOf can
                // still parse at the permission check.
                if (userSelect!=null && userSelect.getModel()!=null && !userSelect.getModel().equals("0")) {
                    modelId = userSelect.getModel();
                } else {
                    modelId = "0";
                }
            }

            // Combines three sources of permitted model ids: the user's limited model list, models
            // effective for this entity, and role-granted models; the extra sets are merged only
            // when the first set is not null.
            Set<Long> permIdSet = MemberPermHelper.getLimitedModelListByUser(application);
            Set<Long>  haspermids = BcmFunPermissionHelper.getEffectiveByPermModel(formView.getEntityId(),application);
            final Set<Long> perRoleids = BcmFunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model",application,formView.getEntityId(), "47150e89000000ac");
            if(permIdSet != null){
                permIdSet.addAll(perRoleids);
                permIdSet.addAll(haspermids);
            }
            if (application == ApplicationTypeEnum.RPT) {
                Boolean hasPublicModel = BcmFunPermissionHelper.existPublicModel();
                if(!hasPublicModel){
                }
            }
            // Example: saved model "0" and permitted ids {12, 15} gives a model of the first id
            // the set's iterator yields, written into userSelect, creating it if the lookup
            // returned null.
            if(permIdSet != null && permIdSet.size() > 0){//如果有权限的模型列表不包含前端显示的模型，则默认选中权限模型列表的模型
                if(!permIdSet.contains(Long.valueOf(modelId))){
                    modelId = String.valueOf(permIdSet.iterator().next());
                    if(userSelect == null){
                        userSelect = new UserSelectModel();
                    }
                    userSelect.setModel(modelId);
                }
                return userSelect;
            }else{//无权限，没有管理范围，也无系统角色
                switch (application) {
                    case RPT:
                        formView.showTipNotification(ResManager.loadKDString("无任何报表体系权限，请联系体系管理员。", "UserSelectUtil_0", "epm-eb-budget",new Object[0]));
                        break;
                    default:

                }
            }
        return null;
    }

    public static void saveUserSelectWhenModelChange(IFormView formView, String modelId){
        ApplicationTypeEnum application = ModelUtil.queryApp(formView);
        savetUserSelectOnlyModel(modelId,application);
    }

    /**
     * Stores a selection that carries only the model, current user as modifier, and application,
     * flagged onlyModel so other dimensions are not part of it.
     */
    public static void savetUserSelectOnlyModel(String modelId,ApplicationTypeEnum application){
        //Save user self selected model
        if(modelId == null || modelId.equals("0")){
            return;
        }
        UserSelectModel userSelectModel = new UserSelectModel();
        userSelectModel.setModel(modelId);
        userSelectModel.setModifier(UserUtils.getUserId());
        userSelectModel.setApplication(application);
        userSelectModel.setOnlyModel(true);
        UserSelectServiceHelper.saveUserSelect(userSelectModel);
    }

    //保存用户选择
    public static void savetUserSelect(UserSelectModel userSelectModel){
        if(userSelectModel == null){
            return;
        }
        String modelId = userSelectModel.getModel();;
        if(modelId == null || modelId.equals("0")){
            return;
        }
        UserSelectServiceHelper.saveUserSelect(userSelectModel);
    }


}
