/*
 * Writes messages to a WatchLogger only when DebugServiceHelper reports debug mode; the mode is
 * checked again on every call.
 */
package kd.epm.eb.ebBusiness.util;

import kd.epm.eb.common.ebcommon.common.log.WatchLogger;
import kd.epm.eb.ebBusiness.serviceHelper.DebugServiceHelper;

public class WatchLoggerUtil {


    public static void debug(WatchLogger log, String msg){
        if (isDebug()){
            log.info(msg);
        }
    }

    /**
     * Same check as debug, but it logs through infoEnd instead of info.
     */
    public static void debugEnd(WatchLogger log, String msg){
        if (isDebug()){
            log.infoEnd(msg);
        }
    }

    private static boolean isDebug(){
        return DebugServiceHelper.isDebugModel();
    }

}
