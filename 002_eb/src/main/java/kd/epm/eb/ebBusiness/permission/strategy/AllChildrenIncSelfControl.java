/*
 * Grants a member together with all its descendants, using the same custom/plain split as the
 * exclusive variant but adding the member itself in each operation.
 */
package kd.epm.eb.ebBusiness.permission.strategy;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.ebBusiness.model.SimpleItem;
import kd.epm.eb.ebBusiness.permission.cache.MembBaseItem;
import kd.epm.eb.ebBusiness.serviceHelper.TreeStructureServiceHelper;

/**
 * 所有下级，包含自己
 */
public class AllChildrenIncSelfControl implements IControl {
    @Override
    public boolean isMatchPermission(MembBaseItem pitem, Object cpId) {
        return PermControlCacheHelper.isMatch(pitem, cpId, () -> {
            if (pitem.isCustom()) {
                // The id comparison runs before any tree lookup; mId is a Long, so a cpId of
                // another numeric type never equals it and falls through to the helper.
                return pitem.getmId().equals(cpId) || TreeStructureServiceHelper.isChildByCustom(pitem.getEntityNum(),
                        cpId, pitem.getmId(), pitem.getModelId());
            } else {
                return pitem.getmId().equals(cpId) || TreeStructureServiceHelper.isChild(pitem.getEntityNum(),
                        pitem.getmId(), cpId, pitem.getModelId());
            }
        });
    }

    @Override
    public void matchItems(MembBaseItem pitem, Consumer<SimpleItem> c) {
        List<SimpleItem> s2 = PermControlCacheHelper.<List<SimpleItem>>matchItems(pitem, () -> {
            if (pitem.isCustom()) {
                // For custom members the true flag is passed to the helper; the plain branch
                // instead appends the member after its children.
                return TreeStructureServiceHelper.getChildByCustom(pitem.getEntityNum(), pitem.getmId(),
                        pitem.getmLongNumber(), true);
            } else {
                List<SimpleItem> s = TreeStructureServiceHelper.getChild(pitem.getEntityNum(), pitem.getmId(),
                        pitem.getModelId());
                s.add(SimpleItem.newOne(pitem.getmId(), pitem.getNumber()));
                return s;
            }
        });
        for (SimpleItem s1 : s2) {
            c.accept(s1);
        }
    }

    @Override
    public QFilter buildFilterByScope(MembBaseItem pitem) {
        if (pitem.isCustom())
            return TreeStructureServiceHelper.getFilterByCustomScope(pitem.getRange(), pitem.getmId(),
                    pitem.getModelId());
        // Long number "A!B" with id 5 matches "A!B!C" by prefix and the member itself through id =
        // 5.
        return new QFilter("longnumber", "like", pitem.getmLongNumber() + "!%").or("id", "=", pitem.getmId());
    }

}
