/*
 * Adds a member-management permission check to a dimension operation. The check runs only after
 * the base pre-check passes and only when a permission key is set. It asks DimMembPermUtil which
 * members the current user may manage, and blocks the action when the selected member is not among
 * them. The refusal message is kept in result so callers can read it through getResult. The tip is
 * shown only when the page id differs from OPENAPI.
 */
package kd.epm.eb.formplugin.dimension.action;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 需要成员管理权限的维度成员操作：在 BaseOperationAction 的检查之后，若设置了权限项（permKey），
 * 校验当前用户对所选成员有管理权限。没有权限时提示并把结果放在 getResult 中。
 */
public class MemberPermAction extends BaseOperationAction {

    /**
     * Empty until a permission check fails, then holds the localized refusal message; a passing
     * check leaves it unchanged.
     */
    private String result = "";

    public MemberPermAction(@NotNull IFormView view,
                            @NotNull IFormPlugin plugin,
                            @NotNull IDataModel dataModel,
                            @NotNull IPageCache pageCache,
                            @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        // Skips the permission lookup when an earlier check already failed or no permission key is
        // configured.
        if (!isBeforeAction() || StringUtils.isEmpty(getPermKey())) {
            return;
        }
        if (!hasMemberPerm()) {
            result = ResManager.loadResFormat("您没有维度成员“%1”的管理权限。", "MemberPermAction_0", "epm-eb-formplugin",
                    getDimInfo().getMember().getName());
            // A caller on the OPENAPI page gets the message only through getResult, with no tip
            // shown.
            if (!OPENAPI.equals(getView().getPageId())) {
                getView().showTipNotification(result);
            }
            // Clearing the flag matters because subclasses such as MemberUpAction and
            // ViewMemberCutAction test isBeforeAction right after calling this method.
            setBeforeAction(false);
        }
    }

    /**
     * 当前用户对所选成员是否有管理权限：有根权限、维度不控制管理权限时都有权限
     */
    protected boolean hasMemberPerm() {
        DimManagerInfo dimInfo = getDimInfo();
        String dimNumber = dimInfo.getDimension().getNumber();
        if (DimMembPermUtil.isNoManagerPermDim(dimNumber)) {
            return true;
        }
        // A view id that is neither null nor 0 marks the selection as a view member, and that is
        // passed as the virtual flag to the permission lookup.
        boolean isVirtual = dimInfo.getViewId() != null && dimInfo.getViewId() != 0L;
        Set<Long> permMemberIds = DimMembPermUtil.getDimManagerHasPermMembIds(dimInfo.getModelId(), UserUtils.getUserId(),
                dimNumber, isVirtual);
        // null means the user has root permission on the model.
        return permMemberIds == null || permMemberIds.contains(dimInfo.getMemberId());
    }

    @Override
    public String getResult() {
        return result;
    }
}
