/*
 * Permission range strategy that grants a member together with its direct children. It adds the
 * member to the match check, the listed items and the query filter. Results are memoised per
 * thread by PermControlCacheHelper, so each supplier runs only on the first call for a given key.
 */
package kd.epm.eb.ebBusiness.permission.strategy;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.ebBusiness.model.SimpleItem;
import kd.epm.eb.ebBusiness.permission.cache.MembBaseItem;
import kd.epm.eb.ebBusiness.serviceHelper.TreeStructureServiceHelper;

public class DirectChildrenIncSelfControl implements IControl {

    @Override
    public boolean isMatchPermission(MembBaseItem pitem, Object cpId) {
        return PermControlCacheHelper.isMatch(pitem, cpId, () -> {
            if(pitem.isCustom()){
                return cpId.equals(pitem.getmId()) ||
                        TreeStructureServiceHelper.isDirectChildByCustom(pitem.getEntityNum(), cpId,  pitem.getmId());
            }
            // Equality is tested first, so the member itself matches without a tree lookup. A null
            // cpId throws NullPointerException here.
            return cpId.equals(pitem.getmId()) ||
                    TreeStructureServiceHelper.isDirectChild(pitem.getEntityNum(), pitem.getmId(), cpId, pitem.getModelId());
        });
    }

    @Override
    public void matchItems(MembBaseItem pitem, Consumer<SimpleItem> c) {

        List<SimpleItem> s = PermControlCacheHelper.matchItems(pitem, () -> {
            if(pitem.isCustom()){
                return TreeStructureServiceHelper.getDirectChildByCustom(pitem.getEntityNum(), pitem.getmId(), true);
            }
            List<SimpleItem> s2 = TreeStructureServiceHelper.getDirectChild(pitem.getEntityNum(), pitem.getmId(), pitem.getModelId());
            // Appends the member after its children, so this list must accept additions. This same
            // list object is the one cached and handed back on later calls.
            s2.add(SimpleItem.newOne(pitem.getmId(), pitem.getNumber()));
            return s2;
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
        // Matches the member's own row by id, or any row whose parent is that member.
        return new QFilter("id", "=", pitem.getmId())
                .or("parent", "=", pitem.getmId());
    }

}
