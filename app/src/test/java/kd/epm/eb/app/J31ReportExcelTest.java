package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.formplugin.report.excel.mq.consumer.ReportExportConsumer;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

/** J31: exporting the reports passed to the export dialog registers a queued export file for the model's download list. */
class J31ReportExcelTest {

    @Test
    void exportQueuesAFileForDownload() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("EX", "4", new String[][] {{"Entity", "E1"}, {"DataType", "D1"}, {"Version", "V1"}, {"BudgetPeriod", "P1"}});
        DynamicObject template = Models.save("eb_templateentity", "number", "T1", "name", "Cost plan", "model", model);
        // report ids are long ids, as the host makes them
        DynamicObject report = Models.save("eb_reportprocess", "id", 1900000000001L, "template", template, "entity", member("Entity", "E1"), "model", model);
        // the budget period member also under the entity the period field refers to
        Models.save("epm_bperiodmembertree", "id", member("BudgetPeriod", "P1").getPkValue(), "model", model, "number", "P1", "name", "P1");

        FormView view = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8)).openForm("bgm_reportexport",
                "kd.epm.eb.formplugin.report.excel.BgmReportExportDataPlugin", List.of("app:bgm", "param:model=" + model.getPkValue(),
                "param:reportProcessIdSet=[" + report.getPkValue() + "]", "param:dataType=" + member("DataType", "D1").getPkValue(),
                "param:version=" + member("Version", "V1").getPkValue(), "param:period=" + member("BudgetPeriod", "P1").getPkValue(),
                "item:btn_export"));

        DynamicObjectCollection files = QueryServiceHelper.query("eb_exportfilelist", "fileName,status", new QFilter("model", "=", model.getPkValue()).toArray());
        assertEquals(1, files.size(), view.getShown().toString());
        assertEquals("报表导出", files.get(0).getString("fileName"));
        // queued (6), or already taken from the queue by the export running in the background (0), as its record then says
        assertTrue(List.of("6", "0").contains(files.get(0).getString("status")), files.get(0).getString("status"));
        assertTrue(view.getShown().contains("success: 已开始导出，请在导出文件列表中查看进度并下载。"), view.getShown().toString());
    }

    /** J31: the queued export of a fixed template never previewed or published fails, and its record says to preview it first. */
    @Test
    void exportOfATemplateNeverPreviewedFails() {
        Models.reset();
        DynamicObject model = Models.model("EX", "4", new String[][] {{"Entity", "E1"}});
        DynamicObject template = Models.save("eb_templateentity", "number", "T1", "name", "Cost plan", "model", model, "templatetype", "0");
        DynamicObject report = Models.save("eb_reportprocess", "id", 1900000000002L, "template", template, "entity", member("Entity", "E1"), "model", model);
        long modelId = model.getLong("id");
        Long logId = ExportLogService.getInstance().saveExportLog(modelId, "Costs");
        ReportExportDataRequest export = new ReportExportDataRequest(template.getLong("id"), member("Entity", "E1").getLong("id"), 0L,
                report.getLong("id"), 0L, ProcessTypeEnum.REPORT, modelId, false, false, Map.of(), "Costs", "Costs", ReportExportTypeEnum.EXPORT_DATA, true);

        // the queue hands the export to its consumer, which builds a background view of its own to export with
        new ReportExportConsumer(new ReportExportTaskRequest(modelId, logId, List.of(export))).doExport();

        List<String> record = DB.query(null, "select fstatus, ferrormsg from t_eb_exportfilelist where fid = ?", new Object[] {logId},
                rs -> rs.next() ? List.of(rs.getString(1), rs.getString(2)) : List.of());
        assertEquals("2", record.get(0));
        assertTrue(record.get(1).contains("【预览】"), record.get(1));
    }

    private static DynamicObject member(String dimension, String number) {
        String entity = "epm_" + dimension.toLowerCase() + "membertree";
        return BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne(entity, "id", new QFilter("number", "=", number).toArray()).get("id"), entity);
    }
}
