package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.formplugin.memberf7.newf7.MemberListF7;
import kd.epm.eb.formplugin.memberf7.newf7.MemberSelectedF7;

/** J14: the member clicked in the picker's list (right-hand plug-in) is returned to the opener when the picker is confirmed (list plug-in). */
class J14MemberF7Test {

    @Test
    void clickedMemberIsReturnedOnConfirm() {
        Models.reset();
        DynamicObject model = Models.model("MF", "4", new String[][] {{"Entity", "E1", "E2"}});
        Long modelId = (Long) model.getPkValue();
        DynamicObject e2 = QueryServiceHelper.queryOne("epm_entitymembertree", "id", new QFilter("number", "=", "E2").toArray());

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_memberf7");
        parameter.setCustomParam("Member_F7_Param", JSON.toJSONString(NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, "Entity"))));
        FormView view = new FormView(parameter);
        BillList list = view.getControl("billlistap");
        MemberListF7 members = new MemberListF7();
        MemberSelectedF7 selected = new MemberSelectedF7();
        for (AbstractFormPlugin plugin : new AbstractFormPlugin[] {members, selected}) {
            plugin.setView(view);
            plugin.initialize();
            plugin.registerListener(new EventObject(view));
            plugin.afterCreateNewData(new EventObject(view));
        }
        ListSelectedRow row = new ListSelectedRow(e2.getLong("id"));
        row.setNumber("E2");
        row.setName("E2");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(row);
        selected.listRowClick(new ListRowClickEvent(list, row, rows));
        Control sure = new Control();
        sure.setKey("btn_sure");
        members.click(new EventObject(sure));

        List<?> returned = (List<?>) view.getReturnData();
        assertEquals(1, returned.size(), view.getShown().toString());
        assertEquals("E2", ((Member) returned.get(0)).getNumber());
    }
}
