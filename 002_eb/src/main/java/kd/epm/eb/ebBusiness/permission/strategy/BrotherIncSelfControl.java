/*
 * Grants a member together with its siblings, that is, all members under the same parent. It
 * reuses the sibling helpers of the exclusive variant and adds the member itself.
 */
package kd.epm.eb.ebBusiness.permission.strategy;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.ebBusiness.model.SimpleItem;
import kd.epm.eb.ebBusiness.permission.cache.MembBaseItem;
import kd.epm.eb.ebBusiness.serviceHelper.TreeStructureServiceHelper;

public class BrotherIncSelfControl implements IControl {
    @Override
    public boolean isMatchPermission(MembBaseItem pitem, Object cpId) {

        return PermControlCacheHelper.isMatch(pitem, cpId, () -> {
            if (pitem.isCustom()) {
                // The custom branch calls equals on cpId and the plain branch on mId; either way a
                // Long mId only equals a Long cpId of the same value, and only a miss reaches the
                // helper.
                return cpId.equals(pitem.getmId())
                        || TreeStructureServiceHelper.isBrotherByCustom(pitem.getEntityNum(), cpId,
                        pitem.getmId());
            }
            return pitem.getmId().equals(cpId)
                    || TreeStructureServiceHelper.isBrother(pitem.getEntityNum(), cpId, pitem.getmId(),
                    pitem.getModelId());
        });
    }

    @Override
    public void matchItems(MembBaseItem pitem, Consumer<SimpleItem> c) {
        List<SimpleItem> s = PermControlCacheHelper.<List<SimpleItem>>matchItems(pitem, () -> {
            if (pitem.isCustom()) {
                return TreeStructureServiceHelper.getBrotherByCustom(pitem.getEntityNum(), pitem.getmId(), true);
            }
            List<SimpleItem> rs = TreeStructureServiceHelper.getBrother(pitem.getEntityNum(),
                    pitem.getmId(), pitem.getModelId());
            // The plain sibling list gets the member appended at its end, with its number loaded
            // if absent.
            rs.add(SimpleItem.newOne(pitem.getmId(), pitem.getNumber()));
            return rs;
        });

        for (SimpleItem s1 : s) {
            c.accept(s1);
        }
    }

    @Override
    public QFilter buildFilterByScope(MembBaseItem pitem) {
        if (pitem.isCustom()) {
            return TreeStructureServiceHelper.getFilterByCustomScope(pitem.getRange(), pitem.getmId(),
                    pitem.getModelId());
        }
        // Filtering on the parent alone covers the member too: id 10 under parent 3 gives parent =
        // 3, which matches 10 and its siblings.
        return new QFilter("parent", "=", pitem.getParentId());
    }
}
