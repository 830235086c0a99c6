package kd.epm.eb.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.DispatchServiceHelper;

/** J44: a business bill asks the control service for budget; the request is logged, and a bill not registered for control is refused. */
class J44BudgetControlTest {

    @Test
    void requestOfAnUnregisteredBillIsLoggedAndRefused() {
        ORM.clearAll();
        DB.executeScript("drop table if exists t_eb_bgcontroloperlog;"
                + "create table t_eb_bgcontroloperlog(fid bigint, fentitynumber varchar(100), fbillid varchar(100),"
                + " fbillnumber varchar(100), fcreatedate timestamp, foperation varchar(100), fparams char(1), fisshow char(1))");

        KDBizException refused = assertThrows(KDBizException.class, () -> DispatchServiceHelper.invokeBizService("epm", "eb",
                "BgControlService", "requestBudget", "er_dailyreimbursebill", "1001", "submit", true));

        assertEquals("预算控制没有注册业务单据（er_dailyreimbursebill）的默认属性值。", refused.getMessage());
        assertEquals("er_dailyreimbursebill 1001 1001 submit", DB.query(null,
                "select fentitynumber, fbillid, fbillnumber, foperation from t_eb_bgcontroloperlog",
                rs -> rs.next() ? rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4) : "none"));
    }
}
