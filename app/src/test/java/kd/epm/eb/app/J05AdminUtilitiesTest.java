package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

/** J05: the debug message page shows the text its opener passed, and a fallback when none was passed. */
class J05AdminUtilitiesTest {

    @Test
    void pageShowsThePassedTextOrTheFallback() throws Exception {
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        String plugin = "kd.epm.eb.budget.formplugin.debug.ShowMessagePlugin";

        FormView passed = launcher.openForm("eb_crossdiminfo", plugin, List.of("param:showMessage=Entity=E1;"));
        FormView none = launcher.openForm("eb_crossdiminfo", plugin, List.of());

        assertEquals(List.of("text showmessage: Entity=E1;"), passed.getShown());
        assertEquals(List.of("text showmessage: 无信息"), none.getShown());
    }
}
