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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** J02: the main/sub model list of the bgmd app is behind the product licence; without one it does not open. */
class J02MainSubModelTest {

    @Test
    void refusedWithoutLicence() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("epm_mainsubmodel_list", "kd.epm.eb.formplugin.sonmodel.BgmdMainSubModelList", List.of("app:bgmd"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
    }

    /** J02: assigning managers needs one model row selected; with none selected the list says so. */
    @Test
    void assigningManagersNeedsOneModelSelected() throws Exception {
        Models.reset();
        FormView view = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8)).openForm("epm_mainsubmodel_list",
                "kd.epm.eb.formplugin.sonmodel.BgmdMainSubModelList", List.of("app:eb", "item:distribute"));
        // the host asks beforeItemClick first: with no row selected the list stops the click there
        assertEquals(List.of("tip: 请选择一条执行数据。"), view.getShown());
    }

    /** J02: the main model's manager narrows a sub model's control to part of the dimensions; btnok saves the strategy on its main/sub link. */
    @Test
    void dimControlSavedForSubModel() throws Exception {
        Models.reset();
        DynamicObject main = Models.model("MAIN", "4", new String[][] {{"Entity", "E1"}, {"Account", "A1"}, {"Project", "P1"}});
        DynamicObject sub = Models.save("epm_model", "number", "SUB", "shownumber", "SUB", "name", "SUB", "reporttype", "4", "parentnumber", "MAIN");
        Models.save("eb_mainsubmodel_base", "number", "SUB", "mainmodel", main.getLong("id"), "controldim", true, "controlrange", "1", "controltype", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).openForm("eb_mainsub_dimcontrol",
                "kd.epm.eb.formplugin.sonmodel.BgmdMainSubDimControlPlugin", List.of("param:subModelId=" + sub.getLong("id") + "L",
                        "param:subModelNumber=SUB", "controlrange=2",
                        "controltype=Entity,Project", "click:btnok"));

        DynamicObject saved = QueryServiceHelper.queryOne("eb_mainsubmodel_base", "controldim,controlrange,controltype",
                new QFilter[] {new QFilter("number", "=", "SUB")});
        String shown = out.toString(StandardCharsets.UTF_8);
        assertEquals("2", saved.getString("controlrange"), shown);
        assertEquals("Entity,Project", saved.getString("controltype"), shown);
        assertTrue(saved.getBoolean("controldim"), shown);
    }
}
