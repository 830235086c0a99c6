package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** J27: the report scheme list of the bgmd app is behind the product licence; without one it does not open. */
class J27ReportSchemeTest {

    @Test
    void refusedWithoutLicence() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_rptschemelist", "kd.epm.eb.formplugin.reportscheme.ReportSchemeListPlugin", List.of("app:bgmd"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
    }

    /** J27: the template order of a scheme, opened from the scheme and confirmed, is saved with each template's place. */
    @Test
    void templateOrderOfSchemeIsSaved() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("RS", "7", new String[][] {{"Entity", "E1"}});
        DynamicObject catalog = Models.save("eb_templatecatalog", "model", model, "number", "C1", "name", "C1");
        DynamicObject t2 = Models.save("eb_templateentity", "model", model, "number", "T2", "name", "T2", "templatecatalog", catalog);
        DynamicObject t1 = Models.save("eb_templateentity", "model", model, "number", "T1", "name", "T1", "templatecatalog", catalog);
        DynamicObject scheme = Models.save("eb_rptscheme", "model", model, "number", "S1", "name", "S1");
        Models.save("eb_templateorg", "scheme", scheme.getLong("id"), "template", t2, "templatetype", "0");
        Models.save("eb_templateorg", "scheme", scheme.getLong("id"), "template", t1, "templatetype", "0");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).openForm("eb_rptscheme_templatesort",
                "kd.epm.eb.formplugin.reportscheme.ReportSchemeTemplateSortPlugin", List.of("app:bgmd",
                        "param:schemeId=" + scheme.getLong("id") + "L", "param:modelId=" + model.getLong("id") + "L", "click:btn_ok"));

        DynamicObject[] saved = BusinessDataServiceHelper.load("eb_templatesort_scheme", "relation, entryentity.template, entryentity.order",
                new QFilter[] {new QFilter("relation", "=", scheme.getLong("id"))});
        String shown = out.toString(StandardCharsets.UTF_8);
        assertEquals(1, saved.length, shown);
        assertEquals(t1.getLong("id"), saved[0].getDynamicObjectCollection("entryentity").get(0).getLong("template"), shown);
        assertEquals(t2.getLong("id"), saved[0].getDynamicObjectCollection("entryentity").get(1).getLong("template"), shown);
    }
}
