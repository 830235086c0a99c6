/*
 * Picks the check for a member operation by dimension. Only the budget period dimension, matched
 * by its number, gets a BgPeriodVerification built from all five arguments. Every other case
 * returns null, so callers must check for null before using the result.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;

/**
 * 按维度给出成员操作的校验：预算期间维度有专门的校验，其它维度没有（返回 null）。
 */
public class VerificationBuild {

    public static IVerification of(DimManagerInfo dimInfo, IAction action, IFormPlugin plugin, IFormView view, IPageCache pageCache) {
        // A missing info object or dimension also gives null rather than an exception.
        if (dimInfo == null || dimInfo.getDimension() == null) {
            return null;
        }
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimInfo.getDimension().getNumber())) {
            return new BgPeriodVerification(dimInfo, action, plugin, view, pageCache);
        }
        return null;
    }
}
