/*
 * Drives the template-to-user permission form through scripted UI steps and checks both what it
 * shows and what it stores. The first test builds a model, catalog, template and user through
 * Models. It then replays clicks, a tree selection and a closed user picker on the opened form,
 * and reads the stored allocation rows back through QueryServiceHelper. The second test writes a
 * command file that seeds users, a model permission, a catalog and two templates, allocates each
 * template to a different user, and opens the report form filtered to one user, checking only the
 * printed report lines.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Allocating templates to users: refused while no template is selected; the template selected in the tree, allocated to
 * the user picked, is stored as an allocation row and listed. */
class TemplatePermTest {

    @Test
    void allocatingSelectedTemplateToPickedUserStoresRow() throws Exception {
        // Called before any save, because the size check of 1 further down relies on starting with
        // no allocation rows.
        Models.reset();
        DynamicObject model = Models.model("TP", "7", new String[][] {{"Entity", "E1"}});
        DynamicObject catalog = Models.save("eb_templatecatalog", "model", model, "number", "C1", "name", "C1", "parent", 0L, "level", 1, "sequence", 0);
        DynamicObject template = Models.save("eb_templateentity", "model", model, "number", "T1", "name", "T1", "templatecatalog", catalog,
                "templatetype", "0", "templatestatus", "1");
        DynamicObject user = Models.save("bos_user", "number", "u1", "name", "U1");

        // The step order matters. The first btn_allocate click comes before any template is
        // selected and produces the first expected message; the second click succeeds only after
        // the tree selection and the user picker's close event. Printed output goes to a discarded
        // stream because this test reads the view's shown messages instead.
        FormView view = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8)).openForm("eb_templateuserperm",
                "kd.epm.eb.formplugin.templateperm.TemplateUserPermPlugin", List.of("click:btn_allocate",
                        "select:tree_template=" + template.getPkValue(), "closed:addBaseUser=selected:bos_user:u1", "click:btn_allocate"));

        // An empty QFilter array reads every allocation row, so the size check would also catch a
        // row left by the refused first click.
        DynamicObjectCollection saved = QueryServiceHelper.query("eb_templateuser_entity", "templateid,userid,usertype,modelid", new QFilter[0]);
        assertEquals(List.of("tip: 请选择要分配的模板。", "success: 分配成功"), view.getShown());
        assertEquals(1, saved.size());
        assertEquals(template.getPkValue(), saved.get(0).getLong("templateid"));
        assertEquals(user.getPkValue(), saved.get(0).getLong("userid"));
        // Entry row 0 of the allocation grid shows that the allocated template is listed on the
        // form as well as stored.
        assertEquals("T1", view.getModel().getEntryRowEntity("entity_allocate", 0).getString("temp_number"));
    }

    /** The query the permission page opens lists, for the user chosen in its filter, that user's allocations (the rows of
     * its data plug-in). */
    @Test
    void queryListsTheChosenUsersAllocations(@TempDir Path dir) throws Exception {
        Models.reset();
        // The ${@eb_templateentity: placeholder is left open here and closed by the T1} or T2}
        // appended below, so each form line selects that template's id in the tree.
        String page = "form eb_templateuserperm kd.epm.eb.formplugin.templateperm.TemplateUserPermPlugin select:tree_template=${@eb_templateentity:";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.writeString(dir.resolve("query.txt"), String.join("\n",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save bos_user number=u1,name=Ann",
                "save bos_user number=u2,name=Bob",
                "save epm_model number=TP,shownumber=TP,name=TP,reporttype=7",
                "save epm_modelperm model=@epm_model:TP,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1",
                "save eb_templatecatalog model=@epm_model:TP,number=C1,name=C1,parent=0L,level=1,sequence=0",
                "save eb_templateentity model=@epm_model:TP,number=T1,name=Sales,templatecatalog=@eb_templatecatalog:C1,templatetype=0,templatestatus=1",
                "save eb_templateentity model=@epm_model:TP,number=T2,name=Costs,templatecatalog=@eb_templatecatalog:C1,templatetype=0,templatestatus=1",
                page + "T1} closed:addBaseUser=selected:bos_user:u1 click:btn_allocate",
                page + "T2} closed:addBaseUser=selected:bos_user:u2 click:btn_allocate item:btn_query",
                "form eb_usertemplatereport kd.bos.form.plugin.AbstractFormPlugin selectmodel=TP selectusertype=bos_user selectuser=u2 search")).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        // Cutting the output at the search event limits both checks to the report's lines, so
        // nothing printed by the allocation steps can satisfy or fail them. If the event line is
        // missing, indexOf gives -1 and substring throws, which fails the test before the
        // assertion.
        String listed = shown.substring(shown.indexOf("event: search reportfilterap"));
        // The u1 allocation of T1 also exists, but the filter chose u2, so u1's name must be
        // absent from the listed rows.
        assertTrue(listed.contains("report row: plain{usertype=用户, name=Bob, number=u2, model=TP, templatetype=预算模板, templatename=Costs, templatenumber=T2")
                && !listed.contains("Ann"), shown);
    }
}
