/*
 * Moves the selected member one place up among its siblings by swapping dseq values with its
 * neighbour, then refreshes the member tree. Checks run in order: first the inherited permission
 * check, then a refusal for root-level members. doAction loads the siblings under the same parent,
 * sorted by dseq and number, finds the member among them, and saves both changed rows. isUp and
 * getEntityNumber are protected, so a subclass can reverse the direction or change the member
 * entity.
 */
package kd.epm.eb.formplugin.dimension.action;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

import org.jetbrains.annotations.NotNull;

/**
 * 维度管理-成员上移：与同一上级下排在前面的成员交换顺序号（dseq），然后刷新成员树。
 */
public class MemberUpAction extends MemberPermAction {

    public MemberUpAction(@NotNull IFormView view,
                          @NotNull IFormPlugin plugin,
                          @NotNull IDataModel dataModel,
                          @NotNull IPageCache pageCache,
                          @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    /**
     * @return true 上移，false 下移
     */
    protected boolean isUp() {
        // A subclass returns false to move down; the target index, the refusal message and the
        // tie-break all read this.
        return true;
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        // Level 1 or lower is treated as a root node, so it is refused before any data is loaded.
        if (isBeforeAction() && getDimInfo().getMember().getLevel() <= 1) {
            getView().showTipNotification(ResManager.loadKDString("维度成员根节点不能移动。", "MemberUpAction_0", "epm-eb-formplugin"));
            setBeforeAction(false);
        }
    }

    @Override
    public void doAction() {
        super.doAction();
        if (!isDoAction()) {
            return;
        }
        String entityNumber = getEntityNumber();
        DimManagerInfo dimInfo = getDimInfo();
        QFilter filter = new QFilter("model", "=", dimInfo.getModelId());
        filter.and("parent", "=", dimInfo.getMember().getParentId());
        // Siblings are filtered by view only when the entity is eb_viewmember, and otherwise by
        // dimension. For example, ChangeType with a view selected still filters by dimension,
        // because getEntityNumber returns its member model.
        if (IDUtils.isNotNull(dimInfo.getViewId()) && "eb_viewmember".equals(entityNumber)) {
            filter.and("view", "=", dimInfo.getViewId());
        } else {
            filter.and("dimension", "=", dimInfo.getDimensionId());
        }
        // Sorting by dseq and then number sets the order the swap works on; the neighbour is
        // simply the adjacent array element.
        DynamicObject[] siblings = BusinessDataServiceHelper.load(entityNumber, "id,dseq", filter.toArray(), "dseq,number");
        // Stays -1 when the member is not among the loaded siblings, and the range check below
        // then refuses the move.
        int index = -1;
        for (int i = 0; i < siblings.length; i++) {
            if (siblings[i].getLong("id") == dimInfo.getMemberId()) {
                index = i;
                break;
            }
        }
        // Example: moving up from index 0 gives target -1, and moving down from index 2 of 3 gives
        // target 3; the range check refuses both.
        int target = isUp() ? index - 1 : index + 1;
        if (index < 0 || target < 0 || target >= siblings.length) {
            getView().showTipNotification(isUp()
                    ? ResManager.loadKDString("已经是第一个成员，不能上移。", "MemberUpAction_1", "epm-eb-formplugin")
                    : ResManager.loadKDString("已经是最后一个成员，不能下移。", "MemberUpAction_2", "epm-eb-formplugin"));
            setDoAction(false);
            return;
        }
        DynamicObject current = siblings[index];
        DynamicObject other = siblings[target];
        int currentSeq = current.getInt("dseq");
        int otherSeq = other.getInt("dseq");
        if (currentSeq == otherSeq) {
            // Equal sequence numbers are ordered by number; give the pair distinct values.
            otherSeq = isUp() ? currentSeq - 1 : currentSeq + 1;
        }
        // Example: both rows have dseq 5 and the move is up, so current gets 4 and the neighbour
        // gets 5, which puts current first.
        current.set("dseq", otherSeq);
        other.set("dseq", currentSeq);
        // Both rows are saved in one update call.
        SaveServiceHelper.update(new DynamicObject[]{current, other});
    }

    protected String getEntityNumber() {
        // With a view selected, members live in eb_viewmember, except for the ChangeType
        // dimension, which keeps its own member model.
        if (IDUtils.isNotNull(getDimInfo().getViewId()) && !"ChangeType".equals(getDimInfo().getDimension().getNumber())) {
            return "eb_viewmember";
        }
        return getDimInfo().getDimension().getMembermodel();
    }

    @Override
    public void afterAction() {
        super.afterAction();
        // The tree is refreshed only while the doAction flag is still set and the plugin is a
        // BaseDimensionManager.
        if (isDoAction() && getPlugin() instanceof BaseDimensionManager) {
            ((BaseDimensionManager) getPlugin()).refreshMember();
        }
    }
}
