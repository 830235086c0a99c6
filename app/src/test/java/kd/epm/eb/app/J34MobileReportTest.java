package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.formplugin.report.mob.MobReportListPlugin;

/** J34: tapping a report of an approval bill on the mobile list opens its detail with the bill's model, org, period and report row. */
class J34MobileReportTest {

    @Test
    void tappingAReportOpensItsDetail() {
        Models.reset();
        DynamicObject model = Models.model("MB", "4", new String[][] {{"Entity", "E1"}, {"BudgetPeriod", "P1"}});
        DynamicObject template = Models.save("eb_templateentity", "number", "T1", "name", "Cost plan", "model", model);
        DynamicObject org = member("Entity", "E1");
        DynamicObject period = member("BudgetPeriod", "P1");
        DynamicObject bill = Models.row("eb_approvebill", "modelid", model, "eborgid", org, "dim_period", period, "createdate", new Date(),
                "createrid", Models.row("bos_user", "id", 10001L, "name", "Ann"));
        bill.getDynamicObjectCollection("entryentity").add(Models.row("entryentity", "tempid", template));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        Object reportRow = bill.getDynamicObjectCollection("entryentity").get(0).getPkValue();

        // the mobile form shows the approval bill
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_approvebill");
        FormView view = new FormView(parameter);
        for (IDataEntityProperty property : bill.getDataEntityType().getProperties()) {
            view.getModel().setValue(property.getName(), bill.get(property.getName()));
        }
        BillList list = new BillList();
        list.setKey("billlistap");
        view.addControl("billlistap", list);
        MobReportListPlugin plugin = new MobReportListPlugin();
        plugin.setView(view);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        plugin.beforeBindData(new EventObject(view));
        ListSelectedRow tapped = new ListSelectedRow(bill.getPkValue());
        tapped.setEntryPrimaryKeyValue(reportRow);
        list.getSelectedRows().add(tapped);
        Control card = new Control();
        card.setKey("cardflexpanelap");
        plugin.click(new EventObject(card));

        assertEquals(List.of("form opened: eb_mobreportdetail {KEY_MODEL_ID=" + model.getPkValue() + ", pkid=" + reportRow
                + ", sourceid=null, datatype=null, version=null, dataset=null, businessmodel=null, approveOrgId=" + org.getPkValue()
                + ", rptProcessType=null, period=" + period.getPkValue() + ", approveBillId=" + bill.getPkValue() + "}"), view.getShown());
    }

    private static DynamicObject member(String dimension, String number) {
        String entity = "epm_" + dimension.toLowerCase() + "membertree";
        return BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne(entity, "id", new QFilter("number", "=", number).toArray()).get("id"), entity);
    }
}
