package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** J49: the analysis canvas list of the bgm app is behind the product licence; without one it does not open. */
class J49AnalysisCanvasTest {

    @Test
    void refusedWithoutLicence() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_analysiscanvaslist", "kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasListPlugin", List.of("app:bgm"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
    }

    /** J49: a new canvas saved from its edit form (the opener says it is new) gets its layout seeded: a base box and an
     * active simulation box; the canvas list shows it to its creator, the user who saved it, and its view opens the
     * canvas's design page. */
    @Test
    void newCanvasIsSavedWithBaseAndSimulationBoxes() throws Exception {
        Models.reset();
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        launcher.save("bos_user", List.of("id=" + kd.bos.context.RequestContext.get().getCurrUserId() + "L,number=me,name=Me"));

        FormView view = launcher.openForm("eb_analysiscanvas",
                "kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasEditPlugin", List.of("param:isAdd=true", "number=CV_1", "name=Sales canvas", "type=1", "op:save"));

        DynamicObjectCollection boxes = QueryServiceHelper.query("eb_analysiscanvas_box", "type,status,bseq",
                new QFilter[] {new QFilter("canvasid", "=", view.getModel().getDataEntity().getPkValue())}, "bseq");
        assertEquals(2, boxes.size(), boxes.toString());
        // the base box (type 1) stays unactivated, the simulation box (type 2) is the active one
        assertEquals(List.of("1 2", "2 1"), List.of(boxes.get(0).getString("type") + " " + boxes.get(0).getString("status"),
                boxes.get(1).getString("type") + " " + boxes.get(1).getString("status")), boxes.toString());
        FormView list = launcher.openForm("eb_analysiscanvaslist", "kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasListPlugin",
                List.of("app:eb", "node:treeviewap=all", "row:entryentity=0", "click:b_view"));
        assertEquals("Sales canvas", list.getModel().getEntryRowEntity("entryentity", 0).getString("name"));
        // the canvas's view opens its design page on it
        assertEquals(List.of("form opened: eb_analysiscanvas_design {id=" + view.getModel().getDataEntity().getPkValue() + "}"), list.getShown());
    }
}
