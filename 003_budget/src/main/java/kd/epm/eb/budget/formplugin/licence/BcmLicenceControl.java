/*
 * Maps form ids to licence checks. Each static method tests whether the form id is in its own
 * fixed list. If it is, the method asks the platform licence service for a result; otherwise it
 * returns null, so null means the form needs no such check.
 */
package kd.epm.eb.budget.formplugin.licence;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.UserUtils;

public class BcmLicenceControl {
    private static String[] bcmLic = {"eb_report_list","eb_cslreport_list","eb_rptadjustentry_merge","eb_rptadjustentry_offset",
            "eb_report_search","eb_rptadjustquery_list","eb_cwpreport_list","eb_checkrecordlist","eb_rptadjustentry_djust"};
    private static String[] ebLic = {"eb_model","eb_report_list","eb_report_search","bcm_eb_approvebill",
            "eb_templatelist","eb_templatelist_bg"};
    private static String[] ebCHA = {"eb_rulecontrollist"};

    /**
     * For any form in bcmLic, the check always runs against the eb_report_list business object for
     * the current user, not against formId itself. An empty or null appId falls back to the CM
     * application number.
     */
    public static LicenseCheckResult check(String appId, String formId){
        if(Arrays.asList(bcmLic).contains(formId)){
            Long userId = UserUtils.getUserId();
            if(StringUtils.isEmpty(appId)){
                appId = ApplicationTypeEnum.CM.getAppnum();
            }
            return LicenseServiceHelper.checkByAppAndBizObj(appId,"eb_report_list",userId);
        }
        return null;
    }

    /**
     * Unlike check, appId is passed through unchanged, and the business object tested is
     * eb_executeanalyze.
     */
    public static LicenseCheckResult checkEB(String appId, String formId){
        if(Arrays.asList(ebLic).contains(formId)){
            Long userId = UserUtils.getUserId();
            return LicenseServiceHelper.checkByAppAndBizObj(appId,"eb_executeanalyze",userId);
        }
        return null;
    }

    public static LicenseCheckResult checkcharacter(String formId){
        if(Collections.singletonList("eb_rulecontrollist").contains(formId)){
            return LicenseServiceHelper.checkPerformGroup("PRO_BGC");
        }
        return null;
    }

}
