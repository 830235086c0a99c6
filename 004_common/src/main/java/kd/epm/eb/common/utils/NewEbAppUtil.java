/*
 * Decides whether a form, an app or a model belongs to the newer budget application or to the
 * older EB one. Form checks look at a custom show parameter, a fixed set of form keys and a
 * page-cache flag. App checks then fall back to the real or declared parent page. Model checks
 * read the model's reporttype, and a helper loads a model's default record of a given entity by
 * filter.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.ApplicationScenarioEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

public class NewEbAppUtil {
    /**
     * Form ids that always count as new-EB forms, whatever their parameters or cache say.
     */
    public static final Set<String> newEbFormKeys = Sets.newHashSet(
            "eb_ebrptschemelist_nbg",
            "eb_templatelist_nbg",
            "eb_bizrulegrouplist2_nbg",
            "eb_examinelist_nbg",
            "epm_dimensionmanager_nbg"
    );


    /**
     * Key read both as a custom show parameter and as a page-cache entry, where the string "true"
     * marks a new-EB form.
     */
    public static final String newEbFormSign = "newEbForm";

    /**
     * Custom parameter that names the parent page to check, taking precedence over the form's
     * declared parent page id.
     */
    public static final String realParentPageId = "RealParentPageId";

    public static final String specialAppId="app_special";

    //例外处理
    private static final List<String> specialNewEbPage = Arrays.asList("bgm_adjustrule","eb_approvebill",
            "eb_currconvertupdate","bgm_adjustbill","bgm_adjpstbill",
            "eb_approvaltypelist_new","eb_centralrela_setting",
            "eb_bailorg_modify","bgc_recipientmapping","bgc_controlwarnningscheme"
    );


    public static final List<String> allEbPage = Arrays.asList(
            "bgc_controlwarnningscheme",
            "bgc_controlwarnningscheme",
            "bgc_recipientmapping"
    );

    /**
     * 根据传参或缓存中判断是否是新eb表单
     * @param view
     * @return
     */
    public static boolean isNewEbForm(IFormView view) {
        if (view == null) {
            return false;
        }
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String formId = formShowParameter.getFormId();
        String newEb = (String) formShowParameter.getCustomParam(newEbFormSign);
        String cacheSign = view.getPageCache().get(newEbFormSign);
        // Any one of the three signs is enough: the custom parameter set to "true", a form id in
        // newEbFormKeys, or the page-cache flag set to "true".
        return "true".equals(newEb) || newEbFormKeys.contains(formId) || "true".equals(cacheSign);
    }

    /**
     * 根据应用传参和标记判断是否是新eb应用
     * @param view
     * @return
     */
    public static boolean isNewEbApp(IFormView view) {
        boolean result = false;
        if (view != null) {
            String appNum = view.getFormShowParameter().getAppId();
            // Only apps whose number matches EB, BGBD or BGC are checked further, and every other
            // app gives false.
            if (ApplicationTypeEnum.EB.getAppnum().equals(appNum) || ApplicationTypeEnum.BGBD.getAppnum().equals(appNum) || ApplicationTypeEnum.BGC.getAppnum().equals(appNum)) {
                result = isNewEbForm(view);
                if (!result) {
                    String parentPageId = (String) view.getFormShowParameter().getCustomParam(realParentPageId);
                    if (StringUtils.isEmpty(parentPageId)) {
                        parentPageId = view.getFormShowParameter().getParentPageId();
                    }
                    // If the form itself is not marked, the parent view is checked instead. A
                    // parent view that is not found gives false through the null check in
                    // isNewEbForm.
                    IFormView parentView = view.getViewNoPlugin(parentPageId);
                    result = isNewEbForm(parentView);
                }
            }
        }
        return result;
    }

    public static boolean isSpecialBGRPApp(IFormView view){
        // The app_special custom parameter is compared as a string with the BGRP app number. When
        // it is absent the result is false.
        Object specialApp = view.getFormShowParameter().getCustomParam(specialAppId);
        if(specialApp==null){
            return false;
        }
        return ApplicationTypeEnum.BGRP.getAppnum().equals(specialApp.toString());
    }

    public static String getSpecialApp(IFormView view){
        Object specialApp = view.getFormShowParameter().getCustomParam(specialAppId);
        if(specialApp==null){
            return null;
        }
        return specialApp.toString();
    }

    /**
     * 动态获取默认情景模式
     * @param formKey
     * @param modelId
     * @return
     */
    public static DynamicObject getDefaultObj(String formKey,Long modelId){
        return getDefaultObj(formKey,modelId,null,null);
    }

    public static DynamicObject getDefaultObj(String formKey,Long modelId,String specialProperty,QFilter qFilter){
        // The id, number and name columns are always read, and specialProperty is appended as
        // extra comma-separated columns when present.
        StringBuilder selectProperty =new StringBuilder("id,number,name");
        if(StringUtils.isNotEmpty(specialProperty)){
            selectProperty.append(",").append(specialProperty);
        }
        QFilter qf =new QFilter("model","=",modelId);
        if(qFilter!=null){
            qf.and(qFilter);
        }
        // For the application-scenario entity the default is the year-budget scenario, so the
        // match is narrowed by its number.
        if ("eb_applicationscenario".equals(formKey)) {
            qf.and("number","=",ApplicationScenarioEnum.YEARBUDGET.getNumber());
        }
        return BusinessDataServiceHelper
                .loadSingleFromCache(formKey,selectProperty.toString(), new QFilter[]{qf});
    }

    public static boolean isNewEbModel(Long modelId){
        // A model counts as new-EB when its report type is BG, and as old-EB when it is EB.
        return checkAppByModel(modelId,ApplicationTypeEnum.BG);
    }
    public static boolean isOldEbModel(Long modelId){
        return checkAppByModel(modelId,ApplicationTypeEnum.EB);
    }

    /**
     * 判断模型是否属于指定应用
     * @param modelId
     * @return
     */
    public static boolean checkAppByModel(Long modelId,ApplicationTypeEnum application){
        // A null or zero model id gives false without loading anything. So does a model that
        // cannot be found.
        if(modelId==null||modelId==0L){
            return false;
        }
        DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model", "reporttype");
        return modelObj != null && application.getIndex().equals(modelObj.getString("reporttype"));
    }

    public static boolean isNewEbPage(String entityId) {
        // Example: "eb_templatelist_nbg" is new through its suffix, while "eb_approvebill" is new
        // only through the exception list.
        return entityId.endsWith("_nbg") || specialNewEbPage.contains(entityId);
    }
}
