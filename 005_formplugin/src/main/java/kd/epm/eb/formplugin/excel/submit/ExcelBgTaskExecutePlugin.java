/*
 * Headless task-execution plugin for submits from Excel. It holds the Excel container and the
 * submit and open parameters given at construction, builds one report plugin wired to that
 * container, and resolves the current report from the open parameters instead of from a form.
 * Without open parameters it falls back to the inherited lookup.
 */
package kd.epm.eb.formplugin.excel.submit;

import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelReportSubMitParams;
import kd.epm.eb.formplugin.excel.report.ExcelFixReportProcess;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;
import kd.epm.eb.formplugin.excel.report.IExcelOpenReportBaseService;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

/**
 * Excel 插件提交时使用的任务执行（eb_executetask）插件：没有界面，
 * 当前报表按 Excel 传来的打开参数加载，spread 操作与提示记录在 ExcelSpreadContainer 中。
 */
public class ExcelBgTaskExecutePlugin extends BgTaskExecutePlugin implements IExcelOpenReportBaseService {

    /**
     * Shared by every report plugin this class creates, so all their spread operations collect in
     * one operation map.
     */
    private final ExcelSpreadContainer excelSpreadContainer;

    private final ExcelReportSubMitParams reportSubmitParams;

    private final ExcelOpenReportParams excelOpenReportParams;

    private AbstractReportPlugin excelReportPlugin;

    public ExcelBgTaskExecutePlugin() {
        // Both parameter sets are null here, so getReportProcessPlugin always takes the inherited
        // path for this constructor.
        this(new ExcelSpreadContainer(), null, null);
    }

    public ExcelBgTaskExecutePlugin(ExcelSpreadContainer spreadContainer, ExcelReportSubMitParams reportSubmitParams,
            ExcelOpenReportParams excelOpenReportParams) {
        this.excelSpreadContainer = spreadContainer;
        this.reportSubmitParams = reportSubmitParams;
        this.excelOpenReportParams = excelOpenReportParams;
    }

    public ExcelReportSubMitParams getReportSubmitParams() {
        return reportSubmitParams;
    }

    /**
     * 报表插件：固定报表为 ExcelFixReportProcess，其它为动态报表，均使用 Excel 的 spread 容器
     */
    @Override
    public AbstractReportPlugin getReportPlugin(ExcelOpenReportParams openReportParams) {
        // Built once and cached, so later calls return the first plugin whatever parameters they
        // pass. A report type equal to the EBFIX number gives ExcelFixReportProcess; anything
        // else, including missing base info, gives a dynamic report.
        if (excelReportPlugin == null) {
            boolean isFixReport = openReportParams != null && openReportParams.getBaseInfo() != null
                    && BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
            AbstractReportPlugin plugin = isFixReport ? new ExcelFixReportProcess(excelSpreadContainer)
                    : new DynamicReportProcess() {
                        {
                            // The initializer block runs after the parent constructor and points
                            // the dynamic report at the shared Excel container.
                            this.spreadContainer = excelSpreadContainer;
                        }
                    };
            // View and parent plugin are set before caching, so the report plugin runs inside this
            // headless form.
            plugin.setView(getView());
            plugin.setParentPlugin(this);
            excelReportPlugin = plugin;
        }
        return excelReportPlugin;
    }

    /**
     * 当前报表：有 Excel 打开参数时按参数加载，否则同界面
     */
    @Override
    public AbstractReportPlugin getReportProcessPlugin() {
        if (excelOpenReportParams == null || excelOpenReportParams.getBaseInfo() == null) {
            return super.getReportProcessPlugin();
        }
        // excelReportPlugin is assigned only in getReportPlugin, so this returns whatever it holds
        // after loadReport runs; once it is set, later calls skip loading.
        if (excelReportPlugin == null) {
            loadReport(excelOpenReportParams);
        }
        return excelReportPlugin;
    }
}
