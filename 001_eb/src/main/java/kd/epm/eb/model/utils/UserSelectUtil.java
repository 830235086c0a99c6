/*
 * Loads, repairs and stores the current user's last model and business-model selection for a
 * form's application. Reading goes through UserSelectServiceHelperNew.getUserSelect unless byForm
 * is set. When no stored selection exists, the helpers fall back to selectRight, which also saves
 * a model-only selection, and then to the model field on the form. getUserSelect4PermForm checks
 * the loaded selection against the user's managed models and grant records, replaces ids that
 * fail, and saves the result when asked. The two private save helpers ignore a null or zero model
 * id.
 */
package kd.epm.eb.model.utils;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.model.UserSelectModel;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.UserSelectServiceHelperNew;
import kd.epm.eb.common.utils.UserUtils;

public class UserSelectUtil {
    public static final String model = "model";

    /**
     * Returns null when the field is empty; any exception while reading the value or its id is
     * caught and also leaves null.
     */
    public static Long getF7SelectId(IFormView formView, String f7key) {
        Long f7SelectId = null;
        try {
            DynamicObject dynamicObject = (DynamicObject)formView.getModel().getValue(f7key);
            if (dynamicObject == null) {
                return null;
            }
            f7SelectId = dynamicObject.getLong("id");
        } catch (Exception e) {
        }

        return f7SelectId;
    }

    public static Long getModelIdAfterCreateNewData(IFormView formView, String modelKey, boolean byForm) {
        return saveUserSelectModel(formView, modelKey, byForm);
    }

    /**
     * Prefers the stored selection. If there is none, a new selection carries only the model id
     * from saveUserSelectModel, which looks up the stored selection a second time before falling
     * back.
     */
    public static UserSelectModel getUserSelectAfterCreateNewData(IFormView formView, String modelKey, boolean byForm) {
        UserSelectModel userselect = getUserSelectAfterCreateNewData(formView, byForm);
        if (userselect == null) {
            userselect = new UserSelectModel();
            userselect.setModel(saveUserSelectModel(formView, modelKey, byForm));
        }

        return userselect;
    }

    /**
     * Resolution order: the stored selection's model; then a non-zero selectRight result, which is
     * saved as a model-only selection before it is returned; then, once the form data is
     * initialized, the modelKey field's id when that property exists and holds a DynamicObject;
     * otherwise null.
     */
    private static Long saveUserSelectModel(IFormView formView, String modelKey, boolean byForm) {
        UserSelectModel userselect = getUserSelectAfterCreateNewData(formView, byForm);
        if (userselect != null) {
            return userselect.getModel();
        } else {
            Long aLong = selectUserRight(formView);
            if (aLong != 0L) {
                saveUserSelectWhenModelChange(formView, aLong);
                return aLong;
            } else if (formView.getModel().isInitialized()) {
                boolean modelFlag = formView.getModel().getDataEntity().getDynamicObjectType().getProperties().containsKey(modelKey);
                if (!modelFlag) {
                    return null;
                } else {
                    Object obj = formView.getModel().getValue(modelKey);
                    if (obj instanceof DynamicObject) {
                        return getF7SelectId(formView, modelKey);
                    } else {
                        return null;
                    }
                }
            } else {
                return null;
            }
        }
    }

    private static UserSelectModel getUserSelectAfterCreateNewData(IFormView formView, boolean byForm) {
        UserSelectModel userSelect = null;
        ApplicationTypeEnum application = ModelUtil.queryApp(formView);
        // With byForm true no stored selection is read and null is returned, which sends callers
        // to the fallbacks.
        if (!byForm) {
            userSelect = UserSelectServiceHelperNew.getUserSelect(UserUtils.getUserId(),
                    "id,model,application,entity,period,currency,modifier,onlymodel,formid,date,version,bizmodel,modeltype",
                    application, formView);
        }

        return userSelect;
    }

    /**
     * Saves both ids, using the view's application and entity id as the form id.
     */
    public static void saveUserSelectWhenBizModelChange(IFormView formView, Long modelId, Long bizModelId) {
        ApplicationTypeEnum application = ModelUtil.queryApp(formView);
        savetUserSelect(modelId, bizModelId, application, formView.getEntityId());
    }

    public static void saveUserSelectWhenModelChange(IFormView formView, Long modelId) {
        ApplicationTypeEnum application = ModelUtil.queryApp(formView);
        savetUserSelectOnlyModel(modelId, application, formView.getEntityId());
    }

    /**
     * Nothing is saved for a null or zero model id. The saved record is stamped with the current
     * user as modifier, the current server time and the model type.
     */
    private static void savetUserSelect(Long modelId, Long bizModelId, ApplicationTypeEnum application, String entityId) {
        if (modelId != null && modelId != 0L) {
            UserSelectModel userSelectModel = new UserSelectModel();
            userSelectModel.setModel(modelId);
            userSelectModel.setBizModelId(bizModelId);
            userSelectModel.setModifier(UserUtils.getUserId());
            userSelectModel.setApplication(application);
            userSelectModel.setFormid(entityId);
            userSelectModel.setDate(TimeServiceHelper.now());
            userSelectModel.setModelType(getModelType(modelId));
            UserSelectServiceHelperNew.saveUserSelect(userSelectModel);
        }
    }

