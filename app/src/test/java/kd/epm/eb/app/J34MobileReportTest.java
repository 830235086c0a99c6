/*
 * Builds a model with one entity member and one period member, saves an approval bill holding one
 * report row for a template, then drives the mobile report list plugin through the launcher and
 * checks the single form it shows. The bill must be saved before the launcher runs, because the pk
 * command and the selection both use its primary key. The expected parameters also use the key of
 * the saved entry row. The helper member resolves a dimension member by number with a query and
 * then a full load.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** J34: tapping a report of an approval bill on the mobile list opens its detail with the bill's model, org, period and report row. */
class J34MobileReportTest {

    @Test
    void tappingAReportOpensItsDetail() throws Exception {
        // Resets the shared store before any data is built, so the exact-match expectation below
        // does not depend on rows left by other tests.
        Models.reset();
        DynamicObject model = Models.model("MB", "4", new String[][] {{"Entity", "E1"}, {"BudgetPeriod", "P1"}});
        DynamicObject template = Models.save("eb_templateentity", "number", "T1", "name", "Cost plan", "model", model);
        DynamicObject org = member("Entity", "E1");
        DynamicObject period = member("BudgetPeriod", "P1");
        DynamicObject bill = Models.row("eb_approvebill", "modelid", model, "eborgid", org, "dim_period", period, "createdate", new Date(),
                "createrid", Models.row("bos_user", "id", 10001L, "name", "Ann"));
        bill.getDynamicObjectCollection("entryentity").add(Models.row("entryentity", "tempid", template));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        // The entry row's key is read only after the save, because the detail form is expected to
        // receive it as pkid.
        Object reportRow = bill.getDynamicObjectCollection("entryentity").get(0).getPkValue();

        // the mobile form shows the saved approval bill; the user taps the card of its report row
        FormView view = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8)).openBill("eb_approvebill",
                "kd.epm.eb.formplugin.report.mob.MobReportListPlugin", List.of("pk:" + bill.getPkValue(),
                        "select:billlistap=@eb_approvebill:" + bill.getPkValue() + "/entryentity[0]", "click:cardflexpanelap"));

        // The expected text lists every parameter of the opened detail form in a fixed order. Only
        // model, pkid, approveOrgId, period and approveBillId carry values, and the rest are
        // expected to be null, so an added or reordered parameter breaks this exact match.
        assertEquals(List.of("form opened: eb_mobreportdetail {KEY_MODEL_ID=" + model.getPkValue() + ", pkid=" + reportRow
                + ", sourceid=null, datatype=null, version=null, dataset=null, businessmodel=null, approveOrgId=" + org.getPkValue()
                + ", rptProcessType=null, period=" + period.getPkValue() + ", approveBillId=" + bill.getPkValue() + "}"), view.getShown());
    }

    /**
     * Maps the dimension name to its member entity by lowercasing it, so BudgetPeriod becomes
     * epm_budgetperiodmembertree, then fully loads the member whose id queryOne returns for that
     * number.
     */
    private static DynamicObject member(String dimension, String number) {
        String entity = "epm_" + dimension.toLowerCase() + "membertree";
        return BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne(entity, "id", new QFilter("number", "=", number).toArray()).get("id"), entity);
    }
}
