/*
 * Static helpers that read model records (epm_model) and their permission entries (epm_modelperm),
 * where each entry names either a user or a user group. They find the models a user may manage by
 * matching entries against the user's id plus all of the user's group ids, optionally narrowed by
 * application type. They also list a model's managers, either as raw entry ids or expanded into
 * concrete users through child groups and group staff. Other helpers map a model to its
 * application type, test report types and resolve dimension numbers to member tree entities. No
 * state is kept between calls; isModelManager builds on getLimitedModelListByUser, and
 * getModelManagerName builds on getManagersByModel.
 */
package kd.epm.eb.common.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 体系服务类
 *
 */
public class ModelServiceHelper {

    /**
     * 根据模型类型获取一个模型信息
     * @param selectFields
     *            查询字段
     * @param reportType
     *            模型类型
     * @return
     */
    public static DynamicObject getOneModelByReportType(String selectFields, String reportType){
        // Null is returned when either argument is empty, so callers must handle null both for bad
        // input and for no matching model; otherwise queryOne returns a single matching row.
        if(!kd.bos.dataentity.utils.StringUtils.isEmpty(selectFields) && !kd.bos.dataentity.utils.StringUtils.isEmpty(reportType)){
            return QueryServiceHelper.queryOne("epm_model", selectFields, new QFilter[]{new QFilter("reporttype","=",reportType)});
        }
        return null;
    }


