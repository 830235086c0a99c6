/*
 * Confirms that every table named in EasUpgradeConstants.UPGRADE_TABLES has a synced counterpart.
 * It adds one error per missing table rather than stopping at the first. Progress lines collect in
 * a LogStats object, and the finally block writes them whether or not an exception occurs. Any
 * exception ends the loop and is recorded as a single error result that wraps it.
 */
package kd.epm.eb.business.easupgrade.impl.checker.items;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.easupgrade.constant.EasUpgradeConstants;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeContext;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeResult;
import kd.epm.eb.business.easupgrade.face.IRunChecker;
import kd.epm.eb.business.easupgrade.impl.EASUpgradeResult;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.SqlBatchUtils;

import org.jetbrains.annotations.NotNull;

/**
 * EAS表检查器
 * 检查EAS数据同步所需的数据表是否存在
 */
public class EASTableChecker extends AbstractChecker {

    /**
     * 获取EAS表检查器实例
     * @param param 升级参数
     * @param context 升级上下文
     * @return 检查器实例
     */
    public static IRunChecker get(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        return new EASTableChecker(param, context);
    }

    /**
     * 构造函数
     * @param param 升级参数
     * @param context 升级上下文
     */
    protected EASTableChecker(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        super(param, context);
    }

    /**
     * 获取类别信息
     * @return 类别信息
     */
    @Override
    protected String getCategoryInfo() {
        return "checker-table";
    }

    /**
     * 执行EAS表检查
     * @return 检查结果
     */
    @Override
    public List<IEASUpgradeResult> check() {
        // 创建日志对象，记录检查过程
        LogStats stats = new LogStats("budget-update-log : ");
        // The prefix ties these lines to the upgrade log, and each addInfo call adds one line to
        // the summary written in finally.
        stats.addInfo("begin-table-exist.");

        // An exception partway through keeps the errors already added for earlier tables; later
        // tables go unchecked.
        try {
            // 遍历需要检查的表
            for(String _table : EasUpgradeConstants.UPGRADE_TABLES) {
                // 获取同步表名
                String _syncTable = this.getParam().getSyncTableName(_table);
                // 检查表是否存在
                if (!SqlBatchUtils.hasTable(_syncTable)) {
                    // 生成错误信息
                    String msg = ResManager.loadResFormat("数据表检查 - %1 数据表不存在，请检查。", "EASTableChecker_1", "epm-eb-business",
                            _syncTable);
                    // 添加检查结果
                    this.getResults().add(EASUpgradeResult.error(this.getCategoryInfo(), msg));
                }
                // 记录检查日志
                stats.addInfo("check:" + _syncTable);
            }
        } catch(Exception ex) {
            // 处理异常
            log.error("eas-TableChecker-error:", ex);
            // 添加错误结果
            this.getResults().add(EASUpgradeResult.error(this.getCategoryInfo(), ex));
        } finally {
            // 结束检查，记录日志
            stats.addInfo("end-table-exist.");
            // log is not declared here, so it comes from the parent class; the whole summary is
            // written as one info entry.
            log.info(stats.toString());
        }
        // Returns the shared result list, which is empty of this checker's entries when all tables
        // exist.
        return this.getResults();
    }

}
