/*
 * Moves a cut member of a dimension view, together with its whole subtree, under the member now
 * selected in the same view. beforeAction reads the cut member from the page cache and checks it
 * against the current selection: same model, dimension and view, no leaf target, no paste into
 * itself or its descendants, and the nearest real ancestor must not change. If every check passes,
 * it asks the user to confirm through a callback. doAction then rewrites the subtree's long
 * numbers, levels, parent and order, saves them in one transaction and clears the cache.
 * afterAction refreshes the manager form and writes an operation log.
 */
package kd.epm.eb.formplugin.dimension.action;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.cube.dimension.entitys.DimensionInfo;
import kd.epm.eb.cube.dimension.entitys.MemberInfo;
import kd.epm.eb.cube.dimension.entitys.ModelInfo;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

import org.jetbrains.annotations.NotNull;

/**
 * 视图时粘贴成员 action
 *
 *
 */
public class ViewMemberPasteAction extends MemberPermAction {

    public ViewMemberPasteAction(@NotNull IFormView view, @NotNull IFormPlugin plugin,
                                 @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    /**
     * Returns true because beforeAction does not paste at once but finishes with a confirmation
     * dialog whose result comes back to the plugin as "pasteMemberConfirmBack".
     */
    @Override
    public boolean isCallBack() {
        return true;
    }

    @Override
    public void beforeAction() {
        // The parent's permission checks run first; once they have cleared the flag, no further
        // validation or dialog happens here.
        super.beforeAction();
        if (!isBeforeAction()) {
            return;
        }
        // 缓存被剪切的成员
        String cutMemberCache = getPageCache().get("cutViewMemberIds");
        if (StringUtils.isEmpty(cutMemberCache)) {
            this.setBeforeAction(false);
            getView().showTipNotification(ResManager.loadKDString("请先剪切成员。", "DimensionManagerList_18", "epm-eb-formplugin"));
            return;
        }
        DimManagerInfo dimInfo = getDimInfo();
        ModelInfo modelInfo = dimInfo.getModel();
        DimensionInfo dimensionInfo = dimInfo.getDimension();
        MemberInfo selectMemberInfo = dimInfo.getMember();
        long modelId = modelInfo.getId();
        long dimensionId = dimensionInfo.getId();
        String dimensionNumber = dimensionInfo.getNumber();

        // The cache holds a Base64-serialized DimManagerInfo that was captured when the member was
        // cut, so its model, dimension and view can be compared with the current selection.
        DimManagerInfo cutMemberInfo = (DimManagerInfo) SerializationUtils.deSerializeFromBase64(cutMemberCache);
        if (cutMemberInfo.getModel().getId() != modelId) {
            this.setBeforeAction(false);
            getView().showTipNotification(ResManager.loadResFormat("当前体系(%1)与剪切成员的体系(%2)不一致。", "DimensionManagerList_67", "epm-eb-formplugin", getDimInfo().getModel().getNumber(), cutMemberInfo.getModel().getNumber()));
            return;
        }
        if (cutMemberInfo.getDimension().getId() != dimensionId) {
            this.setBeforeAction(false);
            getView().showTipNotification(
                    ResManager.loadResFormat("当前维度(%1)与剪切成员的维度(%2)不一致。", "DimensionManagerList_68", "epm-eb-formplugin", dimensionNumber, cutMemberInfo.getDimension().getNumber()));
            return;
        }
        // Moving members only within one view is allowed, so the cached view id must match the
        // view now open.
        if (!IDUtils.equals(cutMemberInfo.getViewId(), dimInfo.getViewId())) {
            this.setBeforeAction(false);
            getView().showTipNotification(ResManager.loadResFormat("当前视图(%1)与剪切成员的视图(%2)不一致。", "DimensionManagerList_78", "epm-eb-formplugin", dimInfo.getView().getName(), cutMemberInfo.getView().getNumber()));
            return;
        }

        // 增加对成员的校验
        QFilter cutQfilter = new QFilter("view", "=", cutMemberInfo.getViewId())
                .and(new QFilter("number", "=", cutMemberInfo.getMember().getNumber()));
        // Reloads the cut member by view and number rather than trusting the cache, because the
        // member may have been deleted since it was cut.
        DynamicObject cutMember = QueryServiceHelper.queryOne("eb_viewmember", "id,number,parent.number,longnumber,membersource", cutQfilter.toArray());
        if (cutMember == null) {
            this.setBeforeAction(false);
            getView().showMessage(ResManager.loadKDString("剪切的成员不存在。", "DimMemBaseAction_48", "epm-eb-cube"));
            return;
        }

        QFilter selectQfilter = new QFilter("view", "=", dimInfo.getViewId())
                .and(new QFilter("number", "=", selectMemberInfo.getNumber()));
        DynamicObject selectMember = QueryServiceHelper.queryOne("eb_viewmember", "id,number,longnumber,membersource,isleaf", selectQfilter.toArray());
        if (selectMember == null) {
            this.setBeforeAction(false);
            getView().showMessage(ResManager.loadKDString("成员不存在，请选择其他成员。", "DimMemBaseAction_50", "epm-eb-cube"));
            return;
        }
        // A leaf (detail) member cannot receive children, so the target must be a non-leaf member.
        if (selectMember.getBoolean("isleaf")) {
            this.setBeforeAction(false);
            getView().showMessage(ResManager.loadKDString("明细成员不允许新增下级。", "DimMemBaseAction_49", "epm-eb-cube"));
            return;
        }
        //判断被粘贴成员的实际上级和虚拟节点的上级相同
        //获取新成员的实际上级
        String selectRealMember;
        //新成员是实际成员
        if("0".equals(selectMember.getString("membersource"))){
            selectRealMember = selectMember.getString("number");
        }else{
            String[] selectNumbers = selectMember.getString("longnumber").split("!");
            // Example: a virtual target with longnumber "A!B!V" searches [A, B], and if only A is
            // real the result is "A".
            selectRealMember = getFirstRealMemberNumber(removeLastOne(selectNumbers), dimInfo.getViewId());
        }
        String[] numbers = cutMember.getString("longnumber").split("!");
        // For the cut member, its own code is dropped, so only its ancestors are searched; both
        // sides may be null when only virtual nodes lie above, and StringUtils.equals then treats
        // two nulls as equal.
        String cutRealParentMember = getFirstRealMemberNumber(removeLastOne(numbers), cutMemberInfo.getViewId());
        //判断上级是否相同
        if(!StringUtils.equals(cutRealParentMember, selectRealMember)){
            this.setBeforeAction(false);
            getView().showMessage(ResManager.loadKDString("粘贴后改变了非虚拟节点的实际上级，不允许粘贴。", "DimMemBaseAction_52", "epm-eb-cube"));
            return;
        }

        String cutLongNumber = cutMember.getString("longnumber");
        String selectLongNumber = selectMember.getString("longnumber");
        // The "!" suffix keeps siblings apart. If "A!B" is cut, the target "A!B!C" is rejected as
        // a descendant, while "A!BC" is accepted.
        if (selectLongNumber.equals(cutLongNumber) || selectLongNumber.startsWith(cutLongNumber + "!")) {
            this.setBeforeAction(false);
            getView().showTipNotification(ResManager.loadKDString("不可将剪切成员粘贴到自身或自身下级成员下。", "DimMemBaseAction_9", "epm-eb-cube"));
            return;
        }
        // Pasting under the member's current parent would change nothing, so it is refused.
        if (StringUtils.equals(selectMember.getString("number"), cutMember.getString("parent.number"))) {
            this.setBeforeAction(false);
            getView().showTipNotification(ResManager.loadKDString("剪切的成员的上级未改变。", "DimMemBaseAction_54", "epm-eb-cube"));
            return;
        }
        if (isBeforeAction()) {
            String msg = ResManager.loadKDString("是否确定将剪切的成员及其所有下级成员粘贴为当前选择的成员的下级成员？", "DimensionManagerList_20", "epm-eb-formplugin");
            getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("pasteMemberConfirmBack", getPlugin()));
        }
    }

