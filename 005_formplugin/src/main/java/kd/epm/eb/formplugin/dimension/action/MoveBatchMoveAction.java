/*
 * Moves organisation members in batch, using a member id to new parent id map supplied through
 * setMemberParentMap. beforeAction loads each pair and throws if either record is missing or the
 * new parent lies in the member's own subtree. doAction then handles each entry: it rewrites the
 * member's parent, level, long number and dseq, shifts its descendants' long numbers and levels,
 * and marks the new parent non-leaf. At the end, doAction recomputes the old parents' leaf flags,
 * and afterAction drops the cached model.
 */
package kd.epm.eb.formplugin.dimension.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 组织批量调整：把每个组织成员移到新的上级下（成员 id -> 新上级 id），
 * 同时调整它及所有下级的层级和长编码，并刷新新旧上级的明细标识。
 * 选了非系统视图时调整视图成员（eb_viewmember），否则调整组织成员。
 */
public class MoveBatchMoveAction extends BaseOperationAction {

    /**
     * Separates the segments of a long number, as in 01!02!05.
     */
    private static final String SEPARATOR = "!";

    /**
     * Maps member id to new parent id; the setter replaces null with an empty map, so beforeAction
     * can always call isEmpty.
     */
    private Map<Long, Long> memberParentMap = new HashMap<>(16);

    public MoveBatchMoveAction(@NotNull IFormView view,
                               @NotNull IFormPlugin plugin,
                               @NotNull IDataModel dataModel,
                               @NotNull IPageCache pageCache,
                               @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    public void setMemberParentMap(Map<Long, Long> memberParentMap) {
        this.memberParentMap = memberParentMap == null ? new HashMap<>(0) : memberParentMap;
    }

    private String getEntityNumber() {
        // eb_viewmember is used only when a view id is set and that view is not the system view;
        // otherwise the dimension's member model is used.
        Long viewId = getDimInfo().getViewId();
        // 系统视图（来源 1）的成员即组织成员本身，同 EntityAdjustPlugin.checkCanMove
        return IDUtils.isNotNull(viewId) && !View.checkHasSysView(QueryServiceHelper.queryOne("eb_dimensionview", "source",
                new QFilter("id", "=", viewId).toArray())) ? "eb_viewmember" : getDimInfo().getDimension().getMembermodel();
    }

    /**
     * 新上级不能是成员自己或它的下级
     */
    @Override
    public void beforeAction() {
        setBeforeAction(true);
        // An empty map fails the check without showing any message.
        if (memberParentMap.isEmpty()) {
            setBeforeAction(false);
            return;
        }
        String entityNumber = getEntityNumber();
        for (Map.Entry<Long, Long> entry : memberParentMap.entrySet()) {
            DynamicObject member = BusinessDataServiceHelper.loadSingle(entry.getKey(), entityNumber, "id,number,longnumber");
            DynamicObject parent = BusinessDataServiceHelper.loadSingle(entry.getValue(), entityNumber, "id,longnumber");
            if (member == null || parent == null) {
                throw new kd.bos.exception.KDBizException(ResManager.loadKDString("调整的组织或上级不存在。", "MoveBatchMoveAction_1", "epm-eb-formplugin"));
            }
            String memberLongNumber = member.getString("longnumber");
            String parentLongNumber = parent.getString("longnumber");
            // Appending the separator keeps the prefix test exact. With member 01!02, a parent
            // 01!02!05 is rejected, while 01!020 passes because it does not start with 01!02!.
            if (parentLongNumber.equals(memberLongNumber) || parentLongNumber.startsWith(memberLongNumber + SEPARATOR)) {
                throw new kd.bos.exception.KDBizException(ResManager.loadResFormat("组织“%1”不能调整到它自己或它的下级下。",
                        "MoveBatchMoveAction_2", "epm-eb-formplugin", member.getString("number")));
            }
        }
    }

    @Override
    public void doAction() {
        super.doAction();
        String entityNumber = getEntityNumber();
        Set<Long> oldParentIds = new HashSet<>(16);
        for (Map.Entry<Long, Long> entry : memberParentMap.entrySet()) {
            DynamicObject member = BusinessDataServiceHelper.loadSingle(entry.getKey(), entityNumber,
                    "id,number,parent,level,longnumber,dseq");
            DynamicObject parent = BusinessDataServiceHelper.loadSingle(entry.getValue(), entityNumber,
                    "id,level,longnumber,isleaf");
            DynamicObject oldParent = member.getDynamicObject("parent");
            if (oldParent != null) {
                oldParentIds.add(oldParent.getLong("id"));
            }
            String oldLongNumber = member.getString("longnumber");
            // For example, parent 01!03 and member number 07 give 01!03!07.
            String newLongNumber = parent.getString("longnumber") + SEPARATOR + member.getString("number");
            // Every descendant's level is shifted by this amount. Moving a level-3 member under a
            // level-1 parent gives 1 + 1 - 3 = -1.
            int levelDelta = parent.getInt("level") + 1 - member.getInt("level");

            List<DynamicObject> changed = new ArrayList<>(16);
            member.set("parent", parent);
            member.set("level", parent.getInt("level") + 1);
            member.set("longnumber", newLongNumber);
            // The member is placed last under its new parent, one past the highest dseq there.
            member.set("dseq", DimensionServiceHelper.getMaxDSeq(parent.getLong("id"), entityNumber) + 1);
            changed.add(member);
            // The new parent now has a child, so it is saved as non-leaf in the same update.
            parent.set("isleaf", false);
            changed.add(parent);

            QFilter childFilter = new QFilter("model", "=", getDimInfo().getModelId());
            childFilter.and("dimension", "=", getDimInfo().getDimensionId());
            if ("eb_viewmember".equals(entityNumber)) {
                childFilter.and("view", "=", getDimInfo().getViewId());
            }
            // Descendants are matched by the old long number plus separator as a prefix, within
            // this model and dimension, and within the view when view members are moved.
            childFilter.and("longnumber", "like", oldLongNumber + SEPARATOR + "%");
            for (DynamicObject child : BusinessDataServiceHelper.load(entityNumber, "id,level,longnumber", childFilter.toArray())) {
                // Replaces the old prefix with the new one. With old 01!02 and new 01!03!02, child
                // 01!02!09 becomes 01!03!02!09.
                child.set("longnumber", newLongNumber + child.getString("longnumber").substring(oldLongNumber.length()));
                child.set("level", child.getInt("level") + levelDelta);
                changed.add(child);
            }
            // Each entry is saved inside the loop, so later entries load records already changed
            // by earlier moves.
            SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
            if (getStats() != null) {
                getStats().add("move-member-" + member.getString("number"));
            }
        }
        if (!oldParentIds.isEmpty()) {
            // The old parents' leaf flags are recomputed once, by parent id, after all the moves.
            DimensionServiceHelper.updateIsLeafByParentId(oldParentIds, getDimInfo().getModelId(), getDimInfo().getDimensionId(), entityNumber);
        }
    }

    @Override
    public void afterAction() {
        super.afterAction();
        // Removes the cached model so that reads after the move see the new tree.
        ModelCacheContext.removeModel(getDimInfo().getModelId());
    }
}
