/*
 * Checks template distribution: a template in a top-level catalogue is passed to the distribution
 * form, the member picker's closing is replayed with org E1, and the distribute button stores one
 * row that links the template and the org. The actions are listed with the picker result ahead of
 * the btn_distribute click.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** J23: the template the opener passes, distributed to the org the member picker returns, is saved as a distribution row. */
class J23TemplateDistributeTest {

    @Test
    void distributingSavesTemplateOrgRow() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("TD", "4", new String[][] {{"Entity", "E1"}});
        // This catalogue has no number, and only the template below refers to it.
        DynamicObject catalog = Models.save("eb_templatecatalog_bg", "model", model, "name", "C1", "parent", 0L, "longnumber", "C1", "catalogtype", "0");
        // group 0L is stored with the template next to its catalogue.
        DynamicObject template = Models.save("eb_templateentity_bg", "model", model, "number", "T1", "name", "T1", "templatecatalog", catalog,
                "templatetype", "0", "group", 0L);
        // This is the id of member E1, which Models.model created for the Entity dimension; it is
        // sent as the picked org and expected back in the saved row.
        DynamicObject e1 = QueryServiceHelper.queryOne("epm_entitymembertree", "id", new QFilter("number", "=", "E1").toArray());

        // the model and templates the opener passes; the member picker returns the org chosen in it
        FormView view = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8)).openForm("eb_distributionentity",
                "kd.epm.eb.budget.formplugin.template.DistributionPlugin", List.of("param:KEY_MODEL_ID=" + model.getPkValue(), "param:rows=[T1]",
                        "closed:selectmember=[{\"id\":\"" + e1.getString("id") + "\",\"name\":\"E1\",\"scope\":10,\"pid\":0}]", "item:btn_distribute"));

        // The query has no filter, so after reset the only distribution row it can find is the one
        // this test made.
        DynamicObjectCollection saved = QueryServiceHelper.query("eb_distributionentity", "template,entity,memrangdecombo", new QFilter[0]);
        assertEquals(1, saved.size(), view.getShown().toString());
        assertEquals(template.getPkValue(), saved.get(0).getLong("template"));
        assertEquals(e1.getLong("id"), saved.get(0).getLong("entity"));
        // The shown text is searched for the distribution success phrase and is also printed if
        // the check fails.
        assertTrue(view.getShown().toString().contains("分配成功"), view.getShown().toString());
    }
}
