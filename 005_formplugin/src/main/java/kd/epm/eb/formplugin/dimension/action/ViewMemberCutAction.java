/*
 * Prepares a cut of a view member for a later paste. It first runs the inherited permission check,
 * then refuses root-level members. When both pass, it serializes the whole DimManagerInfo into the
 * page cache under cutViewMemberIds and writes an operation log. Any refusal removes that cache
 * key, so no earlier cut stays in the cache.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 维度管理-剪切视图成员：记下所选视图成员（整个维度信息放在页面缓存 cutViewMemberIds 中），供粘贴使用。
 * 视图根成员不能剪切。
 */
public class ViewMemberCutAction extends MemberPermAction {

    public ViewMemberCutAction(@NotNull IFormView view,
                               @NotNull IFormPlugin plugin,
                               @NotNull IDataModel dataModel,
                               @NotNull IPageCache pageCache,
                               @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        // Level 1 or lower counts as the view root, which cannot be cut.
        if (isBeforeAction() && getDimInfo().getMember().getLevel() <= 1) {
            getView().showTipNotification(ResManager.loadKDString("不可剪切视图根成员。", "ViewMemberCutAction_0", "epm-eb-formplugin"));
            setBeforeAction(false);
        }
        if (!isBeforeAction()) {
            // Removing the key on refusal keeps an earlier cut from staying in the cache.
            getPageCache().remove("cutViewMemberIds");
            return;
        }
        // Stores the full selection, Base64-encoded, rather than just a member id.
        getPageCache().put("cutViewMemberIds", SerializationUtils.serializeToBase64(getDimInfo()));
        String opName = ResManager.loadKDString("视图成员剪切", "ViewMemberCutAction_1", "epm-eb-formplugin");
        String opDescription = ResManager.loadResFormat("维度-%1，剪切视图成员及子成员-(%2)", "ViewMemberCutAction_2",
                "epm-eb-formplugin", getDimInfo().getDimension().getName(),
                getDimInfo().getMember().getName() + '-' + getDimInfo().getMember().getNumber());
        // The log is written in beforeAction, at the moment the cut is recorded; the description
        // combines dimension name, member name and member number.
        writeLog(opName, opDescription);
    }
}
