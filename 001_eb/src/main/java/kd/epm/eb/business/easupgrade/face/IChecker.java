/*
 * Default checks shared by any upgrade checker. existTables confirms that each EAS sync table a
 * category needs exists and, if any are missing, appends one error result to the caller's list.
 * canDealCustomPeriod decides from a period row's flags whether a custom period can be upgraded.
 */
package kd.epm.eb.business.easupgrade.face;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.easupgrade.impl.EASUpgradeResult;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public interface IChecker {
    /**
     * 同步数据中数据表是否存在 否则返回错误信息
     *
     * @return 不存在表，就返回false
     */
    default boolean existTables(@NotNull IEASUpgradeParam param, List<IEASUpgradeResult> results,
            String oldDimNumber, String newDimNumber, final String category,
            final String... tables) {
        // With no category or no tables, nothing is checked, no result is added and the method
        // reports false.
        if (category != null && tables != null && tables.length != 0) {
            boolean exist = true;
            // Every table is checked, not just up to the first gap, so a single message lists all
            // missing sync tables.
            Set<String> check = new HashSet<>(tables.length);
            for (String _table : tables) {
                // Each logical name is first turned into its sync table name through the
                // parameter's mapping.
                String syncTable = param.getSyncTableName(_table);
                if (!SqlBatchUtils.hasTable(syncTable)) {
                    check.add(syncTable);
                    exist = false;
                }
            }
            if (!check.isEmpty()) {
                // Missing names are joined with commas; for example, two absent tables A and B
                // give one message naming "A,B".
                String msg = ResManager.loadResFormat("EAS同步数据表（%1）不存在，请检查。",
                        "AbstractEASUpgrade_0", "epm-eb-business",
                        StringUtils.join(check, ','));
                results.add(EASUpgradeResult.error(category, msg, null, oldDimNumber, null,
                        newDimNumber));
            }
            return exist;
        }
        return false;
    }

    /**
     * 自定义期间维度是否可以处理
     * 含旬、周、天的无法处理
     *
     * @return true, 可以解析， false无法解析
     */
    default boolean canDealCustomPeriod(@NotNull Row row) {
        // The row must expose the four boolean flags. The result is true only when all four are
        // false, so a row with any ten-day, week or day flag set cannot be handled.
        if (!row.getBoolean("ftenday") && !row.getBoolean("fyearweek")
           && !row.getBoolean("fmothweek")
           && !row.getBoolean("fday")) {
            return true;
        }
        return false;
    }
}
