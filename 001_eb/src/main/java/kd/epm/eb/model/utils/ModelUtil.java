/*
 * Resolves the application from a form view's app id and turns it into model filters: a
 * report-type filter chosen per application, plus an id-in filter built from getModelIds.
 * getModelIds either returns the models the user manages, or combines those with
 * effective-permission models and role-granted models for the view's entity. The rest of the class
 * sorts models by their cached report type, picks a default model through an ordered fallback, and
 * hides the business model column for EB or BG models.
 */
package kd.epm.eb.model.utils;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.apache.commons.collections.CollectionUtils;

public class ModelUtil {

    /**
     * Reads the app id from the view's show parameter and maps it through
     * ApplicationTypeEnum.getEnumByNumber.
     */
    public static ApplicationTypeEnum queryApp(IFormView view) {
        String appnumber = view.getFormShowParameter().getAppId();
        return ApplicationTypeEnum.getEnumByNumber(appnumber, view);
    }

    /**
     * Keeps the first four characters of the app id: a seven-character id such as "abcdefg"
     * becomes "abcd", and ids of four characters or fewer come back unchanged.
     */
    public static String getOtherAppNum(IFormView view) {
        String appNum = view.getFormShowParameter().getAppId();
        if (appNum.length() > 4) {
            appNum = appNum.substring(0, 4);
        }
        return appNum;
    }

    public static List<QFilter> getModelFilter(IFormView view) {
        return getModelFilter(view, false);
    }

    /**
     * When the parent view is epm_user_assignperm, the result comes from ModelServiceHelper with a
     * null application and onlyManager is ignored. Otherwise an entity id is worked out for the
     * permission lookup.
     */
    public static Set<Long> getModelIds(IFormView view, boolean onlyManager) {

        Set<Long> ids = Sets.newLinkedHashSet();

        if (view.getParentView() != null && "epm_user_assignperm".equals(view.getParentView().getEntityId())) {
            ids = ModelServiceHelper.getLimitedModelListByUser(null);
        } else {
            String source = view.getEntityId();

            // For a ListView whose entity is bos_list, bos_templatetreelist, bos_treelist or
            // bgc_recipientmapboslist, the list's bill form id replaces the view's own entity id.
            if (view instanceof ListView && "bos_list".equals(source)) {
                source = ((ListView) view).getBillFormId();
            } else if (view instanceof ListView
                && "bos_templatetreelist".equals(source)) {
                source = ((ListView) view).getBillFormId();
            } else if (view instanceof ListView && "bos_treelist".equals(source)) {
                source = ((ListView) view).getBillFormId();
            } else if (view instanceof ListView
                && "bgc_recipientmapboslist".equals(source)) {
                source = ((ListView) view).getBillFormId();
            }
            // Permissions for eb_adddimmaterule are looked up under eb_dimmaterulelist.
            if ("eb_adddimmaterule".equals(source)) {
                source = "eb_dimmaterulelist";
            }

            ApplicationTypeEnum application = queryApp(view);

            // The manager branch uses neither source nor application; the models the user manages
            // in every application are returned.
            if (onlyManager) {
                Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser();
                ids.addAll(manageModelIds);
            } else {
                ids.addAll(getModelIdsWithPerm(source, application));
            }
        }

        return ids;
    }

