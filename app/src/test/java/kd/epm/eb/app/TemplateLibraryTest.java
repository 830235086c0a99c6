/*
 * Exercises the BG template library in two ways. Two tests run a Launcher script from the temp dir
 * and inspect the printed text or the forms the launcher keeps. The two copy tests instead build a
 * FormView and TemplateListPlugin by hand, put a selected row into the billlistap list and click
 * barcopy directly. Every test starts with Models.reset, so counts taken over a whole table see
 * only that test's data. Spreadsheets are stored gzip-compressed, Base64-encoded and prefixed with
 * "base64", and the two-sheet test reverses those steps to read the copy.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.template.TemplateListPlugin;
import kd.epm.eb.ebSpread.util.GZIPUtils;

class TemplateLibraryTest {

    /** The library's tree opens the catalogue form under the chosen catalogue; a save its validator refuses (a
     * number taken) keeps the dialog open, the next save stores the catalogue under its parent and closes it. */
    @Test
    void newCatalogueIsSavedUnderItsParent(@TempDir Path dir) throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both catalogue saves run through this save op, so its validator checks each one. The
        // first reuses C1's number and is the save that gets refused.
        String save = "op:save=kd.epm.eb.opplugin.template.BgTemplateCatalogSaveOp";
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.writeString(dir.resolve("catalog.txt"), String.join("\n",
                "save epm_model number=TL,shownumber=TL,name=TL,reporttype=4",
                "save eb_templatecatalog_bg model=@epm_model:TL,number=C1,name=C1,parent=0,longnumber=C1,catalogtype=0",
                "form eb_templatelist_bg kd.epm.eb.budget.formplugin.template.TemplateListPlugin app:bgm param:KEY_MODEL_ID=${@epm_model:TL} click:btn_addnew",
                "form eb_templatecatalog_bg kd.epm.eb.budget.formplugin.template.TemplateCatalogEditPlugin number=C1 name=Dup " + save,
                "on eb_templatecatalog_bg number=C2 name=Sub " + save)).toString());
        String shown = out.toString(StandardCharsets.UTF_8);

        // The text from the first validation error up to the next "on" line is what the refused
        // save printed. Finding no close there means the dialog stayed open for the second save.
        String refused = shown.substring(shown.indexOf("validation error"), shown.indexOf("> on "));
        assertFalse(refused.contains("closed: eb_templatecatalog_bg"), shown);
        // The second save closes the catalogue dialog back to the list, whose closed callback is
        // printed.
        assertTrue(shown.contains("closedCallBack eb_templatecatalog_bg (eb_templatelist_bg)"), shown);
        DynamicObject saved = QueryServiceHelper.queryOne("eb_templatecatalog_bg", "parent,sequence,status", new QFilter("number", "=", "C2").toArray());
        // The new catalogue C2 stores C1's id as its parent.
        assertEquals(QueryServiceHelper.queryOne("eb_templatecatalog_bg", "id", new QFilter("number", "=", "C1").toArray()).getLong("id"),
                saved.getLong("parent"), shown);
        assertEquals(1, saved.getInt("sequence"));
        assertEquals("C", saved.getString("status"));
    }

    /** Copying the template selected in the BG template list (behind the licence) stores a copy. */
    @Test
    void copyingTheSelectedTemplateStoresACopy() {
        Models.reset();
        DynamicObject model = Models.model("TL", "4", new String[][] {{"Entity", "E1"}});
        // the template's spreadsheet, kept as the designer stores it: gzip, base64, behind "base64"
        String sheet = "base64" + Base64.getEncoder().encodeToString(GZIPUtils.compress("{\"sheets\":{\"Plan\":{\"name\":\"Plan\"}}}"));
        DynamicObject template = Models.save("eb_templateentity_bg", "model", model, "number", "T1", "name", "Plan", "templatetype", "0",
                "spreadjson", sheet);
        // KEY_MODEL_ID makes the plugin work in the model just created; the bill form is the
        // template entity the list shows.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("eb_templatelist_bg");
        parameter.setBillFormId("eb_templateentity_bg");
        parameter.setCustomParam("KEY_MODEL_ID", model.getPkValue());
        FormView view = new FormView(parameter);
        TemplateListPlugin plugin = new TemplateListPlugin();
        plugin.setView(view);
        // The selected row holds only the template's primary key; putSelectedRows makes it the
        // list's selection when barcopy is handled.
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(template.getPkValue()));
        ((BillList) view.getControl("billlistap")).putSelectedRows(rows);

        // The click goes straight to itemClick with no script, so the outcome is read from the
        // view's shown messages.
        plugin.itemClick(new ItemClickEvent(view, "barcopy", "barcopy"));

        assertTrue(view.getShown().contains("success: 复制成功。"), view.getShown().toString());
        // Counts the whole table: the original template and its copy make two rows.
        assertEquals(2, QueryServiceHelper.query("eb_templateentity_bg", "id", null).size());
    }

    /** Copying a template whose spreadsheet holds two sheets stores a copy that keeps both sheets, each under its own name. */
    @Test
    void copyingATemplateWithTwoSheetsKeepsBothSheets() {
        Models.reset();
        DynamicObject model = Models.model("TL", "4", new String[][] {{"Entity", "E1"}});
        // Two sheets, Plan and Cost, stored the same way as in the single-sheet test.
        String sheet = "base64" + Base64.getEncoder().encodeToString(GZIPUtils.compress(
                "{\"sheets\":{\"Plan\":{\"name\":\"Plan\"},\"Cost\":{\"name\":\"Cost\"}}}"));
        DynamicObject template = Models.save("eb_templateentity_bg", "model", model, "number", "T1", "name", "Plan", "templatetype", "0",
                "spreadjson", sheet);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("eb_templatelist_bg");
        parameter.setBillFormId("eb_templateentity_bg");
        parameter.setCustomParam("KEY_MODEL_ID", model.getPkValue());
        FormView view = new FormView(parameter);
        TemplateListPlugin plugin = new TemplateListPlugin();
        plugin.setView(view);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(template.getPkValue()));
        ((BillList) view.getControl("billlistap")).putSelectedRows(rows);

        plugin.itemClick(new ItemClickEvent(view, "barcopy", "barcopy"));

        assertTrue(view.getShown().contains("success: 复制成功。"), view.getShown().toString());
        // The copy is looked up by its number T1copy, which is the source number with a copy
        // suffix.
        String copied = QueryServiceHelper.queryOne("eb_templateentity_bg", "spreadjson", new QFilter("number", "=", "T1copy").toArray())
                .getString("spreadjson");
        // substring(6) drops the six-character "base64" prefix before decoding and decompressing.
        // Both sheets take the copy's name: Plan becomes Plancopy, and Cost becomes Plancopy2, so
        // the two keys stay distinct.
        assertEquals("{\"sheets\":{\"Plancopy\":{\"name\":\"Plancopy\"},\"Plancopy2\":{\"name\":\"Plancopy2\"}}}",
                new String(GZIPUtils.uncompress(Base64.getDecoder().decode(copied.substring(6))), StandardCharsets.UTF_8));
    }

    /** A catalogue node of the library lists its own templates (the list's setFilter); copy-and-modify of the two templates
     * selected opens with the templates passed as the client's array and its begin period after their latest, FY2024/M02: the
     * year after's first period, FY2025/M01. */
    @Test
    void catalogueListsItsTemplatesAndCopyUpdateStartsAfterTheLatest(@TempDir Path dir) throws Exception {
        Models.reset();
        // Shared tail of the template lines: each belongs to TL, was created by user 10001 and has
        // type 0. The catalogue number is appended last.
        String base = "model=@epm_model:TL,creator=10001L,templatetype=0,templatecatalog=@eb_templatecatalog_bg:";
        // The printed output is discarded; this test reads the list and the copy form that the
        // launcher keeps, through actOn.
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        // Year and Period each get two leaves ordered by dseq, FY2024 before FY2025 and M01 before
        // M02. T1 ends at FY2024/M02, T2 has no end, and T3 sits in C2.
        launcher.runFile(Files.writeString(dir.resolve("copy.txt"), String.join("\n",
                "save epm_model number=TL,shownumber=TL,name=TL,reporttype=4",
                "save epm_dimension model=@epm_model:TL,number=Year,name=Year,shortnumber=Year,membermodel=epm_yearmembertree",
                "save epm_yearmembertree model=@epm_model:TL,dimension=@epm_dimension:Year,number=Year,name=Year,longnumber=Year,level=1",
                "save epm_yearmembertree model=@epm_model:TL,dimension=@epm_dimension:Year,parent=@epm_yearmembertree:Year,number=FY2024,level=2,dseq=1",
                "save epm_yearmembertree model=@epm_model:TL,dimension=@epm_dimension:Year,parent=@epm_yearmembertree:Year,number=FY2025,level=2,dseq=2",
                "save epm_dimension model=@epm_model:TL,number=Period,name=Period,shortnumber=Period,membermodel=epm_periodmembertree",
                "save epm_periodmembertree model=@epm_model:TL,dimension=@epm_dimension:Period,number=Period,name=Period,longnumber=Period,level=1",
                "save epm_periodmembertree model=@epm_model:TL,dimension=@epm_dimension:Period,parent=@epm_periodmembertree:Period,number=M01,level=2,dseq=1",
                "save epm_periodmembertree model=@epm_model:TL,dimension=@epm_dimension:Period,parent=@epm_periodmembertree:Period,number=M02,level=2,dseq=2",
                "save eb_templatecatalog_bg model=@epm_model:TL,number=C1,name=C1,parent=0,longnumber=C1,catalogtype=0",
                "save eb_templatecatalog_bg model=@epm_model:TL,number=C2,name=C2,parent=0,longnumber=C2,catalogtype=0",
                "save eb_templateentity_bg number=T1,name=Sales,begintime=FY2024/M01,endtime=FY2024/M02," + base + "C1",
                "save eb_templateentity_bg number=T2,name=Margin,begintime=FY2024/M01," + base + "C1",
                "save eb_templateentity_bg number=T3,name=Travel,begintime=FY2024/M01," + base + "C2",
                "form eb_templatelist_bg kd.epm.eb.budget.formplugin.template.TemplateListPlugin app:bgm param:KEY_MODEL_ID=${@epm_model:TL} "
                        + "node:templatecatalog=${@eb_templatecatalog_bg:C1} select:T1;T2 item:barcopyupdate",
                "form eb_copyupdatetemplate kd.epm.eb.budget.formplugin.template.TemplateCopyUpdatePlugin")).toString());

        // The list as it stands after the C1 node was chosen; T3, stored in C2, must not appear in
        // it.
        BillList list = launcher.actOn("eb_templatelist_bg", List.of()).getControl("billlistap");
        assertEquals(List.of("T1", "T2"), list.getCurrentListAllRowCollection().stream().map(ListSelectedRow::getNumber).collect(Collectors.toList()));
        FormView copy = launcher.actOn("eb_copyupdatetemplate", List.of());
        // beginyear and beginmonth are separate base data fields, joined here as year/period for a
        // single comparison.
        assertEquals("FY2025/M01", copy.getModel().getDataEntity().getString("beginyear.number") + "/" + copy.getModel().getDataEntity().getString("beginmonth.number"));
    }
}
