/*
 * Keeps upgrade records ("eb_easupgrade_record") in step with budget schemes from an EAS source,
 * and moves each record through member and data upgrade states. Callers share one lazily built
 * instance. easModeltoEbModel reads synced scheme tables over the "epm" route and saves a new
 * record for each scheme number that has no record yet. The start and update methods load a record
 * by id, set status, time and user fields, and save it at once. checkVersion syncs the data center
 * table first, then runs the system version checker and throws if it fails.
 */
package kd.epm.eb.business.easupgrade.impl.upgrade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.easupgrade.enums.UpgradeStatus;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeContext;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeResult;
import kd.epm.eb.business.easupgrade.face.IRunChecker;
import kd.epm.eb.business.easupgrade.impl.EASUpgradeParam;
import kd.epm.eb.business.easupgrade.impl.EASUpgradeResult;
import kd.epm.eb.business.easupgrade.impl.checker.items.EASSysVersionChecker;
import kd.epm.eb.business.easupgrade.impl.context.EASUpgradeContext;
import kd.epm.eb.business.easupgrade.sync.BaseDataSyncImpl;
import kd.epm.eb.business.easupgrade.sync.ISync;
import kd.epm.eb.business.easupgrade.utils.EASDimUpgradeUtils;
import kd.epm.eb.business.easupgrade.utils.EASUpgradeUtils;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UserUtils;

public class EasUpgradeService {

    /**
     * Holder idiom: instance is built the first time getInstance reads it, and class
     * initialization makes that creation happen once, even with concurrent callers.
     */
    private static class InnerClass {
        private static EasUpgradeService instance = new EasUpgradeService();
    }

    public static EasUpgradeService getInstance() {
        return InnerClass.instance;
    }

    private EasUpgradeService() {
    }

    private static final Log loggger = LogFactory.getLog(EasUpgradeService.class);

