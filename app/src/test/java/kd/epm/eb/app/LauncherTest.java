package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

class LauncherTest {

    @Test
    void opensAFormRunsTheActionsAndPrintsWhatTheViewShowed() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        FormView view = launcher.openForm("demo_form", DemoFormPlugin.class.getName(), List.of("name=Budget", "item:btn_open"));
        String out = bytes.toString(StandardCharsets.UTF_8);

        assertTrue(out.indexOf("event: preOpenForm") < out.indexOf("event: afterBindData"));
        assertEquals("open", view.getModel().getValue("status"));
        assertEquals("true", view.getPageCache().get("opened"));
        assertTrue(out.contains("view tip: name is now Budget"), out);
        assertTrue(out.contains("view form opened: demo_detail {name=Budget}"), out);
    }

    @Test
    void withoutArgumentsPrintsHowToUseIt() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        assertEquals(0, new Launcher(new PrintStream(bytes, true, StandardCharsets.UTF_8)).run(new String[0]));
        assertTrue(bytes.toString(StandardCharsets.UTF_8).startsWith("usage:"));
    }
}
