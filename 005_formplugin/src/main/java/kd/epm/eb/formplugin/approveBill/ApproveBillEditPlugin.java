/*
 * Reuses the budget module's approve bill edit behaviour unchanged and reports its own runtime
 * class name as the plugin name.
 */
package kd.epm.eb.formplugin.approveBill;

/**
 * 审批单据（eb_approvebill）编辑界面插件：与 kd.epm.eb.budget.formplugin.ebApproveFlow.ApproveBillEditPlugin 为同一界面，
 * 驳回页等以本插件名作为关闭回调的目标。
 */
public class ApproveBillEditPlugin extends kd.epm.eb.budget.formplugin.ebApproveFlow.ApproveBillEditPlugin {

    public String getPluginName() {
        return this.getClass().getName();
    }
}
