/*
 * Tests open the approval type list and its import page through Launcher, either with one openForm
 * call or with command scripts written to temporary files, and capture the printed output. The
 * export tests save the downloaded workbooks to disk, read and edit them with Apache POI, and
 * write the copies that are then uploaded on the import page. The same Launcher runs the export
 * script and then the import script, so the import sees the records the first script saved.
 * Results are checked in the output text and by querying eb_approvaltypeentity.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.servicehelper.QueryServiceHelper;

/** The approval type list is behind the product licence; without one it does not open. */
class ApprovalTypeTest {

    @Test
    void refusedWithoutLicence() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Opened under app eb, with no script and no reset, only the cancelled open is expected.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_approvaltypelist_new", "kd.epm.eb.formplugin.approveType.ApprovalTypeListPluginNew", List.of("app:eb"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
    }

    /** Under the bgm app, where the list is not gated: the user adds an approval type on its edit page and renames
     * another from the list's link; an enabled type is not deleted; once disabled, the types selected are deleted when
     * the user confirms. */
    @Test
    void typesAreAddedEditedAndDeletedFromTheList(@TempDir Path dir) throws Exception {
        Models.reset();
        // The list command prefix is reused for each list action, under app bgm and model M01.
        String list = "form eb_approvaltypelist_new kd.epm.eb.formplugin.approveType.ApprovalTypeListPluginNew app:bgm model=M01 ";
        // User 10001 gets permission on M01, and AT1 is saved enabled (status 1). btn_add opens
        // the edit page, where AT2 is saved disabled; the openApprovalType close refreshes the
        // list. Row 0's number link opens AT1, which is renamed Plan2. Deleting both is refused
        // while AT1 is enabled; after btn_unable disables it, the second delete is confirmed.
        Path commands = Files.writeString(dir.resolve("types.txt"), String.join("\n",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=7",
                "save bos_user id=10001L,number=me,name=Me",
                "save epm_modelperm model=@epm_model:M01,modelpermentry[0].eusers=me,modelpermentry[0].eusers_id=10001L",
                "save eb_approvaltypeentity number=AT1,name=Plan,model=@epm_model:M01,status=1,audit_type=1",
                list + "item:btn_add",
                "form eb_approvetype kd.bos.form.plugin.AbstractFormPlugin number=AT2 name=Old model=M01 status=0 audit_type=1 op:save opener:closed:openApprovalType",
                list + "select:billlistap=AT1 link:number=0",
                "bill eb_approvetype kd.bos.form.plugin.AbstractFormPlugin pk:AT1 name=Plan2 op:save opener:closed:openApprovalType",
                list + "select:billlistap=AT1;AT2 item:btn_delete select:billlistap=AT1 item:btn_unable select:billlistap=AT1;AT2 item:btn_delete confirm:delete=OK"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        // Both list rows must show the state left by the edit pages: AT2 as Old and AT1 renamed
        // Plan2.
        assertTrue(shown.contains("list row: eb_approvaltypeentity{number=AT2, name=Old") && shown.contains("list row: eb_approvaltypeentity{number=AT1, name=Plan2"), shown);
        assertTrue(shown.contains("error: 存在启用状态的审批类型，不允许删除。") && shown.contains("success: 删除成功。"), shown);
        // A null filter queries every approval type; an empty result means the confirmed delete
        // removed both.
        assertTrue(QueryServiceHelper.query("eb_approvaltypeentity", "id", null).isEmpty(), shown);
    }

    /** An approval type is exported from the list into the shipped workbook template (its templates in a row); the
     * workbook edited into another type is imported: a template of no business model is refused, the type of a template
     * of its business model is added. */
    @Test
    void typesAreExportedAndImported(@TempDir Path dir) throws Exception {
        Models.reset();
        Path book = dir.resolve("types.xlsx");
        Path commands = Files.writeString(dir.resolve("export.txt"), String.join("\n",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=7",
                "save eb_businessmodel model=@epm_model:M01,number=BM1,name=Biz",
                "save eb_dataset model=@epm_model:M01,number=DS1,name=DS1,businessmodel=@eb_businessmodel:BM1",
                "save eb_templateentity model=@epm_model:M01,number=T1,name=Plan,dataset=@eb_dataset:DS1 model=@epm_model:M01,number=T2,name=Cost,dataset=@eb_dataset:DS1",
                "save eb_approvaltypeentity number=AT1,name=Plan,model=@epm_model:M01,bizmodel=@eb_businessmodel:BM1,status=1,audit_type=0,"
                        + "entryentity[0].template=@eb_templateentity:T1,entryentity[0].audittype=0",
                "form eb_approvaltypelist_new kd.epm.eb.formplugin.approveType.ApprovalTypeListPluginNew app:bgm model=M01 select:billlistap=AT1 "
                        + "item:btn_export download:" + book));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        launcher.runFile(commands.toString());

        try (XSSFWorkbook workbook = new XSSFWorkbook(Files.newInputStream(book))) {
            // Row index 3 is the first data row; cells 0, 2, 4 and 6 hold the type number,
            // business model, template and status text.
            XSSFRow row = workbook.getSheetAt(0).getRow(3);
            assertEquals("AT1 BM1 T1 启用", row.getCell(0) + " " + row.getCell(2) + " " + row.getCell(4) + " " + row.getCell(6));
            // The open workbook is written twice: first with AT2 naming T9, a template never
            // saved, then with T2. Each file keeps only the cells set before it.
            for (String[] edit : new String[][] {{"AT2", "T9", "bad.xlsx"}, {"AT2", "T2", "good.xlsx"}}) {
                row.getCell(0).setCellValue(edit[0]);
                row.getCell(4).setCellValue(edit[1]);
                try (java.io.OutputStream file = Files.newOutputStream(dir.resolve(edit[2]))) {
                    workbook.write(file);
                }
            }
        }
        String importPage = "form epm_import kd.epm.eb.formplugin.approveType.ApproveTypeImportPlugin upload:attachmentpanelap=";
        // The import page is opened from the list before each upload; the bad file should give the
        // error tip and the good one the success message.
        launcher.runFile(Files.writeString(dir.resolve("import.txt"), String.join("\n", "on eb_approvaltypelist_new item:btn_import",
                importPage + dir.resolve("bad.xlsx") + " click:btnok", "on eb_approvaltypelist_new item:btn_import",
                importPage + dir.resolve("good.xlsx") + " click:btnok")).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("tip: 导入数据存在错误，请查看详情。") && shown.contains("success: 导入成功。"), shown);
        // The alias tn reads the template number of AT2's entry, which must come from the good
        // file.
        assertEquals("T2", QueryServiceHelper.queryOne("eb_approvaltypeentity", "entryentity.template.number tn",
                new kd.bos.orm.query.QFilter("number", "=", "AT2").toArray()).getString("tn"), shown);
    }

    /** On a new-EB model (report type 6, its business model the default): the list's export and the import page's template
     * download fill the new-EB workbook template (no business model columns); the template filled with two types is imported: one
     * naming a template the model lacks is refused with the error file, then both are added. */
    @Test
    void newEbTypesAreExportedAndImported(@TempDir Path dir) throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        String importPage = "form epm_import kd.epm.eb.formplugin.approveType.ApproveTypeImportPlugin ";
        // Report type 6 makes this a new-EB model. The script exports AT1, then downloads the
        // empty template from the import page.
        launcher.runFile(Files.writeString(dir.resolve("export.txt"), String.join("\n",
                "save epm_model number=M06,shownumber=M06,name=M06,reporttype=6",
                "save eb_businessmodel model=@epm_model:M06,number=BM6,name=Biz",
                "save eb_dataset model=@epm_model:M06,number=DS6,name=DS6,businessmodel=@eb_businessmodel:BM6",
                "save eb_templateentity model=@epm_model:M06,number=T1,name=Plan,dataset=@eb_dataset:DS6 model=@epm_model:M06,number=T2,name=Cost,"
                        + "dataset=@eb_dataset:DS6 model=@epm_model:M06,number=T3,name=Staff,dataset=@eb_dataset:DS6",
                "save eb_approvaltypeentity number=AT1,name=Plan,model=@epm_model:M06,bizmodel=@eb_businessmodel:BM6,status=1,audit_type=0,"
                        + "entryentity[0].template=@eb_templateentity:T1,entryentity[0].audittype=0",
                "form eb_approvaltypelist_new kd.epm.eb.formplugin.approveType.ApprovalTypeListPluginNew app:bgm model=M06 select:billlistap=AT1 "
                        + "item:btn_export download:" + dir.resolve("types.xlsx"),
                "on eb_approvaltypelist_new item:btn_import", importPage + "click:btndownload download:" + dir.resolve("template.xlsx"))).toString());
        try (XSSFWorkbook types = new XSSFWorkbook(Files.newInputStream(dir.resolve("types.xlsx")));
                XSSFWorkbook template = new XSSFWorkbook(Files.newInputStream(dir.resolve("template.xlsx")))) {
            XSSFRow row = types.getSheetAt(0).getRow(3);
            // The export's columns 0 to 4 hold type number, name, template number, template name
            // and status, with no business model column. The downloaded template's second sheet
            // must list T3 at row index 3.
            assertEquals("AT1 Plan T1 Plan 启用 T3", row.getCell(0) + " " + row.getCell(1) + " " + row.getCell(2) + " " + row.getCell(3) + " "
                    + row.getCell(4) + " " + template.getSheetAt(1).getRow(3).getCell(2));
            // the template downloaded, filled with AT2 of T2 and AT3 of T9 (no such template), then of T3
            for (int i = 0; i < 2; i++) {
                // Rows 3 and 4 of the first sheet are filled: AT2 with T2, and AT3 with T9.
                XSSFRow typeRow = template.getSheetAt(0).createRow(3 + i);
                typeRow.createCell(0).setCellValue("AT" + (2 + i));
                typeRow.createCell(1).setCellValue("Type" + (2 + i));
                typeRow.createCell(2).setCellValue(i == 0 ? "T2" : "T9");
                typeRow.createCell(4).setCellValue("启用");
            }
            // bad.xlsx is written before row 4's template is changed to T3, so only good.xlsx gets
            // AT3 with T3.
            for (String edit : new String[] {"bad", "good"}) {
                try (java.io.OutputStream file = Files.newOutputStream(dir.resolve(edit + ".xlsx"))) {
                    template.write(file);
                }
                template.getSheetAt(0).getRow(4).getCell(2).setCellValue("T3");
            }
        }
        // The first upload downloads its error workbook to errors.xlsx; the second upload uses the
        // corrected file.
        launcher.runFile(Files.writeString(dir.resolve("import.txt"), String.join("\n", "on eb_approvaltypelist_new item:btn_import",
                importPage + "upload:attachmentpanelap=" + dir.resolve("bad.xlsx") + " click:btnok download:" + dir.resolve("errors.xlsx"),
                "on eb_approvaltypelist_new item:btn_import", importPage + "upload:attachmentpanelap=" + dir.resolve("good.xlsx") + " click:btnok")).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        try (XSSFWorkbook errors = new XSSFWorkbook(Files.newInputStream(dir.resolve("errors.xlsx")))) {
            // The error sheet's row index 2 must name the missing T9 in cell 0 and its type, AT3,
            // in cell 2.
            assertEquals("预算模板编码【T9】不存在 AT3", errors.getSheetAt(0).getRow(2).getCell(0) + " " + errors.getSheetAt(0).getRow(2).getCell(2), shown);
        }
        assertTrue(shown.contains("success: 导入成功。"), shown);
        // Three types: AT1 from the script plus the two imported.
        assertEquals(3, QueryServiceHelper.query("eb_approvaltypeentity", "id", null).size(), shown);
    }
}
