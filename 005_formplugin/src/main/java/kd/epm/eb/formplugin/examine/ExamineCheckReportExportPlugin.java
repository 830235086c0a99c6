/*
 * Writes the check items of the given reports in one model to a single-sheet xlsx workbook and
 * sends it to the user through WriteExcelUtil.downFile. The query returns one result row per check
 * item, each carrying its report's template, organization and period names. Each of those rows
 * becomes one sheet row under a five-column title row.
 */
package kd.epm.eb.formplugin.examine;

import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;

/**
 * Exports check reports (eb_examine_result_report) to one sheet: for every check item of a
 * report a row with the report's template, organization and period, the item and its result.
 */
public class ExamineCheckReportExportPlugin {

    /**
     * The exporter holds no state, so one shared instance serves all callers.
     */
    private static final ExamineCheckReportExportPlugin INSTANCE = new ExamineCheckReportExportPlugin();

    private ExamineCheckReportExportPlugin() {
    }

    public static ExamineCheckReportExportPlugin getInstance() {
        return INSTANCE;
    }

    public void exportDataByReportIdsNew(IFormView view, List<Long> reportIds, Long modelId) {
        // A null or empty id list returns before any query runs, so no file is offered.
        if (reportIds == null || reportIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", reportIds);
        // Reports outside modelId are excluded even when their ids are in the list.
        filter.and("model", "=", modelId);
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_examine_result_report",
                "id,template.name,reportprocess.entity.name,reportprocess.period.name,treeentryentity.name,treeentryentity.value",
                filter.toArray(), "id");

        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet(ResManager.loadKDString("勾稽检查报告", "ExamineCheckReportExportPlugin_0", "epm-eb-formplugin"));
        String[] titles = {
                ResManager.loadKDString("报表", "ExamineCheckReportExportPlugin_1", "epm-eb-formplugin"),
                ResManager.loadKDString("组织", "ExamineCheckReportExportPlugin_2", "epm-eb-formplugin"),
                ResManager.loadKDString("期间", "ExamineCheckReportExportPlugin_3", "epm-eb-formplugin"),
                ResManager.loadKDString("检查项", "ExamineCheckReportExportPlugin_4", "epm-eb-formplugin"),
                ResManager.loadKDString("检查结果", "ExamineCheckReportExportPlugin_5", "epm-eb-formplugin")};
        XSSFRow titleRow = sheet.createRow(0);
        for (int i = 0; i < titles.length; i++) {
            titleRow.createCell(i).setCellValue(titles[i]);
        }
        // Row 0 holds the titles and data starts at row 1. The counter advances only for rows that
        // are written, so skipped items leave no gaps.
        int rowIndex = 1;
        for (DynamicObject row : rows) {
            String item = row.getString("treeentryentity.name");
            // Result rows without a check item name write nothing.
            if (item == null) {
                continue;
            }
            XSSFRow excelRow = sheet.createRow(rowIndex++);
            excelRow.createCell(0).setCellValue(nvl(row.getString("template.name")));
            excelRow.createCell(1).setCellValue(nvl(row.getString("reportprocess.entity.name")));
            excelRow.createCell(2).setCellValue(nvl(row.getString("reportprocess.period.name")));
            excelRow.createCell(3).setCellValue(item);
            excelRow.createCell(4).setCellValue(nvl(row.getString("treeentryentity.value")));
        }
        WriteExcelUtil.downFile(view, workbook,
                ResManager.loadKDString("勾稽检查报告.xlsx", "ExamineCheckReportExportPlugin_6", "epm-eb-formplugin"));
    }

    /**
     * Writes an empty cell instead of null for a missing name or value.
     */
    private static String nvl(String value) {
        return value == null ? "" : value;
    }
}
