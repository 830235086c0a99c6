/*
 * Adds a budget period member exactly like MemberAddNewAction, but first refuses when the model
 * does not have user-defined periods enabled.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 维度管理-新增预算期间成员：只有体系启用了非标财年模式（自定义期间）时才允许手工新增，
 * 其余与新增成员相同。
 */
public class BudgetPeriodAddNewAction extends MemberAddNewAction {

    public BudgetPeriodAddNewAction(@NotNull IFormView view,
                                    @NotNull IFormPlugin plugin,
                                    @NotNull IDataModel dataModel,
                                    @NotNull IPageCache pageCache,
                                    @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        // The refusal is thrown as a KDBizException rather than recorded with setBeforeAction, so
        // it does not come back as a tip. The inherited checks, including the member level limit,
        // run only after this gate passes.
        if (!MemberParamsUtils.isPeriodUserDefine(getDimInfo().getModelId())) {
            throw new KDBizException(ResManager.loadKDString("基础设置-参数配置-预算体系中的维度管理中'启用非标财年模式控制'开关已关闭，不允许修改",
                    "BudgetPeriodStartDateModify_5", "epm-eb-formplugin"));
        }
        super.beforeAction();
    }
}
