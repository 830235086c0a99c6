/*
 * Exercises the template user-permission form end to end. It clicks allocate once with nothing
 * selected, which yields the refusal tip; then it selects the template in the tree, replays the
 * user picker closing with user u1, and clicks allocate again. The checks cover the stored
 * allocation row, the two messages in order and the first row of the allocation grid.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

/** J25: allocating templates to users: refused while no template is selected; the template selected in the tree, allocated to
 * the user picked, is stored as an allocation row and listed. */
class J25TemplatePermTest {

    @Test
    void allocatingSelectedTemplateToPickedUserStoresRow() throws Exception {
        Models.reset();
        // This is a type 7 model, and this test uses the eb_templatecatalog and eb_templateentity
        // entities rather than the _bg entities of the type 4 tests.
        DynamicObject model = Models.model("TP", "7", new String[][] {{"Entity", "E1"}});
        DynamicObject catalog = Models.save("eb_templatecatalog", "model", model, "number", "C1", "name", "C1", "parent", 0L, "level", 1, "sequence", 0);
        // templatestatus 1 is stored with the template alongside template type 0.
        DynamicObject template = Models.save("eb_templateentity", "model", model, "number", "T1", "name", "T1", "templatecatalog", catalog,
                "templatetype", "0", "templatestatus", "1");
        DynamicObject user = Models.save("bos_user", "number", "u1", "name", "U1");

        // The first click comes before any selection, and the picker's closing result names entity
        // bos_user and number u1.
        FormView view = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8)).openForm("eb_templateuserperm",
                "kd.epm.eb.formplugin.templateperm.TemplateUserPermPlugin", List.of("click:btn_allocate",
                        "select:tree_template=" + template.getPkValue(), "closed:addBaseUser=selected:bos_user:u1", "click:btn_allocate"));

        DynamicObjectCollection saved = QueryServiceHelper.query("eb_templateuser_entity", "templateid,userid,usertype,modelid", new QFilter[0]);
        // The list must hold exactly these two messages: the tip from the first click and the
        // success from the second.
        assertEquals(List.of("tip: 请选择要分配的模板。", "success: 分配成功"), view.getShown());
        assertEquals(1, saved.size());
        assertEquals(template.getPkValue(), saved.get(0).getLong("templateid"));
        assertEquals(user.getPkValue(), saved.get(0).getLong("userid"));
        // The first row of the allocation grid shows the allocated template's number.
        assertEquals("T1", view.getModel().getEntryRowEntity("entity_allocate", 0).getString("temp_number"));
    }
}
