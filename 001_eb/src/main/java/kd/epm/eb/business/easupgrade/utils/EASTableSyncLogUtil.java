/*
 * Records one sync run of a source table as a row of the eb_eas_table_sync_log entity. writeLog
 * creates the row with a newly generated global id, the start time and the current user, saves it
 * and returns the id. The two upLog overloads and updateFailLog reload that row by id and save
 * more fields onto it, so writeLog has to run first.
 */
package kd.epm.eb.business.easupgrade.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.MapUtils;

public class EASTableSyncLogUtil {

    public static long writeLog(Long srcDsId, String table){
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("eb_eas_table_sync_log");
        // The id is generated here rather than left to the save, so the caller gets it back and
        // can pass it to the later upLog or updateFailLog calls.
        long id = GlobalIdUtil.genGlobalLongId();
        log.set("id",id);
        log.set("easdb", srcDsId);
        log.set("srctable", table);
        log.set("starttime", TimeServiceHelper.now());
        log.set("creater", UserUtils.getUserId());
        SaveServiceHelper.save(new DynamicObject[]{log});
        return id;
    }

    public static void upLog(Long id, Long triggerId, String tarTable){
        DynamicObject log = BusinessDataServiceHelper.loadSingle(id,"eb_eas_table_sync_log");
        log.set("trigger", triggerId);
        log.set("targettable", tarTable);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * The MapUtils getters return null for a missing key or a null map, so any count absent from
     * the result map is stored as null.
     */
    public static void upLog(Long id, Map<String,Object> result, String tarTable){
        DynamicObject log = BusinessDataServiceHelper.loadSingle(id,"eb_eas_table_sync_log");
        log.set("trigger", MapUtils.getLong(result,"trigger_id"));
        log.set("targettable", tarTable);
        log.set("total", MapUtils.getInteger(result,"total_count"));
        log.set("success", MapUtils.getInteger(result,"total_count"));
        log.set("fail", MapUtils.getInteger(result,"fail_count"));
        // endtime is written only by this overload, so only a run finished through it gets an end
        // time.
        log.set("endtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    public static void updateFailLog(Long id, String info){
        DynamicObject log = BusinessDataServiceHelper.loadSingle(id,"eb_eas_table_sync_log");
        log.set("info", StringUtils.substring(info,2000));
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
