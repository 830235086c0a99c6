/*
 * Three checks of the member data permission forms. One opens the form without parameters and
 * clicks the remove item with no row selected. One opens it for a model, dimension and user, fills
 * a row with E1 from the picker, saves, and reads the stored record with SQL. One runs a command
 * file that saves a user, model, dimension and members, then ticks read on E1 and saves, exports
 * and imports. That file then opens the by-member search on E1, and the test checks the printed
 * lines.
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
import kd.bos.db.DB;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Member permissions: removing rows is refused while no row is selected; a member row saved for a user is stored. */
class MemberPermTest {

    @Test
    void removingWithoutSelectedRowIsRefused() throws Exception {
        // No reset and no model: the form is opened with no parameters, which is enough to reach
        // the empty-selection check.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FormView view = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_dimmembdataperm", "kd.epm.eb.formplugin.perm.DimMembPermBasePlugin",
                        List.of("item:delmember"));

        // The hint is looked for in the view's shown messages; the printed output serves only as
        // the failure message.
        assertTrue(view.getShown().toString().contains("请先选择要移除的行"), out.toString(StandardCharsets.UTF_8));
    }

    /** A member picked in the member cell of a row added for the user the opener passes, then saved, is stored as that
     * user's permission record. */
    @Test
    void savedMemberRowIsStoredForUser() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("MP", "4", new String[][] {{"Entity", "E1"}});
        // The saved user's primary key is used twice: as the userId form parameter and as fuid in
        // the query below.
        DynamicObject user = Models.save("bos_user", "number", "u1", "name", "U1");
        DynamicObject e1 = QueryServiceHelper.queryOne("epm_entitymembertree", "id", new QFilter("number", "=", "E1").toArray());
        // Steps: blank the member name cell, select row 0, click membernum0 to open the picker,
        // close the picker with E1 and its JSON payload, and save.
        FormView view = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8)).openForm("eb_dimmembdataperm",
                "kd.epm.eb.formplugin.perm.DimMembPermBasePlugin", List.of("param:modelId=" + model.getPkValue(), "param:dimNumStr=Entity",
                        "param:userId=" + user.getPkValue(), "memberentry[0].membername0=", "row:memberentry=0", "click:membernum0",
                        "closed:dimMembSelect0=selected:epm_entitymembertree:E1{\"type\":\"1\"}", "item:baritem_save"));

        assertTrue(view.getShown().toString().contains("保存成功"), view.getShown().toString());
        // The query joins the record header to its detail by fid. 0L stands for no stored row, and
        // only the first detail row is read.
        long stored = DB.query(null, "select d.fmemberid from t_eb_membpermrecord m join t_eb_membpermrecorddetail d on d.fid = m.fid where m.fuid = ?",
                new Object[] {user.getPkValue()}, rs -> rs.next() ? rs.getLong(1) : 0L);
        assertEquals(e1.getLong("id"), stored);
    }

    /** From the start: the data permission page stores the read permission ticked on a member for a user, which the
     * by-member search then lists. */
    @Test
    void readPermissionSavedIsListedByMember(@TempDir Path dir) throws Exception {
        Models.reset();
        // One form command does the read tick, the save, the export and the import in sequence;
        // the search form then opens on the E1 node.
        Path commands = Files.writeString(dir.resolve("perm.txt"), String.join("\n",
                "save bos_user number=u1,name=Ann",
                "save epm_model number=MP,shownumber=MP,name=MP,reporttype=4",
                "save epm_dimension model=@epm_model:MP,number=Entity,name=Entity,shortnumber=Entity,membermodel=epm_entitymembertree,issysdimension=true",
                "save epm_entitymembertree model=@epm_model:MP,dimension=@epm_dimension:Entity,number=Entity,name=Entity,longnumber=Entity,level=1",
                "save epm_entitymembertree model=@epm_model:MP,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E1,name=East,"
                        + "longnumber=Entity!E1,level=2,isleaf=true",
                "form eb_dimmembdataperm kd.epm.eb.formplugin.perm.DimMembDataPermPlugin param:modelId=${@epm_model:MP} param:dimNumStr=Entity "
                        + "param:userId=${@bos_user:u1} memberentry[0].membername0= row:memberentry=0 click:membernum0 "
                        + "closed:dimMembSelect0=selected:epm_entitymembertree:E1{\"type\":\"1\"} memberentry[0].read_box=true item:baritem_save item:export item:import",
                "form eb_membpermsearch kd.epm.eb.formplugin.perm.DataPermByMemberPlugin param:modelId=${@epm_model:MP} "
                        + "dimension=@epm_dimension:Entity node:treeviewap=${@epm_entitymembertree:E1}"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        // The search line for E1 shows read ticked and give and write unticked, matching the
        // single box set in the form command.
        assertTrue(printed.contains("user=Ann, member=East, give_box=false, read_box=true, write_box=false"), printed);
        // Export is checked by the download of a temp file that the form view prints.
        assertTrue(printed.contains("view eb_dimmembdataperm action download: tempfile"), printed);
        // Import is checked by the import form opening with formType=member.
        assertTrue(printed.contains("form opened: eb_dimperm_import {formType=member"), printed);
    }
}
