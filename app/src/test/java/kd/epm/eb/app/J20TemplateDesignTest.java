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

/** J20: a new fixed template: its base-info dialog (as the template list opens it for a new fixed template) returns the
 * template of its model; the designer opened on it saves it (btn_save, then the spreadsheet's JSON sent back) in eb_templateentity. */
class J20TemplateDesignTest {

    @Test
    void savingNewTemplateStoresIt() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("TP", "4", new String[][] {{"Entity", "E1"}});
        DynamicObject business = Models.save("eb_businessmodel", "model", model, "number", "B1", "name", "B1");
        Models.save("eb_dataset", "model", model, "number", "D1", "name", "D1", "businessmodel", business);
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        Models.save("eb_templateentity", "model", model, "number", "T0", "name", "Old");
        // the base-info dialog of a new fixed template: a number taken is refused (the dialog stays open), then it returns
        // the template (serialized), as its opener reads it back
        FormView dialog = launcher.openForm("eb_templateentity", "kd.epm.eb.formplugin.template.DynamicTemplateEdit", List.of(
                "param:KEY_MODEL_ID=" + model.getPkValue(), "param:isfixtemplate=1", "number=T0", "name=Plan", "dataset=D1", "op:confirm", "click:bar_save"));
        assertEquals(null, dialog.getReturnData());
        launcher.actOn("eb_templateentity", List.of("number=T1", "click:bar_save"));
        BgTemplate info = (BgTemplate) ObjectSerialUtil.deSerializedBytes((String) dialog.getReturnData());
        assertEquals(model.getPkValue(), info.getModelID());

        FormView view = launcher.openForm("eb_fixtemplate", "kd.epm.eb.formplugin.template.templateview.FixTemplateProcess", List.of(
                "param:KEY_MODEL_ID=" + model.getPkValue(), "param:bgtemplate_info=" + dialog.getReturnData(), "item:btn_save",
                "spread:invokePluginMethod={\"invokemethod\":\"saveSpreadJson\",\"data\":\"{\\\"sheets\\\":{}}\"}"));

        DynamicObjectCollection saved = QueryServiceHelper.query("eb_templateentity", "number,name,spreadserial,templatetype",
                new QFilter("model", "=", model.getPkValue()).and(new QFilter("number", "=", "T1")).toArray());
        assertEquals(List.of("success: 保存成功。"), view.getShown());
        assertEquals(1, saved.size());
        assertEquals("T1", saved.get(0).getString("number"));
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
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_fixtemplate");
        parameter.setCustomParam("bgtemplate_info", ObjectSerialUtil.toByteSerialized(info));
        FormView view = new FormView(parameter);
        FixTemplateProcess plugin = new FixTemplateProcess();
        plugin.setView(view);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        plugin.afterBindData(new EventObject(view));
        plugin.itemClick(new ItemClickEvent(view, "btn_save", "btn_save"));
        // before the spreadsheet's JSON comes back, the data set is deleted
        DeleteServiceHelper.delete("eb_dataset", new QFilter("id", "=", dataset.getPkValue()).toArray());

        assertThrows(RuntimeException.class, () -> plugin.saveSpreadJson(Map.of("data", "{\"sheets\":{}}")));
        assertEquals(0, QueryServiceHelper.query("eb_templateentity", "id", new QFilter("model", "=", model.getPkValue()).toArray()).size());
    }
}
