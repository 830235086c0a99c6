package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.perm.DimMembPermBasePlugin;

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

    /** J18: a member row added for the user the opener passes, then saved, is stored as that user's permission record. */
    @Test
    void savedMemberRowIsStoredForUser() {
        Models.reset();
        DynamicObject model = Models.model("MP", "4", new String[][] {{"Entity", "E1"}});
        DynamicObject user = Models.save("bos_user", "number", "u1", "name", "U1");
        DynamicObject e1 = QueryServiceHelper.queryOne("epm_entitymembertree", "id", new QFilter("number", "=", "E1").toArray());
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_dimmembdataperm");
        parameter.setCustomParam("modelId", model.getPkValue().toString());
        parameter.setCustomParam("dimNumStr", "Entity");
        parameter.setCustomParam("userId", user.getPkValue().toString());
        FormView view = new FormView(parameter);
        DimMembPermBasePlugin plugin = new DimMembPermBasePlugin();
        plugin.setView(view);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        view.getModel().createNewEntryRow("memberentry");
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        ListSelectedRow member = new ListSelectedRow(e1.getLong("id"));
        member.setNumber("E1");
        member.setDataMap(java.util.Map.of("type", "1"));
        picked.add(member);
        plugin.closedCallBack(new ClosedCallBackEvent(view, "dimMembSelect0", picked));
        plugin.itemClick(new ItemClickEvent(view, "baritem_save", "baritem_save"));

        assertTrue(view.getShown().toString().contains("保存成功"), view.getShown().toString());
        long stored = DB.query(null, "select d.fmemberid from t_eb_membpermrecord m join t_eb_membpermrecorddetail d on d.fid = m.fid where m.fuid = ?",
                new Object[] {user.getPkValue()}, rs -> rs.next() ? rs.getLong(1) : 0L);
        assertEquals(e1.getLong("id"), stored);
    }
}
