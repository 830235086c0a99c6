/*
 * Keeps the records of upgrade runs in the eb_upgradesrecord entity: a main record holding status,
 * times, operator and the model IDs as JSON, plus one detail row per task. buildMainRecord creates
 * the record in memory with pre-generated IDs, and addNewRecord saves it through toModelObj.
 * updateDetailRecord then changes detail rows by those IDs with direct SQL, and updateMainRecord
 * reloads the main record by its ID. getMainRecord and getMainRecordNew read the newest record
 * through the entity cache and convert it with toRecordPO, so every direct SQL write must clear
 * that cache.
 */
package kd.epm.eb.business.ebupgrades.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.ebupgrades.constants.TaskStatus;
import kd.epm.eb.business.ebupgrades.constants.UpgradeStatus;
import kd.epm.eb.business.ebupgrades.pojo.DetailRecord;
import kd.epm.eb.business.ebupgrades.pojo.MainRecord;
import kd.epm.eb.business.ebupgrades.tasks.TaskGroup;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <pre>
 *
 * 升级任务执行记录 辅助操作类。
 *
 * </pre>
 *
 *
 **/
public class UpgradesRecordHelper {


    /**
     * 升级记录单 标识
     */
    private static final String entitykey = "eb_upgradesrecord";

    /**
     * Positional parameters are status, operation time, time cost, log text and the detail row ID
     * (fentryid), in that order.
     */
    private static final String updateDetailRecordSql = "update t_eb_updetailrecord set ftaskstatus = ?,foptime=? ,ftimecost = ?,floginfo = ? where fentryid = ?";
    /**
     * Same update without the log column, so an existing log is kept when the new log is empty.
     */
    private static final String updateDetailRecordSqlNoLog = "update t_eb_updetailrecord set ftaskstatus = ?,foptime=? ,ftimecost = ? where fentryid = ?";


    /**
     * 新增升级记录主。
     *
     * @param refModelIds 关联的模型ID集合。
     */
    public static MainRecord addNewRecord(List<TaskGroup> taskGroups, List<Long> refModelIds) {
        MainRecord mainRecord = buildMainRecord(taskGroups,refModelIds);
        DynamicObject recordObj = toModelObj(mainRecord);
        SaveServiceHelper.save(new DynamicObject[]{recordObj});
        return mainRecord;
    }


    /**
     * 更新明细记录。
     */
    public static void updateDetailRecord(DetailRecord detailRecord) {

        // requiresNew commits the detail status separately from any transaction the caller has
        // open, so progress stays recorded even if the caller's work rolls back.
        TXHandle tx = TX.requiresNew("updateDetailRecord");

        try {


            //日志为空时不更新日志字段
            if(StringUtils.isEmpty(detailRecord.getLogInfo())){
                DB.execute(BgFormConstant.DBROUTE, updateDetailRecordSqlNoLog,
                        new Object[]{detailRecord.getStatus().getVal(), detailRecord.getOpTime(), detailRecord.getTimeCost(), detailRecord.getId()});
            }else{
                DB.execute(BgFormConstant.DBROUTE, updateDetailRecordSql,
                        new Object[]{detailRecord.getStatus().getVal(),detailRecord.getOpTime(), detailRecord.getTimeCost(), detailRecord.getLogInfo(), detailRecord.getId()});
            }

            // The row was changed by SQL that bypasses the entity cache, so the cache is cleared;
            // otherwise getMainRecord would keep returning the old task status.
            UpgradesTaskUtil.getInstance().clearDataEntityCache(entitykey);
        }catch(Throwable t){
            // Any failure, checked or not, marks this inner transaction for rollback and is
            // rethrown. The finally block closes the handle either way.
            tx.markRollback();
            throw t;
        }finally {
            tx.close();
        }

    }

    /**
     * 更新主表记录。 例如: 状态。
     */
    public static void updateMainRecord(MainRecord mainRecord) {

        // Operator and end time are set on the passed object even when the stored record is not
        // found below.
        mainRecord.setOpUserId(UserUtils.getUserId());
        mainRecord.setEndTime(TimeServiceHelper.now());

        DynamicObject mainObj = BusinessDataServiceHelper.loadSingle(mainRecord.getId(), entitykey);
        if (mainObj != null) {
            // Only status, end time and operator are written; detail rows and model IDs keep their
            // stored values.
            mainObj.set("status", mainRecord.getStatus().getVal());
            mainObj.set("endtime", mainRecord.getEndTime());
            mainObj.set("opuser", mainRecord.getOpUserId());
            SaveServiceHelper.save(new DynamicObject[]{mainObj});
        }

    }


    /**
     * 获取最近的记录对象。
     */
    public static MainRecord getMainRecord() {
        MainRecord result = null;
        // No filter, so this covers all users and models. The first entry of the map, queried by
        // begintime descending, is taken as the latest run.
        Map<Object, DynamicObject> recordObjs = BusinessDataServiceHelper.loadFromCache(entitykey,
                "status,begintime,endtime,opuser,refmodels,detailrecord.taskkey,detailrecord.taskstatus," +
                        "detailrecord.timeCost,detailrecord.opTime", null, "begintime desc");
        if (recordObjs != null && recordObjs.size() > 0) {
            DynamicObject obj = recordObjs.values().iterator().next();
            result = toRecordPO(obj);
        }

        return result;
    }


