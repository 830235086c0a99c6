package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

/** J25: allocating templates to users is refused while no template is selected. */
class J25TemplatePermTest {

    @Test
    void allocatingWithoutTemplateIsRefused() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FormView view = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_templateuserperm", "kd.epm.eb.formplugin.templateperm.TemplateUserPermPlugin", List.of("control:tree_template=kd.bos.form.control.TreeView", "click:btn_allocate"));

        assertTrue(view.getShown().toString().contains("请选择要分配的模板。"), out.toString(StandardCharsets.UTF_8));
    }
}
