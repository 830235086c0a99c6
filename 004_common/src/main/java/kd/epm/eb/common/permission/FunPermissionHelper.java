/*
 * Wraps the platform permission service for budget models. It grants and deletes a user's model
 * permissions, and answers which model IDs a user may work with. Most queries run in two steps:
 * first collect model IDs from permission rows or from the permission service, then reload those
 * IDs from epm_model with a ReportType filter chosen by the application. getRoleModel keeps its
 * results in a per-thread map, so repeated calls within one thread reuse the first answer.
 * checkPageModelFunPerm is the single yes/no check: a root-permission short-circuit, then the
 * platform check.
 */
package kd.epm.eb.common.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.cache.BcmPermSingleModel;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 权限服务封装的类
 **/
public class FunPermissionHelper {

    /**
     * 附加一个模型的所有权限
     */
    public static  void addRootPermByUser(Long modelId, Long userId){
        // The singleton supplies a map from entity number to permission item numbers; that whole
        // map is granted as-is under the model's application.
        Map<String,List<String>> map =BcmPermSingleModel.getInstance().getPermbyentity();
        String[] entities =new String[map.size()];
        map.keySet().toArray(entities);
        ApplicationTypeEnum app = ModelServiceHelper.getModelApp(modelId);
        Map<String, Map<String, List<String>>> appEntityPermItemMap = new HashMap<>();
        // The outer key is the application's metadata ID, resolved from the model's application
        // number, which is the shape userDirectAssignPerm expects.
        appEntityPermItemMap.put(AppMetadataCache.getAppInfo(app.getAppnum()).getId(), map);
        PermissionServiceHelper.userDirectAssignPerm(userId, "DIM_BCM_MODEL", modelId, appEntityPermItemMap,true);
    }


    /**
     * 通过模型删除所有权限
     */
    public static int delPermBymodelId(Long modelId) {
        // Removes every perm_userperm row whose org equals the model ID, for all users, and
        // returns the count deleted.
        return DeleteServiceHelper.delete("perm_userperm",new QFilter[]{(new QFilter("org", "=",modelId))});
    }

    // 将之前的配置的权限恢复成初始状态
    public static int delPermByUser(Long modelId, List<Long> userids) {
        QFilter qcf = new QFilter("org", "=",modelId);
        // Only rows for the listed users on this model are removed; other users keep their
        // assignments.
        QFilter qcf2 = new QFilter("user", "in",userids);
        QFilter[] qFilters={qcf,qcf2};
        return DeleteServiceHelper.delete("perm_userperm",qFilters);
    }

    /**
     * 查找具备特定权限的模型ID
     */
    public static Set<Long> getAllHasPermModel(QFilter[] filters){
        Set<Long> sets = new HashSet<>();
        // Only the org field is requested, so each loaded row contributes just its model ID.
        // Duplicates across rows collapse in the set.
        Map<Object, DynamicObject> dys = BusinessDataServiceHelper.loadFromCache("perm_userperm", "org", filters);
        if (dys != null && dys.size() > 0) {
            for (DynamicObject dy : dys.values()) {
                sets.add(dy.getLong("org_id"));
            }
        }
        return sets;
    }