    /**
     * 获取当前用户最近的记录对象。
     */
    public static MainRecord getMainRecordNew(List<Long> modelIds) {
        MainRecord result = null;
        Long currentUser = UserUtils.getUserId();
        List<QFilter> qFilters = new ArrayList<>(2);
        if (CollectionUtils.isNotEmpty(modelIds)){
            //此处实现不是 in 而是精确匹配
            String modelStr = SerializationUtils.toJsonString(modelIds);
            // The JSON text of the list must match exactly. For example, [1,2] does not match a
            // record stored as [2,1] or [1]. A null or empty list adds no model condition.
            qFilters.add(new QFilter("refmodels","=",modelStr));
        }
        // Records are always limited to the current user, whether or not model IDs are given.
        qFilters.add(new QFilter("opuser","=",currentUser));

        //返回最新的执行记录
        Map<Object, DynamicObject> recordObjs = BusinessDataServiceHelper.loadFromCache(entitykey,
                "status,begintime,endtime,opuser,refmodels,detailrecord.taskkey,detailrecord.taskstatus," +
                        "detailrecord.timeCost,detailrecord.opTime", qFilters.toArray(new QFilter[0]), "begintime desc");
        if (recordObjs != null && recordObjs.size() > 0) {
            DynamicObject obj = recordObjs.values().iterator().next();
            result = toRecordPO(obj);
        }

        return result;
    }


    /**
     * 新增时候, 创建新的记录对象。
     */
    public static MainRecord buildMainRecord(List<TaskGroup> taskGroups, List<Long> refModelIds) {
        MainRecord mainRecord = new MainRecord();
        mainRecord.setId(GlobalIdUtil.genGlobalLongId());
        mainRecord.setBeginTime(TimeServiceHelper.now());
        mainRecord.setOpUserId(UserUtils.getUserId());

        mainRecord.getRefModelIds().addAll(refModelIds);

        taskGroups.forEach(group -> {
            group.getTaskList().forEach(task -> {
                // Each task starts with status NULL, the current time and a time cost of 0. Its ID
                // is generated now, so later detail updates by fentryid can find the row.
                DetailRecord detailRecord = new DetailRecord(mainRecord.getId(),
                        GlobalIdUtil.genGlobalLongId(), task.getTaskKey(),TaskStatus.NULL,TimeServiceHelper.now(),0L);
                // Details are keyed by task key, so a key repeated across groups keeps only the
                // last detail.
                mainRecord.getDetailRecords().put(detailRecord.getTaskKey(), detailRecord);
            });
        });

        return mainRecord;
    }

    /**
     * 对象模型 转 pojo.  通常用于从实体对象转换为java 类。
     */
    public static MainRecord toRecordPO(DynamicObject recordObj) {
        MainRecord mainRecord = new MainRecord();
        mainRecord.setId(recordObj.getLong("id"));
        mainRecord.setBeginTime(recordObj.getDate("begintime"));
        mainRecord.setEndTime(recordObj.getDate("endtime"));
        // opuser is a reference, so its ID is read through opuser.id.
        mainRecord.setOpUserId(recordObj.getLong("opuser.id"));

        String refModelIdStr = recordObj.getString("refmodels");
        List<Long> modelIds = SerializationUtils.fromJsonStringToList(refModelIdStr,Long.class);
        mainRecord.getRefModelIds().addAll(modelIds);

        mainRecord.setStatus(UpgradeStatus.getStatusByVal(recordObj.getInt("status")));
        DynamicObjectCollection detailrecords = recordObj.getDynamicObjectCollection("detailrecord");
        detailrecords.forEach(dRecordObj -> {
            // Log text is not read back, so detail records built here carry no log info.
            DetailRecord detailRecord = new DetailRecord(mainRecord.getId(),
                    dRecordObj.getLong("id"), dRecordObj.getString("taskkey"),
                    TaskStatus.getStatusByVal(dRecordObj.getInt("taskstatus")),
                    dRecordObj.getDate("optime"), dRecordObj.getLong("timecost"));
            mainRecord.getDetailRecords().put(detailRecord.getTaskKey(), detailRecord);
        });

        return mainRecord;
    }

    /**
     * POJO 对象 转为 模型对象。
     */
    public static DynamicObject toModelObj(MainRecord mainRecord) {

        DynamicObject mainObj = BusinessDataServiceHelper.newDynamicObject(entitykey);
        // The pre-generated ID is written explicitly so that the saved row matches the ID used
        // later by updateMainRecord and getMainRecord.
        mainObj.set("id",mainRecord.getId());
        mainObj.set("status", mainRecord.getStatus().getVal());
        mainObj.set("begintime", mainRecord.getBeginTime());
        mainObj.set("endtime", mainRecord.getEndTime());
        mainObj.set("opuser", mainRecord.getOpUserId());
        // Model IDs are stored as a JSON array string, the format that toRecordPO parses and
        // getMainRecordNew matches exactly.
        mainObj.set("refmodels",SerializationUtils.toJsonString(mainRecord.getRefModelIds()));

        DynamicObjectCollection detailrecorda = mainObj.getDynamicObjectCollection("detailrecord");
        mainRecord.getDetailRecords().values().forEach(dRecord -> {
            DynamicObject row = detailrecorda.addNew();
            // Detail row IDs are kept too, because updateDetailRecord addresses rows by these IDs
            // through fentryid.
            row.set("id",dRecord.getId());
            row.set("taskkey", dRecord.getTaskKey());
            row.set("taskstatus", dRecord.getStatus().getVal());
            row.set("optime", dRecord.getOpTime());
            row.set("loginfo", dRecord.getLogInfo());
        });

        return mainObj;
    }
}
