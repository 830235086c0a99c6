/*
 * Grants the siblings of a member but not the member itself, that is, the members sharing its
 * parent. Custom members go through the ByCustom sibling helpers, others through the plain helpers
 * or a parent-id filter.
 */
package kd.epm.eb.ebBusiness.permission.strategy;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.ebBusiness.model.SimpleItem;
import kd.epm.eb.ebBusiness.permission.cache.MembBaseItem;
import kd.epm.eb.ebBusiness.serviceHelper.TreeStructureServiceHelper;

public class BrotherExcludeSelfControl implements IControl {
    @Override
    public boolean isMatchPermission(MembBaseItem pitem, Object cpId) {
        return PermControlCacheHelper.isMatch(pitem, cpId, () -> {
            if (pitem.isCustom()) {
                // The custom check takes no model id; the plain isBrother call also receives it.
                return TreeStructureServiceHelper.isBrotherByCustom(pitem.getEntityNum(), cpId, pitem.getmId());
            }
            return TreeStructureServiceHelper.isBrother(pitem.getEntityNum(), cpId,
                    pitem.getmId(), pitem.getModelId());
        });
    }

    @Override
    public void matchItems(MembBaseItem pitem, Consumer<SimpleItem> c) {
        List<SimpleItem> s2 = PermControlCacheHelper.<List<SimpleItem>>matchItems(pitem, () -> {
            if (pitem.isCustom()) {
                // false is passed here, while the inclusive sibling strategy passes true to the
                // same helper.
                return TreeStructureServiceHelper.getBrotherByCustom(pitem.getEntityNum(),
                        pitem.getmId(), false);
            } else {
                return TreeStructureServiceHelper.getBrother(
                        pitem.getEntityNum(), pitem.getmId(), pitem.getModelId());
            }
        });
        for (SimpleItem s1 : s2) {
            c.accept(s1);
        }
    }

    @Override
    public QFilter buildFilterByScope(MembBaseItem pitem) {
        if (pitem.isCustom()) {
            return TreeStructureServiceHelper.getFilterByCustomScope(pitem.getRange(), pitem.getmId(),
                    pitem.getModelId());
        }
        // getParentId runs a query each time the filter is built; a member with id 10 under parent
        // 3 gives parent = 3 and id != 10.
        return new QFilter("parent", "=", pitem.getParentId()).and("id", "!=",
                pitem.getmId());
    }

}
