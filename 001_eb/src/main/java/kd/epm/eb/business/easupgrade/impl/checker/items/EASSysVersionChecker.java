/*
 * Checks that the source EAS system is version 8.5 or later by reading the APP row of the synced
 * datacenter table. check() first confirms the synced table exists; if it is missing, it adds one
 * error and returns at once without running the query. Otherwise it reads fmajor and fminor from
 * the first APP row and adds an error unless that row passes. Every result goes into the list from
 * getResults(), and check() returns that same list.
 */
package kd.epm.eb.business.easupgrade.impl.checker.items;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeContext;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeResult;
import kd.epm.eb.business.easupgrade.face.IRunChecker;
import kd.epm.eb.business.easupgrade.impl.EASUpgradeResult;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.SqlBatchUtils;

import org.jetbrains.annotations.NotNull;

/**
 * EAS版本检查器
 * 检查EAS系统版本是否符合要求
 */
public class EASSysVersionChecker extends AbstractChecker {

    /**
     * 获取EAS版本检查器实例
     * @param param 升级参数
     * @param context 升级上下文
     * @return 检查器实例
     */
    public static IRunChecker get(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        // Hands the checker back as IRunChecker, so callers only see the check() contract.
        return new EASSysVersionChecker(param, context);
    }

    /**
     * 构造函数
     * @param param 升级参数
     * @param context 升级上下文
     */
    protected EASSysVersionChecker(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        super(param, context);
    }

    /**
     * 获取类别信息
     * @return 类别信息
     */
    @Override
    protected String getCategoryInfo() {
        // Category tag attached to every result this checker adds.
        return "checker-sys-ver";
    }

    /**
     * 执行EAS版本检查
     * @return 检查结果
     */
    @Override
    public List<IEASUpgradeResult> check() {
        // 1、低版本（8.5以下）不升级
        // 获取EAS数据中心同步表名
        String syncTable = this.getParam().getSyncTableName("T_SYS_DATACENTER");
        // 检查表是否存在
        if (!SqlBatchUtils.hasTable(syncTable)) {
            // 生成错误信息
            String msg = ResManager.loadResFormat("EAS同步数据表（%1）不存在，请检查。", "EASSysVersionChecker_1", "epm-eb-business",
                    "T_SYS_DATACENTER");
            // Without this early return, the version query would run against a table that is not
            // there.
            this.getResults().add(EASUpgradeResult.error(this.getCategoryInfo(), msg));
            return this.getResults();
        }

        // 查询EAS版本信息
        boolean checked = false;
        SqlBuilder sql = new SqlBuilder();
        // Only rows whose ftype is 'APP' count; the synced table name is concatenated directly
        // into the statement.
        sql.append("select fmajor, fminor from ").append(syncTable).append(" where ftype = 'APP'");

        // 读取查询结果，检查版本是否符合要求
        try (DataSet ds = DB.queryDataSet("queryEASDC", BgBaseConstant.epm, sql)) {
            // If the query yields no APP row, checked stays false and the run is reported as an
            // unsupported version; rows after the first are never looked at.
            if (ds != null && ds.hasNext()) {
                Row row = ds.next();
                // 获取EAS主版本号和次版本号
                int  mainVer = row.getInteger("fmajor");
                int minVer = row.getInteger("fminor");
                // 检查版本是否符合要求（主版本8且次版本>=5，或主版本>8）
                if ((mainVer == 8 && minVer >= 5) || mainVer> 8) {
                    checked = true;
                }
            }
        }

        // 如果版本不符合要求，添加错误结果
        if (!checked) {
            // 生成错误信息
            String msg = ResManager.loadKDString("EAS数据升级仅支持8.5及以后版本", "EASSysVersionChecker_0", "epm-eb-business");
            // 添加检查结果
            this.getResults().add(EASUpgradeResult.error(this.getCategoryInfo(), msg));
        }
        // A passing run returns the list with nothing added by this method.
        return this.getResults();
    }
}