    /**
     * 根据当前登录用户获取模型权限
     *
     * @return 当前登录用户有管理权限的模型列表
     */
    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application){
        RequestContext.get();
        //获取当前登陆用户所在权限组
        long userId = UserUtils.getUserId();
        Set<Long> modelIds=new HashSet<>();
        // The user's own id is added to the group id set, so one "in" filter matches entries
        // granted directly to the user as well as entries granted to any of the user's groups.
        Set<Long> groupIds = UserUtils.queryAllGroupByUserId(userId);
        groupIds.add(userId);
        QFilter filter = new QFilter("modelpermentry.eusers", "in", groupIds.toArray());

        //添加模型类型过滤
        if (application != null) {
            // Mapping of application to allowed report types: BGM allows only BGMD; BGC and BGBD
            // allow EB, BG or BGMD; BGRP allows BGMD or BG; any other application allows only its
            // own index. A null application adds no report type condition.
            if (ApplicationTypeEnum.BGM.getIndex().equals(application.getIndex())) {
                filter.and(new QFilter("model.reporttype", "=", ApplicationTypeEnum.BGMD.getIndex()));
            } else if (ApplicationTypeEnum.BGC.getIndex().equals(application.getIndex())) {
                // EB, BG and BGMD models all match, each under the user permission condition;
                // the BGBD branch below has the same shape.
                filter.and(new QFilter("model.reporttype", "=", ApplicationTypeEnum.EB.getIndex())
                        .or(new QFilter("model.reporttype", "=", ApplicationTypeEnum.BG.getIndex()))
                        .or(new QFilter("model.reporttype", "=", ApplicationTypeEnum.BGMD.getIndex())));
            } else if(ApplicationTypeEnum.BGRP == application){
                filter.and(new QFilter("model.reporttype", "=", ApplicationTypeEnum.BGMD.getIndex())
                        .or(new QFilter("model.reporttype", "=", ApplicationTypeEnum.BG.getIndex())));
            } else if(ApplicationTypeEnum.BGBD == application){
                filter.and(new QFilter("model.reporttype", "=", ApplicationTypeEnum.EB.getIndex())
                        .or(new QFilter("model.reporttype", "=", ApplicationTypeEnum.BG.getIndex()))
                        .or(new QFilter("model.reporttype", "=", ApplicationTypeEnum.BGMD.getIndex())));

            } else {
                filter.and(new QFilter("model.reporttype", "=", application.getIndex()));
            }
        }

        // Several permission rows can point to the same model, and collecting into a set keeps
        // each model id once.
        QueryServiceHelper.query("epm_modelperm", "model", new QFilter[]{filter}).forEach(p -> modelIds.add(p.getLong("model")));
        return modelIds;
    }

    /**
     * 查询 当前登陆用户 是否 对指定 模型 有管理权
     *
     * @param modelId
     * @return
     */
    public static boolean isModelManager(Long modelId){
        // Passing null removes the report type condition, so manager rights on a model of any type
        // count.
        Set<Long> ids=getLimitedModelListByUser(null);
        return ids.contains(modelId);
    }

    /**
     * 查询用户是否有权限组管理员权限
     *
     * @param userId
     * @param modelId
     * @return
     */
    public static boolean isUserHasRootPermByModel(long userId, Long modelId) {
        // When the system property isGalaxySystem is "true" (case-insensitive), the check is
        // skipped and nobody is treated as a manager.
        if (System.getProperty("isGalaxySystem") != null && System.getProperty("isGalaxySystem").equalsIgnoreCase("true")) {
            return false;
        }
        Set<Long> groupIds = UserUtils.queryAllGroupByUserId(userId);
        groupIds.add(userId);
        QFilter filter1 = new QFilter("model", "=", modelId);
        Map<Object, DynamicObject> modelPermObjs = BusinessDataServiceHelper
                .loadFromCache("epm_modelperm", "modelpermentry.eusers", new QFilter[] { filter1 });
        if (modelPermObjs != null) {
            for (DynamicObject modelPerm : modelPermObjs.values()) {
                DynamicObjectCollection permRow = modelPerm.getDynamicObjectCollection("modelpermentry");
                for (DynamicObject permObj : permRow) {
                    // Matches either the user id itself or any group containing the user, and
                    // stops at the first matching entry of any permission record for the model.
                    if (groupIds.contains(permObj.getLong("eusers_id"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 查询指定模型下的管理员
     * 包含用户组
     * @param modelId
     * @return
     */
    public static Set<Long> getManagerIdByModel(Long modelId) {
        // In galaxy mode an empty set is returned, and Collections.emptySet cannot be modified by
        // callers.
        if (System.getProperty("isGalaxySystem") != null && System.getProperty("isGalaxySystem").equalsIgnoreCase("true")) {
            return Collections.emptySet();
        }
        Set<Long> userAndGroupIds = new HashSet<>(16);
        QFilter filter1 = new QFilter("model", "=", modelId);
        Map<Object, DynamicObject> modelPermObjs = BusinessDataServiceHelper
                .loadFromCache("epm_modelperm", "modelpermentry.eusers", new QFilter[] { filter1 });
        if (modelPermObjs != null) {
            // The ids are collected exactly as stored, mixing user ids and group ids, and groups
            // are not expanded into their members.
            modelPermObjs.values()
                    .forEach(obj -> obj.getDynamicObjectCollection("modelpermentry")
                            .forEach(row -> userAndGroupIds.add(row.getLong("eusers_id"))));
        }
        return userAndGroupIds;
    }

    /**
     * 根据体系id获取类型
     * @param modelId
     * @return
     */
    public static ApplicationTypeEnum getModelApp(long modelId) {
        // Reads reporttype for the model id and converts it with getEnumByIndex, so the result
        // depends on that enum's index mapping.
        QFilter fmodelid = new QFilter("id", "=", modelId);
        QFilter[] filters = {fmodelid};
        DynamicObject dcs = QueryServiceHelper.queryOne("epm_model", "reporttype", filters);
        String reporttype;
        ApplicationTypeEnum app =null;
        if(dcs != null){
            reporttype = dcs.getString("reporttype");
            app= ApplicationTypeEnum.getEnumByIndex(reporttype);
        }else {
            dcs= QueryServiceHelper.queryOne("epm_model", "reporttype", filters);
            reporttype = dcs.getString("reporttype");
            app= ApplicationTypeEnum.getEnumByIndex(reporttype);
        }
        return app;

    }

    /**

     * 根据体系，获取对整体体系具有管理员权限的用户。指定到具体的用户，不包含用户组

     * @param modelId

     * @return

     */
    public static Set<Long> getManagersByModel(Long modelId) {

        // Defaults: groups are expanded into their member users (needRef true), and group ids
        // themselves are left out (needGroup false), giving concrete users only.
        return getManagersByModel(modelId, true, false);

    }

    /**
     * Example: with entries user 5 and group 9, calling with needRef false and needGroup true
     * returns {5, 9}. Calling with needRef true and needGroup false returns 5 plus the staff of
     * group 9 and of its child groups.
     */
    public static Set<Long> getManagersByModel(Long modelId, boolean needRef, boolean needGroup) {

        Set<Long> userIds = new HashSet<>();

        Set<Long> userGroup = new HashSet<>();

        QueryServiceHelper
                .query("epm_modelperm", "modelpermentry.eusers as user,modelpermentry.etype as usertype", new QFilter[] {new QFilter("model", "=", modelId)})
                .forEach(obj -> {
                    // Any entry type other than "bos_user" is treated as a group; only user
                    // entries go straight into userIds.
                    if (!obj.getString("usertype").equals("bos_user")) {
                        userGroup.add(obj.getLong("user"));
                    } else {
                        userIds.add(obj.getLong("user"));
                    }
                });

        if (!userGroup.isEmpty()) {

            if (needRef) {

                // Child groups are merged into userGroup itself, so if needGroup is also true, the
                // child group ids are added to the result too.
                Set<Long> allChildUserGroups = UserUtils.getAllChildUserGroups(userGroup);

                userGroup.addAll(allChildUserGroups);

                QueryServiceHelper.query("bos_usergroupstaff", "user",new QFilter[] { new QFilter("usergroup", "in", userGroup) })

                .forEach(obj -> {
                    Long userId = obj.getLong("user");
                    // A staff row whose user is 0 is skipped, so id 0 never enters the result from
                    // this query.
                    if(!userId.equals(0L)){
                        userIds.add(obj.getLong("user"));
                    }
                });

            }

            if (needGroup) {
                userIds.addAll(userGroup);
            }
        }
        return userIds;
    }

    /**
     *是否是预算组织模型
     * @param modelId
     * @return
     */

    public static boolean isBGMDModel(Long modelId){
        DynamicObject dy = null;
        try {
            // Any exception raised while loading the model or reading reporttype, including a
            // missing record, is replaced by a KDBizException with the localized "model does not
            // exist or is not upgraded" message.
            dy = BusinessDataServiceHelper.loadSingleFromCache(modelId,"epm_model","id,reporttype");
            String reportType = dy.getString("reporttype");
            return reportType.equals(ApplicationTypeEnum.BGMD.getIndex()) ;
        } catch (Exception e){
            throw new KDBizException(ResManager.loadKDString("该体系不存在或未升级","ModelServiceHelper_0", "epm-eb-common", new Object[0]));
        }
    }

    /**
     *是否是旧版EB模型
     * @param modelId
     * @return
     */

    public static boolean isOldEbModel(Long modelId){
        DynamicObject dy = null;
        try {
            // Same lookup and error translation as isBGMDModel, but the check is for the EB report
            // type.
            dy = BusinessDataServiceHelper.loadSingleFromCache(modelId,"epm_model","id,reporttype");
            String reportType = dy.getString("reporttype");
            return reportType.equals(ApplicationTypeEnum.EB.getIndex()) ;
        } catch (Exception e){
            throw new KDBizException(ResManager.loadKDString("该体系不存在或未升级","ModelServiceHelper_0", "epm-eb-common", new Object[0]));
        }
    }

    /**
     * 根据维度编号去取实体树类型
     * @param dimNum
     * @return
     */
    public static String getDimEntityKeyByDImNum(String dimNum){
        String entryKey = null;
        SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(dimNum);
        // Dimension numbers that SysDimensionEnum does not recognise fall back to the user-defined
        // member tree entity; known dimensions use their own member tree model.
        if (dimensionEnum == null) {
            entryKey = "epm_userdefinedmembertree";
        } else {
            entryKey = dimensionEnum.getMemberTreemodel();
        }
        return entryKey;
    }

    public static boolean isEBModel(DynamicObject model){
        // The enum index is the receiver of equals, so a null reporttype gives false instead of
        // throwing.
        return ApplicationTypeEnum.EB.getIndex().equals(model.getString("reporttype"));
    }

    public static boolean isUpgradeInterceptModel(IFormView view) {
        String appId = view.getFormShowParameter().getAppId();
        // True when the form's app id resolves to EB, BG, BGC or BGBD; evaluation stops at the
        // first match.
        return ApplicationTypeEnum.EB == ApplicationTypeEnum.getEnumByNumber(appId, view) ||
                ApplicationTypeEnum.BG == ApplicationTypeEnum.getEnumByNumber(appId, view) ||
                ApplicationTypeEnum.BGC == ApplicationTypeEnum.getEnumByNumber(appId, view) ||
                ApplicationTypeEnum.BGBD == ApplicationTypeEnum.getEnumByNumber(appId, view);
    }

    /**
     * @description 根据体系id获取体系管理员的用户名称
     * @param modelId 体系id
     * @return
     */
    public static Set<String> getModelManagerName(Long modelId) {
        Set<String> nameSet = new HashSet<>(16);
        // Only concrete users are included here, because the one-argument overload expands groups
        // and drops group ids.
        Set<Long> managersByModel = getManagersByModel(modelId);
        // Returning early avoids running an "in" query with an empty id set.
        if (CollectionUtils.isEmpty(managersByModel)) {
            return nameSet;
        }
        // Try-with-resources closes the DataSet even if reading a row fails. Users with the same
        // name produce a single entry in the returned set.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryUser", "bos_user", "name",
                new QFilter[]{new QFilter("id", "in", managersByModel)}, null)) {
            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                nameSet.add(next.getString("name"));
            }
        }
        return nameSet;
    }


}