    /**
     * 通过权限获取权限生效的对应实体的模型的所有有权限的模型
     */
    public static Set<Long> getEffectiveByPermModel(String entity, @NotNull ApplicationTypeEnum application) {
        // Permission rows are matched for the current session user, not for a passed-in user.
        QFilter filter = new QFilter("user.id", "=", UserUtils.getUserId());
        AppInfo app = AppMetadataCache.getAppInfo(application.getAppnum());
        if (app == null) {
            throw new KDBizException(ResManager.loadResFormat( "您没有'%1'的应用操作权限。", "EBPermission_2", "epm-eb-common",new Object[]{application.getAppnum()}));
        }
        QFilter bizApp = new QFilter("entryentity.bizapp", "=", app.getId());
        //实体的权限
        QFilter filter2 = new QFilter("entryentity.entitytype", "=", entity);
        // BGRP pages read permissions granted under both the BG and BGM applications. They also
        // accept the paired _nbg entity, so a grant on either page counts.
        if(ApplicationTypeEnum.BGRP == application){
            AppInfo appInfo1 =AppMetadataCache.getAppInfo(ApplicationTypeEnum.BG.getAppnum());
            AppInfo appInfo2 =AppMetadataCache.getAppInfo(ApplicationTypeEnum.BGM.getAppnum());
            bizApp = new QFilter("entryentity.bizapp", "in", Arrays.asList(appInfo1.getId(),appInfo2.getId()));
            List<String> entityList = addSpecialEntity(entity);
            filter2 = new QFilter("entryentity.entitytype", "in", entityList);
        }

        Set<Long> set =getAllHasPermModel(new QFilter[]{filter,bizApp,filter2});

        // The second step keeps only IDs that exist in epm_model and match the application's
        // report types.
        QFilter filter1 = new QFilter("id", "in", set);
        // This default, which excludes -1, applies to any application the switch does not name.
        QFilter qcf = new QFilter("ReportType", "!=", "-1");
        // 按应用过滤模型的报表类型
        switch (application){
            case EB: qcf = new QFilter("ReportType", "=", "4");break;
            case BG: qcf= new QFilter("ReportType", "=", application.getIndex());break;
            case BGM:
            case BGMD:qcf= new QFilter("ReportType", "=", "7");break;
            // For BGBD a model qualifies when ReportType is 9, 4 or 7.
            case BGBD:qcf= new QFilter("ReportType", "=", "9");qcf.or("ReportType", "=", "4").or("ReportType", "=", "7");break;
            case BGRP:qcf= new QFilter("ReportType", "=", "6").or("ReportType", "=", "7"); break;
            default:break;
        }
        DynamicObject[] dys = BusinessDataServiceHelper.load("epm_model", "id", new QFilter[]{filter1,qcf});
        // The loaded rows replace the permission-derived IDs. IDs with no matching model, or with
        // the wrong report type, drop out.
        if(dys!=null){
            set.clear();
            for (DynamicObject dy : dys) {
                set.add(dy.getLong("id"));
            }
        }
        return set;
    }


    /**
     * 通过权限获取权限在生效的对应实体的对应权限项的所有有权限的模型
     */
    public static Set<Long> getEffectiveByPermItemModel(String entity, @NotNull ApplicationTypeEnum application, String permItemId) {
        QFilter filter = new QFilter("user.id", "=", UserUtils.getUserId());
        AppInfo app = AppMetadataCache.getAppInfo(application.getAppnum());
        if (app == null) {
            throw new KDBizException(ResManager.loadResFormat("您没有'%1'的应用操作权限。", "EBPermission_2", "epm-eb-common",
                    new Object[]{application.getAppnum()}));
        }
        QFilter bizApp = new QFilter("entryentity.bizapp", "=", app.getId());
        // 实体的权限
        QFilter filter2 = new QFilter("entryentity.entitytype", "=", entity);
        if (ApplicationTypeEnum.BGRP == application) {
            AppInfo appInfo1 = AppMetadataCache.getAppInfo(ApplicationTypeEnum.BG.getAppnum());
            AppInfo appInfo2 = AppMetadataCache.getAppInfo(ApplicationTypeEnum.BGM.getAppnum());
            bizApp = new QFilter("entryentity.bizapp", "in", Arrays.asList(appInfo1.getId(), appInfo2.getId()));

            List<String> entityList = addSpecialEntity(entity);
            filter2 = new QFilter("entryentity.entitytype", "in", entityList);
        }
        // 实体的权限项
        QFilter filter3 = new QFilter("entryentity.permitem", "=", permItemId);
        // This is the same as getEffectiveByPermModel, plus one more condition: the permission row
        // must also name the given permission item.
        Set<Long> set = getAllHasPermModel(new QFilter[]{filter,bizApp,filter2,filter3});
        QFilter filter1 = new QFilter("id", "in", set);
        QFilter qcf = new QFilter("ReportType", "!=", "-1");
        // 按应用过滤模型的报表类型
        switch (application) {
            case EB:
                qcf = new QFilter("ReportType", "=", "4");
                break;
            case BG:
                qcf = new QFilter("ReportType", "=", application.getIndex());
                break;
            case BGM:
            case BGMD:
                qcf = new QFilter("ReportType", "=", "7");
                break;
            case BGBD:
                qcf = new QFilter("ReportType", "=", "9");
                qcf.or("ReportType", "=", "4").or("ReportType", "=", "7");
                break;
            case BGRP:
                qcf = new QFilter("ReportType", "=", "6").or("ReportType", "=", "7");
                break;
            default:
                break;
        }
        DynamicObject[] dys = BusinessDataServiceHelper.load("epm_model", "id",new QFilter[]{filter1, qcf});
        if (dys != null) {
            set.clear();
            for (DynamicObject dy : dys) {
                set.add(dy.getLong("id"));
            }
        }
        return set;
    }


