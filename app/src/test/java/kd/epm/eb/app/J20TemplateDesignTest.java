/*
 * Checks saving a new fixed template from the designer. Both tests build a model, a business model
 * and a data set, and pass the template's base info as a serialized BgTemplate. The first drives
 * the form through the Launcher: the save item, then the spreadsheet JSON sent back through
 * invokePluginMethod, and expects one stored row with number T1 and that JSON. The second calls
 * the plug-in's methods by hand in the order a form opens, clicks save, deletes the data set, and
 * expects saveSpreadJson to throw and no template row to exist for the model.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcess;
import kd.epm.eb.spread.template.BgTemplate;

/** J20: a new fixed template saved from the designer (btn_save, then the spreadsheet's JSON sent back) is stored in eb_templateentity. */
class J20TemplateDesignTest {

    @Test
    void savingNewTemplateStoresIt() throws Exception {
        Models.reset();
        // Each test resets first, so the model filter later sees only this test's templates.
        DynamicObject model = Models.model("TP", "4", new String[][] {{"Entity", "E1"}});
        DynamicObject business = Models.save("eb_businessmodel", "model", model, "number", "B1", "name", "B1");
        DynamicObject dataset = Models.save("eb_dataset", "model", model, "number", "D1", "name", "D1", "businessmodel", business);
        // the template's base info, as the template list that opens the designer passes it
        BgTemplate info = new BgTemplate();
        // The casts require the primary keys to be Long values.
        info.setDatasetID((Long) dataset.getPkValue());
        info.setModelID((Long) model.getPkValue());
        info.setNumber("T1");
        info.setName("T1");

        // The spread action's data field is itself a JSON string, hence the doubled escaping; the
        // plug-in receives {"sheets":{}}.
        FormView view = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8)).openForm("eb_fixtemplate",
                "kd.epm.eb.formplugin.template.templateview.FixTemplateProcess", List.of("param:KEY_MODEL_ID=" + model.getPkValue(),
                        "param:bgtemplate_info=" + ObjectSerialUtil.toByteSerialized(info), "item:btn_save",
                        "spread:invokePluginMethod={\"invokemethod\":\"saveSpreadJson\",\"data\":\"{\\\"sheets\\\":{}}\"}"));

        DynamicObjectCollection saved = QueryServiceHelper.query("eb_templateentity", "number,spreadserial,templatestatus",
                new QFilter("model", "=", model.getPkValue()).toArray());
        // Only the success message may be shown; any extra tip fails the test.
        assertEquals(List.of("success: 保存成功。"), view.getShown());
        assertEquals(1, saved.size());
        assertEquals("T1", saved.get(0).getString("number"));
        // The spreadsheet JSON must be stored as sent.
        assertEquals("{\"sheets\":{}}", saved.get(0).getString("spreadserial"));
    }

    /** J20: when the save of a new template fails inside its transaction (its data set was deleted meanwhile), nothing of it is stored. */
    @Test
    void aFailedSaveStoresNothing() {
        Models.reset();
        DynamicObject model = Models.model("TP", "4", new String[][] {{"Entity", "E1"}});
        DynamicObject business = Models.save("eb_businessmodel", "model", model, "number", "B1", "name", "B1");
        DynamicObject dataset = Models.save("eb_dataset", "model", model, "number", "D1", "name", "D1", "businessmodel", business);
        BgTemplate info = new BgTemplate();
        info.setDatasetID((Long) dataset.getPkValue());
        info.setModelID((Long) model.getPkValue());
        info.setNumber("T1");
        info.setName("T1");
        // The view is built without the Launcher, so only bgtemplate_info is set as a custom
        // parameter.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_fixtemplate");
        parameter.setCustomParam("bgtemplate_info", ObjectSerialUtil.toByteSerialized(info));
        FormView view = new FormView(parameter);
        FixTemplateProcess plugin = new FixTemplateProcess();
        // These calls follow the order a form uses on its plug-in: set the view, initialize,
        // register listeners, create new data, bind data.
        plugin.setView(view);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        plugin.afterBindData(new EventObject(view));
        // The click starts the save; the template is written only when saveSpreadJson receives the
        // JSON.
        plugin.itemClick(new ItemClickEvent(view, "btn_save", "btn_save"));
        // before the spreadsheet's JSON comes back, the data set is deleted
        DeleteServiceHelper.delete("eb_dataset", new QFilter("id", "=", dataset.getPkValue()).toArray());

        // The map carries only the data key, with the same JSON the first test sends; with the
        // data set deleted, the save must throw a runtime exception.
        assertThrows(RuntimeException.class, () -> plugin.saveSpreadJson(Map.of("data", "{\"sheets\":{}}")));
        // Zero rows for the model shows the failed save left no part of the template stored.
        assertEquals(0, QueryServiceHelper.query("eb_templateentity", "id", new QFilter("model", "=", model.getPkValue()).toArray()).size());
    }
}
