package kd.epm.eb.business.ebupgrades.interfaces;

import kd.epm.eb.business.ebupgrades.context.GroupContext;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractUpgradesTask {

    public void loadData() {
        // GAP: body to write
    }

    public void backData() {
        // GAP: body to write
    }

    public void execute() {
        // GAP: body to write
    }

    public void rollBack() {
        // GAP: body to write
    }

    public void release() {
        // GAP: body to write
    }

    public UpgradesContext getGlobalContext() {
        // GAP: body to write
        return null;
    }

    public GroupContext getGroupContext() {
        // GAP: body to write
        return null;
    }

    public void setGroupContext(GroupContext groupContext) {
        // GAP: body to write
    }

    public void checkCtrlTable(Long modelId, Object id, DynamicObject dynamicObject, List userDefinedDimensions) {
        // GAP: body to write
    }
}
