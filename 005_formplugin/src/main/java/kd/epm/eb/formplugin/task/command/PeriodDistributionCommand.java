/*
 * Collects the dimension members of each selected cell in the report and lets
 * PeriodDistributionUtils filter them and build the page domain. It then fills in the type, model,
 * template and dataset ids and opens the period distribution form as a modal. Unlike the task
 * commands, it takes the report plugin directly and keeps no state apart from the distribution
 * type.
 */
package kd.epm.eb.formplugin.task.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.perioddistribution.domain.PeriodDisPageDomain;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.PeriodDistribution.PeriodDistributionUtils;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * 期间分布命令：把选中单元格（明细期间之上的汇总期间）的数据按平均或比例分布到明细期间。
 * 选中的单元格经 PeriodDistributionUtils 过滤后交给期间分布页面，页面关闭后回调 perioddistribution 刷新报表。
 */
public class PeriodDistributionCommand {

    /**
     * The constant's name is sent as the page domain's type and also chooses the caption.
     */
    public enum TypeEnum {
        /** 平均分布 */
        average,
        /** 比例分布 */
        rate
    }

    private final TypeEnum type;

    /**
     * Defaults to average distribution.
     */
    public PeriodDistributionCommand() {
        this(TypeEnum.average);
    }

    public PeriodDistributionCommand(TypeEnum type) {
        this.type = type;
    }

    public void execute(AbstractReportPlugin reportPlugin) {
        // Range positions are cell addresses that are turned into points; a null list leaves cells
        // empty, so the check below shows the tip.
        List<String> rangePosition = reportPlugin.getSpreadSelector().getRangePosition();
        List<Map<String, String>> cells = new ArrayList<>(16);
        if (rangePosition != null) {
            for (String pointStr : rangePosition) {
                Map<String, String> members = reportPlugin.getAllDimMembNumByCell(ExcelUtils.pos2Point(pointStr));
                // Cells with no member mapping are dropped.
                if (members != null && !members.isEmpty()) {
                    cells.add(members);
                }
            }
        }
        ITemplateModel templateModel = reportPlugin.getTemplateModel();
        Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
        // Both the collected cells and the template's dataset id go into the filter; a null
        // domain, a null cell list or an empty one all end in the tip below.
        PeriodDisPageDomain pageDomain = PeriodDistributionUtils.filterDetailMember(cells, datasetId,
                reportPlugin.getModelCacheHelper());
        if (pageDomain == null || pageDomain.getCells() == null || pageDomain.getCells().isEmpty()) {
            reportPlugin.getView().showTipNotification(ResManager.loadKDString("请选择可以进行期间分布的单元格。",
                    "PeriodDistributionCommand_0", "epm-eb-formplugin"));
            return;
        }
        // Type, ids and dataset are set only after the filter has returned a usable domain.
        pageDomain.setType(type.name());
        pageDomain.setModelId(templateModel.getModelId());
        pageDomain.setTemplateId(templateModel.getTemplateBaseInfo().getId());
        pageDomain.setDataSetId(datasetId);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(BgConstant.EB_PERIODDISTRIBUTION);
        showParameter.setCustomParam("pageDomain", SerializationUtils.toJsonString(pageDomain));
        // The report's process id and process type go along as custom params next to the JSON
        // domain.
        showParameter.setCustomParam("processId", reportPlugin.getProcessId() + "");
        showParameter.setCustomParam("processType", reportPlugin.getProcessType());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(type == TypeEnum.average
                ? ResManager.loadKDString("平均分布", "PeriodDistributionUtils_8", "epm-eb-formplugin")
                : ResManager.loadKDString("比例分布", "PeriodDistributionUtils_9", "epm-eb-formplugin"));
        // The close callback goes to the parent plugin when there is one, otherwise to the report
        // plugin itself, under the action name "perioddistribution".
        IFormPlugin callBackPlugin = reportPlugin.getParentPlugin() != null ? reportPlugin.getParentPlugin() : reportPlugin;
        showParameter.setCloseCallBack(new CloseCallBack(callBackPlugin, "perioddistribution"));
        reportPlugin.getView().showForm(showParameter);
    }
}
