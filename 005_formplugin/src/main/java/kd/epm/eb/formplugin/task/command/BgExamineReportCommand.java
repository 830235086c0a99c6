/*
 * Shows the saved check results for the report open in a task page. It takes the report process id
 * from the plugin's report plugin, queries the V1 check reports for that id, and opens
 * eb_examine_check_result modally with the id and this command's item key. It stops with a tip
 * when there is no process id or no check report. Only the item key examinereport_inlist sets a
 * close callback, named "examineCheckReport", on formPlugin.
 */
package kd.epm.eb.formplugin.task.command;

import java.util.List;

import com.google.common.collect.Lists;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

/**
 * 勾稽检查报告命令：展示当前报表已保存的勾稽检查结果。
 * examinereport_inlist 从审核错误报表清单进入，结果页关闭时回调 examineCheckReport。
 */
public class BgExamineReportCommand extends BgTaskExecuteCommand {

    private String itemKey;

    /**
     * With no argument, the item key is "examine_report", so no close callback is set.
     */
    public BgExamineReportCommand() {
        this("examine_report");
    }

    public BgExamineReportCommand(String itemKey) {
        this.itemKey = itemKey;
    }

    @Override
    public void doExecute(IBgTaskExecutePlugin formPlugin) {
        AbstractReportPlugin reportPlugin = formPlugin.getReportProcessPlugin();
        // A missing process id is taken as a report that has not been saved yet.
        if (reportPlugin == null || reportPlugin.getProcessId() == null) {
            formView.showTipNotification(ResManager.loadKDString("请先保存当前报表后再进行勾稽检查。",
                    "BgExamineCheckCommand_0", "epm-eb-formplugin"));
            return;
        }
        List<ExamineCheckReportV1> reports = ExamineCheckReportServiceImpl.getInstance()
                .queryCheckReportByReportProcessListV1(Lists.newArrayList(reportPlugin.getProcessId()));
        if (reports == null || reports.isEmpty()) {
            formView.showTipNotification(ResManager.loadKDString("未检测关联的勾稽关系。",
                    "BgExamineCheckCommand_8", "epm-eb-formplugin"));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        // reportIds is a JSON list that always holds this single process id.
        formShowParameter.setCustomParam("reportIds", SerializationUtils.toJsonString(Lists.newArrayList(reportPlugin.getProcessId())));
        formShowParameter.setCustomParam("key", itemKey);
        // The ReportOrTaskPojo JSON in the page cache is passed to the result page only when it is
        // not blank.
        String reportOrTaskPojoJsonString = CacheUtils.get(pageCache, ReportOrTaskPojo.class.getName());
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(reportOrTaskPojoJsonString)) {
            formShowParameter.setCustomParam(ReportOrTaskPojo.class.getName(), reportOrTaskPojoJsonString);
        }
        formShowParameter.setFormId("eb_examine_check_result");
        formShowParameter.setCaption(ResManager.loadKDString("勾稽检查结果", "EbExamineEditPlugin_61", "epm-eb-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setParentPageId(formView.getPageId());
        if ("examinereport_inlist".equals(itemKey)) {
            formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "examineCheckReport"));
        }
        formView.showForm(formShowParameter);
    }
}