    /**
     * 在分配权限时，某些页面有相同的页面需要特殊判断
     */
    public static List<String> addSpecialEntity(String entity) {
        // For example, "bgm_rptpreparation" yields [bgm_rptpreparation, eb_rptpreparation_nbg].
        // Any entity outside the three cases yields a one-element list holding just itself.
        List<String> entityList = new ArrayList<String>(16);
        entityList.add(entity);
        // 部分页面同时加入对应的 _nbg 实体
        switch (entity){
            case "bgm_rptpreparation":entityList.add("eb_rptpreparation_nbg") ;break ;
            case "eb_executeanalyselist":entityList.add("eb_executeanalyselist_nbg") ;break ;
            case "bgm_report_share_list":entityList.add("bgm_report_share_list_nbg") ;break ;
            default:break;
        }
        return entityList;
    }

    /**
     * Per-request cache: the host's ThreadCache, cleared when a request ends.
     */
    private static final String MODEL_ROLE_CACHE = "FunPermissionHelper.modelRole";



    /**
     * @param UserID			用户ID
     * @param perType			报表取数， 维护， 查看等对应的业务编码
     * @param application		应用类型
     * @param entityNum			实体权限
     * @param permItemId		实体权限项
     */
    public static Set<Long> getRoleModel(Long UserID,String perType,ApplicationTypeEnum application,String entityNum,String permItemId){

        // 登陆用户能操作的具备某个权限的所有model，结果按请求缓存
        QFilter qcf =null;
        // The key holds entityNum and permItemId; a null entityNum adds the text "null".
        Map<String, Set<Long>> modelRoleLocal = ThreadCache.get(MODEL_ROLE_CACHE, HashMap::new);
        // For example, user 1001 with perType "view", entityNum null and permItemId null builds a
        // key of 1001, "view", the application name, then "nullnull". A second identical call in
        // the same thread returns the stored set without querying.
        if (modelRoleLocal.containsKey(UserID + perType + application.getName() + entityNum + permItemId)) {
           return modelRoleLocal.get(UserID + perType + application.getName() + entityNum + permItemId);
        }
        Set<Long> publicModelIds = new HashSet<Long>();
        HasPermDimObjResult perResult;
        // With no entity, permission comes from the user-level query by perType alone. Otherwise
        // the query is per application, entity and permission item.
        if(entityNum==null){
            perResult= PermissionServiceHelper.getUserHasPermDimObjs(UserID, perType);
        }else{
            perResult = PermissionServiceHelper.getHasPermDimObjs(UserID, AppMetadataCache.getAppInfo(application.getAppnum()).getId(), entityNum, permItemId);
        }
        // When the user is limited to specific dimension objects, those object IDs are the
        // candidate models. They are then narrowed by report type.
        if(!perResult.hasAllDimObjPerm()){
            publicModelIds.addAll(perResult.getHasPermDimObjs());
            qcf = new QFilter("id", "in", publicModelIds);
            List<String> reportTypes = new ArrayList<>(16);
            // BGBD and BGC accept models of the EB, BGMD and BG report types. BGM and BGM-detail
            // both use only the BGMD type.
            if (ApplicationTypeEnum.BGBD == application || ApplicationTypeEnum.BGC == application) {
                reportTypes.add(ApplicationTypeEnum.EB.getIndex());
                reportTypes.add(ApplicationTypeEnum.BGMD.getIndex());
                reportTypes.add(ApplicationTypeEnum.BG.getIndex());
            } else if (ApplicationTypeEnum.BGM == application || ApplicationTypeEnum.BGMD == application) {
                // 管报的权限都从管报多维条件过滤
                reportTypes.add(ApplicationTypeEnum.BGMD.getIndex());
            } else {
                reportTypes.add(application.getIndex());
            }
            qcf.and(new QFilter("reporttype", "in", reportTypes));

            DynamicObject[] dys = BusinessDataServiceHelper.load("epm_model", "id", new QFilter[] { qcf });
            // The set is refilled only from the loaded rows. If load returns null, the unfiltered
            // permission IDs stay.
            if (dys != null) {
                publicModelIds.clear();
                for (DynamicObject dy : dys) {
                    publicModelIds.add(dy.getLong("id"));
                }
            }
        }else{
            // 按应用过滤模型的报表类型
            switch (application){
                case EB: qcf = new QFilter("ReportType", "=", "4");break;
                case BG: qcf= new QFilter("ReportType", "=", application.getIndex());break;
                case BGM:
                case BGMD:qcf= new QFilter("ReportType", "=", "7");break;
                case BGC:
                // BGC and BGBD here match ReportType 4, 7 or 6.
                case BGBD:qcf= new QFilter("ReportType", "=", "4");qcf.or("ReportType", "=", "7").or("ReportType", "=", "6");break;
                default:qcf= new QFilter("ReportType", "=", application.getIndex());break;
            }

            DynamicObject[] dys = BusinessDataServiceHelper.load("epm_model", "id", new QFilter[]{qcf});
            if(dys!=null){
                for (DynamicObject dy : dys) {
                    publicModelIds.add(dy.getLong("id"));
                }
            }
        }
        // The result is stored even when it is empty, so an empty answer is also reused for this
        // key.
        modelRoleLocal.put(UserID + perType + application.getName() + entityNum + permItemId, publicModelIds);
        return  publicModelIds ;
    }

    /**
     * @param perType			此模型对应的的类型
     * @param application		应用类型
     */
    public static Set<Long> getRoleModel(long UserID, String perType, ApplicationTypeEnum application){
        // Passing null entity and item sends the call down the user-level perType query, and the
        // key ends in "nullnull".
        return getRoleModel(UserID, perType, application,null,null);
    }


    /**
     * 实体的权限的动态度判断
     */
    public static boolean checkPageModelFunPerm(long userId, long modelId, String appId, String entityNumber, String permItemId, boolean checkModel) {
        // 判断当前用户针对当前模型是否是授权主管
        if (checkModel){
            // A user with root permission on the model passes without any entity or item check.
            if(ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)) {
                return true;
            }
        }
        int result;
        if(!checkModel){
            // Without a model, the check runs against the "DIM_NULL" dimension with object 0, so
            // permission is judged independent of any model.
            result = PermissionServiceHelper.checkPermission(userId, "DIM_NULL", 0L, appId, entityNumber, permItemId);
        }else {
            result = PermissionServiceHelper.checkPermission(userId, "epm_model", modelId, appId, entityNumber, permItemId);
        }
        // Only a result of exactly 1 counts as granted; every other value means denied.
        return result == 1;
    }

    
}
