package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.formplugin.report.excel.mq.consumer.ReportExportConsumer;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.PartitionInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;

/** J31: exports of reports to Excel: the file of the export list holds the report's values; an export that cannot be made says why. */
class J31ReportExcelTest {

    /** J31: a value filled into the report of a task, exported from the task page (the org clicked, its report selected), is in
     * the file of the export list, which the user downloads. */
    @Test
    void exportedFileHoldsTheReportsValue(@TempDir Path dir) throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        launcher.runFile(Files.writeString(dir.resolve("model.txt"), String.join("\n",
                "save epm_datasource number=DS,name=DS,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=TK,shownumber=TK,name=TK,reporttype=4,datasource=DS",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save epm_modelperm model=@epm_model:TK,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1",
                dimension("Entity", "epm_entitymembertree", 0, "E1"), dimension("Account", "epm_accountmembertree", 1, "A1"),
                dimension("Metric", "epm_metricmembertree", 2, "Amount") + ",datatype=1", dimension("BudgetPeriod", "epm_bperiodmembertree", 3, "FY2024"),
                dimension("Version", "epm_versionmembertree", 4, "V1"), dimension("DataType", "epm_datatypemembertree", 5, "Budget"),
                "save eb_businessmodel model=@epm_model:TK,number=B1,name=B1",
                "save eb_dataset model=@epm_model:TK,number=D1,name=D1,businessmodel=@eb_businessmodel:B1,entryentity[0].datasetdim=@epm_dimension:Entity,"
                        + "entryentity[1].datasetdim=@epm_dimension:Account,entryentity[2].datasetdim=@epm_dimension:Metric",
                "save eb_dimensionview model=@epm_model:TK,dimension=@epm_dimension:Entity,number=OV,name=Orgs",
                "save eb_viewmember model=@epm_model:TK,dimension=@epm_dimension:Entity,view=OV,memberid=${@epm_entitymembertree:Entity}L,number=Entity,"
                        + "name=Entity,longnumber=Entity,level=1,dseq=0",
                "save eb_viewmember model=@epm_model:TK,dimension=@epm_dimension:Entity,view=OV,memberid=${@epm_entitymembertree:E1}L,number=E1,name=E1,"
                        + "longnumber=Entity!E1,level=2,dseq=1,isleaf=true,parent=Entity",
                "save eb_templatecatalog model=@epm_model:TK,number=root,name=All,parent=0L,longnumber=root,level=1,sequence=0")).toString());
        // the dynamic template T1 of D1, as its designer saves it: A1 down the rows, E1 across the columns, Amount its metric
        launcher.save("eb_templateentity", List.of("model=@epm_model:TK,number=T1,name=Plan,templatecatalog=@eb_templatecatalog:root,dataset=D1,"
                + "templatetype=1,templatestatus=1,dataunit=0,data=" + layout()));
        launcher.runFile(Files.writeString(dir.resolve("task.txt"), String.join("\n",
                "# a package for FY2024 with a task to fill T1, saved by their operations; the task dispatched to E1 for the user; T1's report of E1",
                "op kd.epm.eb.opplugin.task.TaskPackSaveOp save eb_tasklist number=P1,name=Plan,model=TK,year=FY2024,version=V1,datatype=Budget,orgview=OV",
                "op kd.epm.eb.opplugin.task.TaskSaveOp save eb_task number=K1,name=Fill,model=TK,tasklist=P1,begintime=2030-01-01,deadline=2030-12-31,"
                        + "entryentity[0].templatetype=1,entryentity[0].templateid=T1",
                "save eb_taskdecompose_entity task=K1,org=E1,orgview=OV,model=TK,executors=admin",
                "save eb_taskprocess task=K1,org=E1,orgview=OV,templatetype=eb_templateentity,template=T1,tempseq=1,executors=admin,state=0",
                "save eb_reportprocess model=@epm_model:TK,template=T1,entity=E1,period=FY2024,version=V1,datatype=Budget,status=0",
                "# my tasks: the task of E1 clicked in the tree, its report opened from the list and checked",
                "form eb_executetask kd.epm.eb.formplugin.task.BgTaskExecutePlugin node:tasktree=${@epm_entitymembertree:E1}_${@eb_task:K1}_3 "
                        + "link:ls_reportname=0",
                "# 42 typed into the report's cell of A1 and E1 and saved; the org clicked, its report selected and exported",
                "on eb_executetask spread:updateCellValue={\"values\":[{\"r\":1,\"c\":1,\"v\":42}]} item:save",
                "form eb_executetask kd.epm.eb.formplugin.task.BgTaskExecutePlugin node:tasktree=${@eb_tasklist:P1}_${@epm_entitymembertree:E1}_2 "
                        + "select:entryentity=0 item:btn_export_data",
                "form bgm_reportexport kd.epm.eb.formplugin.report.excel.BgmReportExportDataPlugin app:bgm item:btn_export")).toString());

