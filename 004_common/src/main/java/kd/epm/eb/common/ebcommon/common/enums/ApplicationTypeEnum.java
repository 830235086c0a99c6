/*
 * Identifies the application a report or form belongs to; each constant holds a localized name, a
 * string index and an application number. Three lookups map an index or number back to a constant
 * and fall back to CM for empty or unknown input. Several predicates group the constants into
 * budget-related families. The mappings are not one-to-one: BG shares the number "eb" with EB, PUB
 * shares "rpt" with RPT, and WF and WF2 share a name.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.utils.NewEbAppUtil;

public enum ApplicationTypeEnum {

    CM(getCM(), "1","cm"),
    RPT(getRPT(), "2","rpt"),
    UNRPT(getUNRPT(), "3","unrpt"),
    EB(getEB(), "4","eb"),
    BG(getEB(), "6","eb"),
    PUB(getPUB(), "5","rpt"),
    IEP(getIEP(), "99","iep"),               // 智能核算

    BGBD(getBGBD(), "9","bgbd"),            // 企业绩效云基础资料
    BGMD(getBGMD(), "7","bgmd"),            // 企业绩效云预算体系
    BGM(getBGM()  , "10","bgm"),            // 企业绩效云全面预算

    BGC(getBGC(), "11","bgc"),              // 企业绩效云预算控制
    WF(getWF(), "13","wftask"),           // 工作流
    WF2(getWF(), "14","wf")             // 工作流
    ;

    public final MultiLangEnumBridge name;

    public final String index;

    public final String appnum;

    ApplicationTypeEnum(MultiLangEnumBridge name, String index, String appnum) {
        this.name = name;
        this.index = index;
        this.appnum = appnum;

    }

    /**
     * Builds a fresh bridge from the index rather than using the stored one. EB and BG (indexes
     * "4" and "6") both read as the EB text, and WF and WF2 as the WF text. Every current index
     * has a case, so the default branch is reached by none of them.
     */
    public String getName() {
        switch (this.index){
            case "1": return getCM().loadKDString();
            case "2": return getRPT().loadKDString();
            case "3": return getUNRPT().loadKDString();
            case "4":
            case "6": return getEB().loadKDString();
            case "5": return getPUB().loadKDString();
            case "99": return getIEP().loadKDString();
            case "9": return getBGBD().loadKDString();
            case "7": return getBGMD().loadKDString();
            case "10": return getBGM().loadKDString();
            case "11": return getBGC().loadKDString();
            case "13":
            case "14":return getWF().loadKDString();
            default: return this.name.loadKDString();
        }
    }

    public String getOIndex() {
        return index;
    }

    public String getAppnum() {
        return appnum;
    }

    /**
     * Same logic as getEnumByIndex. Null or empty input, or an index no constant has, gives CM
     * rather than null, so a caller cannot tell an unknown index from CM's "1".
     */
    public static ApplicationTypeEnum getApplication(String application){


        if(StringUtils.isEmpty(application)){
            return CM;
        }

        ApplicationTypeEnum[] values = ApplicationTypeEnum.values();

        for(final ApplicationTypeEnum value : values){
            if(application.equals(value.index)) {
                return value;
            }
        }

        return CM;

    }


    /**
     * Delegates with a null view; how NewEbAppUtil.isNewEbApp treats that view decides whether
     * "eb" yields BG.
     */
    public static ApplicationTypeEnum getEnumByNumber(String appNum){

        return getEnumByNumber(appNum,null);
    }

    public static ApplicationTypeEnum getEnumByNumber(String appNum, IFormView view){


        if(StringUtils.isEmpty(appNum)){
            return CM;
        }

        // "eb" is the number of both EB and BG. The scan below would always return EB, the one
        // declared first, so BG can only come from this check.
        if (EB.getAppnum().equals(appNum)){
            boolean newEBApp = NewEbAppUtil.isNewEbApp(view);
            if (newEBApp) {
                return BG;
            }
        }

        ApplicationTypeEnum[] values = ApplicationTypeEnum.values();

        for(final ApplicationTypeEnum value : values){
            // For "rpt" the scan stops at RPT, declared before PUB, so PUB is never returned by
            // number.
            if(appNum.equals(value.appnum)) {
                return value;
            }
        }

        // "bg" is no constant's number, so it reaches this point and maps to EB; any other
        // unmatched number falls through to CM.
        if (appNum.equals("bg")){
            return EB;
        }


        return CM;

    }


    public static ApplicationTypeEnum getEnumByIndex(String index){

        if(StringUtils.isEmpty(index)){
            return CM;
        }

        ApplicationTypeEnum[] values = ApplicationTypeEnum.values();

        for(final ApplicationTypeEnum value : values){
            if(index.equals(value.index)) {
                return value;
            }
        }

        return CM;

    }

    /**
     * 判断是费用预算表
     */
    public static boolean isEBOrBGMDOrBGBDOrBGM(String reporttype) {

        // True for the indexes "4", "7", "9", "10", "13" and "14" (EB, BGMD, BGBD, BGM, WF and
        // WF2). BG's "6" gives false, and so does null, since equals is called on each constant's
        // index.
        if(EB.getOIndex().equals(reporttype) || BGMD.getOIndex().equals(reporttype) || BGBD.getOIndex().equals(reporttype)|| BGM.getOIndex().equals(reporttype)|| WF.getOIndex().equals(reporttype)|| WF2.getOIndex().equals(reporttype)){
            return true;
        }
        return false;
    }

    /**
     * True for the numbers "eb", "bgmd", "bgbd", "bgm", "bg", "wftask" and "wf"; because BG also
     * carries "eb", it counts here.
     */
    public static boolean isEBOrBGMDOrBGBDOrBGMByApp(String appnum) {

        if(EB.getAppnum().equals(appnum) || BGMD.getAppnum().equals(appnum) || BGBD.getAppnum().equals(appnum)|| BGM.getAppnum().equals(appnum) || "bg".equals(appnum)|| WF.getAppnum().equals(appnum)|| WF2.getAppnum().equals(appnum)){
            return true;
        }
        return false;
    }

    /**
     * Identity checks, so null gives false; BG is not in this set even though it shares EB's
     * number.
     */
    public static boolean isEBOrBGMDOrBGBDOrBGM(ApplicationTypeEnum app) {

        if(EB == app || BGMD == app || BGBD == app|| BGM == app || WF == app || WF2 == app){
            return true;
        }
        return false;
    }

    /**
     * Narrower than the check above: EB, WF and WF2 give false.
     */
    public static boolean isBGMDOrBGBDOrBGM(ApplicationTypeEnum app) {

        if(BGMD == app || BGBD == app|| BGM == app){
            return true;
        }
        return false;
    }

    /**
     * Counts the two workflow constants as EB as well; BG gives false.
     */
    public static boolean isEB(ApplicationTypeEnum app){

        if(EB == app || WF == app || WF2 == app){
            return true;
        }
        return false;
    }


    private static MultiLangEnumBridge getCM() {
        return new MultiLangEnumBridge("合并报表", "ApplicationTypeEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getRPT() {
        return new MultiLangEnumBridge("个别报表", "ApplicationTypeEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getUNRPT() {
        return new MultiLangEnumBridge("个别报表未完成", "ApplicationTypeEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getEB() {
        return new MultiLangEnumBridge("费用预算", "ApplicationTypeEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPUB() {
        return new MultiLangEnumBridge("个别报表公用", "ApplicationTypeEnum_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getIEP() {
        return new MultiLangEnumBridge("智能核算", "ApplicationTypeEnum_5", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBGBD() {
        return new MultiLangEnumBridge("企业绩效云基础资料", "ApplicationTypeEnum_6", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBGMD() {
        return new MultiLangEnumBridge("企业绩效云预算体系", "ApplicationTypeEnum_7", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBGM() {
        return new MultiLangEnumBridge("企业绩效云全面预算", "ApplicationTypeEnum_8", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBGC() {
        return new MultiLangEnumBridge("企业绩效云预算控制", "ApplicationTypeEnum_9", "epm-eb-common");
    }

    private static MultiLangEnumBridge getWF() {
        return new MultiLangEnumBridge("工作流", "ApplicationTypeEnum_10", "epm-eb-common");
    }
}
