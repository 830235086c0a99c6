/*
 * Runs checks before forwarding a save to the report-by-scheme plugin. If the page cache holds a
 * current report process id, that process has an approve bill, and the form was opened without an
 * "approveBill" parameter, it returns silently. If the scheme for "current_processid" is closed,
 * it shows an error instead. Otherwise it fires a synthetic "btn_save" item click on the plugin,
 * so the plugin's own save handling does the saving.
 */
package kd.epm.eb.formplugin.reportscheme.command;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.constant.ReportBySchemeConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.spread.utils.ReportHelper;

public class SaveCommand extends ReportBySchemeCommand implements ReportBySchemeConstant {
    @Override
    public void doExecute(IReportBySchemePlugin formPlugin) {
        String rptProcessIdStr = pageCache.get("curReportProcessId");
        if (StringUtils.isNotEmpty(rptProcessIdStr)) {
            // Any nonzero result means an approve bill exists. The save is skipped only when the
            // form also carries no approveBill parameter.
            int existApproveBill = BgTaskExecuteHelper.isExistApproveBill(IDUtils.toLong(rptProcessIdStr));
            String approveBillIdStr = (String) formView.getFormShowParameter().getCustomParam("approveBill");
            if (0 != existApproveBill && kd.epm.eb.common.utils.StringUtils.isEmpty(approveBillIdStr)) {
                return;
            }
        }
        // This check reads the cache key "current_processid", which is not the
        // "curReportProcessId" key used above.
        if (ReportHelper.isRptSchemeClosed(IDUtils.toLong(pageCache.get("current_processid")))) {
            formView.showErrorNotification(
                    ResManager.loadKDString("该方案已禁用，无法进行此操作。", "ReportPreparationListPlugin_41",
                            "epm-eb-formplugin"));
            return;
        }

        // The event source is this command and the item key is "btn_save", so the plugin handles
        // it like a toolbar save click.
        formPlugin.itemClick(new ItemClickEvent(this, "btn_save", ""));
    }
}
