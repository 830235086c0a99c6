/*
 * Records the results of an EAS upgrade run, keyed by the upgrade model id. Each upgrade model
 * gets one header record in eb_eas_upgrade_log. Dimension results are appended to that header's
 * "dimuplog" entry collection. Member results are saved as separate eb_eas_mem_upgrade_log records
 * carrying the same upgrade model id. The header must be written with add before addDimLogs,
 * because addDimLogs looks the header up by upgrade model id and appends to it.
 */
package kd.epm.eb.business.easupgrade.impl.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.easupgrade.impl.dao.EASDim;
import kd.epm.eb.business.easupgrade.impl.dao.EASMember;
import kd.epm.eb.business.easupgrade.impl.dao.EasDimUpgradeLog;
import kd.epm.eb.business.easupgrade.impl.dao.EasMemberUpgradeLog;
import kd.epm.eb.business.easupgrade.impl.dao.EasUpgradeLog;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.StringUtils;

public class EasUpgradeLogService {
    /**
     * Holder idiom: the singleton is created when getInstance first touches this class, and JVM
     * class initialization makes that creation happen once.
     */
    private static class InnerClass {
        private static EasUpgradeLogService instance = new EasUpgradeLogService();
    }

    public static EasUpgradeLogService getInstance() {
        return EasUpgradeLogService.InnerClass.instance;
    }


    private EasUpgradeLogService() {
    }

    private static final Log loggger = LogFactory.getLog(EasUpgradeLogService.class);

    /**
     * Reads only the header's id and model reference. For this query the dimension entries and
     * member records are not loaded.
     */
    public DynamicObject get(Long upgradeModelId) {
        QFilter qFilter = new QFilter("upgrademodel", "=", upgradeModelId);
        return QueryServiceHelper.queryOne("eb_eas_upgrade_log", "id, model.id", qFilter.toArray());
    }

    /**
     * The header and the member records both carry an upgrademodel field, so one filter clears
     * both tables for a rerun of the same upgrade model.
     */
    public void delete(Long upgradeModelId) {
        QFilter qFilter = new QFilter("upgrademodel", "=", upgradeModelId);
        DeleteServiceHelper.delete("eb_eas_upgrade_log", qFilter.toArray());
        DeleteServiceHelper.delete("eb_eas_mem_upgrade_log", qFilter.toArray());
    }


    /**
     * Deletes first, so each upgrade model keeps a single header and no member records from an
     * earlier run remain beside it.
     */
    public void add(EasUpgradeLog easUpgradeLog) {
        this.delete(easUpgradeLog.getUpgradeModelId());
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("eb_eas_upgrade_log");
        // A new global id is generated on every add, so a rerun gives the header a different id.
        // Later steps find it by upgrade model id rather than by a stored id.
        log.set("id", GlobalIdUtil.genGlobalLongId());
        log.set("upgrademodel", easUpgradeLog.getUpgradeModelId());
        log.set("model", easUpgradeLog.getModelId());
        log.set("creater", easUpgradeLog.getCreater());
        log.set("createdate", easUpgradeLog.getCreatedate());
        log.set("modelloginfo", StringUtils.substring(easUpgradeLog.getInfo(),2000));
        log.set("status", easUpgradeLog.getStatus());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }


