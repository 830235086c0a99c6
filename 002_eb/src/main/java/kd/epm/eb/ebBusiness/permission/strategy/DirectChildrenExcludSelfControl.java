/*
 * Permission range strategy that grants a member's direct children but not the member itself. Each
 * check or listing runs once per thread and cache key through PermControlCacheHelper and is then
 * served from that cache. In the custom branch the whole decision goes to the custom-range calls
 * of TreeStructureServiceHelper. The normal branch queries the member tree using the model id.
 */
package kd.epm.eb.ebBusiness.permission.strategy;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.ebBusiness.model.SimpleItem;
import kd.epm.eb.ebBusiness.permission.cache.MembBaseItem;
import kd.epm.eb.ebBusiness.serviceHelper.TreeStructureServiceHelper;

public class DirectChildrenExcludSelfControl implements IControl {

    @Override
    public boolean isMatchPermission(MembBaseItem pitem, Object cpId) {
        return PermControlCacheHelper.isMatch(pitem, cpId, () -> {
            if(pitem.isCustom()){
                return TreeStructureServiceHelper.isDirectChildByCustom(pitem.getEntityNum(), cpId, pitem.getmId());
            }
            // The granted member itself is rejected before the tree lookup, so a cpId equal to
            // getmId() gives false without a query.
            return !pitem.getmId().equals(cpId) && TreeStructureServiceHelper.isDirectChild(pitem.getEntityNum(), pitem.getmId(), cpId, pitem.getModelId());
        });
    }

    @Override
    public void matchItems(MembBaseItem pitem, Consumer<SimpleItem> c) {
        List<SimpleItem> s = PermControlCacheHelper.matchItems(pitem, () -> {
            if(pitem.isCustom()){
                return TreeStructureServiceHelper.getDirectChildByCustom(pitem.getEntityNum(),pitem.getmId(),false);
            }
            return TreeStructureServiceHelper.getDirectChild(pitem.getEntityNum(), pitem.getmId(), pitem.getModelId());
        });
        for (SimpleItem s1 : s) {
            c.accept(s1);
        }
    }

    @Override
    public QFilter buildFilterByScope(MembBaseItem pitem) {
        if(pitem.isCustom()){
            return TreeStructureServiceHelper.getFilterByCustomScope(pitem.getRange(),pitem.getmId(),pitem.getModelId());
        }
        // Matches rows whose parent is the granted member; the member's own row is left out.
        return new QFilter("parent", "=", pitem.getmId());
    }
}
