/*
 * Tests of dimension views, each driven through a Launcher whose printout goes to a captured UTF-8
 * stream. The first two tests seed data with Models helpers and open the view form directly with
 * scripted steps. The other three write a command file of saves and form steps and run it in one
 * go. Every test calls Models.reset first. Results are checked through the form's shown messages,
 * stored rows and the printout, and the printout is passed as the assertion message so a failure
 * shows the whole run.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** A new view of a dimension is refused under a taken number, and saved with the members picked into it. */
class DimensionViewTest {

    /**
     * A view V1 is stored before the form opens, so the number typed into the form is already
     * taken.
     */
    @Test
    void newViewUnderATakenNumberIsRefused() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("OV", "4", new String[][] {{"Entity", "E1", "E2"}});
        // queryOne by number alone relies on the model call having made exactly one dimension
        // numbered Entity.
        long dimensionId = QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter("number", "=", "Entity").toArray()).getLong("id");
        // The arguments after the entity name are field and value pairs, read in turn.
        Models.save("eb_dimensionview", "model", model, "dimension", dimensionId, "number", "V1", "name", "V1");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FormView view = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_organizationview", "kd.epm.eb.formplugin.dimension.view.OrganizationViewEditPlugin", List.of(
                        "param:model=" + model.getPkValue(), "param:dimensionId=" + dimensionId, "number=V1", "name=View1", "item:btn_confirm"));

        // The refusal is the only thing shown: nothing is returned to a parent and the form does
        // not close.
        assertEquals(List.of("tip: 已存在此编码的维度视图，请修改后重试。"), view.getShown(), out.toString(StandardCharsets.UTF_8));
    }

    @Test
    void newViewIsSavedWithThePickedMember() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("OV", "4", new String[][] {{"Entity", "E1", "E2"}});
        long dimensionId = QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter("number", "=", "Entity").toArray()).getLong("id");
        // This gives the Entity dimension a data set, which the view's save works against.
        Models.dataset(model, "DS", "Entity");
        // entity members as the member form saves them: not offset entries
        DynamicObject[] members = BusinessDataServiceHelper.load("epm_entitymembertree", "id,isoffsetentry", null);
        // The load has no filter, so every member row is cleared, the root Entity included.
        for (DynamicObject member : members) {
            member.set("isoffsetentry", false);
        }
        SaveServiceHelper.save(members);
        // The id is read as a string because it is pasted into the "select:lefttreeview=" step
        // text.
        String picked = QueryServiceHelper.queryOne("epm_entitymembertree", "id", new QFilter("number", "=", "E1").toArray()).getString("id");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Unlike the first test, the parameters end in L, the suffix the command files also put on
        // ids. The steps run in order: E1 is selected in the left tree, add moves it into the
        // view, and confirm saves.
        FormView view = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_organizationview", "kd.epm.eb.formplugin.dimension.view.OrganizationViewEditPlugin", List.of(
                        "param:model=" + model.getPkValue() + "L", "param:dimensionId=" + dimensionId + "L",
                        "number=V2", "name=View2", "select:lefttreeview=" + picked, "click:add", "item:btn_confirm"));

        // The new view is found by its number V2, and its id is what the form hands back to its
        // parent.
        long viewId = QueryServiceHelper.queryOne("eb_dimensionview", "id", new QFilter("number", "=", "V2").toArray()).getLong("id");
        assertEquals(List.of("returned to parent: " + viewId, "closed: eb_organizationview"), view.getShown(), out.toString(StandardCharsets.UTF_8));
        // Ordering by level puts the root first. Although only E1 was picked, the saved view also
        // holds the dimension root Entity above it.
        assertEquals(List.of("Entity", "E1"), QueryServiceHelper.query("eb_viewmember", "number", new QFilter("view", "=", viewId).toArray(), "level")
                .stream().map(m -> m.getString("number")).collect(Collectors.toList()));
        // the save reached the cube's view check: the dimension carries a new version
        long version = DB.query(null, "select fversion from t_eb_dimension where fid = ?", new Object[] {dimensionId}, rs -> rs.next() ? rs.getLong(1) : 0L);
        // The lambda yields 0 when no row comes back, so this assertion fails both when the
        // dimension row is missing and when its version stays 0.
        assertNotEquals(0L, version);
    }

    /** From the start: two views added one after the other in the dimension manager are two views; a view clicked
     * shows its own members only; a view under a taken number is refused. */
    @Test
    void viewsAddedInTheManagerShowTheirOwnMembers(@TempDir Path dir) throws Exception {
        Models.reset();
        // Each use appends the form's steps to this prefix, so all three view forms run under the
        // same plugin.
        String add = "form eb_organizationview kd.epm.eb.formplugin.dimension.view.OrganizationViewEditPlugin ";
        // The prefix ends in a comma so each member line only adds its own fields. Terms such as
        // @entity:number and ${@entity:number} point at records saved earlier in the same file.
        String member = "save epm_entitymembertree model=@epm_model:VM,dimension=@epm_dimension:Entity,isoffsetentry=false,";
        // The manager's add opens SOUTHV with TJ. The "on epm_dimensionmanager" lines return to
        // the still-open manager to add EASTV with BJ, then click the EASTV node and try EASTV
        // again under a new name.
        Path commands = Files.writeString(dir.resolve("views.txt"), String.join("\n",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save epm_model number=VM,shownumber=VM,name=VM,reporttype=4",
                "save epm_dimension model=@epm_model:VM,number=Entity,name=Entity,shortnumber=Entity,membermodel=epm_entitymembertree,issysdimension=true",
                member + "number=Entity,name=Entity,longnumber=Entity,level=1",
                member + "parent=@epm_entitymembertree:Entity,number=BJ,name=Beijing,longnumber=Entity!BJ,level=2,isleaf=true",
                member + "parent=@epm_entitymembertree:Entity,number=TJ,name=Tianjin,longnumber=Entity!TJ,level=2,isleaf=true",
                "form epm_dimensionmanager kd.epm.eb.formplugin.dimension.DimensionManagerList param:model=${@epm_model:VM}L "
                        + "node:dimtree=${@epm_dimension:Entity} click:btn_addview",
                add + "number=SOUTHV name=South select:lefttreeview=${@epm_entitymembertree:TJ} click:add item:btn_confirm",
                "on epm_dimensionmanager click:btn_addview",
                add + "number=EASTV name=East select:lefttreeview=${@epm_entitymembertree:BJ} click:add item:btn_confirm",
                "on epm_dimensionmanager node:viewtree=${@eb_dimensionview:EASTV} click:btn_addview",
                add + "number=EASTV name=Again item:btn_confirm"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        // Only output from the first view-tree click onward is kept, so the earlier SOUTHV work
        // with TJ is excluded. If that event never printed, indexOf gives -1 and substring throws.
        String east = printed.substring(printed.indexOf("event: treeNodeClick viewtree"));
        // BJ shown and TJ absent proves the clicked view lists only its own members. The refusal
        // text must also follow that click.
        assertTrue(east.contains("number=BJ") && !east.contains("number=TJ") && east.contains("已存在此编码的维度视图"), printed);
        // Exactly two numbers, sorted, prove that the third add under EASTV created no duplicate
        // view.
        assertEquals(List.of("EASTV", "SOUTHV"), QueryServiceHelper.query("eb_dimensionview", "number", new QFilter("number", "in", List.of("EASTV", "SOUTHV"))
                .toArray(), "number").stream().map(v -> v.getString("number")).toList(), printed);
    }

    /** From the start: the root member of a view, renamed on its edit page and saved, keeps its own number as its long number. */
    @Test
    void aViewsRootMemberSavedKeepsItsLongNumber(@TempDir Path dir) throws Exception {
        Models.reset();
        // Only one member is involved: the root Project, copied into view PV. The member's bill is
        // opened by its pk, renamed to Projects and saved with op:save.
        Path commands = Files.writeString(dir.resolve("root.txt"), String.join("\n",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save epm_model number=VM,shownumber=VM,name=VM,reporttype=4",
                "save epm_dimension model=@epm_model:VM,number=Project,name=Project,shortnumber=Project,membermodel=epm_userdefinedmembertree",
                "save epm_userdefinedmembertree model=@epm_model:VM,dimension=@epm_dimension:Project,number=Project,name=Project,longnumber=Project,level=1",
                "save eb_dimensionview model=@epm_model:VM,dimension=@epm_dimension:Project,number=PV,name=Projects,source=0,usage=0",
                "save eb_viewmember model=@epm_model:VM,dimension=@epm_dimension:Project,view=PV,memberid=${@epm_userdefinedmembertree:Project}L,"
                        + "number=Project,name=Project,longnumber=Project,level=1",
                "bill eb_viewmember kd.epm.eb.formplugin.dimension.view.ViewMemberEditPlugin param:model=${@epm_model:VM}L pk:${@eb_viewmember:Project} "
                        + "name=Projects op:save"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        DynamicObject root = QueryServiceHelper.queryOne("eb_viewmember", "name,longnumber", new QFilter("number", "=", "Project").toArray());
        // Name and long number are joined with a space. "Projects Project" means the rename took
        // while the long number stayed just the member's own number.
        assertEquals("Projects Project", root.getString("name") + " " + root.getString("longnumber"), out.toString(StandardCharsets.UTF_8));
    }

    /** From the start: a view synced with its parent view, where its member E2 stands under E1, keeps E2 (a member it
     * had beside E1) and moves it under E1: its parent, long number and level follow, E1 is no leaf. */
    @Test
    void aViewSyncedWithItsParentViewMovesAKeptMember(@TempDir Path dir) throws Exception {
        Models.reset();
        // Fixed ids 7001, 8001 and so on let later lines name the parent view and parent members
        // directly.
        String member = "save epm_entitymembertree model=@epm_model:VM,dimension=@epm_dimension:Entity,";
        String viewMember = "save eb_viewmember model=@epm_model:VM,dimension=@epm_dimension:Entity,membersource=0,";
        // In parent view PV, E2 sits under E1 at level 3. In child view CV (usage=1, parent=7001),
        // E2 sits beside E1 under the root. The sync form is opened for CV, and its ok is
        // confirmed with Yes.
        Path commands = Files.writeString(dir.resolve("sync.txt"), String.join("\n",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save epm_model number=VM,shownumber=VM,name=VM,reporttype=4",
                "save epm_dimension model=@epm_model:VM,number=Entity,name=Entity,shortnumber=Entity,membermodel=epm_entitymembertree,issysdimension=true",
                member + "number=Entity,name=Entity,longnumber=Entity,level=1",
                member + "parent=@epm_entitymembertree:Entity,number=E1,name=East,longnumber=Entity!E1,level=2",
                member + "parent=@epm_entitymembertree:Entity,number=E2,name=West,longnumber=Entity!E2,level=2,isleaf=true",
                "save eb_dimensionview id=7001L,model=@epm_model:VM,dimension=@epm_dimension:Entity,number=PV,name=Parent,source=0,usage=0",
                viewMember + "id=8001L,view=7001L,memberid=${@epm_entitymembertree:Entity}L,number=Entity,name=Entity,longnumber=Entity,level=1,isleaf=false",
                viewMember + "id=8002L,view=7001L,memberid=${@epm_entitymembertree:E1}L,number=E1,name=East,longnumber=Entity!E1,level=2,parent=8001L,isleaf=false",
                viewMember + "id=8003L,view=7001L,memberid=${@epm_entitymembertree:E2}L,number=E2,name=West,longnumber=Entity!E1!E2,level=3,parent=8002L,isleaf=true",
                "save eb_dimensionview id=7002L,model=@epm_model:VM,dimension=@epm_dimension:Entity,number=CV,name=Child,source=0,usage=1,parent=7001L",
                viewMember + "id=9001L,view=7002L,memberid=${@epm_entitymembertree:Entity}L,number=Entity,name=Entity,longnumber=Entity,level=1,isleaf=false",
                viewMember + "id=9002L,view=7002L,memberid=${@epm_entitymembertree:E1}L,number=E1,name=East,longnumber=Entity!E1,level=2,parent=9001L,isleaf=true",
                viewMember + "id=9003L,view=7002L,memberid=${@epm_entitymembertree:E2}L,number=E2,name=West,longnumber=Entity!E2,level=2,parent=9001L,isleaf=true",
                "form eb_member_sync kd.epm.eb.formplugin.dimension.MemberSyncFormPlugin param:model=${@epm_model:VM}L param:dimension=Entity "
                        + "param:view=7002L click:btnok confirm:btnok=Yes"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        // Rows are ordered by number, and E1, E2, Entity is their string order. E2's new parent is
        // 9002, the child view's own E1 row and not the parent view's 8002. Its level is 3 with
        // long number Entity!E1!E2, and E1 is no longer a leaf. The root Entity reads parent 0.
        assertEquals("[E1 Entity!E1 2 9001 false, E2 Entity!E1!E2 3 9002 true, Entity Entity 1 0 false]", QueryServiceHelper.query("eb_viewmember",
                "number,longnumber,level,parent,isleaf", new QFilter("view", "=", 7002L).toArray(), "number").stream().map(m -> m.getString("number")
                + " " + m.getString("longnumber") + " " + m.getInt("level") + " " + m.getLong("parent") + " " + m.getBoolean("isleaf")).toList().toString(),
                out.toString(StandardCharsets.UTF_8));
    }
}