    /**
     * Same as savetUserSelect, but marks the record as model-only and sets no business model id.
     */
    private static void savetUserSelectOnlyModel(Long modelId, ApplicationTypeEnum application, String entityId) {
        if (modelId != null && modelId != 0L) {
            UserSelectModel userSelectModel = new UserSelectModel();
            userSelectModel.setModel(modelId);
            userSelectModel.setModifier(UserUtils.getUserId());
            userSelectModel.setApplication(application);
            userSelectModel.setOnlyModel(true);
            userSelectModel.setFormid(entityId);
            userSelectModel.setDate(TimeServiceHelper.now());
            userSelectModel.setModelType(getModelType(modelId));
            UserSelectServiceHelperNew.saveUserSelect(userSelectModel);
        }
    }

    /**
     * Returns the EB app number when the model's reporttype equals the EB index and the BGM app
     * number otherwise; any failure while loading the model gives "".
     */
    private static String getModelType(Long modelId) {
        try {
            DynamicObject model_new = ModelUtils.getModel(modelId);
            String reporttype = model_new.getString("reporttype");
            return ApplicationTypeEnum.EB.getIndex().equals(reporttype) ? ApplicationTypeEnum.EB.getAppnum() : ApplicationTypeEnum.BGM.getAppnum();
        } catch (Exception e) {
            return "";
        }
    }

    private static Long selectUserRight(IFormView view) {
        return UserSelectServiceHelperNew.selectRight(view);
    }

    /**
     * Example: stored model 5, managed models {7}, isDataPerm false. The model becomes 7; if model
     * 7 has business models [11, 12] and the stored business id 3 is not among them, the business
     * id becomes 11. Both ids changed, so the selection is saved when saveChanged is true.
     */
    public static UserSelectModel getUserSelect4PermForm(IFormView formView, String modelKey, boolean isDataPerm, boolean saveChanged) {
        UserSelectModel selectModel = getUserSelectAfterCreateNewData(formView, modelKey, false);
        if (selectModel == null) {
            selectModel = new UserSelectModel();
        }

        Long modelId = selectModel.getModel();
        if (modelId == null) {
            modelId = 0L;
        }

        Long bizCtrlRangeId = selectModel.getBizModelId();
        if (bizCtrlRangeId == null) {
            bizCtrlRangeId = 0L;
        }

        // Keeps the ids as first loaded, with null already turned into 0, so changes can be
        // detected after the checks below.
        Long _modelId = modelId;
        Long _bizCtrlRangeId = bizCtrlRangeId;
        Long currentUserId = UserUtils.getUserId();
        Set<Long> rootPermModels = ModelServiceHelper.getLimitedModelListByUser(null);
        boolean bcrChanged;
        // A model the user manages is kept. Without data permission, the first managed model
        // replaces it, or 0 if there is none. With data permission, a model found in the user's
        // grant records is kept; otherwise the first managed model, then the first granted model,
        // then 0.
        if (!rootPermModels.contains(modelId)) {
            if (!isDataPerm) {
                if (rootPermModels.size() > 0) {
                    modelId = rootPermModels.iterator().next();
                } else {
                    modelId = 0L;
                }
            } else {
                Set<Long> modelIdsOnGivePerm = MembPermRecordUtil.getModelIdsOnGivePerm(currentUserId);
                if (!modelIdsOnGivePerm.contains(modelId)) {
                    modelId = 0L;
                    if (rootPermModels.size() > 0) {
                        modelId = rootPermModels.iterator().next();
                    } else if (modelIdsOnGivePerm.size() > 0) {
                        modelId = modelIdsOnGivePerm.iterator().next();
                    }
                }
            }
        }

        // For a managed model, the business id must be one of the model's business models, else
        // the first one is used, or 0 if the model has none. For a model reached only through
        // grants, the business id must be among the granted ones, else the first granted id or 0.
        // A zero model always resets the business id to 0.
        if (modelId != 0L) {
            if (rootPermModels.contains(modelId)) {
                List<Long> busModelIds = BusinessModelServiceHelper.getInstance().getBusModelIdsByModelId(modelId);
                if (busModelIds != null && !busModelIds.isEmpty()) {
                    if (!busModelIds.contains(bizCtrlRangeId)) {
                        bizCtrlRangeId = busModelIds.get(0);
                    }
                } else {
                    bizCtrlRangeId = 0L;
                }
            } else {
                Set<Long> bcrIdsOnGivePerm = MembPermRecordUtil.getBCRIdsOnGivePerm(modelId, currentUserId);
                if (!bcrIdsOnGivePerm.contains(bizCtrlRangeId)) {
                    bizCtrlRangeId = 0L;
                    if (bcrIdsOnGivePerm.size() > 0) {
                        bizCtrlRangeId = bcrIdsOnGivePerm.iterator().next();
                    }
                }
            }
        } else {
            bizCtrlRangeId = 0L;
        }

        // Compares with equals, because the ids are boxed Longs.
        bcrChanged = !_bizCtrlRangeId.equals(bizCtrlRangeId);
        boolean modelChanged = !_modelId.equals(modelId);
        selectModel.setModel(modelId);
        selectModel.setBizModelId(bizCtrlRangeId);
        // Saves only when saveChanged is set and an id changed; if the resolved model is 0,
        // savetUserSelect writes nothing.
        if (saveChanged && (modelChanged || bcrChanged)) {
            saveUserSelectWhenBizModelChange(formView, modelId, bizCtrlRangeId);
        }

        return selectModel;
    }
}
