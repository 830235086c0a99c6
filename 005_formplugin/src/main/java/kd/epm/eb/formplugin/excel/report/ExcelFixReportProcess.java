/*
 * Fixed-report processing for calls from Excel: spread operations go into an ExcelSpreadContainer
 * instead of being rendered, and spread-manager caching is left to the caller.
 */
package kd.epm.eb.formplugin.excel.report;

import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.spread.control.ISpreadContainer;

/**
 * 固定报表在 Excel 插件中的处理：与界面上的 FixReportProcess 相同，
 * spread 操作记录在 ExcelSpreadContainer 的操作集中返回给 Excel。
 */
public class ExcelFixReportProcess extends FixReportProcess {

    public ExcelFixReportProcess() {
    }

    public ExcelFixReportProcess(ISpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
    }

    @Override
    public ISpreadContainer getspreadContainer() {
        // The no-argument constructor leaves the container null, so the first call creates one and
        // every later call returns that same instance.
        if (spreadContainer == null) {
            spreadContainer = new ExcelSpreadContainer();
        }
        return spreadContainer;
    }

    @Override
    public void cacheSpreadManager() {
        // Excel 调用时由调用方缓存
    }
}
