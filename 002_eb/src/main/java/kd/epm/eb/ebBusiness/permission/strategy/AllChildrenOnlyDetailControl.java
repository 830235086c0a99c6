/*
 * Grants only the leaf members below a granted member. Matching and expansion call the
 * assign-style tree helpers with the flag true, which the non-leaf strategy calls with false;
 * filters for plain members use a long-number prefix plus an isleaf condition.
 */
package kd.epm.eb.ebBusiness.permission.strategy;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.ebBusiness.model.SimpleItem;
import kd.epm.eb.ebBusiness.permission.cache.MembBaseItem;
import kd.epm.eb.ebBusiness.serviceHelper.TreeStructureServiceHelper;

/**
 * 所有下级，仅末级
 */
public class AllChildrenOnlyDetailControl implements IControl {
    @Override
    public boolean isMatchPermission(MembBaseItem pitem, Object cpId) {
        return PermControlCacheHelper.isMatch(pitem, cpId, () -> {
            if (pitem.isCustom()) {
                // Custom matching passes no model id, unlike the plain isChildByAssign call.
                return TreeStructureServiceHelper.isAssignChildByCustom(pitem.getEntityNum(), cpId, pitem.getmId(),
                        true);
            } else {
                return TreeStructureServiceHelper.isChildByAssign(pitem.getEntityNum(), cpId, pitem.getmId(),
                        pitem.getModelId(), true);
            }
        });
    }

    @Override
    public void matchItems(MembBaseItem pitem, Consumer<SimpleItem> c) {
        List<SimpleItem> s2 = PermControlCacheHelper.<List<SimpleItem>>matchItems(pitem, () -> {
            List<SimpleItem> s;
            if (pitem.isCustom()) {
                s = TreeStructureServiceHelper.getAssignChildByCustom(pitem.getEntityNum(), pitem.getmId(),
                        pitem.getmLongNumber(), true);
            } else {
                // The list is passed on as the helper returns it; unlike the inclusive strategies,
                // nothing is appended.
                s = TreeStructureServiceHelper.getChildByAssign(pitem.getEntityNum(), pitem.getmId(), pitem.getModelId(), true);
            }
            return s;
        });
        for (SimpleItem s1 : s2) {
            c.accept(s1);
        }
    }

    @Override
    public QFilter buildFilterByScope(MembBaseItem pitem) {
        boolean isTrue = true;
        if (pitem.isCustom())
            return TreeStructureServiceHelper.getFilterByCustomScope(pitem.getRange(), pitem.getmId(),
                    pitem.getModelId());
        // Long number "A!B" yields longnumber like "A!B!%", or number equal to the member's own
        // number (which getNumber may load), with isleaf = true chained on last.
        return new QFilter("longnumber", "like", pitem.getmLongNumber() + "!%")
				.or("number", "=", pitem.getNumber()).and("isleaf", "=", isTrue);
    }

}
