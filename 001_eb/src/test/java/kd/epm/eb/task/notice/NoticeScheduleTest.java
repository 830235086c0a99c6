/*
 * Runs the notice schedule task twice on one model with one waiting plan, first with isClose false
 * and then true, and checks the model's mode after each run, the plan's final status and the log
 * rows written.
 */
package kd.epm.eb.task.notice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The scheduled maintenance notice puts the model in admin mode and ends its waiting plan, then empties its mode. */
class NoticeScheduleTest {

    @Test
    void openingPutsTheModelInAdminModeAndEndsThePlanClosingLeavesAdminMode() {
        // Cleared first so that the two log rows counted at the end can only come from the two
        // runs below.
        ORM.clearAll();
        DynamicObject model = save("epm_model", "number", "M1", "shownumber", "M1", "currentmode", "1");
        DynamicObject plan = save("eb_mnt_executeplan", "model", model, "status", "1", "purpose", "1");
        // Map.of is immutable, so it is copied into a HashMap that the second run can reuse with
        // isClose switched in place.
        Map<String, Object> param = new HashMap<>(Map.of("purpose", "1", "modelId", model.getPkValue(), "isClose", false, "plantype", "3"));

        new NoticeScheduleTask().execute(RequestContext.get(), param);
        // Read between the runs, because the closing run changes the mode again.
        String openMode = BusinessDataServiceHelper.loadSingle(model.getPkValue(), "epm_model").getString("currentmode");
        param.put("isClose", true);
        new NoticeScheduleTask().execute(RequestContext.get(), param);

        assertEquals("2", openMode);
        assertEquals("4", BusinessDataServiceHelper.loadSingle(plan.getPkValue(), "eb_mnt_executeplan").getString("status"));
        // Closing does not bring back the earlier mode "1"; the field is left empty.
        assertEquals(null, BusinessDataServiceHelper.loadSingle(model.getPkValue(), "epm_model").getString("currentmode"));
        // The count covers both runs together.
        assertEquals(2, QueryServiceHelper.query("eb_mnt_executelog", "id", null).size());
    }

    /**
     * Pairs alternate field name and value, so an odd count fails on the missing value.
     */
    private static DynamicObject save(String entity, Object... pairs) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row;
    }
}
