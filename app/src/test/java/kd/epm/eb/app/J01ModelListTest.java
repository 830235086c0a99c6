package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.formplugin.model.BgmdModelList;

/** J01: the model list of the bgmd app is behind the product licence; without one it does not open. */
class J01ModelListTest {

    @Test
    void modelListIsRefusedWithoutLicence() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("epm_model", "kd.epm.eb.formplugin.model.BgmdModelList", List.of("app:bgmd"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
        assertTrue(!shown.contains("event: afterBindData"), shown);
    }

    /** J01: with no model selected an item that needs one is cancelled before its click; the manager of the selected model
     * opens the form that assigns its managers, on the model's record. */
    @Test
    void managerOpensTheAssignFormOfTheSelectedModel() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("M1", "4", new String[][] {{"Entity", "E1"}});
        FormView view = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .openForm("epm_model", "kd.epm.eb.formplugin.model.BgmdModelList", List.of());
        BgmdModelList plugin = (BgmdModelList) view.getService(FormViewPluginProxy.class).getPlugIns().get(0);

        BeforeItemClickEvent before = new BeforeItemClickEvent(view, "btn_openadmin", "btn_openadmin");
        plugin.beforeItemClick(before);
        assertTrue(before.isCancel());
        assertEquals("tip: 请选择一条执行数据。", view.getShown().get(0));

        ListSelectedRow row = new ListSelectedRow(model.getPkValue());
        row.setName("M1");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(row);
        ((BillList) view.getControl("billlistap")).putSelectedRows(rows);
        plugin.beforeItemClick(new BeforeItemClickEvent(view, "distribute", "distribute"));
        plugin.itemClick(new ItemClickEvent(view, "distribute", "distribute"));

        assertEquals("form opened: epm_modelperm {modelName=M1, modelId=" + model.getPkValue() + "}", view.getShown().get(1), view.getShown().toString());
    }
}
