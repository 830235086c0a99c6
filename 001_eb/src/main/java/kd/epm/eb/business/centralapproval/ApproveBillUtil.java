package kd.epm.eb.business.centralapproval;

import java.util.Collection;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.centralapproval.ApproveBill;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class ApproveBillUtil {

    public static ApproveBillUtil getInstance() {
        // GAP: body to write
        return null;
    }

    public ApproveBill getApproveBill(QFilter qFilter) {
        // GAP: body to write
        return null;
    }

    public void save(Object value) {
        // GAP: body to write
    }

    public Collection<? extends ApproveBill> getApproveBills(QFilter qFilter) {
        // GAP: body to write
        return null;
    }

    public boolean isCollectAudit(List approveBillEntries) {
        // GAP: body to write
        return false;
    }

    public ApproveBill createApproveBill(DynamicObject dynamicObject) {
        // GAP: body to write
        return null;
    }

    public List<ApproveBill> getApproveBills(QFilter qFilter, String value) {
        // GAP: body to write
        return null;
    }

    public boolean isCollectAudit(Object approveBill) {
        // GAP: body to write
        return false;
    }
}
