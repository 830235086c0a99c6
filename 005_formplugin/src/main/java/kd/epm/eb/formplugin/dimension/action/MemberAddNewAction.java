package kd.epm.eb.formplugin.dimension.action;

import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

public class MemberAddNewAction {

    public MemberAddNewAction() {
        // GAP: body to write
    }

    public MemberAddNewAction(Object view, BaseDimensionManager baseDimensionManager, Object model, Object pageCache, DimManagerInfo dimInfo) {
        // GAP: body to write
    }
}
