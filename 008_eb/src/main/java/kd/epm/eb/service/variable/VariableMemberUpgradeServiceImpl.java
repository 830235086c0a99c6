/*
 * Upgrades period variables: each top-level year variable (grouptype 2) that no row names as its
 * parent is marked periodtype 0 and gets 18 new members under it, two half-years, each with two
 * quarters, each with three months. A first query collects the parent ids already in use, so years
 * that already have members are skipped and a second run changes nothing. The changed years and
 * the new members are saved together in one new transaction, which is rolled back on any failure.
 */
package kd.epm.eb.service.variable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 变量成员升级：年变量（grouptype 为 2）原先只有年一级；变量管理（年变量分组只列 periodtype 为 0 的年变量）、
 * 成员F7、模板按 parentid 读取年变量下的半年、季度、月成员（periodtype 1、2、3），
 * 其编码为年变量编码加期间后缀（如 @BaseY.Q1），取值时按基准年成员加同一后缀（FY2024.Q1）。
 * 没有下级成员的年变量补为 periodtype 0，并生成其下级成员；没有可升级的年变量时返回 hasUpdated。
 */
public class VariableMemberUpgradeServiceImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(VariableMemberUpgradeServiceImpl.class);

    private static final String VARIABLE = "eb_periodvariable";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The upgrade runs in its own transaction; markRollback below undoes the save when
        // anything throws.
        try (TXHandle tx = TX.requiresNew("VariableMemberUpgradeService")) {
            try {
                QFilter yearFilter = new QFilter("grouptype", "=", "2");
                // 已有下级成员的年变量
                Set<String> parentIds = new HashSet<>(16);
                // These are the ids of variables that already have grouptype 2 children; a year
                // found here is not upgraded again.
                for (DynamicObject row : QueryServiceHelper.query(VARIABLE, "parentid", yearFilter.toArray())) {
                    parentIds.add(row.getString("parentid"));
                }
                List<DynamicObject> saves = new ArrayList<>(16);
                int count = 0;
                Object userId = UserUtils.getUserId();
                for (DynamicObject year : BusinessDataServiceHelper.load(VARIABLE,
                        "id,number,name,offset,periodtype,parentid,model,dimension", yearFilter.toArray())) {
                    String parentId = year.getString("parentid");
                    // A row whose parent is neither empty nor "0" is already a half-year, quarter
                    // or month, not a year.
                    boolean topLevel = StringUtils.isEmpty(parentId) || "0".equals(parentId.trim());
                    if (!topLevel || parentIds.contains(String.valueOf(year.getLong("id")))) {
                        continue;
                    }
                    // An empty parentid is normalised to "0" as well.
                    year.set("periodtype", "0");
                    year.set("parentid", "0");
                    saves.add(year);
                    String number = year.getString("number");
                    String name = year.getString("name");
                    // The counters run across both halves: half 1 gets Q1–Q2 and M01–M06, and half
                    // 2 gets Q3–Q4 and M07–M12.
                    int month = 1;
                    int quarter = 1;
                    for (int half = 1; half <= 2; half++) {
                        DynamicObject halfYear = newMember(year, number + ".HF" + half,
                                ResManager.loadResFormat("%1第%2半年", "VariableMemberUpgradeServiceImpl_0", "epm-eb-mservice", name, half),
                                "1", year.getLong("id"), userId);
                        saves.add(halfYear);
                        for (int q = 0; q < 2; q++, quarter++) {
                            DynamicObject quarterVar = newMember(year, number + ".Q" + quarter,
                                    ResManager.loadResFormat("%1第%2季度", "VariableMemberUpgradeServiceImpl_1", "epm-eb-mservice", name, quarter),
                                    "2", halfYear.getLong("id"), userId);
                            saves.add(quarterVar);
                            for (int m = 0; m < 3; m++, month++) {
                                // Months are two digits: month 7 of year number X gives X.M07, and
                                // month 11 gives X.M11.
                                saves.add(newMember(year, number + ".M" + (month < 10 ? "0" + month : String.valueOf(month)),
                                        ResManager.loadResFormat("%1%2月", "VariableMemberUpgradeServiceImpl_2", "epm-eb-mservice", name, month),
                                        "3", quarterVar.getLong("id"), userId));
                            }
                        }
                    }
                    count++;
                }
                // With nothing to upgrade, nothing is saved and the result is a failure with
                // "hasUpdated".
                if (count == 0) {
                    result.setSuccess(false);
                    result.setErrorInfo("hasUpdated");
                    return result;
                }
                SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
                // Upgraded years are in saves too: two years give 2 + 2 × 18 = 38 rows, which are
                // logged as 36 members.
                result.setLog("variable member upgrade, year variables = " + count + ", members = " + (saves.size() - count));
                result.setSuccess(true);
            } catch (Exception ex) {
                // The error info is the exception's message, which may be null.
                tx.markRollback();
                log.error("VariableMemberUpgradeService-error:", ex);
                result.setSuccess(false);
                result.setErrorInfo(ex.getMessage());
            }
        }
        return result;
    }

    /**
     * 年变量的下级成员：与年变量同体系、同维度、同偏移，grouptype 为 2
     */
    private DynamicObject newMember(DynamicObject year, String number, String name, String periodType, long parentId, Object userId) {
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(VARIABLE);
        // The id is generated here, before saving, so getLong("id") gives the parent id for the
        // next level at once.
        member.set("id", GlobalIdUtil.genGlobalLongId());
        member.set("number", number);
        member.set("name", name);
        member.set("model", year.get("model"));
        member.set("dimension", year.get("dimension"));
        member.set("grouptype", "2");
        member.set("periodtype", periodType);
        member.set("offset", year.get("offset"));
        // The parent is stored as the text of the long id, the same form the skip check compares
        // with String.valueOf(year.getLong("id")).
        member.set("parentid", String.valueOf(parentId));
        member.set("createtime", new Date());
        member.set("creater", userId);
        return member;
    }
}
