package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;

/** J28: the report-preparation workbench of the bgm app is behind the product licence; opened in the eb app on a model it
 * opens on its org tab, its report grid the one its plug-in makes (onGetControl). */
class J28ReportWorkbenchTest {

    @Test
    void refusedWithoutLicenceOpensUnderEb() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("RW", "4", new String[][] {{"Entity", "E1"}});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        launcher.openForm("bgm_rptpreparation", "kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin", List.of("app:bgm"));
        FormView view = launcher.openForm("bgm_rptpreparation", "kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin",
                List.of("app:eb", "param:model=" + model.getPkValue()));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
        assertFalse(shown.contains("failed:"), shown);
        assertTrue(view.getControl("billlist_entity") instanceof MyEntryGridControl, shown);
    }
}
