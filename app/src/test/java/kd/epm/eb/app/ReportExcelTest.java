package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.report.export.POISheetMergeHelper;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.control.POISpreadContainer;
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

/** Exports of reports to Excel: the file of the export list holds the report's values; an export that cannot be made says why. */
class ReportExcelTest {

    /** A value filled into the report of a task dispatched and released, exported from the task page (the org clicked, its
     * report selected), is in the file the user downloads from the export file list; the report's import template, exported
     * and filled in, is imported in a batch from the org's node into its report (an import with no file uploaded is refused; a text in a
     * number cell is refused, the error file naming the cell it marks). */
    @Test
    void exportedReportIsDownloadedAndItsFilledTemplateImported(@TempDir Path dir) throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        taskDispatchedAndReportReleased(launcher, dir, false);
        String org = "form eb_executetask kd.epm.eb.formplugin.task.BgTaskExecutePlugin node:tasktree=${@eb_tasklist:P1}_${@epm_entitymembertree:E1}_2 ";
        String report = "form eb_executetask kd.epm.eb.formplugin.task.BgTaskExecutePlugin node:tasktree=${@epm_entitymembertree:E1}_${@eb_task:K1}_3 "
                + "link:ls_reportname=0";
        String export = "form bgm_reportexport kd.epm.eb.formplugin.report.excel.BgmReportExportDataPlugin app:bgm item:btn_export";
        launcher.runFile(Files.writeString(dir.resolve("export.txt"), String.join("\n",
                "# my tasks: 42 typed into the report's cell of A1 and E1 and saved; the org clicked, its report selected and exported",
                report, "on eb_executetask spread:updateCellValue={\"values\":[{\"r\":1,\"c\":1,\"v\":42}]} item:save",
                org + "select:entryentity=0 item:btn_export_data", export)).toString());
        Workbook exported = download(launcher, dir, "报表导出");
        assertEquals(List.of("A1", "42.0"), List.of(exported.getSheetAt(0).getRow(1).getCell(0).toString(),
                exported.getSheetAt(0).getRow(1).getCell(1).toString()));

