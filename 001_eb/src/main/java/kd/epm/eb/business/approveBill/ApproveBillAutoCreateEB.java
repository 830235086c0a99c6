package kd.epm.eb.business.approveBill;

import kd.epm.eb.common.approveBill.Entity;

public class ApproveBillAutoCreateEB {

    public Object[] createApproveBillAuto(Entity.ApproveBillSubMitInfo rptInfo) {
        // GAP: body to write
        return null;
    }
}