        // the export runs in the background; its file in the export list, downloaded from the address the list shows
        DynamicObject file = null;
        for (int i = 0; i < 100 && (file == null || !"1".equals(file.getString("status"))); i++) {
            Thread.sleep(200);
            file = QueryServiceHelper.queryOne("eb_exportfilelist", "status,errormsg,url", null);
        }
        String shown = out.toString(StandardCharsets.UTF_8);
        assertEquals("1", file.getString("status"), file.getString("errormsg") + shown);
        try (Workbook workbook = WorkbookFactory.create(((TempFileCache) CacheFactory.getCommonCacheFactory().getTempFileCache())
                .getInputStream(file.getString("url")))) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals(List.of("A1", "42.0"), List.of(sheet.getRow(1).getCell(0).toString(), sheet.getRow(1).getCell(1).toString()), shown);
        }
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
    private static String dimension(String number, String memberEntity, int seq, String member) {
        String dim = "@epm_dimension:" + number;
        return "save epm_dimension model=@epm_model:TK,number=" + number + ",name=" + number + ",shortnumber=" + number + ",membermodel=" + memberEntity
                + ",dseq=" + seq + ",issysdimension=true\n"
                + "save " + memberEntity + " model=@epm_model:TK,dimension=" + dim + ",number=" + number + ",name=" + number + ",longnumber=" + number
                + ",level=1\n"
                + "save " + memberEntity + " model=@epm_model:TK,dimension=" + dim + ",parent=@" + memberEntity + ":" + number + ",number=" + member
                + ",name=" + member + ",longnumber=" + number + "!" + member + ",level=2,isleaf=true";
    }

    /** A dynamic template's layout: A1 down the rows, E1 across the columns, Amount its metric. */
    private static String layout() {
        DefaultTemplateModel layout = new DefaultTemplateModel();
        BgTemplate base = new BgTemplate();
        base.setTemplatetype(1);
        layout.setTemplateBaseInfo(base);
        DefaultPartitionSetting partitions = new DefaultPartitionSetting();
        partitions.setPartitionInfo(new PartitionInfo("A1", "A1:B2"));
        partitions.getRowPartition().add(partition("Account", "epm_accountmembertree", "A1"));
        partitions.getColPartition().add(partition("Entity", "epm_entitymembertree", "E1"));
        layout.setPartitionSetting(partitions);
        layout.getAreaRangeEntry().addRowdimension(dimension("Account"));
        layout.getAreaRangeEntry().addColdimension(dimension("Entity"));
        DefaultViewPointDimensionEntry metric = new DefaultViewPointDimensionEntry();
        metric.setDimension(dimension("Metric"));
        metric.setMember(dimMember("epm_metricmembertree", "Amount"));
        layout.addViewpointmembentry(metric);
        return TemplateModelJSONUtil.toJSONString(layout);
    }

    private static RowColPartition partition(String dimension, String memberEntity, String member) {
        DefaultRowColDimensionEntry entry = new DefaultRowColDimensionEntry();
        entry.setDimension(dimension(dimension));
        entry.addOneMember(dimMember(memberEntity, member));
        RowColPartition partition = new RowColPartition();
        partition.addOneRowColDimensionEntry(entry);
        return partition;
    }

    private static DefaultDimension dimension(String number) {
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id,dseq", new QFilter("number", "=", number).toArray());
        return new DefaultDimension(dimension.getLong("id"), number, number, dimension.getInt("dseq"));
    }

    private static DefaultDimMember dimMember(String memberEntity, String number) {
        DynamicObject member = QueryServiceHelper.queryOne(memberEntity, "id", new QFilter("number", "=", number).toArray());
        return new DefaultDimMember(member.getLong("id"), number, number, 10, true);
    }
}
