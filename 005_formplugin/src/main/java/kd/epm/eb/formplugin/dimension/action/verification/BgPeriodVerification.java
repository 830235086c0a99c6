/*
 * Budget-period dimension check. Only edit differs from the base class: editing is rejected with a
 * KDBizException when the model's period user-define parameter
 * (MemberParamsUtils.isPeriodUserDefine) is off. Add, delete, cut, paste and move keep the
 * inherited checks.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;

import org.jetbrains.annotations.NotNull;

/**
 * 预算期间校验
 */
public class BgPeriodVerification extends BaseMemberVerification {


    public BgPeriodVerification(@NotNull DimManagerInfo dimInfo, @NotNull IAction action, IFormPlugin plugin,
                                @NotNull IFormView view, @NotNull IPageCache pageCache) {
        super(dimInfo, action, plugin, view, pageCache);
    }

    /**
     * 编辑校验
     *
     * @return 是否通过
     */
    @Override
    protected boolean verifyEdit() {
        // This throws instead of returning false, so the caller receives the message as an
        // exception, not as a view notification.
        if (!MemberParamsUtils.isPeriodUserDefine(getDimInfo().getModelId())) {
            // 基础设置-参数配置-预算体系中的维度管理中'启用非标财年模式控制'开关已关闭，不允许修改
            throw new KDBizException(ResManager.loadKDString("基础设置-参数配置-预算体系中的维度管理中'启用非标财年模式控制'开关已关闭，不允许修改",
                    "BudgetPeriodStartDateModify_5", "epm-eb-formplugin", new Object[0]));
        }
        return true;
    }


}
