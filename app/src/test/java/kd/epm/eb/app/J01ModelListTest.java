package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;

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
     * opens the form that assigns its managers, on the model's record, and the announcement that enters admin mode. */
    @Test
    void managerOpensTheAssignFormOfTheSelectedModel() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("M1", "4", new String[][] {{"Entity", "E1"}});
        FormView view = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .openList("epm_model", "kd.epm.eb.formplugin.model.BgmdModelList",
                        List.of("item:btn_openadmin", "select:M1", "item:distribute", "item:btn_openadmin"));

        assertEquals(List.of("tip: 请选择一条执行数据。", "form opened: epm_modelperm {modelName=M1, modelId=" + model.getPkValue() + "}",
                "form opened: eb_announcement {modelid=" + model.getPkValue() + "}"), view.getShown());
    }
}
