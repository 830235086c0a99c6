package kd.epm.eb.business.olapdataaudit;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class AuditLogBill {

    public Object getEventId() {
        // GAP: body to write
        return null;
    }

    public Object getUserDy() {
        // GAP: body to write
        return null;
    }

    public Object getIp() {
        // GAP: body to write
        return null;
    }

    public Object getOperateType() {
        // GAP: body to write
        return null;
    }

    public Object getOperateTime() {
        // GAP: body to write
        return null;
    }

    public String getNewValue() {
        // GAP: body to write
        return null;
    }

    public Map<String, DynamicObject> getDimMemberToDojMap() {
        // GAP: body to write
        return null;
    }
}
