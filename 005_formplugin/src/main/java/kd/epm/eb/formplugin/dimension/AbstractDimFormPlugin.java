/*
 * Base for the dimension management pages. Subclasses supply the current dimension info and map
 * button or callback keys to actions. Every run of an action is logged as one line, with begin and
 * end markers, through LogStats. memberPermCheck lets a page refuse an action that needs a
 * permission key when the user may not manage the selected member. beforeItemClick prepares the
 * data for main and sub system checks before the parent class handles the click.
 */
package kd.epm.eb.formplugin.dimension;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dimension.action.IAction;

/**
 * 维度管理界面的基类：按钮（或确认、关闭回调）对应一个操作（IAction），由 executeAction 执行：
 * 先 beforeAction 检查，再 doAction、afterAction。
 * 回调执行（isCallBack 为 true）时跳过检查，直接执行，用于确认后的删除、粘贴和界面关闭后的处理。
 */
public abstract class AbstractDimFormPlugin extends AbstractFormPlugin {

    /**
     * Receives one info line per executed action, holding its collected stats.
     */
    protected static final Log log = LogFactory.getLog(AbstractDimFormPlugin.class);

    /**
     * 维度管理当前的体系、维度、视图和成员
     */
    protected abstract DimManagerInfo getDimManagerInfo();

    /**
     * 按钮或回调标识对应的操作，没有时为 null
     */
    protected abstract IAction getAction(String actionKey, DimManagerInfo dimInfo);

    public void executeAction(String actionKey) {
        executeAction(actionKey, false);
    }

    public void executeAction(String actionKey, boolean isCallBack) {
        executeAction(actionKey, isCallBack, null);
    }

    /**
     * @param isCallBack 为 true 时不做执行前检查（确认或界面关闭后的执行）
     * @param returnData 回调带回的数据，作为操作参数
     */
    public void executeAction(String actionKey, boolean isCallBack, Object returnData) {
        DimManagerInfo dimInfo = getDimManagerInfo();
        IAction action = getAction(actionKey, dimInfo);
        // An unknown key does nothing and logs nothing.
        if (action == null) {
            return;
        }
        LogStats stats = new LogStats("member-log:");
        stats.addInfo("begin-" + actionKey + ".");
        action.setStats(stats);
        action.setActionKey(actionKey);
        action.setCallBack(isCallBack);
        // Callback data becomes the single action parameter; without it the action's parameters
        // are not set here.
        if (returnData != null) {
            action.setActionParams(new Object[]{returnData});
        }
        try {
            if (!isCallBack) {
                action.beforeAction();
                // Actions that confirm first (isCallBack) stop here and run again from the
                // confirm callback.
                if (!action.isBeforeAction() || action.isCallBack()) {
                    return;
                }
            }
            action.doAction();
            action.afterAction();
        } finally {
            // Runs in finally, so the end marker is logged even when the action throws or returns
            // early after beforeAction.
            stats.addInfo("end-" + actionKey + ".");
            log.info(stats.toString());
        }
    }

    /**
     * 所选成员的管理权限校验：操作需要成员权限（permKey）时，当前用户须对所选成员有管理权限
     *
     * @return 是否可以继续
     */
    public boolean memberPermCheck(String itemKey, DimManagerInfo dimInfo) {
        // Without a dimension, member or member id there is nothing to check, so the action goes
        // on.
        if (dimInfo == null || dimInfo.getDimension() == null || dimInfo.getMember() == null
                || IDUtils.isNull(dimInfo.getMemberId())) {
            return true;
        }
        IAction action = getAction(itemKey, dimInfo);
        // Actions without a permission key need no member permission.
        if (action == null || StringUtils.isEmpty(action.getPermKey())) {
            return true;
        }
        String dimNumber = dimInfo.getDimension().getNumber();
        if (DimMembPermUtil.isNoManagerPermDim(dimNumber)) {
            return true;
        }
        // A set view id means the member is managed within a view, and this is passed as isVirtual
        // when fetching the permitted ids.
        boolean isVirtual = IDUtils.isNotNull(dimInfo.getViewId());
        Set<Long> permMemberIds = DimMembPermUtil.getDimManagerHasPermMembIds(dimInfo.getModelId(), getUserId(), dimNumber, isVirtual);
        // A null id set lets the action go on; otherwise the member must be in the set, or a tip
        // naming the member is shown and false is returned.
        if (permMemberIds == null || permMemberIds.contains(dimInfo.getMemberId())) {
            return true;
        }
        getView().showTipNotification(ResManager.loadResFormat("您没有维度成员“%1”的管理权限。", "MemberPermAction_0",
                "epm-eb-formplugin", dimInfo.getMember().getName()));
        return false;
    }

    /**
     * 按钮点击前，为主子体系的管控校验准备数据（如当前选中的成员）
     */
    public void mainSubReadyForDataBeforeItemClick() {
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The data is prepared before the click is passed on to the parent handler.
        mainSubReadyForDataBeforeItemClick();
        super.beforeItemClick(evt);
    }
}
