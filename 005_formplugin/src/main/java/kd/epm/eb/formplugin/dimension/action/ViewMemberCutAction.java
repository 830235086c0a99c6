package kd.epm.eb.formplugin.dimension.action;

import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

public class ViewMemberCutAction {

    public ViewMemberCutAction() {
        // GAP: body to write
    }

    public ViewMemberCutAction(Object view, BaseDimensionManager baseDimensionManager, Object model, Object pageCache, DimManagerInfo dimInfo) {
        // GAP: body to write
    }
}