    /**
     * 从EAS系统模型更新到易算系统记录升级的模型列表。
     *
     * @param easDbId
     */
    public void easModeltoEbModel(Long easDbId) {
        // The data center is used twice: to resolve the synced table names and as a filter on
        // existing records.
        String dataCenter = EASUpgradeUtils.getDataCenter(easDbId);

        // 只取方案类型为 68、69 的模型
        String schemeTable = EASDimUpgradeUtils.getSyncTable(easDbId, dataCenter, "T_MBG_BGSCHEME");
        String schemeTypeTable = EASDimUpgradeUtils.getSyncTable(easDbId, dataCenter, "T_MBG_BgSchemeType");
        boolean table1Exist = SqlBatchUtils.hasTable(schemeTable);
        boolean table2Exist = SqlBatchUtils.hasTable(schemeTypeTable);
        // If either synced table is absent, the method returns without error and saves nothing.
        if(!table1Exist || !table2Exist){
            return;
        }
        // The where clause on b.fschemetype keeps only types 68 and 69. Schemes with no matching
        // type row get a null type from the left join, so they are dropped too.
        String sql = "select a.fid, a.fnumber, a.frefcube,a.fname_l1, a.fname_l2, a.fname_l3,a.fdatefrom, a.fdateto, b.fschemetype from "
                + schemeTable +
                " a left join " + schemeTypeTable
                + " b on a.fbgschemetypeid = b.fid where b.fschemetype in (68, 69)";
        DataSet dataSet = DB.queryDataSet("EasModelSyncImpl", DBRoute.of("epm"), sql);
        if(dataSet == null){
            return;
        }
        DataSet copyDataSet = null;
        try {
        Set<String> ids = new HashSet<>(16);
        // A DataSet is read forward once, so a copy is walked to collect the ids. That leaves the
        // original free for the main loop below.
        copyDataSet = dataSet.copy();
        while(copyDataSet.hasNext()){
            Row row = copyDataSet.next();
            ids.add(row.getString("fid"));
        }

        QFilter qFilter = new QFilter("easdb", "=", easDbId);
        qFilter.and(new QFilter("dataCenter", "=", dataCenter));
        // Existing records are looked up by EAS model id within the same source and data center.
        // Only their numbers are kept for the skip test.
        qFilter.and(new QFilter("easmodelid", "in", ids));
        DynamicObjectCollection records = QueryServiceHelper.query("eb_easupgrade_record", "number", qFilter.toArray());
        List<String> existNumbers = records.stream().map(e -> e.getString("number")).collect(Collectors.toList());

        List<DynamicObject> newList = new ArrayList<>(10);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String number = row.getString("fnumber");

            // Rows whose number already has a record are skipped, so a rerun adds only new
            // schemes. For example, if scheme "M01" was recorded before, its row is passed over
            // and no duplicate is saved.
            if (existNumbers.contains(number)) {
                continue;
            }

            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("eb_easupgrade_record");
            dy.set("easmodelid", row.getString("fid"));
            dy.set("refcube", row.getString("frefcube"));
            dy.set("number", number);
            // The display name comes from the locale-specific fname columns (fname_l1 to fname_l3)
            // through getLocaleStr.
            dy.set("name", EASUpgradeUtils.getLocaleStr(row, "fname"));
            dy.set("easdb", easDbId);
            dy.set("datacenter", dataCenter);
            dy.set("modeltype", row.getInteger("fschemetype"));
            dy.set("starttime", row.get("fdatefrom"));
            dy.set("endtime", row.get("fdateto"));
            // A new record starts with both member and data upgrade statuses at NO.
            dy.set("memupstatus", UpgradeStatus.NO.getVal());
            dy.set("dataupstatus", UpgradeStatus.NO.getVal());

            newList.add(dy);
        }
        // All new records are saved in one batch call, and only when at least one was built.
        if (newList.size() > 0) {
            SaveServiceHelper.save(newList.toArray(new DynamicObject[0]));
        }
        } finally {
            // Both sets are closed in finally, so an exception from the record query or the save
            // still releases them.
            if (copyDataSet != null) {
                copyDataSet.close();
            }
            dataSet.close();
        }
    }


    /**
     * 版本检查
     *
     * @param easDbId
     */
    public void checkVersion(Long easDbId) {
        // 先同步数据中心表
        ISync sync = new BaseDataSyncImpl();
        // The data center table is synced before the context is built, and the sync's return value
        // is not read.
        sync.startSync(easDbId, "T_SYS_DATACENTER"); // 不获取返回结果
        IEASUpgradeParam easUpgradeParam = new EASUpgradeParam();
        easUpgradeParam.setUpgradeSourceId(easDbId);
        IEASUpgradeContext easUpgradeContext = EASUpgradeContext.of(easUpgradeParam);

        IRunChecker checker = EASSysVersionChecker.get(easUpgradeParam, easUpgradeContext);
        List<IEASUpgradeResult> check = checker.check();
        // If any check result is not a success, a KDBizException is thrown carrying the combined
        // error text of the results.
        if (!EASUpgradeResult.isSuccess(check))
            throw new KDBizException(EASUpgradeResult.getErrorsInfo(check));
    }

    /**
     * 获取EAS类型的数据源信息
     *
     * @param easDbId
     * @return
     */
    public DynamicObjectCollection getEasDataSources(long easDbId) {
        QFilter qFilter = new QFilter("connection_type", "=", "eas");
        // An id of 0 returns every EAS-type data source; any other value narrows the query to that
        // one id. Only the id column is fetched, newest first.
        if (easDbId != 0) {
            qFilter.and("id", "=", easDbId);
        }
        // 创建时间降序
        return QueryServiceHelper.query("isc_data_source", "id", qFilter.toArray(), "createtime desc");
    }

    /**
     * 更新模型记录的成员升级状态，以及模型id、结束升级的时间
     *
     * @param upgradeModelId
     * @param upgradeStatus
     * @param modelId
     */
    public void upEasModelMemberUpgrade(Long upgradeModelId, UpgradeStatus upgradeStatus, Long modelId) {

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(upgradeModelId, "eb_easupgrade_record");
        // A null status or null modelId leaves that field as stored, so callers can update just
        // one of them.
        if (upgradeStatus != null) {
            dynamicObject.set("memupstatus", upgradeStatus.getVal());
        }
        if (modelId != null) {
            dynamicObject.set("model", modelId);
        }
        // The end time is stamped only for SUCCEED or FAILED; any other status, including null,
        // clears it. For example, passing ING and modelId 5 sets the model and empties the end
        // time.
        if (upgradeStatus == UpgradeStatus.SUCCEED || upgradeStatus == UpgradeStatus.FAILED) {
            dynamicObject.set("endupgradetime", TimeServiceHelper.now());
        } else {
            dynamicObject.set("endupgradetime", null);
        }

        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }


    /**
     * 开始成员升级,  成员升级状态 升级中，数据升级状态 未开始，并记录更新时间
     *
     * @param upgradeModelId
     */
    public void startEasModelMemberUpgrade(Long upgradeModelId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(upgradeModelId, "eb_easupgrade_record");
        // Starting a member upgrade also resets data status to NO. It stamps the start time and
        // current user and clears any earlier end time.
        dynamicObject.set("memupstatus", UpgradeStatus.ING.getVal());
        dynamicObject.set("dataupstatus", UpgradeStatus.NO.getVal());
        dynamicObject.set("upgradetime", TimeServiceHelper.now());
        dynamicObject.set("upgradeer", UserUtils.getUserId());
        dynamicObject.set("endupgradetime", null);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 开始数据升级，数据升级状态 升级中
     *
     * @param upgradeModelId
     */
    public void startEasModelDataUpgrade(Long upgradeModelId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(upgradeModelId, "eb_easupgrade_record");
        // Member status is left untouched; only data status, start time, user and end time change.
        dynamicObject.set("dataupstatus", UpgradeStatus.ING.getVal());
        dynamicObject.set("upgradetime", TimeServiceHelper.now());
        dynamicObject.set("upgradeer", UserUtils.getUserId());
        dynamicObject.set("endupgradetime", null);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }


    /**
     * 更新模型记录的数据升级状态
     *
     * @param upgradeModelId
     * @param upgradeStatus
     */
    public void upEasModelDataUpgradeStatus(Long upgradeModelId, UpgradeStatus upgradeStatus) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(upgradeModelId, "eb_easupgrade_record");
        // upgradeStatus must be non-null, because getVal is called on it directly.
        dynamicObject.set("dataupstatus", upgradeStatus.getVal());
        // End time follows the same rule as the member update: set on SUCCEED or FAILED, cleared
        // otherwise.
        if (upgradeStatus == UpgradeStatus.SUCCEED || upgradeStatus == UpgradeStatus.FAILED) {
            dynamicObject.set("endupgradetime", TimeServiceHelper.now());
        } else {
            dynamicObject.set("endupgradetime", null);
        }
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 更新模型记录的成员升级或者数据升级状态
     * 1：更新memupstatus；2：更新dataupstatus；其他：更新所有
     *
     * @param dynamicObjects
     * @param upgradeStatus
     * @param type
     */
    public void upEasModelStatus(DynamicObject[] dynamicObjects, UpgradeStatus upgradeStatus, int type) {
        // type 1 updates member status only, 2 updates data status only, and any other value (say
        // 3) updates both. Time fields are not touched.
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (type == 1) {
                dynamicObject.set("memupstatus", upgradeStatus.getVal());
            } else if (type == 2) {
                dynamicObject.set("dataupstatus", upgradeStatus.getVal());
            } else {
                dynamicObject.set("memupstatus", upgradeStatus.getVal());
                dynamicObject.set("dataupstatus", upgradeStatus.getVal());
            }
        }
        // The caller's objects are changed in place and saved together in one call.
        SaveServiceHelper.save(dynamicObjects);
    }
}
