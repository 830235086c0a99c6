package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** J18: member permissions: removing rows is refused while no row is selected; a member row saved for a user is stored. */
class J18MemberPermTest {

    @Test
    void removingWithoutSelectedRowIsRefused() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FormView view = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_dimmembdataperm", "kd.epm.eb.formplugin.perm.DimMembPermBasePlugin",
                        List.of("item:delmember"));

        assertTrue(view.getShown().toString().contains("请先选择要移除的行"), out.toString(StandardCharsets.UTF_8));
    }

    /** J18: a member picked in the member cell of a row added for the user the opener passes, then saved, is stored as that
     * user's permission record. */
    @Test
    void savedMemberRowIsStoredForUser() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("MP", "4", new String[][] {{"Entity", "E1"}});
        DynamicObject user = Models.save("bos_user", "number", "u1", "name", "U1");
        DynamicObject e1 = QueryServiceHelper.queryOne("epm_entitymembertree", "id", new QFilter("number", "=", "E1").toArray());
        FormView view = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8)).openForm("eb_dimmembdataperm",
                "kd.epm.eb.formplugin.perm.DimMembPermBasePlugin", List.of("param:modelId=" + model.getPkValue(), "param:dimNumStr=Entity",
                        "param:userId=" + user.getPkValue(), "memberentry[0].membername0=", "row:memberentry=0", "click:membernum0",
                        "closed:dimMembSelect0=selected:epm_entitymembertree:E1{\"type\":\"1\"}", "item:baritem_save"));

        assertTrue(view.getShown().toString().contains("保存成功"), view.getShown().toString());
        long stored = DB.query(null, "select d.fmemberid from t_eb_membpermrecord m join t_eb_membpermrecorddetail d on d.fid = m.fid where m.fuid = ?",
                new Object[] {user.getPkValue()}, rs -> rs.next() ? rs.getLong(1) : 0L);
        assertEquals(e1.getLong("id"), stored);
    }
}
