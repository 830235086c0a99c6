/*
 * Completes the sync log of an asynchronous copy. It is the trigger's OnTaskSuccess handler, and
 * it finds the log row through the trigger id in the response.
 */
package kd.epm.eb.business.easupgrade.sync;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.MapUtils;

public class SyncCallBackServiceImpl implements SyncCallBackService {

    @Override
    public void call(Map<String, Object> response) throws Exception {
        Long triggerId = MapUtils.getLong(response, "trigger_id");
        QFilter qFilter = new QFilter("trigger", "=", triggerId);
        // Only the four fields set below are loaded, and the save writes them back to the row
        // matched by trigger.
        DynamicObject log = BusinessDataServiceHelper.loadSingle("eb_eas_table_sync_log", "total,success,fail,endtime", qFilter.toArray());
        // The total, success and fail counts come straight from the response keys total_count,
        // success_count and fail_count; the end time is the server's current time.
        log.set("total", MapUtils.getInteger(response, "total_count"));
        log.set("success", MapUtils.getInteger(response, "success_count"));
        log.set("fail", MapUtils.getInteger(response, "fail_count"));
        log.set("endtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