    /**
     * Returns, in insertion order, the union of three sets: effective-permission models for the
     * entity, models the user manages in any application, and models granted through roles with a
     * fixed permission item id. For BGRP, role models are collected under both BGM and BG for each
     * entity that addSpecialEntity returns.
     */
    public static Set<Long> getModelIdsWithPerm(String entityType,
                                                ApplicationTypeEnum application) {

        Set<Long> ids = Sets.newLinkedHashSet();
        Set<Long> effectives = FunPermissionHelper
            .getEffectiveByPermModel(entityType, application);

        Set<Long> perRoleIds;

        Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser();

        Long userId = UserUtils.getUserId();
        if (ApplicationTypeEnum.BGRP == application) {

            List<String> entityList = FunPermissionHelper.addSpecialEntity(entityType);
            perRoleIds = new HashSet<>(16);

            entityList.forEach(e -> {
                perRoleIds.addAll(FunPermissionHelper
                    .getRoleModel(userId, "epm_model", ApplicationTypeEnum.BGM, e,
                        "47150e89000000ac"));
                perRoleIds.addAll(FunPermissionHelper
                    .getRoleModel(userId, "epm_model", ApplicationTypeEnum.BG, e,
                        "47150e89000000ac"));
            });

        } else {
            perRoleIds = FunPermissionHelper
                .getRoleModel(userId, "epm_model", application, entityType, "47150e89000000ac");
        }
        ids.addAll(effectives);
        ids.addAll(manageModelIds);
        ids.addAll(perRoleIds);
        return ids;
    }

    /**
     * Works like getModelIdsWithPerm, but the caller supplies the permission item id for both the
     * effective-permission lookup and the role lookup.
     */
    public static Set<Long> getModelIdsWithPermItem(String entityType,
                                                    ApplicationTypeEnum application, String permItemId) {

        Set<Long> ids = Sets.newLinkedHashSet();
        Set<Long> effectives = FunPermissionHelper
            .getEffectiveByPermItemModel(entityType, application, permItemId);

        Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser();

        Set<Long> perRoleIds = new HashSet<>(16);

        Long userId = UserUtils.getUserId();

        if (ApplicationTypeEnum.BGRP == application) {

            List<String> entityList = FunPermissionHelper.addSpecialEntity(entityType);
            // perRoleIds is reassigned in the else branch, so it is not effectively final and the
            // lambda cannot capture it; this copy points to the same set.
            Set<Long> finalPerRoleIds = perRoleIds;
            entityList.forEach(e -> {
                finalPerRoleIds.addAll(FunPermissionHelper
                    .getRoleModel(userId, "epm_model", ApplicationTypeEnum.BGM, e, permItemId));
                finalPerRoleIds.addAll(FunPermissionHelper
                    .getRoleModel(userId, "epm_model", ApplicationTypeEnum.BG, e, permItemId));
            });

        } else {
            perRoleIds = FunPermissionHelper
                .getRoleModel(userId, "epm_model", application, entityType, permItemId);
        }
        ids.addAll(effectives);
        ids.addAll(manageModelIds);
        ids.addAll(perRoleIds);

        return ids;
    }

    /**
     * Returns two filters that are meant to be applied together: report type for the view's
     * application, and id within getModelIds.
     */
    public static List<QFilter> getModelFilter(IFormView view, boolean onlyManager) {

        QFilter qf = getModelQfilterByApp(view);

        List<QFilter> modelQFilters = new ArrayList<>();
        modelQFilters.add(qf);
        Set<Long> ids = getModelIds(view, onlyManager);

        modelQFilters.add(new QFilter("id", QCP.in, ids));

        return modelQFilters;

    }


