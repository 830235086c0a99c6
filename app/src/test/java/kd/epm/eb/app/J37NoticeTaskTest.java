/*
 * Saves a model and one maintenance plan with purpose 1 and status 1, then runs NoticeScheduleTask
 * through the launcher with purpose=1 and that model's id as parameters. Afterwards the plan's
 * stored status is expected to be 2. A log row filtered by the model must record action type 3
 * with result 0.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** J37: the scheduler runs the operation notice of a model: its waiting maintenance plan is executing and the run is logged. */
class J37NoticeTaskTest {

    @Test
    void operationNoticeStartsTheWaitingPlan() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("NT", "7", new String[][] {{"Entity", "E1"}});
        DynamicObject plan = Models.save("eb_mnt_executeplan", "model", model, "purpose", "1", "status", "1");

        assertTrue(new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8)).runTask(
                "kd.epm.eb.task.notice.NoticeScheduleTask", List.of("purpose=1", "modelId=" + model.getPkValue(), "isClose=false", "plantype=1")));

        assertEquals("2", QueryServiceHelper.queryOne("eb_mnt_executeplan", "status", new QFilter("id", "=", plan.getPkValue()).toArray()).getString("status"));
        // queryOne reads a single log row for the model, so after the reset the check expects the
        // one run logged by the task.
        DynamicObject log = QueryServiceHelper.queryOne("eb_mnt_executelog", "actiontype,executeresult", new QFilter("model", "=", model.getPkValue()).toArray());
        assertEquals("3 0", log.getString("actiontype") + " " + log.getString("executeresult"));
    }
}