    public void addDimLogs(Long upgradeModelId, List<kd.epm.eb.business.easupgrade.impl.dao.EasDimUpgradeLog> dimUpgradeLogs) {


        QFilter qFilter = new QFilter("upgrademodel", "=", upgradeModelId);
        // add must already have saved a header for this upgrade model; otherwise there is no row
        // whose id can be read here.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_eas_upgrade_log", "id", qFilter.toArray());


        // The full object is loaded, including its existing entries. New dimension rows are
        // appended after them, so calling this twice for one header keeps both batches.
        DynamicObject log = BusinessDataServiceHelper.loadSingle(Long.valueOf(dynamicObject.getLong("id")), "eb_eas_upgrade_log");


        List<DynamicObject> list = new ArrayList<>(dimUpgradeLogs.size());

        DynamicObjectCollection dimLogs = log.getDynamicObjectCollection("dimuplog");
        for (kd.epm.eb.business.easupgrade.impl.dao.EasDimUpgradeLog dimUpgradeLog : dimUpgradeLogs) {
            DynamicObject dimLog = dimLogs.addNew();
            EASDim easDim = dimUpgradeLog.getEasDim();
            // The EAS dimension may be absent, leaving the EAS number null and the EAS name unset.
            // The target dimension, by contrast, is read without a null check.
            dimLog.set("easdimnumber", easDim == null ? null : easDim.getNumber());
            ILocaleString dimName = easDim == null ? null : easDim.getName();
            if (dimName != null) {
                dimLog.set("easdimname", dimName.getLocaleValue());
            }
            Dimension dimension = dimUpgradeLog.getDimension();
            dimLog.set("dimid", dimension.getId());
            dimLog.set("dimnumber", dimension.getNumber());
            dimLog.set("dimname", dimension.getName());
            View view = dimUpgradeLog.getView();
            // The view is optional. Without one, the three view fields stay unset for that entry.
            if (dimUpgradeLog.getView() != null) {
                dimLog.set("viewid", view.getId());
                dimLog.set("viewnumber", view.getNumber());
                dimLog.set("viewname", view.getName());
            }
            dimLog.set("dimloginfo", StringUtils.substring(dimUpgradeLog.getDimLogInfo(),2000));
            dimLog.set("dimstatus", dimUpgradeLog.getStatus());

            if (dimUpgradeLog.getEasunionid() != null) {
                dimLog.set("easunionid", dimUpgradeLog.getEasunionid());
            }
        }
        // Only the header goes into the list. Saving it writes every entry appended above in one
        // call.
        list.add(log);
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
    }

    /**
     * Member results are standalone records, not entries of the header. The EAS dimension number
     * and view number given here are stamped on every record in the batch.
     */
    public void addMemberLogs(Long upgradeModelId, String easdimnumber, String viewNumber, List<EasMemberUpgradeLog> memberUpgradeLogs) {

        List<DynamicObject> list = new ArrayList<>(memberUpgradeLogs.size());

        for (EasMemberUpgradeLog memberUpgradeLog : memberUpgradeLogs) {
            DynamicObject memberLog = BusinessDataServiceHelper.newDynamicObject("eb_eas_mem_upgrade_log");
            memberLog.set("id", GlobalIdUtil.genGlobalLongId());
            memberLog.set("upgrademodel", upgradeModelId);
            memberLog.set("easdimnumber", easdimnumber);
            if (viewNumber != null) {
                memberLog.set("viewnumber", viewNumber);
            }
            if (memberUpgradeLog.getEasunionid() != null) {
                memberLog.set("easunionid", memberUpgradeLog.getEasunionid());
            }
            EASMember easMember = memberUpgradeLog.getEasMember();
            // Both the EAS member and the target member are dereferenced without null checks, so
            // every log passed in must carry both.
            memberLog.set("easmemid", easMember.getMemberId());
            memberLog.set("easmemnumber", easMember.getNumber());
            ILocaleString memberName = easMember.getName();

            if (memberName != null) {
                memberLog.set("easmemname", easMember.getName().getLocaleValue());
            }
            Member member = memberUpgradeLog.getMember();
            memberLog.set("memid", member.getId());
            memberLog.set("memnumber", member.getNumber());
            memberLog.set("memname", member.getName());
            memberLog.set("memloginfo", StringUtils.substring(memberUpgradeLog.getMemLogInfo(),2000));
            memberLog.set("status", memberUpgradeLog.getStatus());
            list.add(memberLog);
        }


        // The whole batch is saved in one call, after the loop has built all records.
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
    }
}
