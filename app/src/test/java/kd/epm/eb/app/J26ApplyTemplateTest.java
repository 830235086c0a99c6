package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

/** J26: an apply template whose number has two dots in a row is not saved: the save is cancelled with a tip. */
class J26ApplyTemplateTest {

    @Test
    void saveWithBadNumberIsCancelled() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FormView view = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_applytemplate", "kd.epm.eb.formplugin.template.ApplyTemplateEditPlugin", List.of("number=T..1", "op:save"));

        String printed = out.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("operation cancelled"), printed);
        assertTrue(view.getShown().toString().contains("编码只能以数字、半角字母、小数点组成"), printed);
    }
}
