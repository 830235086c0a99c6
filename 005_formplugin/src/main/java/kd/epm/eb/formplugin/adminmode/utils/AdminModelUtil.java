package kd.epm.eb.formplugin.adminmode.utils;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.adminmode.PlanStatusEnum;
import kd.epm.eb.common.enums.adminmode.PurposeTypeEnum;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Admin mode: while a maintenance plan of a model is running, only the managers of the model may
 * work in it; everybody else is stopped with a tip.
 */
public class AdminModelUtil {

    /**
     * Whether a maintenance plan of the model is running.
     */
    public static boolean isAdminMode(Long modelId) {
        if (IDUtils.isNull(modelId)) {
            return false;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("purpose", "=", PurposeTypeEnum.OPERATION.getValue());
        filter.and("status", "=", PlanStatusEnum.EXECUTING.getIndex());
        return QueryServiceHelper.exists("eb_mnt_executeplan", filter.toArray());
    }

    /**
     * Whether the current user is stopped by the admin mode of the model; the tip is shown when
     * so.
     */
    public static boolean checkAdminModeNeedResult(Long modelId, IFormView view) {
        if (!isAdminMode(modelId) || MemberPermHelper.isModelManager(modelId)) {
            return false;
        }
        if (view != null) {
            view.showTipNotification(ResManager.loadKDString("当前体系运维中，暂不可操作。", "AdminModelUtil_0", "epm-eb-formplugin"));
        }
        return true;
    }

    /**
     * Cancels a toolbar click in admin mode, except for the items given.
     */
    public static void checkAdminModeBeforeItemClick(BeforeItemClickEvent evt, Long modelId, IFormView view, Set<String> excludeKeys) {
        if (excludeKeys != null && excludeKeys.contains(evt.getItemKey())) {
            return;
        }
        if (checkAdminModeNeedResult(modelId, view)) {
            evt.setCancel(true);
        }
    }

    public static void checkAdminModeBeforeClick(BeforeClickEvent evt, Long modelId, IFormView view) {
        checkAdminModeBeforeClick(evt, modelId, view, null);
    }

    /**
     * Cancels a click in admin mode, except on the controls given.
     */
    public static void checkAdminModeBeforeClick(BeforeClickEvent evt, Long modelId, IFormView view, Set<String> excludeKeys) {
        if (excludeKeys != null && evt.getSource() instanceof Control
                && excludeKeys.contains(((Control) evt.getSource()).getKey())) {
            return;
        }
        if (checkAdminModeNeedResult(modelId, view)) {
            evt.setCancel(true);
        }
    }
}
