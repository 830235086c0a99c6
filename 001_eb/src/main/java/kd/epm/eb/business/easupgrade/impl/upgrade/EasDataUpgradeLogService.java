/*
 * Persists the progress log of a data upgrade as one header record in eb_eas_data_upgrade_log plus
 * detail rows in eb_eas_data_upgrade_det, all keyed by the upgrade model id. add replaces the
 * header, update patches it in place, addDetailsLogs inserts detail rows, and delete removes both
 * kinds of record. Because add calls delete first, it also wipes any detail rows already written,
 * so add has to run before any update or addDetailsLogs call for that model.
 */
package kd.epm.eb.business.easupgrade.impl.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.easupgrade.impl.dao.EasDataUpgradeDetail;
import kd.epm.eb.business.easupgrade.impl.dao.EasDataUpgradeLog;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.StringUtils;

public class EasDataUpgradeLogService {
    /**
     * Holder idiom: the JVM creates the single instance lazily, once, on the first getInstance
     * call, and class initialization makes that thread-safe.
     */
    private static class InnerClass {
        private static EasDataUpgradeLogService instance = new EasDataUpgradeLogService();
    }

    public static EasDataUpgradeLogService getInstance() {
        return EasDataUpgradeLogService.InnerClass.instance;
    }


    private EasDataUpgradeLogService() {
    }

    private static final Log loggger = LogFactory.getLog(EasDataUpgradeLogService.class);

    /**
     * A single filter on the upgrade model id removes the header and the detail rows together.
     */
    public void delete(Long upgradeModelId) {
        QFilter qFilter = new QFilter("upgrademodel", "=", upgradeModelId);
        DeleteServiceHelper.delete("eb_eas_data_upgrade_log", qFilter.toArray());
        DeleteServiceHelper.delete("eb_eas_data_upgrade_det", qFilter.toArray());
    }


    /**
     * Clears the earlier header and details for the same upgrade model and then inserts a fresh
     * header, so this method never leaves two headers for one model; it returns the new global id.
     */
    public Long add(EasDataUpgradeLog easDataUpgradeLog) {
        this.delete(easDataUpgradeLog.getUpgradeModelId());
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("eb_eas_data_upgrade_log");
        Long id= GlobalIdUtil.genGlobalLongId();
        log.set("id", id);
        log.set("upgrademodel", easDataUpgradeLog.getUpgradeModelId());
        log.set("model", easDataUpgradeLog.getModelId());
        log.set("creater", easDataUpgradeLog.getCreater());
        log.set("createdate", easDataUpgradeLog.getCreatedate());
        // Every info field in this service passes through StringUtils.substring with the same
        // limit of 2000.
        log.set("info", StringUtils.substring(easDataUpgradeLog.getInfo(),2000));
        log.set("status", easDataUpgradeLog.getStatus());
        log.set("successcount", easDataUpgradeLog.getSuccessCount());
        log.set("failcount", easDataUpgradeLog.getFailCount());
        log.set("totalcount", easDataUpgradeLog.getTotalCount());
        log.set("waitcount", easDataUpgradeLog.getWaitCount());
        SaveServiceHelper.save(new DynamicObject[]{log});
        return id;
    }
    /**
     * Patches the header that add created: a null field in the argument means "keep the stored
     * value". Percent can be set only here, because add never writes it.
     */
    public void update(EasDataUpgradeLog easDataUpgradeLog) {
        QFilter qFilter = new QFilter("upgrademodel", "=", easDataUpgradeLog.getUpgradeModelId());
        // Loads only the fields that can be patched below, and saving writes back only this loaded
        // set.
        DynamicObject log =BusinessDataServiceHelper.loadSingle("eb_eas_data_upgrade_log","info,status,successcount,failcount,totalcount,percent,waitcount",qFilter.toArray());
        if(easDataUpgradeLog.getInfo()!=null) {
            log.set("info",StringUtils.substring(easDataUpgradeLog.getInfo(),2000));
        }
        if(easDataUpgradeLog.getStatus()!=null) {
            log.set("status",easDataUpgradeLog.getStatus());
        }
        if(easDataUpgradeLog.getSuccessCount()!=null) {
            log.set("successcount",easDataUpgradeLog.getSuccessCount());
        }
        if(easDataUpgradeLog.getFailCount()!=null) {
            log.set("failcount",easDataUpgradeLog.getFailCount());
        }
        if(easDataUpgradeLog.getTotalCount()!=null) {
            log.set("totalcount",easDataUpgradeLog.getTotalCount());
        }
        if(easDataUpgradeLog.getPercent()!=null) {
            log.set("percent",easDataUpgradeLog.getPercent());
        }
        if(easDataUpgradeLog.getWaitCount()!=null) {
            log.set("waitcount",easDataUpgradeLog.getWaitCount());
        }
        SaveServiceHelper.save(new DynamicObject[]{log});

    }

    /**
     * Each detail becomes a new row with its own global id; existing rows are not touched.
     */
    public void addDetailsLogs(List<EasDataUpgradeDetail> dataUpgradeDetails) {

        List<DynamicObject> list = new ArrayList<>(dataUpgradeDetails.size());
        for (EasDataUpgradeDetail detailLog : dataUpgradeDetails) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("eb_eas_data_upgrade_det");
            log.set("id", GlobalIdUtil.genGlobalLongId());
            log.set("upgrademodel", detailLog.getUpgradeModelId());
            log.set("createdate", detailLog.getCreatedate());
            log.set("info", StringUtils.substring(detailLog.getInfo(),2000));
            log.set("status", detailLog.getStatus());
            log.set("dataJson", detailLog.getDataJson());
            list.add(log);
        }
        // An empty input list skips the save call entirely.
        if(list.size()>0) {
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        }

    }
}
