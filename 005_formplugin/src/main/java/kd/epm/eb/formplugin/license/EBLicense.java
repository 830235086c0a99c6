/*
 * Decides, when a budgeting form is about to open, whether the license allows it, and cancels the
 * open with the license message when it does not. ebPreOpen first resolves the real form id, using
 * the bill form behind a generic list page. It then picks a check by app id: checkLicense for the
 * eb, bgm, bgmd and bgrp apps, and checkcharacter for bgc. Both checks return null when no rule
 * covers the form, and a null result lets the form open.
 */
package kd.epm.eb.formplugin.license;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;

public interface EBLicense {

    default LicenseCheckResult checkcharacter(String formId) {
        // Stays null for any form outside the list, which means no restriction.
        LicenseCheckResult re=null;
        List<String> keys = Arrays.asList("eb_versioncontrollist","eb_dimmaterulelist","eb_dimmembermappinglist","eb_billlist",
                "eb_bgcontrolporcesslist","eb_parametercontrolset","eb_centralized_lists","eb_controldimlist","eb_rulecontrollist","eb_adddimmaterule");
        if(keys.contains(formId)){
            String productVersion = LicenseServiceHelper.getProductVersion();
            BigDecimal version = ConvertUtils.toDecimal(productVersion);
            // The check applies only when the product version is above 1.0 and at most 4.0. For
            // example, a version that converts to 3.5 requires the PRO_BGC perform group, while
            // 1.0 or 5.0 leaves the result null.
            if(version.compareTo(new BigDecimal("1.0"))>0&&version.compareTo(new BigDecimal("4.0"))<=0){
                re = LicenseServiceHelper.checkPerformGroup("PRO_BGC");
            }
        }
        return re;
    }

