/*
 * Runs an information action chosen by key; only drillthrough is handled, and any other key does
 * nothing. Drill-through wraps the open report's selector, spread and template model in
 * DrillThroughHelper, reshapes the template, and opens the query analysis form in a new main tab
 * with that template and the default members.
 */
package kd.epm.eb.formplugin.task.command;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.formplugin.template.templateview.DrillThroughHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/**
 * 信息展示命令：按 key 打开当前报表相关的信息页面。
 * drillthrough：以选中单元格为条件打开查询分析（穿透）页面。
 */
public class ShowInfoCommand extends BgTaskExecuteCommand {

    public static final String DRILL_THROUGH = "drillthrough";

    private String key;

    /**
     * Defaults to drill-through.
     */
    public ShowInfoCommand() {
        this(DRILL_THROUGH);
    }

    public ShowInfoCommand(String key) {
        this.key = key;
    }

    /**
     * Keys are compared exactly; any other key ends here without a message.
     */
    @Override
    public void doExecute(IBgTaskExecutePlugin formPlugin) {
        if (DRILL_THROUGH.equals(key)) {
            drillThrough(formPlugin);
        }
    }

    private void drillThrough(IBgTaskExecutePlugin formPlugin) {
        AbstractReportPlugin reportPlugin = formPlugin.getReportProcessPlugin();
        if (reportPlugin == null) {
            formView.showTipNotification(ResManager.loadKDString("请先打开报表。", "SaveCommand_0", "epm-eb-formplugin"));
            return;
        }
        DrillThroughHelper helper = new DrillThroughHelper(reportPlugin.getSpreadSelector(),
                reportPlugin.getSpreadManager(), reportPlugin.getTemplateModel());
        // Runs in this order on the helper's template: initPageDimFilter with this view, then
        // transforRowDimIntoPageDim, then collect, whose result is the model sent below.
        ITemplateModel templateModel = helper.getTemplateModel()
                .initPageDimFilter(formView)
                .transforRowDimIntoPageDim()
                .collect();
        // Passed to the analysis form as "defaultmember".
        Map<String, String> defaultMember = helper.getDefaultMember();

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCaption(ResManager.loadResFormat("查询分析-%1", "DynamicReportProcess_15_repair",
                "epm-eb-formplugin", templateModel.getTemplateBaseInfo().getName()));
        formShowParameter.setFormId("eb_reportanalysis");
        // The template info travels serialized as bytes and the whole model as JSON; the F7
        // mapping, task process id, process id and process type are copied from the report plugin.
        formShowParameter.setCustomParam("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
        formShowParameter.setCustomParam("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
        formShowParameter.setCustomParam("f7_mapping_key", reportPlugin.getPageCache().get("f7_mapping_cache"));
        formShowParameter.setCustomParam("defaultmember", defaultMember);
        formShowParameter.setCustomParam("current_processid", reportPlugin.getTaskProcessId() + "");
        formShowParameter.setCustomParam("processId", reportPlugin.getProcessId() + "");
        formShowParameter.setCustomParam("processType", reportPlugin.getProcessType());
        // Forwarded only when the cached report-or-task context is not blank.
        String reportOrTaskPojoJsonString = CacheUtils.get(pageCache, ReportOrTaskPojo.class.getName());
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(reportOrTaskPojoJsonString)) {
            formShowParameter.setCustomParam(ReportOrTaskPojo.class.getName(), reportOrTaskPojoJsonString);
        }
        formView.showForm(formShowParameter);
    }
}
