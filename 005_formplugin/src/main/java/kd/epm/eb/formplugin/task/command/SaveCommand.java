/*
 * Saves the data of the report open on the task page, after checking that a report is open and
 * that the task whose id is kept under "current_task" in the page cache is not closed.
 */
package kd.epm.eb.formplugin.task.command;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

/**
 * 保存命令：保存任务执行界面当前打开的报表数据
 */
public class SaveCommand extends BgTaskExecuteCommand {

    @Override
    public void doExecute(IBgTaskExecutePlugin formPlugin) {
        // A closed task is read only.
        if (BgTaskExecuteHelper.isTaskClosed(IDUtils.toLong(pageCache.get("current_task")))) {
            formView.showErrorNotification(ResManager.loadKDString("该任务已禁用，无法进行此操作。",
                    "CommitCommand_3", "epm-eb-formplugin"));
            return;
        }
        AbstractReportPlugin reportPlugin = formPlugin.getReportProcessPlugin();
        if (reportPlugin == null) {
            formView.showTipNotification(ResManager.loadKDString("请先打开报表。", "SaveCommand_0", "epm-eb-formplugin"));
            return;
        }
        // Saving itself is left to the report plugin.
        reportPlugin.saveReportData();
    }
}