    /**
     * 去除数组最后一个元素
     * @param selectNumbers longnumber数组
     * @return 去除末尾成员编码的longnumber数组
     */
    private String[] removeLastOne(String[] selectNumbers) {
        // Drops the member's own code, leaving only its ancestors. Splitting a longnumber always
        // yields at least one element, so the new length is never negative.
        return Arrays.copyOf(selectNumbers, selectNumbers.length-1);
    }

    /**
     * 获取层级最深（最近）的实际成员
     * @param numbers longnumber数组
     * @param viewId 视图id
     * @return 最近的实际成员编码，没有时返回null
     */
    private String getFirstRealMemberNumber(String[] numbers, Long viewId) {
        // Matches ancestor codes within the view. Sorting by level descending puts the deepest
        // ancestor first, so the loop returns the nearest real one.
        QFilter qFilter = new QFilter("view", "=", viewId).and(new QFilter("number", "in", numbers));
        DynamicObjectCollection members = QueryServiceHelper.query("eb_viewmember", "", qFilter.toArray(), "level desc");
        for (DynamicObject dynamicObject : members) {
            //成员来源是实际成员
            //按层级倒序，第一个即最近的实际成员
            if("0".equals(dynamicObject.getString("membersource"))){
                return dynamicObject.getString("number");
            }
        }
        //虚拟节点挂虚拟节点，最顶层是虚拟节点
        return null;
    }

