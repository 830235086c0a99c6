/*
 * Sets up one model with an org E1, a template, an open scheme and its assignment, and a report in
 * status "1" through Models, then submits that report through the Launcher's service entry and
 * checks the printed answer, the approval bill and the report row. Models.reset runs first so that
 * the single bill and report row read afterwards are the ones this test made.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** A report of an open scheme submitted by service key gets a submitted approval bill, its stored status moves to under approval, and the answer says so. */
class ReportSubmitFlowTest {

    @Test
    void submittedReportIsStoredSubmitted() {
        Models.reset();
        DynamicObject model = Models.model("M1", "4", new String[][] {{"Entity", "E1"}});
        DynamicObject entity = BusinessDataServiceHelper.loadSingle("epm_entitymembertree", "id", new QFilter[] {new QFilter("number", "=", "E1")});
        Models.save("bos_user", "id", RequestContext.get().getCurrUserId(), "name", "u");
        // With prefix SP and serial 0, the first approval bill gets the number SP1, which the
        // assertion below expects.
        Models.save("bos_coderule", "bizobject", "eb_approvebill", "prefix", "SP", "serial", 0L);
        DynamicObject template = Models.save("eb_templateentity", "model", model, "name", "T1", "templatetype", "0");
        // The scheme is saved inline and the assignment points at it; the assignment's id, not the
        // scheme's, is what is passed as processId.
        DynamicObject assign = Models.save("eb_schemeassign", "model", model, "scheme", Models.save("eb_reportscheme", "model", model, "status", true));
        DynamicObject report = Models.save("eb_reportprocess", "model", model, "template", template, "entity", entity, "status", "1");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The payload is one JSON argument: the model id, a one-element rptIds array with the
        // report, the org as submitEntityId and the assignment as processId. The stream is
        // auto-flushing, so all output is in out when the call returns.
        assertTrue(new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).service("ReportSubmitService", "submit",
                List.of("{\"modelId\":" + model.getLong("id") + ",\"rptIds\":[" + report.getLong("id") + "],\"submitEntityId\":" + entity.getLong("id")
                        + ",\"processId\":" + assign.getLong("id") + "}")));
        String answer = out.toString(StandardCharsets.UTF_8);

        assertTrue(answer.contains("提交成功。"), answer);
        // An empty filter is enough because after the reset this submit is the only source of
        // approval bills.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("eb_approvebill", "billno,billstatus", new QFilter[0]);
        assertTrue(answer.contains("\"approveBillIds\":[" + bill.getLong("id") + "]"), answer);
        assertEquals("SP1 B", bill.getString("billno") + " " + bill.getString("billstatus"));
        // Reads the first report row; only one exists. An empty table yields an empty list, so the
        // mismatch shows in the failure. The row moves from "1" to "3" and is linked to the bill.
        assertEquals(List.of("3", bill.getLong("id")), DB.query(null, "select fstatus, fapprovebill from t_eb_reportprocess",
                rs -> rs.next() ? List.of(rs.getString(1), rs.getLong(2)) : List.of()));
    }
}
