/*
 * Checks the model report repair end to end: it seeds one model with its dimension members, a
 * template, a submitted approve bill and one report row, runs the repair through its form, then
 * reads the form's messages and the stored report row.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.mvc.form.FormView;

/** The repair of a model's reports puts a report still in preparation whose approve bill was submitted under way, on
 * that bill, when the page's client calls the repair back. */
class AdminUtilitiesTest {

    @Test
    void aReportOfASubmittedBillIsPutUnderWay() throws Exception {
        Models.reset();
        // The printed output goes to a buffer nobody reads, so the checks use the view's shown
        // messages instead.
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        launcher.save("bos_user", List.of("number=admin,name=Admin"));
        launcher.save("epm_model", List.of("number=M01,name=M01,reporttype=4"));
        launcher.save("epm_entitymembertree", List.of("model=M01,number=E1,name=E1"));
        launcher.save("epm_bperiodmembertree", List.of("model=M01,number=FY2024,name=FY2024"));
        launcher.save("epm_versionmembertree", List.of("model=M01,number=V1,name=V1"));
        launcher.save("epm_datatypemembertree", List.of("model=M01,number=D1,name=D1"));
        launcher.save("eb_templateentity", List.of("model=M01,number=T1,name=Plan"));
        // The bill's key is kept so it can be compared with what the repair stores on the report
        // row.
        long bill = (Long) launcher.save("eb_approvebill", List.of("billno=AB1,billstatus=B,modelid=M01,eborgid=E1,dim_version=V1,"
                + "dim_period=@epm_bperiodmembertree:FY2024,dim_datatype=D1,createrid=admin,createdate=2024-03-01,entryentity[0].tempid=T1")).get(0).getPkValue();
        // Uses the same model, template, entity, period, version and data type as the bill above.
        launcher.save("eb_reportprocess", List.of("model=M01,template=T1,entity=E1,period=FY2024,version=V1,datatype=D1,status=7"));

        // The click must come before the callback, since the repair runs on the callback.
        FormView view = launcher.openForm("eb_ruleaggregate", "kd.epm.eb.formplugin.utils.RuleAggregatePlugin",
                List.of("model=M01", "click:btn_updatedata", "callback:btn_updatedata"));

        assertTrue(view.getShown().contains("success: 同步数据成功"), view.getShown().toString());
        // Reads the first row with no filter, so only this test's one report row is expected; with
        // no row the empty list fails the check.
        assertEquals(List.of("3", bill), DB.query(null, "select fstatus, fapprovebill from t_eb_reportprocess",
                rs -> rs.next() ? List.of(rs.getString(1), rs.getLong(2)) : List.of()));
    }
}
