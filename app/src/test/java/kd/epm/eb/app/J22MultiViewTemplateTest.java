/*
 * Runs the two-form flow that creates a BG template: the base info dialog confirms number, name
 * and catalogue and returns a template model, and that return data is passed as is to the
 * multi-view designer, whose save action stores the template. The dialog's return data is the only
 * link between the two forms, so the dialog has to be opened first on the same launcher. The
 * checks read back the templates stored for the model and the messages the designer showed.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.ebSpread.util.GZIPUtils;

/** J22: a new BG template: its base info confirmed in the base info dialog, then (as the template list, behind the licence,
 * opens the designer with what the dialog returned) its spreadsheet saved from the multi-view designer. */
class J22MultiViewTemplateTest {

    @Test
    void newTemplateIsSavedFromTheDesigner() throws Exception {
        Models.reset();
        // The model gets four dimensions, and Period has two members, M_M01 and M_M02.
        DynamicObject model = Models.model("MV", "4", new String[][] {{"Entity", "E1"}, {"Account", "A1"}, {"Year", "FY2024"}, {"Period", "M_M01", "M_M02"}});
        // startfy and beginperiod are set on the model after it is built and then written back
        // with SaveServiceHelper, so forms that load the model from storage see them.
        model.set("startfy", 28);
        model.set("beginperiod", 1);
        SaveServiceHelper.save(new DynamicObject[] {model});
        DynamicObject catalog = Models.save("eb_templatecatalog_bg", "model", model, "number", "C1", "name", "C1", "parent", 0L, "longnumber", "C1", "catalogtype", "0");
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        // The catalog param is a JSON object holding the catalogue id as a string and an empty
        // name, and number, name and dataunit are entered before the confirm op runs.
        FormView dialog = launcher.openForm("eb_templateentity_bg", "kd.epm.eb.budget.formplugin.template.TemplateEditPlugin", List.of("app:bg",
                "param:modelId=" + model.getPkValue(), "param:KEY_MODEL_ID=" + model.getPkValue(),
                "param:catalog={\"id\":\"" + catalog.getPkValue() + "\",\"name\":\"\"}", "number=T1", "name=Plan", "dataunit=0",
                "op:confirm=kd.epm.eb.budget.opplugin.template.TemplateEditBaseInfoConfirmOp"));
        // the spreadsheet's JSON as the client sends it: gzip, base64, behind "base64"
        String sheet = "base64" + Base64.getEncoder().encodeToString(GZIPUtils.compress("{\"sheets\":{\"Sheet1\":{\"name\":\"Sheet1\",\"data\":{\"dataTable\":{}}}}}"));

        // KEY_MODEL_ID and List_entry=true go along with the dialog's return data, the save item
        // is clicked on the style tab, and then the spreadsheet calls actionSave with the packed
        // sheet as its data.
        FormView designer = launcher.openForm("eb_multiviewtemplate", "kd.epm.eb.budget.formplugin.template.multiview.MultiViewTemplateProcess",
                List.of("app:bg", "param:KEY_MODEL_ID=" + model.getPkValue(), "param:List_entry=true", "param:template_model=" + dialog.getReturnData(),
                        "tab:tab_view=tab_style", "item:btn_save",
                        "spread:invokePluginMethod={\"invokemethod\":\"actionSave\",\"data\":\"" + sheet + "\"}"));

        DynamicObjectCollection saved = QueryServiceHelper.query("eb_templateentity_bg", "number,name,templatecatalog",
                new QFilter("model", "=", model.getPkValue()).toArray());
        // Exactly one message is expected, the save success, with no tip or error shown before it.
        assertEquals(List.of("success: 保存成功。"), designer.getShown());
        assertEquals(1, saved.size());
        assertEquals("Plan", saved.get(0).getString("name"));
        // The template is filed under the catalogue chosen in the dialog, which shows that the
        // dialog's return data reached the designer.
        assertEquals(catalog.getPkValue(), saved.get(0).getLong("templatecatalog"));
    }
}
