/*
 * Resolves permission scopes that cover the non-leaf members below a member: single-member checks,
 * enumeration of matching members and a query filter. Each method branches on whether the item is
 * custom, using a custom-tree lookup or a model-scoped one, and the first two route their lookups
 * through PermControlCacheHelper.
 */
package kd.epm.eb.ebBusiness.permission.strategy;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.ebBusiness.model.SimpleItem;
import kd.epm.eb.ebBusiness.permission.cache.MembBaseItem;
import kd.epm.eb.ebBusiness.serviceHelper.TreeStructureServiceHelper;

/**
 * 所有下级，仅非末级
 */
public class AllChildrenOnlyNonDetailControl implements IControl {
    @Override
    public boolean isMatchPermission(MembBaseItem pitem, Object cpId) {
        return PermControlCacheHelper.isMatch(pitem, cpId, () -> {
            // Custom items are checked by member id alone, while others also pass the model id.
            if (pitem.isCustom()) {
                return TreeStructureServiceHelper.isAssignChildByCustom(pitem.getEntityNum(), cpId, pitem.getmId(),
                        false);
            } else {
                return TreeStructureServiceHelper.isChildByAssign(
                        pitem.getEntityNum(), cpId, pitem.getmId(), pitem.getModelId(), false);
            }
        });
    }

    @Override
    public void matchItems(MembBaseItem pitem, Consumer<SimpleItem> c) {
        // The same custom/model split as the check above, but the custom branch also passes the
        // member's long number.
        List<SimpleItem> s2 = PermControlCacheHelper.<List<SimpleItem>>matchItems(pitem, () -> {
            List<SimpleItem> s;
            if (pitem.isCustom()) {
                s = TreeStructureServiceHelper.getAssignChildByCustom(pitem.getEntityNum(), pitem.getmId(),
                        pitem.getmLongNumber(), false);
            } else {
                s = TreeStructureServiceHelper.getChildByAssign(
                        pitem.getEntityNum(), pitem.getmId(), pitem.getModelId(), false);
            }
            return s;
        });
        // Matched items are handed to the consumer one by one, in list order.
        for (SimpleItem s1 : s2) {
            c.accept(s1);
        }
    }

    @Override
    public QFilter buildFilterByScope(MembBaseItem pitem) {
        boolean isFalse = false;
        if (pitem.isCustom())
            return TreeStructureServiceHelper.getFilterByCustomScope(pitem.getRange(), pitem.getmId(),
                    pitem.getModelId());
        // The pattern matches long numbers starting with the parent's plus "!". For parent "A",
        // "A!B" and "A!B!C" match, but "A" and "AB" do not. The isleaf test drops leaf members.
        return new QFilter("longnumber", "like", pitem.getmLongNumber() + "!%").and("isleaf", "=", isFalse);
    }

}
