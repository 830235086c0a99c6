/*
 * Drives two template-library actions against the data that Models sets up: a child catalogue
 * saved through the catalogue edit form that Launcher opens, and a copy of a selected template
 * made through the list plugin, which the test drives by hand. Each test starts with Models.reset,
 * so rows left by earlier tests do not enter the queries that check the outcome. The first test
 * reads the new catalogue back by its number, and the second counts every stored template.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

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

class J21TemplateLibraryTest {

    /** J21: a catalogue saved from the catalogue form, as the library's tree opens it under a catalogue, is stored under it. */
    @Test
    void newCatalogueIsSavedUnderItsParent() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("TL", "4", new String[][] {{"Entity", "E1"}});
        // The parent is a top-level catalogue, marked by parent 0, and its id goes to the form
        // below as the parent param.
        DynamicObject parent = Models.save("eb_templatecatalog_bg", "model", model, "number", "C1", "name", "C1", "parent", 0L, "longnumber", "C1", "catalogtype", "0");
        // Launcher's trace goes to a discarded stream, and what the form showed is read from the
        // view only as the failure message of the first assertion.
        FormView view = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8)).openForm("eb_templatecatalog_bg",
                "kd.epm.eb.budget.formplugin.template.TemplateCatalogEditPlugin", List.of("param:model=" + model.getPkValue(),
                        "param:parent=" + parent.getPkValue(), "param:catcalogType=0", "number=C2", "name=Sub",
                        "op:save=kd.epm.eb.opplugin.template.BgTemplateCatalogSaveOp"));

        // The query matches on number C2, the value typed into the form, so the parent row C1 is
        // never matched.
        DynamicObject saved = QueryServiceHelper.queryOne("eb_templatecatalog_bg", "parent,sequence,status", new QFilter("number", "=", "C2").toArray());
        assertEquals(parent.getPkValue(), saved.getLong("parent"), view.getShown().toString());
        // The assertions expect the save to give this first child of C1 sequence 1 and status C.
        assertEquals(1, saved.getInt("sequence"));
        assertEquals("C", saved.getString("status"));
    }

    /** J21: copying the template selected in the BG template list (behind the licence) stores a copy. */
    @Test
    void copyingTheSelectedTemplateStoresACopy() {
        Models.reset();
        DynamicObject model = Models.model("TL", "4", new String[][] {{"Entity", "E1"}});
        // the template's spreadsheet, kept as the designer stores it: gzip, base64, behind "base64"
        String sheet = "base64" + Base64.getEncoder().encodeToString(GZIPUtils.compress("{\"sheets\":{\"Plan\":{\"name\":\"Plan\"}}}"));
        // The packed sheet is stored in spreadjson, so the template that is copied has a
        // spreadsheet.
        DynamicObject template = Models.save("eb_templateentity_bg", "model", model, "number", "T1", "name", "Plan", "templatetype", "0",
                "spreadjson", sheet);
        // The list view is built directly rather than through Launcher, and the model id is handed
        // to it under KEY_MODEL_ID.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("eb_templatelist_bg");
        parameter.setBillFormId("eb_templateentity_bg");
        parameter.setCustomParam("KEY_MODEL_ID", model.getPkValue());
        FormView view = new FormView(parameter);
        TemplateListPlugin plugin = new TemplateListPlugin();
        plugin.setView(view);
        // The selected row is put on the billlistap control, which is where the plugin is given
        // the row to copy.
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(template.getPkValue()));
        ((BillList) view.getControl("billlistap")).putSelectedRows(rows);

        // barcopy is passed both as the item key and as the operation key.
        plugin.itemClick(new ItemClickEvent(view, "barcopy", "barcopy"));

        assertTrue(view.getShown().contains("success: 复制成功。"), view.getShown().toString());
        // Two rows are expected, the original and its copy, and the unfiltered query counts only
        // these because reset left no other template.
        assertEquals(2, QueryServiceHelper.query("eb_templateentity_bg", "id", null).size());
    }
}
