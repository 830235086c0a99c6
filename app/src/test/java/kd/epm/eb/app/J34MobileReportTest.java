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
import kd.bos.context.RequestContext;

/** J34: the card of a report on an approval bill that the report submit made, tapped on the mobile list, opens the report's
 * detail with the bill's model, org and report row. */
class J34MobileReportTest {

    @Test
    void tappingAReportOpensItsDetail() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("MB", "4", new String[][] {{"Entity", "E1"}, {"BudgetPeriod", "P1"}});
        DynamicObject org = member("Entity", "E1");
        Models.save("bos_user", "id", RequestContext.get().getCurrUserId(), "name", "u");
        Models.save("bos_coderule", "bizobject", "eb_approvebill", "prefix", "SP", "serial", 0L);
        DynamicObject template = Models.save("eb_templateentity", "model", model, "number", "T1", "name", "Cost plan", "templatetype", "0");
        DynamicObject assign = Models.save("eb_schemeassign", "model", model, "scheme", Models.save("eb_reportscheme", "model", model, "status", true));
        DynamicObject report = Models.save("eb_reportprocess", "model", model, "template", template, "entity", org, "status", "1");
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        launcher.service("ReportSubmitService", "submit", List.of("{\"modelId\":" + model.getLong("id") + ",\"rptIds\":[" + report.getLong("id")
                + "],\"submitEntityId\":" + org.getLong("id") + ",\"processId\":" + assign.getLong("id") + "}"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("eb_approvebill", "id,entryentity.id", new QFilter[0]);
        Object reportRow = bill.getDynamicObjectCollection("entryentity").get(0).getPkValue();

        // the mobile form shows the approval bill; the user taps the card of its report row, and its detail opens
        FormView view = launcher.openBill("eb_approvebill", "kd.epm.eb.formplugin.report.mob.MobReportListPlugin", List.of("pk:" + bill.getPkValue(),
                "select:billlistap=@eb_approvebill:" + bill.getPkValue() + "/entryentity[0]", "click:cardflexpanelap"));
        FormView detail = launcher.openForm("eb_mobreportdetail", "kd.bos.form.plugin.AbstractFormPlugin", List.of());

        assertEquals(1, view.getShown().size(), view.getShown().toString());
        assertEquals(List.of(model.getPkValue(), reportRow, org.getPkValue(), bill.getPkValue()), List.of(detail.getFormShowParameter().getCustomParam("KEY_MODEL_ID"),
                detail.getFormShowParameter().getCustomParam("pkid"), detail.getFormShowParameter().getCustomParam("approveOrgId"),
                detail.getFormShowParameter().getCustomParam("approveBillId")), view.getShown().toString());
    }

    private static DynamicObject member(String dimension, String number) {
        String entity = "epm_" + dimension.toLowerCase() + "membertree";
        return BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne(entity, "id", new QFilter("number", "=", number).toArray()).get("id"), entity);
    }
}
