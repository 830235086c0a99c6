/*
 * Grants a member's descendants but not the member itself. Each operation splits on the custom
 * flag: custom members use the ByCustom tree helpers, others use the plain tree helpers or a
 * long-number prefix filter.
 */
package kd.epm.eb.ebBusiness.permission.strategy;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.ebBusiness.model.SimpleItem;
import kd.epm.eb.ebBusiness.permission.cache.MembBaseItem;
import kd.epm.eb.ebBusiness.serviceHelper.TreeStructureServiceHelper;

/**
 * 所有下级，不包含自己
 */
public class AllChildrenExcludSelfControl implements IControl {
    @Override
    public boolean isMatchPermission(MembBaseItem pitem, Object cpId) {
        // The plain isChild call takes the granted id before cpId, while isChildByCustom takes
        // cpId first.
        return PermControlCacheHelper.isMatch(pitem, cpId, () -> {
            if (pitem.isCustom())
                return TreeStructureServiceHelper
                        .isChildByCustom(pitem.getEntityNum(), cpId, pitem.getmId(), pitem.getModelId());
            else
                return TreeStructureServiceHelper
                        .isChild(pitem.getEntityNum(), pitem.getmId(), cpId, pitem.getModelId());
        });
    }

    @Override
    public void matchItems(MembBaseItem pitem, Consumer<SimpleItem> c) {
        List<SimpleItem> s = PermControlCacheHelper.<List<SimpleItem>>matchItems(pitem, () -> {
            if (pitem.isCustom())
                return TreeStructureServiceHelper
                        .getChildByCustom(pitem.getEntityNum(), pitem.getmId(), pitem.getmLongNumber(), false);
            else
                return TreeStructureServiceHelper
                        .getChild(pitem.getEntityNum(), pitem.getmId(), pitem.getModelId());
        });
        // A null result means no members, and the consumer is not called.
        if (s == null) {
            return;
        }
        for (SimpleItem s1 : s) {
            c.accept(s1);
        }

    }

    @Override
    public QFilter buildFilterByScope(MembBaseItem pitem) {
        if (pitem.isCustom())
            return TreeStructureServiceHelper.getFilterByCustomScope(pitem.getRange(), pitem.getmId(), pitem.getModelId());
        // Long number "A!B" gives the pattern "A!B!%", which matches "A!B!C" and deeper members
        // but not "A!B" itself.
        return new QFilter("longnumber", "like", pitem.getmLongNumber() + "!%");
    }

}