    @Override
    public void doAction() {
        super.doAction();
        // The paste runs only if the parent's doAction left the flag set.
        if (isDoAction()) {
            memberPaste();
        }
    }

    private void memberPaste() {
        // 缓存被剪切的成员
        String cutMemberCache = getPageCache().get("cutViewMemberIds");
        // The cache is read again because doAction runs after the confirmation, in a later request
        // than beforeAction.
        if (StringUtils.isEmpty(cutMemberCache)) {
            getView().showTipNotification(ResManager.loadKDString("请先剪切成员。", "DimMemBaseAction_41", "epm-eb-cube"));
            return;
        }
        DimManagerInfo dimInfo = getDimInfo();
        DimManagerInfo cutMemberInfo = (DimManagerInfo) SerializationUtils.deSerializeFromBase64(cutMemberCache);

        Long viewId = cutMemberInfo.getViewId();
        String viewNumber = cutMemberInfo.getView().getNumber();

        QFilter cutQfilter = new QFilter("view", "=", viewId)
                .and(new QFilter("number", "=", cutMemberInfo.getMember().getNumber()));
        DynamicObject cutMember = QueryServiceHelper.queryOne("eb_viewmember", "id,number,longnumber", cutQfilter.toArray());
        if (cutMember == null) {
            this.setBeforeAction(false);
            getView().showMessage(ResManager.loadKDString("剪切的成员不存在。", "DimMemBaseAction_48", "epm-eb-cube"));
            return;
        }

        // 剪切成员自身及其所有下级
        String cutLongNumber = cutMember.getString("longnumber");
        // Selects the cut member and every descendant by longnumber prefix, with the same "!"
        // separator rule as the descendant check.
        QFilter qFilter = new QFilter("view", "=", viewId)
                .and(new QFilter("longnumber", "=", cutLongNumber)
                        .or(new QFilter("longnumber", "like", cutLongNumber + "!%")));
        // Sorting by level ascending puts the cut member first, as the shallowest row of its own
        // subtree, and every parent before its children. The relinking loop below depends on this
        // order.
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_viewmember", "id,number, longnumber, parent, level, dseq, modifytime, modifier", qFilter.toArray(), "level");
        if (load == null || load.length == 0) {
            getStats().addInfo("load is null.");
            return;
        }
        Map<Long, DynamicObject> memberMap = Maps.newHashMapWithExpectedSize(load.length);
        for (DynamicObject object : load) {
            memberMap.put(object.getLong("id"), object);
        }
        // The id saved at cut time must be among the loaded rows; if the row found by number now
        // has a different id, the paste stops.
        DynamicObject _cutMember = memberMap.get(cutMemberInfo.getMember().getId());
        if (_cutMember == null) {
            getView().showTipNotification(ResManager.loadKDString("找不到剪切成员，请刷新后重试。", "DimensionManagerList_35", "epm-eb-formplugin"));
            return;
        }

        MemberInfo currMember = getDimInfo().getMember();
        // Example: pasting member "X" under "R!P" at level 2 gives longnumber "R!P!X" and level 3.
        _cutMember.set("longnumber", currMember.getLongnumber() + "!" + _cutMember.getString("number"));
        _cutMember.set("level", currMember.getLevel() + 1);
        _cutMember.set("parent", currMember.getId());
        // Places the member after its new siblings. If their highest dseq is 5, it gets 6; if the
        // target has no children, it gets 1.
        _cutMember.set("dseq", getDSeq(currMember.getId()) + 1);

        Set<String> pasteNumbers = new HashSet<>(16);
        // Starts at index 1 to skip the cut member, which was updated above. Each parent was
        // rewritten earlier in the loop, so a child "X!Y" under "R!P!X" becomes "R!P!X!Y". Only
        // long numbers and levels change here, never parent links or dseq.
        for (int i = 1, in = load.length; i < in; i++) {
            DynamicObject _child = load[i];
            DynamicObject _parent = memberMap.get(_child.getDynamicObject("parent").getLong("id"));
            _child.set("longnumber", _parent.getString("longnumber") + "!" + _child.getString("number"));
            _child.set("level", _parent.getInt("level") + 1);
            pasteNumbers.add(_child.getString("number"));
        }
        // All saves and the sub-model sign update share a new transaction. Any failure marks it
        // for rollback and is rethrown as a business exception, so no partial paste is committed.
        try (TXHandle tx = TX.requiresNew("pasteMember")) {
            try {
                SaveServiceHelper.save(load);
                QFilter selectQfilter = new QFilter("view", "=", dimInfo.getViewId())
                        .and(new QFilter("number", "=", currMember.getNumber()));
                DynamicObject selectMember = BusinessDataServiceHelper.loadSingle("eb_viewmember",
                        "id,number,isleaf", selectQfilter.toArray());
                if (selectMember != null) {
                    // After the paste the target has children, so it can no longer be a leaf.
                    selectMember.set("isleaf", false);
                    SaveServiceHelper.save(new DynamicObject[]{selectMember});
                }
                pasteNumbers.add(cutMember.getString("number"));
                // The sign update covers the moved descendants, the cut member and the new parent.
                pasteNumbers.add(getDimInfo().getMember().getNumber());
                updateMainSubSign(pasteNumbers, viewNumber);
            } catch (Exception ex) {
                log.error("member-paste-error:", ex);
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }
        // The success notice appears only when the flag is still set after the earlier steps.
        if (isBeforeAction()) {
            getView().showSuccessNotification(ResManager.loadKDString("粘贴成功。", "DimensionManagerList_36", "epm-eb-formplugin"));
        }
        // Removing the cache means a second paste needs a new cut.
        getPageCache().remove("cutViewMemberIds");
    }

    private void updateMainSubSign(Set<String> pasteNumbers, String viewNumber) {
        DimManagerInfo dimManagerInfo = getDimInfo();
        if (dimManagerInfo != null) {
            Long modelId = dimManagerInfo.getModel().getId();
            String dataMeta = DataModelTransEnum.viewmember.getFormID();

            // Pasting in the main model is propagated to every sub-model of it. Matching rows are
            // found by view number and member code, not by id.
            Set<Long> allSubIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(modelId);

            QFilter qFilter = new QFilter("model", "in", allSubIds);
            qFilter.and("view.number", "=", viewNumber);
            qFilter.and("number", "in", pasteNumbers);
            if (DataModelTransEnum.userdefine.getFormID().equalsIgnoreCase(dataMeta)) {
                qFilter.and("dimension.number", "in", dimManagerInfo.getDimension().getNumber());
            }

            DynamicObjectCollection numberList = QueryServiceHelper.query(dataMeta, "id", qFilter.toArray());
            Set<Long> ids = new HashSet<>(16);
            for (DynamicObject dynamicObject : numberList) {
                ids.add(dynamicObject.getLong("id"));
            }
            // Sign "3" is applied to all matched sub-model view members at once; if none match,
            // the id set is empty.
            BgmdMainSubControlHelper.getInstance().updateSubSign(dataMeta, "3", ids);
        }
    }

    private int getDSeq(long memberId) {
        // Reads the children of the given member, sorted by dseq descending and limited to one
        // row, to get the highest order number.
        QFBuilder builder = new QFBuilder();
        builder.add("parent", "=", memberId);
        // Stays 0 when the member has no children, so the first pasted child gets 1.
        int seq = 0;
        try (DataSet ds = QueryServiceHelper.queryDataSet("getMaxDSeq", "eb_viewmember", "dseq",
                builder.toArrays(), "dseq desc", 1)) {
            if (ds != null && ds.hasNext()) {
                seq = ds.next().getInteger("dseq");
            }
        }
        return seq;
    }

    @Override
    public void afterAction() {
        super.afterAction();
        // Reloads the member tree so the moved subtree shows up under its new parent.
        if (getPlugin() instanceof BaseDimensionManager) {
            ((BaseDimensionManager) getPlugin()).refreshMember();
        }
        //记录操作日志
        final String opName = ResManager.loadKDString("维度成员粘贴", "MemberPasteAction_0", "epm-eb-formplugin");
        // The log names the dimension and the selected target member as "name-number".
        final String opDescription = ResManager.loadResFormat("维度-%1，粘贴维度成员及子成员-(%2)", "MemberPasteAction_1", "epm-eb-formplugin",
                getDimInfo().getDimension().getName() ,getDimInfo().getMember().getName() + '-' + getDimInfo().getMember().getNumber());
        writeLog(opName, opDescription);
    }
}
