package kd.epm.eb.formplugin.dimension.action;

import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

public class MemberNameUpAction {

    public MemberNameUpAction() {
        // GAP: body to write
    }

    public MemberNameUpAction(Object view, BaseDimensionManager baseDimensionManager, Object model, Object pageCache, DimManagerInfo dimInfo, String value) {
        // GAP: body to write
    }
}
