/*
 * Checks an application id against fixed sets of application numbers from ApplicationTypeEnum, and
 * every check returns false for null. The sets overlap: any id that isEb, isBGMD or isWF accepts
 * is also accepted by isEpmAppId.
 */
package kd.epm.eb.common.ebcommon.bg;

import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;

public class AppUtil {
    public static boolean isEpmAppId(String appId){

        if (appId == null ){
            return false;
        }

        // Besides the enum numbers, the literal "bg" also counts. The comparison is
        // case-sensitive, so "BG" returns false.
        if (appId.equals(   "bg")
                || appId.equals(ApplicationTypeEnum.EB.getAppnum())
                || appId.equals(ApplicationTypeEnum.BGMD.getAppnum())
                || appId.equals(ApplicationTypeEnum.BGM.getAppnum())
                || appId.equals(ApplicationTypeEnum.BGC.getAppnum())
                || appId.equals(ApplicationTypeEnum.BGBD.getAppnum())
                || appId.equals(ApplicationTypeEnum.WF.getAppnum())
                || appId.equals(ApplicationTypeEnum.WF2.getAppnum())){
            return true;
        }
        return false;
    }

    public static boolean isEb(String appId){
        if (appId == null ){
            return false;
        }

        // WF and WF2 ids count as EB here too, so a workflow id makes both isEb and isWF return
        // true.
        if (appId.equals(ApplicationTypeEnum.EB.getAppnum())
                || appId.equals(ApplicationTypeEnum.WF.getAppnum())
                || appId.equals(ApplicationTypeEnum.WF2.getAppnum())){
            return true;
        }
        return false;
    }

    public static boolean isBGMD(String appId){
        if (appId == null ){
            return false;
        }

        if (appId.equals(ApplicationTypeEnum.BGMD.getAppnum())  ){
            return true;
        }
        return false;
    }

    public static boolean isWF(String appId){
        if (appId == null ){
            return false;
        }

        if (appId.equals(ApplicationTypeEnum.WF.getAppnum())
        || appId.equals(ApplicationTypeEnum.WF2.getAppnum())){
            return true;
        }
        return false;
    }
}