        // the import template of the report exported and downloaded, 2210 and 37.75 filled in for A1 and A2 (the library's evaluation sheet, as it
        // runs without a licence key here, removed: the user keeps the report's sheet), and imported in a batch from the org's node
        launcher.runFile(Files.writeString(dir.resolve("template.txt"), org + "select:entryentity=0 item:btn_batch_export_template\n" + export).toString());
        Workbook template = download(launcher, dir, "模板导出");
        template.getSheetAt(0).getRow(2).getCell(2).setCellValue(2210);
        template.getSheetAt(0).getRow(3).getCell(2).setCellValue(37.75);
        template.removeSheetAt(template.getSheetIndex("Evaluation Warning"));
        try (OutputStream file = Files.newOutputStream(dir.resolve("filled.xlsx"))) {
            template.write(file);
        }
        launcher.runFile(Files.writeString(dir.resolve("import.txt"), String.join("\n", report + " item:btn_import_data",
                "form bgm_importdata kd.epm.eb.formplugin.report.excel.BgmReportImportDataPlugin click:btnok",
                org + "item:btn_batch_import_data",
                "form bgm_importdata kd.epm.eb.formplugin.report.excel.BgmReportImportDataPlugin upload:attachmentpanelap=" + dir.resolve("filled.xlsx")
                        + " click:btnok", report)).toString());
        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("view eb_executetask error: 请先上传Excel文档。") && shown.contains("view eb_executetask success: 导入成功。"), shown);
        // the report opened again shows the values imported
        assertTrue(shown.substring(shown.lastIndexOf("> " + report)).contains("control report.updataValue: [[{r=1, v=2210, c=1}, {r=2, v=37.75, c=1}]]"), shown);
        // n/a filled in for A2 (C4) is refused: the error file downloaded marks C4 red and names it
        template.getSheetAt(0).getRow(3).getCell(2).setCellValue("n/a");
        try (OutputStream file = Files.newOutputStream(dir.resolve("filled.xlsx"))) {
            template.write(file);
        }
        launcher.runFile(Files.writeString(dir.resolve("wrong.txt"), org + "item:btn_batch_import_data\nform bgm_importdata kd.epm.eb.formplugin.report.excel."
                + "BgmReportImportDataPlugin upload:attachmentpanelap=" + dir.resolve("filled.xlsx") + " click:btnok\non eb_executetask download:" + dir.resolve("e.xlsx")).toString());
        org.apache.poi.ss.usermodel.Row row = WorkbookFactory.create(dir.resolve("e.xlsx").toFile()).getSheetAt(0).getRow(3);
        assertEquals(List.of(IndexedColors.RED.getIndex(), "【C4】"), List.of(row.getCell(2).getCellStyle().getFillForegroundColor(),
                row.getCell(row.getLastCellNum() - 1).toString().substring(0, 4)), out.toString(StandardCharsets.UTF_8));
    }

    /** The file of the export list of that name, made in the background, downloaded by the user from the list's link on its name. */
    private static Workbook download(Launcher launcher, Path dir, String name) throws Exception {
        DynamicObject file = null;
        for (int i = 0; i < 100 && (file == null || !"1".equals(file.getString("status"))); i++) {
            Thread.sleep(200);
            file = QueryServiceHelper.queryOne("eb_exportfilelist", "id,status", new QFilter("filename", "=", name).toArray());
        }
        Path kept = dir.resolve(file.getString("id") + ".xlsx");
        launcher.runFile(Files.writeString(dir.resolve("download.txt"), "on eb_executetask item:btn_exportdownloadlist\n"
                + "list eb_exportfilelist kd.epm.eb.formplugin.report.excel.ExportFileListPlugin link:filename=" + file.getString("id") + " download:" + kept)
                .toString());
        return WorkbookFactory.create(kept.toFile());
    }

    /** The export of the report of a fixed template (T2) never previewed or published fails in the background, and its row of
     * the export file list says to preview the template first. */
    @Test
    void exportOfATemplateNeverPreviewedFails(@TempDir Path dir) throws Exception {
        Models.reset();
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        taskDispatchedAndReportReleased(launcher, dir, true);
        launcher.runFile(Files.writeString(dir.resolve("export.txt"), "form eb_executetask kd.epm.eb.formplugin.task.BgTaskExecutePlugin "
                + "node:tasktree=${@eb_tasklist:P1}_${@epm_entitymembertree:E1}_2 select:entryentity=1 item:btn_export_data\n"
                + "form bgm_reportexport kd.epm.eb.formplugin.report.excel.BgmReportExportDataPlugin app:bgm item:btn_export").toString());

        DynamicObject file = null;
        for (int i = 0; i < 100 && (file == null || "0".equals(file.getString("status"))); i++) {
            Thread.sleep(200);
            file = QueryServiceHelper.queryOne("eb_exportfilelist", "status,errormsg", null);
        }
        assertEquals("2", file.getString("status"));
        assertTrue(file.getString("errormsg").contains("【预览】"), file.getString("errormsg"));
    }

    /** Rows 5 and 6 (counted from 0) deleted from an area of the export sheet keep the merge of rows 2 to 7 that spans them: it ends two rows
     * higher, on row 5. */
    @Test
    void rowsDeletedFromAnExportedAreaKeepTheMergeSpanningThem() {
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet("Plan");
        for (int r = 0; r < 12; r++) {
            sheet.createRow(r).createCell(0).setCellValue(r);
        }
        sheet.addMergedRegion(CellRangeAddress.valueOf("A3:A8"));
        new POISpreadContainer(workbook).fieldDeleteRowCol(new CellArea(0, 0, 12, 1), 5, 2, true);
        assertEquals("[A3:A6]", sheet.getMergedRegions().stream().map(CellRangeAddress::formatAsString).toList().toString());
    }

    /** A hidden row deleted from the export sheet moves the rows below it up, though an array formula spans two cells
     * further down. */
    @Test
    void hiddenRowIsDeletedAboveAnArrayFormula() {
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet("Plan");
        for (int r = 0; r < 6; r++) {
            sheet.createRow(r).createCell(0).setCellValue(r * 10);
        }
        sheet.setArrayFormula("A1:B1*2", CellRangeAddress.valueOf("A5:B5"));
        new POISpreadContainer(workbook).deleteRowCol(List.of(1), null);
        assertEquals("20.0", sheet.getRow(1).getCell(0).toString());
    }

    /** Two reports merged into one export (by either merge helper), their cells' fonts (bold, italic) at the same place of their own workbooks' style
     * tables: each keeps its own font. */
    @Test
    void reportsMergedIntoOneExportKeepTheirOwnFonts() throws Exception {
        SXSSFWorkbook export = new SXSSFWorkbook(new XSSFWorkbook(), 100);
        Map<Integer, Short> styles = new HashMap<>();
        SXSSFWorkbook exportAll = new SXSSFWorkbook(new XSSFWorkbook(), 100);
        Map<String, Short> allStyles = new HashMap<>();
        for (String name : List.of("Bold", "Italic")) {
            XSSFWorkbook report = new XSSFWorkbook();
            XSSFFont font = report.createFont();
            font.setBold("Bold".equals(name));
            font.setItalic("Italic".equals(name));
            XSSFCellStyle style = report.createCellStyle();
            style.setFont(font);
            XSSFCell cell = report.createSheet(name).createRow(0).createCell(0);
            cell.setCellValue(name);
            cell.setCellStyle(style);
            POISheetMergeHelper.mergeWorkBook(export, report, styles);
            kd.epm.eb.formplugin.report.excel.helper.POISheetMergeHelper.mergeWorkBook(exportAll, report, "fix", allStyles, null);
        }
        for (SXSSFWorkbook merged : List.of(export, exportAll)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            merged.write(out);
            XSSFFont italic = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheet("Italic").getRow(0).getCell(0).getCellStyle().getFont();
            assertEquals(List.of(false, true), List.of(italic.getBold(), italic.getItalic()));
        }
    }

    /** The model TK, its template T1 (dynamic, of D1; with a fixed template T2 too), a package P1 for FY2024 with a task K1 to fill them
     * dispatched from the package list to E1 for the user, and the scheme S1 allocating them to E1 released for FY2024, V1 and Budget,
     * which makes their reports of E1. */
    private static void taskDispatchedAndReportReleased(Launcher launcher, Path dir, boolean fixed) throws Exception {
        launcher.runFile(Files.writeString(dir.resolve("model.txt"), String.join("\n",
                "save epm_datasource number=DS,name=DS,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=TK,shownumber=TK,name=TK,reporttype=4,datasource=DS",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save epm_modelperm model=@epm_model:TK,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1",
                dimension("Entity", "epm_entitymembertree", 0, "E1"), dimension("Account", "epm_accountmembertree", 1, "A1"),
                "save epm_accountmembertree model=@epm_model:TK,dimension=@epm_dimension:Account,parent=@epm_accountmembertree:Account,number=A2,name=A2,"
                        + "longnumber=Account!A2,level=2,isleaf=true",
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
        // the dynamic template T1 of D1, as its designer saves it: A1 and A2 down the rows, E1 across the columns, Amount its metric
        launcher.save("eb_templateentity", List.of("model=@epm_model:TK,number=T1,name=Plan,templatecatalog=@eb_templatecatalog:root,dataset=D1,"
                + "templatetype=1,templatestatus=1,dataunit=0,data=" + layout("E1")));
        String t2 = fixed ? "save eb_templateentity model=@epm_model:TK,number=T2,name=Cost,templatecatalog=@eb_templatecatalog:root,dataset=D1,"
                + "templatetype=0,templatestatus=1,dataunit=0" : "";
        launcher.runFile(Files.writeString(dir.resolve("task.txt"), String.join("\n", t2,
                "op kd.epm.eb.opplugin.task.TaskPackSaveOp save eb_tasklist number=P1,name=Plan,model=TK,year=FY2024,version=V1,datatype=Budget,orgview=OV,"
                        + "bizmodel=B1",
                "op kd.epm.eb.opplugin.task.TaskSaveOp save eb_task number=K1,name=Fill,model=TK,tasklist=P1,begintime=2030-01-01,deadline=2030-12-31,"
                        + "entryentity[0].templatetype=1,entryentity[0].templateid=T1" + (fixed ? ",entryentity[1].templatetype=1,entryentity[1].templateid=T2" : ""),
                "form eb_tasklist_list kd.epm.eb.formplugin.task.BgTaskPackageListPlugin filter:model.name=TK filter:bizmodel.name=B1 filter:year.name=FY2024 "
                        + "filter:creater.name=103 filter:createdate= select:task_list=0 item:task_dispatch",
                "form eb_taskdispatch kd.epm.eb.formplugin.task.BgTaskDispatchPlugin item:addrow entryentity[0].org=E1 entryentity[0].executors=admin "
                        + "select:entryentity=0 item:dispatch",
                "form eb_rptscheme kd.epm.eb.formplugin.reportscheme.ReportSchemeEditPlugin app:bgmd param:model=${@epm_model:TK} number=S1 name=Scheme "
                        + "status=true bizrange=B1 orgview=OV select:templatetree=${@eb_templateentity:T1} select:orgtree=${@epm_entitymembertree:E1} "
                        + "check:orgtree=${@epm_entitymembertree:E1} item:btn_allocate " + (fixed ? "select:templatetree=${@eb_templateentity:T2} "
                        + "select:orgtree=${@epm_entitymembertree:E1} check:orgtree=${@epm_entitymembertree:E1} item:btn_allocate " : "") + "item:btn_save",
                "form eb_rptschemelist kd.epm.eb.formplugin.reportscheme.ReportSchemeListPlugin app:eb param:model=${@epm_model:TK} item:btn_assign",
                "form eb_assignscheme_new kd.epm.eb.formplugin.reportscheme.ReportSchemeAssignPlugin name=R2024 year=FY2024 version=V1 datatype=Budget "
                        + "click:btn_ok")).toString());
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

    /** A dynamic template's layout: A1 and A2 down the rows, the orgs across the columns, Amount its metric. */
    static String layout(String... orgs) {
        DefaultTemplateModel layout = new DefaultTemplateModel();
        BgTemplate base = new BgTemplate();
        base.setTemplatetype(1);
        layout.setTemplateBaseInfo(base);
        DefaultPartitionSetting partitions = new DefaultPartitionSetting();
        partitions.setPartitionInfo(new PartitionInfo("A1", "A1:B3"));
        partitions.getRowPartition().add(partition("Account", "epm_accountmembertree", "A1", "A2"));
        partitions.getColPartition().add(partition("Entity", "epm_entitymembertree", orgs));
        layout.setPartitionSetting(partitions);
        layout.getAreaRangeEntry().addRowdimension(dimension("Account"));
        layout.getAreaRangeEntry().addColdimension(dimension("Entity"));
        DefaultViewPointDimensionEntry metric = new DefaultViewPointDimensionEntry();
        metric.setDimension(dimension("Metric"));
        metric.setMember(dimMember("epm_metricmembertree", "Amount"));
        layout.addViewpointmembentry(metric);
        return TemplateModelJSONUtil.toJSONString(layout);
    }

    private static RowColPartition partition(String dimension, String memberEntity, String... members) {
        DefaultRowColDimensionEntry entry = new DefaultRowColDimensionEntry();
        entry.setDimension(dimension(dimension));
        for (String member : members) {
            entry.addOneMember(dimMember(memberEntity, member));
        }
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
