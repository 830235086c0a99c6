/*
 * Remembers each user's last selection (model, business model, organisation, period, currency,
 * version) in "epm_userselect" records, keyed by modifier, form id and application index. It then
 * returns that selection only if the user may still use its model. saveUserSelect and
 * saveUserSelectBizModel write or update these records. The getUserSelect overloads read the
 * newest dated record within a set of application indexes and check its model against the ids
 * built by selectPowerModel. selectPowerModel and selectRight build the allowed model ids from
 * three sources: the user's limited model list, the effective permissions for the form and the
 * role models for the form. selectRight then narrows these to one model through strMoedlChcea.
 * formidByView turns generic list views into their business form id so that records and
 * permissions key on the real form.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.log.DebugHelper;
import kd.epm.eb.common.model.UserSelectModel;
import kd.epm.eb.common.permission.FunPermissionHelper;

public class UserSelectServiceHelperNew {
    public static final String MODEL = "model";
    /**
     * Field list loaded by the save paths and by queryUserSelectByTask; saveUserSelect writes
     * every field named here except id.
     */
    public static final String defaultFileds = "id,model,application,entity,period,currency,modifier,onlymodel,formid,date,version,bizmodel,modeltype";

    /**
     * Upserts the record for the model's modifier, form id and application index. It returns
     * without saving when the model is null or the modifier is 0, and getModifier().longValue()
     * throws if the modifier is null.
     */
    public static void saveUserSelect(UserSelectModel userSelectModel){
        if (userSelectModel == null){
            return;
        }
        if (userSelectModel.getModifier().longValue() == 0){
            return;
        }
        DynamicObject userSelectObject = null;
        DynamicObject userSelect = null;
        try {
            // An empty form id is looked up as a single space, the same placeholder
            // saveUserSelectBizModel puts in its form id filter.
            QFilter qf=new QFilter("formid","="," ");
            if (StringUtils.isNotEmpty(userSelectModel.getFormid())) {
                qf=new QFilter("formid","=",userSelectModel.getFormid());
            }
            userSelect = BusinessDataServiceHelper.loadSingle("epm_userselect", defaultFileds, new QFilter[]{qf, new QFilter("modifier", "=", userSelectModel.getModifier()), new QFilter("application", "=", userSelectModel.getApplication().getIndex())});
        } catch (Exception e){
            DebugHelper.debugDataObjectType("epm_userselect", "epm_model");
            throw new RuntimeException(e);
        }

        // An existing record is reused, so the save updates it rather than adding a second row for
        // the same modifier, form and application.
        if (userSelect == null) {
            userSelectObject = BusinessDataServiceHelper.newDynamicObject("epm_userselect");
        } else {
            userSelectObject = userSelect;
        }
        userSelectObject.set("model", userSelectModel.getModel());
        // When onlyModel is false, each dimension is written only if it is non-null and non-zero,
        // so a zero keeps the stored value. For example, period 0 with version 5 changes the
        // version and leaves the old period. When onlyModel is true, all five dimensions are
        // cleared.
        if (!userSelectModel.isOnlyModel()){
            if (userSelectModel.getBizModelId() != null && userSelectModel.getBizModelId() != 0){
                userSelectObject.set("bizmodel", userSelectModel.getBizModelId());
            }
            if (userSelectModel.getOrg() != null && userSelectModel.getOrg() != 0) {
                userSelectObject.set("entity", userSelectModel.getOrg());
            }
            if (userSelectModel.getPeriod() != null && userSelectModel.getPeriod() != 0) {
                userSelectObject.set("period", userSelectModel.getPeriod());
            }
            if (userSelectModel.getCurrency() != null && userSelectModel.getCurrency() != 0) {
                userSelectObject.set("currency", userSelectModel.getCurrency());
            }
            if (userSelectModel.getVersion() != null && userSelectModel.getVersion() != 0) {
                userSelectObject.set("version", userSelectModel.getVersion());
            }
        } else {
            userSelectObject.set("bizmodel", null);
            userSelectObject.set("entity", null);
            userSelectObject.set("period", null);
            userSelectObject.set("currency", null);
            userSelectObject.set("version", null);
        }

        userSelectObject.set("modifier", userSelectModel.getModifier());
        userSelectObject.set("application", userSelectModel.getApplication().getIndex());
        // Stored as the string "1" or "0"; transformDynamicObjectToUserSelect reads it back with
        // getBoolean.
        userSelectObject.set("onlymodel", userSelectModel.isOnlyModel()?"1":"0");
        userSelectObject.set("formid", userSelectModel.getFormid());
        userSelectObject.set("date", userSelectModel.getDate());
        userSelectObject.set("modeltype", userSelectModel.getModelType());
        SaveServiceHelper.save(userSelectObject.getDynamicObjectType(), new Object[]{userSelectObject});
    }

    /**
     * Picks which application indexes count as the same context. For example, BGM gives BGMD, BGM,
     * then BGBD and BGC; BGBD gives the same list as BGMD. For an application not handled here,
     * indexList stays null and no BGBD/BGC indexes are added.
     */
    public static UserSelectModel getUserSelect(Long userId,String selectFileds, ApplicationTypeEnum application,IFormView formView){
        List<String> indexList = null;
        if (ApplicationTypeEnum.BGMD == application || ApplicationTypeEnum.BGM == application) {
            indexList = Lists.newArrayList(ApplicationTypeEnum.BGMD.getIndex(),ApplicationTypeEnum.BGM.getIndex());
        }
        else if(ApplicationTypeEnum.EB == application){
            indexList = Lists.newArrayList(ApplicationTypeEnum.EB.getIndex());
        }
        else if(ApplicationTypeEnum.BGC == application){
            indexList = Lists.newArrayList(ApplicationTypeEnum.BGMD.getIndex()
                                        ,ApplicationTypeEnum.BGM.getIndex()
                                        ,ApplicationTypeEnum.EB.getIndex()
                                        ,ApplicationTypeEnum.BG.getIndex());
        }
        else if(ApplicationTypeEnum.BG == application){
            indexList = Lists.newArrayList(ApplicationTypeEnum.BG.getIndex());
        }else if (ApplicationTypeEnum.BGBD == application) {
            indexList = Lists.newArrayList(ApplicationTypeEnum.BGMD.getIndex(),ApplicationTypeEnum.BGM.getIndex());
        }
        else if(ApplicationTypeEnum.BGRP == application){
            indexList = Lists.newArrayList(ApplicationTypeEnum.BGRP.getIndex());
        }

        if(indexList != null){
            indexList.add(ApplicationTypeEnum.BGBD.getIndex());
            indexList.add(ApplicationTypeEnum.BGC.getIndex());
        }

        // The allowed models are worked out before the query, using the given application for the
        // limited list and the view's application for permissions.
        Set<Long> longs = selectPowerModel(application,formView);
        // queryUserSelectBys returns at most one row, the newest by date, so only that record is
        // checked. If its model is not allowed, the result is null even when an older record would
        // qualify.
        DynamicObjectCollection dynamicObjec = queryUserSelectBys(selectFileds,new QFilter[]{new QFilter("modifier", "=", userId)
                , new QFilter("application", "in", indexList), new QFilter("date", "is not null", "")});
        if (dynamicObjec.size()>0)
        {
            for(DynamicObject dynamicObject:dynamicObjec){
                if (longs.contains(dynamicObject.getLong("model"))){
                    return transformDynamicObjectToUserSelect(dynamicObject);
                }
            }
        }

        return null;
    }

    public static DynamicObjectCollection queryUserSelectByTask(IFormView formView){
        // Returns every record of the current user for the view's entity id, with no ordering or
        // row limit.
        return queryUserSelectByForm(defaultFileds, new QFilter[]{new QFilter("modifier", "=", UserUtils.getUserId())
                , new QFilter("formid", "=", formView.getEntityId())});
    }

    public static DynamicObjectCollection queryUserSelectBys(String selectFileds,QFilter[] qFilters){
        // Sorted by date descending and capped at one row, so this is the latest matching
        // selection or an empty collection.
        return QueryServiceHelper.query("epm_userselect",selectFileds, qFilters,"date desc" , 1);
    }

    public static DynamicObjectCollection queryUserSelectByForm(String selectFileds,QFilter[] qFilters){
        return QueryServiceHelper.query("epm_userselect",selectFileds, qFilters);
    }

    public static DynamicObject queryUserSelect(String selectFileds, QFilter[] qFilters){
        // Unlike the two query helpers above, this returns a single row or null.
        return QueryServiceHelper.queryOne("epm_userselect",selectFileds, qFilters);
    }

    /**
     * Maps a stored row back to a UserSelectModel; null input gives null. The application is
     * resolved from its stored index string, and modeltype and date are not copied back.
     */
    public static UserSelectModel transformDynamicObjectToUserSelect(DynamicObject dynamicObject){
        if (dynamicObject == null){
            return null;
        }
        UserSelectModel userSelect = new UserSelectModel();
        userSelect.setId(dynamicObject.getLong("id"));
        userSelect.setModel(dynamicObject.getLong("model"));
        userSelect.setOrg(dynamicObject.getLong("entity"));
        userSelect.setCurrency(dynamicObject.getLong("currency"));
        userSelect.setModifier(dynamicObject.getLong("modifier"));
        userSelect.setPeriod(dynamicObject.getLong("period"));
        userSelect.setVersion(dynamicObject.getLong("version"));
        userSelect.setApplication(ApplicationTypeEnum.getEnumByIndex(dynamicObject.getString("application")));
        userSelect.setOnlyModel(dynamicObject.getBoolean("onlymodel"));
        userSelect.setFormid(dynamicObject.getString("formid"));
        userSelect.setBizModelId(dynamicObject.getLong("bizmodel"));
        return userSelect;
    }

    /**
     * Chooses a default model for the view. It combines the user's limited models, the models with
     * effective permission on the form and the role models for the form, then returns the most
     * recently modified of them, or 0 when none match.
     */
    public static Long selectRight(IFormView view){
        String source = formidByView(view);
        ApplicationTypeEnum app = CommonServiceHelper.queryEBApp(view) ;
        Set<Long> ids = ModelServiceHelper.getLimitedModelListByUser(app);

        Set<Long> haspermids = FunPermissionHelper.getEffectiveByPermModel(source,app);
        Set<Long> perRoleIds ;
        // For BGRP, role models are gathered for both BGM and BG across every entity returned by
        // addSpecialEntity, not only the source form.
        if(ApplicationTypeEnum.BGRP == app){
            List<String> entityList = FunPermissionHelper.addSpecialEntity(source);
            perRoleIds=new HashSet<>(16);
            entityList.forEach(k->{
                perRoleIds.addAll(FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model",ApplicationTypeEnum.BGM,k, "47150e89000000ac"));
                perRoleIds.addAll(FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model",ApplicationTypeEnum.BG,k, "47150e89000000ac"));
            });

        }else {
            perRoleIds = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model",app,source, "47150e89000000ac");
        }

        // The returned model id set grows to the union of all three sources before the
        // single-model lookup.
        ids.addAll(perRoleIds);
        ids.addAll(haspermids);
        Long id = strMoedlChcea(ids,app);
        return id;
    }

    public static Long strMoedlChcea(Set<Long> ids){
        return strMoedlChcea(ids,null);
    }
    /**
     * The reporttype condition applies only for EB, BG and BGMD; for a null or any other
     * application, any report type among the ids can be returned. The query keeps one row, the
     * latest by modifytime, and 0L means no match.
     */
    public static Long strMoedlChcea(Set<Long> ids,ApplicationTypeEnum appType){
        QFilter filter = new QFilter("id","in",ids);
        if (appType!=null && (ApplicationTypeEnum.EB == appType || ApplicationTypeEnum.BG == appType || ApplicationTypeEnum.BGMD == appType ) ){
            filter.and("reporttype", "=",appType.getIndex());
        }
        DynamicObjectCollection query = QueryServiceHelper.query("epm_model", "id", filter.toArray(), "modifytime DESC", 1);
        if(query.size() > 0){
            DynamicObject dynamicObject = query.get(0);
            return dynamicObject.getLong("id");
        }
        return 0L;
    }

    /**
     * The application argument feeds only the limited model list. Permission and role lookups use
     * the application derived from the view, so the two can differ.
     */
    public static Set<Long> selectPowerModel(ApplicationTypeEnum application,IFormView formView){
        String source = formidByView(formView);
        Set<Long> permIdSet = ModelServiceHelper.getLimitedModelListByUser(application);
        ApplicationTypeEnum app = CommonServiceHelper.queryEBApp(formView) ;
        Set<Long> haspermids = FunPermissionHelper.getEffectiveByPermModel(source,app);
        Long userId = UserUtils.getUserId() ;

        Set<Long> perRoleIds;
        // For BGRP, role models for BGM and BG on the source form are merged into one set.
        if(ApplicationTypeEnum.BGRP == app){
            perRoleIds = FunPermissionHelper.getRoleModel(userId, "epm_model",ApplicationTypeEnum.BGM,source, "47150e89000000ac");
            perRoleIds.addAll(FunPermissionHelper.getRoleModel(userId, "epm_model",ApplicationTypeEnum.BG,source, "47150e89000000ac"));
        }else {
            perRoleIds = FunPermissionHelper.getRoleModel(userId, "epm_model",app,source, "47150e89000000ac");
        }

        // 当前用户有权限的模型
        permIdSet.addAll(perRoleIds);
        permIdSet.addAll(haspermids);
        return permIdSet;
    }



    private static String formidByView(IFormView view) {
        // For list views showing one of the three generic list forms, the bill form id is used
        // instead, so records and permissions key on the business form.
        String source = view.getEntityId();
        if (view instanceof ListView && "bos_list".equals(source)) {
            source = ((ListView)view).getBillFormId();
        } else if (view instanceof ListView && "bos_templatetreelist".equals(source)) {
            source = ((ListView)view).getBillFormId();
        } else if (view instanceof ListView && "bos_treelist".equals(source)) {
            source = ((ListView)view).getBillFormId();
        }
        return source;
    }


    /**
     * Records the current user's choice of model plus business model for a form and application. A
     * new record is created only when no exact match exists.
     */
    public static void saveUserSelectBizModel(long modelId, long bizModelId,String formId,String appIndex){
        QFilter qfs = new QFilter("modifier", "=", UserUtils.getUserId());
        qfs.and(new QFilter("model", "=",modelId));
        qfs.and(new QFilter("bizmodel", "=",bizModelId));
        // An empty form id is matched as a single space, as in saveUserSelect.
        qfs.and(new QFilter("formid", "=", StringUtils.isNotEmpty(formId)?formId:" "));
        qfs.and(new QFilter("application", "=",appIndex));
        DynamicObject userSelect = BusinessDataServiceHelper.loadSingle("epm_userselect", defaultFileds, qfs.toArray());
        // Only a new record gets model, business model, modifier, application and form id; an
        // existing match already holds these values.
        if (userSelect == null){
            userSelect = BusinessDataServiceHelper.newDynamicObject("epm_userselect");
            userSelect.set("model", modelId);
            userSelect.set("bizModel", bizModelId);
            userSelect.set("modifier", UserUtils.getUserId());
            userSelect.set("application",appIndex);
            userSelect.set("formid",formId);
        }
        // Every save sets onlymodel to "0" and stamps the current time. The new date makes the
        // record the newest one seen by the date-descending lookups.
        userSelect.set("onlymodel","0");
        userSelect.set("date", TimeServiceHelper.now());
        SaveServiceHelper.save(userSelect.getDynamicObjectType(),new Object[]{userSelect});
    }



    /**
     * <p>此方法命名为getUserSelect不合适,实则是获取用户上次操作的状态</p>
     * <p>取当前用户最近一条记录,仅当其模型在用户有权限的模型中时返回,否则返回null</p>
     * */
    public static DynamicObject getUserSelect(IFormView formView, List<String> appTypes){
        // The application comes from the app id of the form's show parameter rather than from an
        // argument.
        ApplicationTypeEnum application = ApplicationTypeEnum.getEnumByNumber(formView.getFormShowParameter().getAppId(), formView) ;
        List<String> indexList = null;
        if (ApplicationTypeEnum.BGMD == application || ApplicationTypeEnum.BGM == application) {
            indexList = Lists.newArrayList(ApplicationTypeEnum.BGMD.getIndex(),ApplicationTypeEnum.BGM.getIndex(),ApplicationTypeEnum.BGC.getIndex());
        }
        else if(ApplicationTypeEnum.EB == application){
            indexList = Lists.newArrayList(ApplicationTypeEnum.EB.getIndex(),ApplicationTypeEnum.BGC.getIndex());
        }else if(ApplicationTypeEnum.BGC == application || ApplicationTypeEnum.BGBD == application){
            indexList = Lists.newArrayList(ApplicationTypeEnum.BGMD.getIndex()
                                        ,ApplicationTypeEnum.BGM.getIndex()
                                        ,ApplicationTypeEnum.EB.getIndex()
                                        ,ApplicationTypeEnum.BGC.getIndex()
                                         , ApplicationTypeEnum.BGBD.getIndex());
        }else if(ApplicationTypeEnum.BG == application){
            indexList = Lists.newArrayList(ApplicationTypeEnum.BG.getIndex(), ApplicationTypeEnum.BGC.getIndex());
        }
        // A non-empty appTypes list replaces the computed index list entirely instead of adding to
        // it.
        if(appTypes!=null && !appTypes.isEmpty()){
            indexList = Lists.newArrayList(appTypes);
        }
        QFilter[] qFilters = new QFilter[]{new QFilter("modifier", "=", UserUtils.getUserId()), new QFilter("application", "in", indexList), new QFilter("date", "is not null", "")};
        // Capped at one row, so only the user's newest dated record in these applications is
        // considered.
        DynamicObjectCollection userMemorys = QueryServiceHelper.query("epm_userselect", defaultFileds, qFilters,"date desc" , 1);

        if (userMemorys.size()>0) {
            Set<Long> permIds = new HashSet<Long>();
            // For BGBD, the allowed models are the union of those allowed under BGMD and under EB,
            // both checked against the same view.
            if(ApplicationTypeEnum.BGBD == application){
                Set<Long> selectPowerModelId1 = selectPowerModel(ApplicationTypeEnum.BGMD,formView);
                Set<Long> selectPowerModelId2 = selectPowerModel(ApplicationTypeEnum.EB,formView);
                permIds.addAll(selectPowerModelId1);
                permIds.addAll(selectPowerModelId2);
            }else {
                Set<Long> selectPowerModelId = selectPowerModel(application,formView);
                permIds.addAll(selectPowerModelId);
            }
            for(DynamicObject dynamicObject:userMemorys){
                if (permIds.contains(dynamicObject.getLong("model"))){
                    return dynamicObject;
                }
            }
        }
        return null;
    }

}
