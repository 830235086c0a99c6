/*
 * Two tests call the budget control service by its service key. With nothing registered, the
 * request of a daily reimbursement bill is refused yet still written to the control operation log.
 * With the bill's structure, an org and an enabled control process saved, the bill passes with the
 * code for no budget model in force. Rows are built from key-value pairs and saved through the
 * save service.
 */
package kd.epm.eb.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlResult;

/** A business bill asks the control service for budget; the request is logged, and a bill not registered for control is refused. */
class BudgetControlTest {

    @Test
    void requestOfAnUnregisteredBillIsLoggedAndRefused() {
        ORM.clearAll();
        DB.reset();

        // The bill is named by entity number and id, with the operation submit and a final flag of
        // true.
        KDBizException refused = assertThrows(KDBizException.class, () -> DispatchServiceHelper.invokeBizService("epm", "eb",
                "BgControlService", "requestBudget", "er_dailyreimbursebill", "1001", "submit", true));

        assertEquals("预算控制没有注册业务单据（er_dailyreimbursebill）的默认属性值。", refused.getMessage());
        // The log row carries 1001 as both bill id and bill number, and it survives the refusal.
        assertEquals("er_dailyreimbursebill 1001 1001 submit", DB.query(null,
                "select fentitynumber, fbillid, fbillnumber, foperation from t_eb_bgcontroloperlog",
                rs -> rs.next() ? rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4) : "none"));
    }

    /** A bill registered for control, its org under an enabled control process, is matched to it and passes when no budget model is in force. */
    @Test
    void aRegisteredBillIsMatchedToItsControlProcess() {
        ORM.clearAll();
        DB.reset();
        DynamicObject org = save("bos_org", "number", "ORG1", "name", "ORG1");
        // The org structure row puts ORG1 in the org-unit view.
        save("bos_org_structure", "org", org, "view", Long.parseLong(OrgViewTypeEnum.IS_ORGUNIT.getViewType()), "longnumber", "ORG1");
        save("eb_structofbill", "number", "er_dailyreimbursebill", "billtype", "bill",
                "bizunitfield", save("eb_billfield", "number", "org"), "biztimefield", save("eb_billfield", "number", "bizdate"));
        DynamicObject process = row("eb_bgcontrolprocess", "number", "P1", "enable", "1");
        // The process entry names the bill by a bill structure whose field table is the bill's
        // entity, and it takes the amount field on submit.
        process.getDynamicObjectCollection("entryentity").add(row("entryentity", "bill",
                save("eb_structofbill", "fieldtable", "er_dailyreimbursebill"), "takeoperation", "submit", "takevalue", "amount"));
        SaveServiceHelper.save(new DynamicObject[] {process});
        save("eb_bgcontrolprocessorg", "org", org, "controlprocess", process);

        // The bill itself is never saved; it goes to the service as an object.
        DynamicObject bill = row("er_dailyreimbursebill", "id", 1001L, "billno", "B1001", "org", org, "bizdate", new Date(), "amount", 60);
        IControlResult result = DispatchServiceHelper.invokeBizService("epm", "eb", "BgControlService", "requestBudget", bill, "submit");

        assertEquals(ControlResultEnum.PASS, result.getResult());
        // PASS comes with success-no-model because no budget model exists in this setup.
        assertEquals("success-no-model", result.getCode());
    }

    /**
     * Returns the row that was passed in, not the array the save service returns.
     */
    private static DynamicObject save(String entity, Object... pairs) {
        DynamicObject row = row(entity, pairs);
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row;
    }

    private static DynamicObject row(String entity, Object... pairs) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
        // Pairs alternate key and value; an odd count makes the last read throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        return row;
    }
}
