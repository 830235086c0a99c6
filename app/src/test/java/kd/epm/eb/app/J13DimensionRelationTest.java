package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

/** J13: deleting a dimension relation scheme is refused while none is selected in the tree. */
class J13DimensionRelationTest {

    @Test
    void deletingWithoutSchemeIsRefused() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FormView view = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("epm_dimensionrelation", "kd.epm.eb.formplugin.dimension.dimensionrelation.DimensionRelationListPlugin", List.of("control:dimrelattree=kd.bos.form.control.TreeView", "click:btn_deldimrelat"));

        assertTrue(view.getShown().toString().contains("请选择需要删除的维度关系方案。"), out.toString(StandardCharsets.UTF_8));
    }
}