    /**
     * Starts from a filter on the application's own index, then the switch overrides it. BGM maps
     * to BGMD; BGC and BGBD accept EB, BGMD or BG; BGRP accepts BGMD or BG. EB, BG and every other
     * application keep a single-index match.
     */
    public static QFilter getModelQfilterByApp(IFormView view) {
        ApplicationTypeEnum application = queryApp(view);
        QFilter qcf = new QFilter("ReportType", QCP.equals, application.getIndex());
        switch (application) {
            case BGM:
                qcf = new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.BGMD.getIndex());
                break;
            case EB:
                qcf = new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.EB.getIndex());
                break;
            case BG:
                qcf = new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.BG.getIndex());
                break;
            case BGC:
                qcf = new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.EB.getIndex())
                    .or("ReportType", QCP.equals, ApplicationTypeEnum.BGMD.getIndex())
                    .or(new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.BG.getIndex()));
                break;
            case BGBD:
                qcf = new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.EB.getIndex())
                    .or("ReportType", QCP.equals, ApplicationTypeEnum.BGMD.getIndex())
                    .or("ReportType", QCP.equals, ApplicationTypeEnum.BG.getIndex());
                break;
            case BGRP:
                qcf = new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.BGMD.getIndex())
                    .or(new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.BG.getIndex()));
                break;
            default:
                break;
        }
        return qcf;
    }

    /***
     * 判断是否是BG模型
     * @param modelId
     * @return BG模型:true,否则false
     */
    public static boolean isBGModel(Long modelId) {

        // A null or zero id is never a BG model; for any other id the report type comes from the
        // model cache, not from a database query.
        if (modelId == null || modelId == 0) {
            return false;
        }
        Model modelobj = ModelCacheContext.getOrCreate(modelId).getModelobj();
        if (modelobj != null) {
            String reportType = modelobj.getReportType();
            return ApplicationTypeEnum.BG.getIndex().equals(reportType);
        }
        return false;

    }

    /**
     * True when the cached report type equals the BG index or the EB index; a missing model object
     * gives false.
     */
    public static boolean isEbOrBgModel(Long modelId) {

        if (modelId == 0) {
            return false;
        }
        Model modelobj = ModelCacheContext.getOrCreate(modelId).getModelobj();
        if (modelobj != null) {
            String reportType = modelobj.getReportType();
            return ApplicationTypeEnum.BG.getIndex().equals(reportType) ||
                    ApplicationTypeEnum.EB.getIndex().equals(reportType);
        }
        return false;

    }

    /**
     * A null or empty list gives false. The loop stops at the first model that is not BG, and a
     * null or zero id in the list counts as not BG.
     */
    public static boolean isAllBGModel(List<Long> modelIds) {
        if (CollectionUtils.isEmpty(modelIds)) {
            return false;
        }
        boolean isAllBGModel = true;
        for (Long modelId : modelIds) {
            boolean bgModel = ModelUtil.isBGModel(modelId);
            if (!bgModel) {
                isAllBGModel = false;
                break;
            }
        }
        return isAllBGModel;
    }

    /***
     * 获取默认的模型Id
     */
    public static Long getDefaultModel(String entityId, ApplicationTypeEnum application) {
        // Returns 0 when no source gives a model. The sources are tried in order: models the user
        // manages for the application, then effective-permission models, then role models with the
        // fixed permission item id, taking the first element of the first non-empty set. The
        // managed set is a HashSet, so which element comes first does not follow insertion order.
        Long modelId = 0L;
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser(application);
        if (modelIds.size() != 0) {
            modelId = modelIds.iterator().next();
        } else {
            modelIds = FunPermissionHelper
                    .getEffectiveByPermModel(entityId, application);
            if (modelIds.size() != 0) {
                modelId = modelIds.iterator().next();
            } else {
                modelIds = FunPermissionHelper
                        .getRoleModel(UserUtils.getUserId(), "epm_model", application,
                                entityId, "47150e89000000ac");
                if (modelIds.size() != 0) {
                    modelId = modelIds.iterator().next();
                }
            }
        }
        return modelId;
    }

    /*
     * 根据当前模型是否为EB模型或为BG模型而隐藏业务模型
     */
    public static void hideBussModelNameByEbOrBgModel(Set<String> colsToHide, Long modelId) {
        // Adds "bussmodel.name" to colsToHide when the cached model reports isModelByEB or is a BG
        // model; a null or zero id leaves the set untouched.
        if (modelId == null || modelId == 0) {
            return;
        }
        boolean modelByEB = ModelCacheContext.getOrCreate(modelId).getModelobj().isModelByEB();
        if (modelByEB || ModelUtil.isBGModel(modelId)) {
            colsToHide.add("bussmodel.name");
        }
    }

    public static Boolean isNewEb() {
        // True when at least one epm_model row has ReportType "6".
        QFilter qFilter = new QFilter("ReportType", QCP.equals, "6");
        return QueryServiceHelper.exists("epm_model", new QFilter[]{qFilter});
    }
}
