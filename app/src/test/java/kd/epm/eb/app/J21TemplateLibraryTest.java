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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.template.TemplateListPlugin;
import kd.epm.eb.ebSpread.util.GZIPUtils;

/** J21: copying the template selected in the BG template list stores a copy. */
class J21TemplateLibraryTest {

    @Test
    void copyingTheSelectedTemplateStoresACopy() {
        Models.reset();
        DynamicObject model = Models.model("TL", "4", new String[][] {{"Entity", "E1"}});
        // the template's spreadsheet, kept as the designer stores it: gzip, base64, behind "base64"
        String sheet = "base64" + Base64.getEncoder().encodeToString(GZIPUtils.compress("{\"sheets\":{\"Plan\":{\"name\":\"Plan\"}}}"));
        DynamicObject template = Models.save("eb_templateentity_bg", "model", model, "number", "T1", "name", "Plan", "templatetype", "0",
                "spreadjson", sheet);
        // the list page behind the licence, opened for the template entity with its model
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("eb_templatelist_bg");
        parameter.setBillFormId("eb_templateentity_bg");
        parameter.setCustomParam("KEY_MODEL_ID", model.getPkValue());
        FormView view = new FormView(parameter);
        BillList list = new BillList();
        list.setKey("billlistap");
        list.setView(view);
        view.addControl("billlistap", list);
        TemplateListPlugin plugin = new TemplateListPlugin();
        plugin.setView(view);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(template.getPkValue()));
        list.putSelectedRows(rows);

        plugin.itemClick(new ItemClickEvent(view, "barcopy", "barcopy"));

        // the copy is stored (its fields are those the template entity's metadata declares)
        assertTrue(view.getShown().contains("success: 复制成功。"), view.getShown().toString());
        assertEquals(2, QueryServiceHelper.query("eb_templateentity_bg", "id", null).size());
    }
}
