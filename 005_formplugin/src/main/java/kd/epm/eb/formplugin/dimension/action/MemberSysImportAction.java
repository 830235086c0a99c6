package kd.epm.eb.formplugin.dimension.action;

import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

public class MemberSysImportAction {

    public MemberSysImportAction() {
        // GAP: body to write
    }

    public MemberSysImportAction(Object view, BaseDimensionManager baseDimensionManager, Object model, Object pageCache, DimManagerInfo dimInfo) {
        // GAP: body to write
    }
}
