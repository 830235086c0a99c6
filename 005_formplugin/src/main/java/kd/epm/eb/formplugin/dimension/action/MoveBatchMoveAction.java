package kd.epm.eb.formplugin.dimension.action;

import java.util.Map;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.EntityAdjustPlugin;

public class MoveBatchMoveAction {

    public MoveBatchMoveAction() {
        // GAP: body to write
    }

    public MoveBatchMoveAction(Object view, EntityAdjustPlugin entityAdjustPlugin, Model model, IPageCache pageCache, DimManagerInfo dimInfo) {
        // GAP: body to write
    }

    public void setMemberParentMap(Map memberParentMap) {
        // GAP: body to write
    }

    public void setStats(LogStats stats) {
        // GAP: body to write
    }

    public void beforeAction() {
        // GAP: body to write
    }

    public boolean isBeforeAction() {
        // GAP: body to write
        return false;
    }

    public void doAction() {
        // GAP: body to write
    }

    public void afterAction() {
        // GAP: body to write
    }
}