    default LicenseCheckResult checkLicense(String appId,String formId){
        // Stays null unless one of the branches below applies.
        LicenseCheckResult re=null;
        List<String> ebkeys = Arrays.asList("eb_adjustbilllist", "eb_adjpstbilllist", "eb_schemelist", "eb_sharedimensiondatalist", "eb_periodvariable",
                "eb_integration", "eb_integration_out", "eb_dim_membermap", "eb_offsetentry_addnew", "eb_templatelist_bg", "eb_dimensionmanagerlist",
                "eb_model_list","eb_datalocklist","eb_collectionconfiglist","eb_collectionexecutelist","eb_approvebill","bgmd_datalocklist_nbg",
                "eb_examinelist_nbg","eb_integrationlist_nbg","eb_integrationoutlist_nbg","eb_sharedimension_nbg","bgm_adjustrule","eb_adjustbill_nbg",
                "eb_adjpstbill_nbg","eb_adjustbill","eb_adjpstbill","eb_ebdimmembermaplist","bgm_adjustbill","bgm_adjpstbill","eb_executeanalyselist_nbg",
                "eb_versioncopyschemel_nbg","eb_datavalidationlist_nbg","eb_currencyconverlist_nbg","eb_cryconvertlogshow_nbg","eb_ebrptschemelist_nbg",
                "epm_dimensionmanager_nbg","eb_modeltransfer_nbg","eb_templatelist_nbg","eb_bizrulegrouplist2_nbg","epm_variablemanager_nbg","eb_integrationmaplist_nbg",
                "eb_qinganalysisdslist_nbg","eb_rptpreparation_nbg","eb_approvaltypelist_new","eb_centralrela_setting","bgc_controlwarnningscheme","bgc_recipientmapboslist",
                "bgc_controlwarningrule","bgmd_datalockcaselist_nbg");
        // Some ids appear more than once in this list; contains gives the same answer either way.
        List<String> bgmdkeys = Arrays.asList("eb_examinelist", "epm_model","eb_integrationlist", "eb_integrationoutlist", "eb_integration_maplist","eb_dim_membermaplist",
                "eb_sharedimension", "eb_bizrulegrouplist2","eb_modeltransfer","eb_taskhome", "eb_taskdecompose", "eb_examinelist", "eb_periodvariable",
                "eb_broadcaselist", "eb_offsetrule_list","eb_currencyconvertlist","eb_currencyconvertlogshow","eb_templatelist","eb_appscenariolist",
                "eb_businessmodellist","eb_datasetlist","epm_model","epm_dimensionmanager","eb_receiveparameterlist","eb_rollbudget","epm_variablemanager",
                "eb_datasetlist","epm_model","epm_dimensionmanager","bgmd_datalocklist","eb_analyserpttemplatelist","eb_rptschemelist",
                "eb_decompose_scheme","eb_qinganalysisds_list","eb_applytemplatelist","eb_bgapplyhome","eb_fixedvaluelist","eb_decomposescheme","eb_bgdecomposelist",
                "eb_applyschedulequery","eb_centralappplanlist","eb_cenappbilllist","eb_bgrejectbilllist","eb_billrejectconfiglist","eb_centralschemelist",
                "eb_approvaltypelist_new","eb_centralrela_setting","eb_task_transfer","epm_mainsubmodel_list","bgmd_datalockcaselist","bgc_controlwarnningscheme","bgc_recipientmapboslist",
                "bgc_controlwarningrule");
        List<String> bgmkeys = Arrays.asList("eb_taskmonitor_pandect","eb_datauploadscheme","eb_modelupload","bgm_adjpstbilllist","bgm_adjustbilllist",
                "eb_offsetentry","eb_approvebill","eb_executetask","bgm_adjustrule","bgm_adjustbill","bgm_adjpstbill","eb_reportquery_new","eb_analysiscanvaslist",
                "bgm_rptpreparation","eb_mydecompose_task","eb_executeanalyselist","eb_analysereportlist","eb_versioncopyschemelist","eb_datavalidationlist","bgm_targetschemelist");
        List<String> bgrpkeys = Arrays.asList("bgm_adjustbill","bgm_adjpstbill","eb_executeanalyselist");
        // Each list is matched only together with its own app id. eb forms check
        // eb_executeanalyze, bgmd and bgm forms check eb_reportqueryprocess, and bgrp forms check
        // bgm_rptpreparation, each for the current user. A form such as eb_approvebill appears in
        // several lists, so the app id decides which business object is checked.
        if(ebkeys.contains(formId)&&"eb".equals(appId)){
            Long userId = Long.valueOf(RequestContext.getOrCreate().getUserId());
            re = LicenseServiceHelper.checkByAppAndBizObj(appId, "eb_executeanalyze", userId);
        }else if(bgmdkeys.contains(formId)&&"bgmd".equals(appId)){
            Long userId = Long.valueOf(RequestContext.getOrCreate().getUserId());
            re = LicenseServiceHelper.checkByAppAndBizObj(appId, "eb_reportqueryprocess", userId);
        }else if(bgmkeys.contains(formId)&&"bgm".equals(appId)){
            Long userId = Long.valueOf(RequestContext.getOrCreate().getUserId());
            re = LicenseServiceHelper.checkByAppAndBizObj(appId, "eb_reportqueryprocess", userId);
        }else if(bgrpkeys.contains(formId)&& "bgrp".equals(appId)){
            Long userId = Long.valueOf(RequestContext.getOrCreate().getUserId());
            // Unlike the other branches, bgrp passes the id from the cached app metadata rather
            // than the app id string.
            AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
            re = LicenseServiceHelper.checkByAppAndBizObj(appInfo.getId(), "bgm_rptpreparation", userId);
        }
        // This check runs after the branches above and replaces their result, whatever the app id,
        // whenever the version is above 1.0. For example, a version of 2.0 makes eb_rpa_scheme
        // depend only on PRO_BGMRPA.
        if("eb_rpa_scheme".equals(formId)||"eb_rpa_integration_list".equals(formId)){
            String productVersion = LicenseServiceHelper.getProductVersion();
            BigDecimal version = ConvertUtils.toDecimal(productVersion);
            if(version.compareTo(new BigDecimal("1.0"))>0){
                re = LicenseServiceHelper.checkPerformGroup("PRO_BGMRPA");
            }
        }
        return re;
    }



    default void ebPreOpen(PreOpenFormEventArgs e){
        FormShowParameter fs=(FormShowParameter) e.getSource();
        // The hasRight flag is set before any license check, so it stays set even when the open is
        // later cancelled.
        fs.setHasRight(true);
        String formId = fs.getFormId();
        // A generic list page carries the entity in its bill form id, so list opens are checked
        // against the listed bill's form instead of bos_list.
        if(formId.equals("bos_list")){
            ListShowParameter source = (ListShowParameter) e.getSource();
            formId=source.getBillFormId();
        }
        String appId = e.getFormShowParameter().getAppId();
        LicenseCheckResult re=null;
        // For any other app, re stays null and the form opens without a license check.
        if(("eb".equals(appId)||"bgm".equals(appId)||"bgmd".equals(appId)||"bgrp".equals(appId))){
            re = checkLicense(appId,formId);
        }else if("bgc".equals(appId)){
            re = checkcharacter(formId);
        }
        // Only an explicit no-license result cancels the open, and the cancel shows the message
        // from the license service.
        if(re!=null&& !re.getHasLicense()){
            e.setCancel(true);
            e.setCancelMessage(re.getMsg());
        }
    }

}
