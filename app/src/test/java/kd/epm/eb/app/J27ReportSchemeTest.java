/*
 * Covers two report-scheme forms. The first test builds the chain a scheme draws on (business
 * model, data set, catalogue, a template on that data set, and an Entity view with its root and
 * leaf E1), fills the scheme form, selects the template and the org in their trees, allocates,
 * saves, and reads the template-org row back by scheme. The second test stores two templates and
 * their scheme assignments in the order T2 then T1, confirms the sort form, and checks the order
 * of the saved entries.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** J27: report schemes: a scheme that assigns a template of its business range to an org of its org view is saved with that
 * assignment; the template order of a scheme, opened from the scheme and confirmed, is saved with each template's place. */
class J27ReportSchemeTest {

    @Test
    void schemeWithItsAssignmentIsSaved() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("RS", "7", new String[][] {{"Entity", "E1"}});
        // The business model is the business range B1 given to the scheme form, and the data set
        // below links to it.
        DynamicObject business = Models.save("eb_businessmodel", "model", model, "number", "B1", "name", "B1");
        DynamicObject dataset = Models.save("eb_dataset", "model", model, "number", "D1", "name", "D1", "businessmodel", business);
        DynamicObject catalog = Models.save("eb_templatecatalog", "model", model, "number", "C1", "name", "C1", "parent", 0L, "level", 1);
        // T1 sits on data set D1 of B1, which places it in the business range B1.
        DynamicObject template = Models.save("eb_templateentity", "model", model, "number", "T1", "name", "T1", "templatecatalog", catalog, "dataset", dataset);
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter("number", "=", "Entity").toArray());
        // This is a view of the Entity dimension, and the view members saved below belong to view
        // V1.
        DynamicObject view = Models.save("eb_dimensionview", "model", model, "dimension", dimension.getLong("id"), "number", "V1", "name", "V1");
        // root and e1 are the member tree ids of the Entity root and of E1, and the view members
        // point back to them through memberid.
        long root = QueryServiceHelper.queryOne("epm_entitymembertree", "id", new QFilter("number", "=", "Entity").toArray()).getLong("id");
        long e1 = QueryServiceHelper.queryOne("epm_entitymembertree", "id", new QFilter("number", "=", "E1").toArray()).getLong("id");
        // The view's top member mirrors the Entity root at level 1, and E1 sits under it at level
        // 2 as a leaf with the top member as its parent.
        DynamicObject top = Models.save("eb_viewmember", "model", model, "dimension", dimension.getLong("id"), "view", view, "memberid", root,
                "number", "Entity", "name", "Entity", "longnumber", "Entity", "level", 1);
        Models.save("eb_viewmember", "model", model, "dimension", dimension.getLong("id"), "view", view, "memberid", e1, "number", "E1", "name", "E1",
                "longnumber", "Entity!E1", "level", 2, "isleaf", true, "parent", top);

        // The org is selected by its member tree id, and the asserted messages expect the allocate
        // success before the save success.
        FormView form = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8)).openForm("eb_rptscheme",
                "kd.epm.eb.formplugin.reportscheme.ReportSchemeEditPlugin", List.of("app:bgmd", "param:model=" + model.getPkValue(), "number=S1",
                        "name=Scheme", "bizrange=B1", "orgview=V1", "select:templatetree=" + template.getPkValue(), "select:orgtree=" + e1,
                        "item:btn_allocate", "item:btn_save"));

        DynamicObject scheme = QueryServiceHelper.queryOne("eb_rptscheme", "id", new QFilter("number", "=", "S1").toArray());
        assertEquals(List.of("success: 分配成功。", "success: 保存成功。"), form.getShown());
        // The assignment row is found by the scheme's id and holds the template id and the org id.
        DynamicObject assigned = QueryServiceHelper.queryOne("eb_templateorg", "template,org", new QFilter("scheme", "=", scheme.getLong("id")).toArray());
        assertEquals(template.getPkValue(), assigned.getLong("template"));
        assertEquals(e1, assigned.getLong("org"));
    }

    /** J27: the template order of a scheme, opened from the scheme and confirmed, is saved with each template's place. */
    @Test
    void templateOrderOfSchemeIsSaved() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("RS", "7", new String[][] {{"Entity", "E1"}});
        DynamicObject catalog = Models.save("eb_templatecatalog", "model", model, "number", "C1", "name", "C1");
        // T2 is saved first, and its assignment row below is saved first too, so the stored order
        // is T2 then T1.
        DynamicObject t2 = Models.save("eb_templateentity", "model", model, "number", "T2", "name", "T2", "templatecatalog", catalog);
        DynamicObject t1 = Models.save("eb_templateentity", "model", model, "number", "T1", "name", "T1", "templatecatalog", catalog);
        DynamicObject scheme = Models.save("eb_rptscheme", "model", model, "number", "S1", "name", "S1");
        Models.save("eb_templateorg", "scheme", scheme.getLong("id"), "template", t2, "templatetype", "0");
        Models.save("eb_templateorg", "scheme", scheme.getLong("id"), "template", t1, "templatetype", "0");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The ids are passed with an L suffix, and the form is confirmed with no reordering.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).openForm("eb_rptscheme_templatesort",
                "kd.epm.eb.formplugin.reportscheme.ReportSchemeTemplateSortPlugin", List.of("app:bgmd",
                        "param:schemeId=" + scheme.getLong("id") + "L", "param:modelId=" + model.getLong("id") + "L", "click:btn_ok"));

        // The record is loaded with its entry rows so that the order entries can be read by
        // position.
        DynamicObject[] saved = BusinessDataServiceHelper.load("eb_templatesort_scheme", "relation, entryentity.template, entryentity.order",
                new QFilter[] {new QFilter("relation", "=", scheme.getLong("id"))});
        String shown = out.toString(StandardCharsets.UTF_8);
        assertEquals(1, saved.length, shown);
        // The assertions expect T1 in entry 0 and T2 in entry 1, even though T2 was assigned
        // first.
        assertEquals(t1.getLong("id"), saved[0].getDynamicObjectCollection("entryentity").get(0).getLong("template"), shown);
        assertEquals(t2.getLong("id"), saved[0].getDynamicObjectCollection("entryentity").get(1).getLong("template"), shown);
    }
}
