package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.CodeEdit;
import kd.bos.mvc.form.FormView;

/** J05: the debug message page shows the text its opener passed, and a fallback when none was passed. */
class J05AdminUtilitiesTest {

    /** The form's code editor, keeping the text it is given. */
    public static class Editor extends CodeEdit {
        String text;

        @Override
        public void setText(String text) {
            this.text = text;
        }
    }

    @Test
    void pageShowsThePassedTextOrTheFallback() throws Exception {
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        String plugin = "kd.epm.eb.budget.formplugin.debug.ShowMessagePlugin";
        String editor = "control:showmessage=" + Editor.class.getName();

        FormView passed = launcher.openForm("eb_crossdiminfo", plugin, List.of("param:showMessage=Entity=E1;", editor));
        FormView none = launcher.openForm("eb_crossdiminfo", plugin, List.of(editor));

        assertEquals("Entity=E1;", ((Editor) passed.getControl("showmessage")).text);
        assertEquals("无信息", ((Editor) none.getControl("showmessage")).text);
    }
}
