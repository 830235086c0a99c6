/*
 * Moves a member that was cut earlier, together with its whole subtree, under the member currently
 * selected in the same model and dimension. The cut member is kept in the page cache under
 * "cutMemberIds" as a Base64-serialized DimManagerInfo. beforeAction validates the move and ends
 * by asking the user to confirm through the plugin callback. memberPaste reloads the subtree,
 * rewrites parent, longnumber, level and dseq, and saves everything in one new transaction.
 * Follow-up work then runs in the background: OLAP member sync, Entity data-lock copying and rule
 * updates. afterAction refreshes the calling plugin's view, writes the operation log and rechecks
 * the dimension.
 */
package kd.epm.eb.formplugin.dimension.action;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockCacheHelper;
import kd.epm.eb.common.bgmddatalock.DataLockPageUserSelect;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.cube.dimension.entitys.MemberInfo;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataset.DataSetListPlugin;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;
import kd.epm.eb.formplugin.rulemanage.RuleUpdateServiceImpl;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Paste step of the member cut-and-paste flow, built on MemberPermAction; the two sets below are
 * instance state shared by validateNodeIsOnlyInnerOrg and its recursive helpers.
 */
public class MemberPasteAction extends MemberPermAction {

    /**
     * Longnumbers of inner-organization members found on the paste target and its ancestors;
     * filled by validateNodeIsOnlyInnerOrg and checkUpInnerOrg, and non-empty means the target
     * side already has an inner org.
     */
    Set<String> upNodeNumberSet = new HashSet<>(16);

    /**
     * Longnumbers of inner-organization members found on the cut member and its descendants;
     * filled by validateNodeIsOnlyInnerOrg and checkDownInnerOrg.
     */
    Set<String> downNodeNumberSet = new HashSet<>(16);

    public MemberPasteAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    /**
     * Declares that this action works through a callback, matching the confirm dialog raised at
     * the end of beforeAction.
     */
    @Override
    public boolean isCallBack() {
        return true;
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        // Stops when the parent class has already cancelled the action, so none of the checks
        // below run.
        if(!isBeforeAction()) return;
        // pageCache中获取数据
        String cutMemberCache = getPageCache().get("cutMemberIds");
        // An empty cache entry means nothing was cut: OpenAPI callers get an exception, while UI
        // callers get a tip and the action is cancelled.
        if(StringUtils.isEmpty(cutMemberCache)){
            if("openapi".equals(getBizEntityNumber())){
                throw new KDBizException(ResManager.loadKDString("请传入需要移动的成员。", "DimensionManagerList_75","epm-eb-formplugin"));
            }else{
                setBeforeAction(false);
                getView().showTipNotification(ResManager.loadKDString("请先剪切成员。", "DimensionManagerList_18","epm-eb-formplugin"));
                return;
            }
        }
        long modelId = getDimInfo().getModel().getId();
        long dimensionId = getDimInfo().getDimension().getId();
        long selectMemberId = getDimInfo().getMember().getId();
        long parentId = getDimInfo().getMember().getParentId();
        String dimensionNumber = getDimInfo().getDimension().getNumber();
        String selectMemberNumber = getDimInfo().getMember().getNumber();
        // The cut member keeps the model, dimension and member it was cut from, so it can be
        // compared with the current selection.
        DimManagerInfo cutMember = (DimManagerInfo) SerializationUtils.deSerializeFromBase64(cutMemberCache);
        // 校验剪切及粘贴的信息是否一致
        if (cutMember.getModel().getId() != modelId) {
            setBeforeAction(false);
            getView().showTipNotification(
                ResManager.loadResFormat("当前体系(%1)与剪切成员的体系(%2)不一致。", "DimensionManagerList_67","epm-eb-formplugin", new Object[]{getDimInfo().getModel().getNumber(),cutMember.getModel().getNumber()}));
            return;
        }
        if (cutMember.getDimension().getId() != dimensionId) {
            setBeforeAction(false);
            getView().showTipNotification(
                ResManager.loadResFormat("当前维度(%1)与剪切成员的维度(%2)不一致。", "DimensionManagerList_68","epm-eb-formplugin", new Object[]{dimensionNumber,cutMember.getDimension().getNumber()}));
            return;
        }
        // 审计痕迹 在途占用预算 不允许新增下级
        if (SysDimensionEnum.AuditTrail.getNumber().equals(dimensionNumber) && "BudgetOccupation".equals(getDimInfo().getMember().getNumber())) {
            String tip = ResManager.loadKDString("在途占用预算不允许新增下级。", "DimMemBaseAction_24","epm-eb-cube");
            if("openapi".equals(getView().getPageId())){
                throw new KDBizException(tip);
            }
            getView().showTipNotification(tip);
            setBeforeAction(false);
            return;
        }
        // 变动类型实际数初始化 不允许移动进去
        if(SysDimensionEnum.ChangeType.getNumber().equals(dimensionNumber)){
            // In the change-type dimension the check looks at the parent of the selected member:
            // if that parent is ActualChanges, pasting under its child is refused.
            Member parentMember = getModelCache(modelId).getMember(SysDimensionEnum.ChangeType.getNumber(), parentId);
            if(parentMember != null && "ActualChanges".equals(parentMember.getNumber())){
                String tip = ResManager.loadKDString("实际数初始化下级不允许新增下级。", "DimensionManagerList_64", "epm-eb-formplugin");
                if("openapi".equals(getView().getPageId())){
                    throw new KDBizException(tip);
                }
                getView().showTipNotification(tip);
                setBeforeAction(false);
                return;
            }
        }
        // The reference check runs on the selected target member, not on the cut member; a
        // referenced target blocks the paste.
        QuoteCheckResult quote = MemberQuote.get().checkQuoteDataResult(QuoteBuilder.build(modelId, dimensionId,selectMemberId));
        if (quote.isHasQuote()) {
            if("openapi".equals(getBizEntityNumber())){
                throw new KDBizException(quote.getMsg());
            }else{
                setBeforeAction(false);
                getView().showMessage(ResManager.loadKDString("维度成员已被引用，不可粘贴", "DimMemBaseAction_23", "epm-eb-cube"), quote.getMsg(),
                        MessageTypes.Default);
                return;
            }
        }
        // 被剪切成员以及下级成员不能为当前成员
        Set<Long> childrenIds = DimensionServiceHelper.getAllChildrenId(cutMember.getDimension().getMembermodel(), cutMember.getModel().getId(),
            cutMember.getDimension().getId(), cutMember.getMember().getId(), true);
        if (childrenIds.contains(selectMemberId)) {
            if("openapi".equals(getBizEntityNumber())){
                throw new KDBizException(ResManager.loadKDString("不可将成员移动到自身或自身下级成员下。", "DimensionManagerList_76","epm-eb-formplugin"));
            }
            setBeforeAction(false);
            getView().showTipNotification(ResManager.loadKDString("不可将剪切成员粘贴到自身或自身下级成员下。", "DimMemBaseAction_9","epm-eb-cube"));
            return;
        }
        // 记录上下级节点中是否有内部组织 如果都有内部组织 将不允许修改到其他层级
        if (SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)
            && this.validateNodeIsOnlyInnerOrg(modelId, selectMemberId, cutMember.getMember().getId(), childrenIds)) {
            if("openapi".equals(getBizEntityNumber())){
                throw new KDBizException(ResManager.loadKDString("要移动的组织和移动后的上级组织中都存在内部组织，不允许移动。", "DimensionManagerList_77","epm-eb-formplugin"));
            }
            setBeforeAction(false);
            getView().showTipNotification(ResManager.loadKDString("剪切的组织和被粘贴的组织中都存在内部组织，不允许粘贴。", "DimensionManagerList_65","epm-eb-formplugin"));
            return;
        }
        // The confirm dialog is always shown for UI callers, and for OpenAPI callers only while
        // the action is still allowed; the answer comes back to the plugin under the id
        // "pasteMemberConfirmBack".
        if(!"openapi".equals(getBizEntityNumber()) || isBeforeAction()){
            String msg = ResManager.loadKDString("是否确定将剪切的成员及其所有下级成员粘贴为当前选择的成员的下级成员？", "DimensionManagerList_20","epm-eb-formplugin");
            getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("pasteMemberConfirmBack", getPlugin()));
        }
    }

    @Override
    public void doAction() {
        super.doAction();
        // Performs the move only when the parent class has not vetoed doAction.
        if(!isDoAction()) return;
        memberPaste();
    }

    /**
     * Reads the cut member from the page cache again, loads its subtree and rebuilds the subtree's
     * position under the selected member. It returns early without saving when something is
     * missing or the member is already in place. The page cache entry is cleared only after a
     * successful save.
     */
    private void memberPaste() {
        // pageCache中获取数据
        String cutMemberCache = getPageCache().get("cutMemberIds");
        // The cache entry is checked again here because doAction does not reuse anything computed
        // in beforeAction.
        if(StringUtils.isEmpty(cutMemberCache)){
            if("openapi".equals(getBizEntityNumber())){
                throw new KDBizException(ResManager.loadKDString("请传入需要移动的成员。", "DimensionManagerList_75","epm-eb-formplugin"));
            }else{
                getView().showTipNotification(ResManager.loadKDString("请先剪切成员。", "DimMemBaseAction_41","epm-eb-cube"));
                return;
            }
        }
        DimManagerInfo cutMember = (DimManagerInfo) SerializationUtils.deSerializeFromBase64(cutMemberCache);
        long modelId = getDimInfo().getModel().getId();
        long dimensionId = getDimInfo().getDimension().getId();
        long selectMemberId = getDimInfo().getMember().getId();
        long cutMemberId = cutMember.getMember().getId();
        String cutEntityNumber = cutMember.getDimension().getMembermodel();
        String dimensionNumber = getDimInfo().getDimension().getNumber();
        String cutMemberLongNumber = cutMember.getMember().getLongnumber();
        String selectMemberLongNumber = getDimInfo().getMember().getLongnumber();
        // 被剪切的成员及所有下级成员
        Set<Long> childrenIds = DimensionServiceHelper.getAllChildrenId(cutEntityNumber, modelId, dimensionId, cutMemberId, true);
        // With no ids there is nothing to move, so only an info entry is recorded and nothing is
        // saved.
        if (childrenIds.isEmpty()) {
            getStats().addInfo("childrenIds is null.");
            return;
        }
        QFilter[] childMemberFilters = {new QFilter("id", "in", childrenIds)};
        // Sorting by level puts the cut member first and every parent before its children, which
        // the rewrite loop below depends on.
        DynamicObject[] load = BusinessDataServiceHelper.load(cutEntityNumber,
            "id,number, longnumber, parent, level, dseq, modifytime, modifier", childMemberFilters, "level");
        if (load == null || load.length == 0) {
            getStats().addInfo("load is null.");
            return;
        }
        // 查需要更新的成员是否已被引用，已被引用不可移动
        QuoteCheckResult quote = MemberQuote.get().checkQuoteDataResult(QuoteBuilder.build(modelId, dimensionId,selectMemberId));
        if (quote.isHasQuote()) {
            if("openapi".equals(getBizEntityNumber())){
                throw new KDBizException(quote.getMsg());
            }else{
                getView().showMessage(ResManager.loadKDString("维度成员已被引用，不可粘贴", "DimMemBaseAction_23", "epm-eb-cube"),
                        quote.getMsg(), MessageTypes.Default);
                return;
            }
        }
        Set<String> memNumbers = Sets.newHashSetWithExpectedSize(load.length);
        // Maps each id to the loaded object itself, so a parent rewritten earlier in the loop is
        // seen with its new values when its children are processed.
        Map<Long, DynamicObject> memberMap = Maps.newHashMapWithExpectedSize(load.length);
        for (DynamicObject object : load) {
            memberMap.put(object.getLong("id"), object);
            memNumbers.add(object.getString("number"));
        }
        // 已存在成员 判断是否为选中的成员 判断上下级关系 如果无上下级关系 重新设置上级信息进行更新
        DynamicObject _cutMember = memberMap.get(cutMember.getMember().getId());
        // The cut member has to be among the loaded rows; if it is missing, the cut information is
        // stale.
        if (_cutMember == null) {
            if("openapi".equals(getBizEntityNumber())){
                throw new KDBizException(ResManager.loadKDString("请传入需要移动的成员。", "DimensionManagerList_75","epm-eb-formplugin"));
            }
            getView().showTipNotification(ResManager.loadKDString("找不到剪切成员，请刷新后重试。", "DimensionManagerList_35","epm-eb-formplugin"));
            return;
        }
        DynamicObject cutMemberParent = _cutMember.getDynamicObject("parent");
        // If the cut member is already a direct child of the target, the move is a no-op: the
        // method returns without saving, without a success message and without clearing the cache.
        if (cutMemberParent.getLong("id") == selectMemberId) {
            getStats().addInfo("cutMember parent is currMember.");
            return;
        }
        MemberInfo currMember = getDimInfo().getMember();
        // 剪切成员更新parent、longnumber、dseq、level信息
        String longNumber = currMember.getLongnumber() + "!" + _cutMember.getString("number");
        _cutMember.set("longnumber", longNumber);
        _cutMember.set("level", currMember.getLevel() + 1);
        _cutMember.set("parent", currMember.getId());
        // The new display sequence is obtained for the target parent from the member entity of the
        // current dimension.
        _cutMember.set("dseq", DimensionServiceHelper.getDSeq(currMember.getId(), getDimInfo().getDimension().getMembermodel()));
        // Collects the member numbers whose main/sub sign must be refreshed in the sub-models
        // after the save.
        Set<String> pasteNumbers = new HashSet<>(16);
        // 更新列表中其他成员的级次和longnumber
        int in = load.length;
        // Starts at index 1 because load[0] is the cut member, already rewritten above. Continuing
        // the example, child D becomes "X!T!C!D" at level 4 and its child E becomes "X!T!C!D!E" at
        // level 5.
        for (int i = 1; i < in; i++) {
            DynamicObject _child = load[i];
            // Every descendant's parent is inside the loaded subtree and has a lower level, so it
            // is in the map and already carries its new longnumber and level.
            DynamicObject _parent = memberMap.get(_child.getDynamicObject("parent").getLong("id"));
            _child.set("longnumber", _parent.getString("longnumber") + "!" + _child.getString("number"));
            _child.set("level", _parent.getInt("level") + 1);
            pasteNumbers.add(_child.getString("number"));
        }
        // The subtree save, the leaf-flag update and the sub-sign update all run in one new
        // transaction; any exception marks it for rollback and is rethrown as a KDBizException
        // with the same message.
        try (TXHandle tx = TX.requiresNew("pasteMember")) {
            try {
                SaveServiceHelper.save(load);
                // 更新叶子节点信息
                DimensionServiceHelper.updateIsLeafByParentId(new Long[]{cutMember.getMember().getParentId(), getDimInfo().getMember().getId()}, modelId,
                    dimensionId,cutEntityNumber);
                pasteNumbers.add(cutMember.getMember().getNumber());
                pasteNumbers.add(getDimInfo().getMember().getNumber());
                updateMainSubSign(pasteNumbers);
            } catch (Exception ex) {
                log.error("member-paste-error:",ex);
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }
        // The success tip follows the same condition as the confirm dialog in beforeAction.
        if(!"openapi".equals(getBizEntityNumber()) || isBeforeAction()){
            getView().showSuccessNotification(ResManager.loadKDString("粘贴成功。", "DimensionManagerList_36","epm-eb-formplugin"));
        }
        // Removing the cache entry after a successful save means the same cut cannot be pasted a
        // second time.
        getPageCache().remove("cutMemberIds");
        // Runs once in the thread pool after the transaction. For EB models it only calls
        // clearParentDataNullForEb for the old parent. Otherwise it syncs OLAP members, copies
        // data locks when the dimension is Entity, and updates rules for the moved ids.
        EBThreadPoolExecutor.executeOnce(() -> {
            IModelCacheHelper modelCacheHelper = getModelCache(modelId);
            boolean modelByEb = modelCacheHelper.getModelobj().isModelByEB();
            if(modelByEb){
                ShrekOlapServiceHelper.clearParentDataNullForEb(cutMember.getMember().getParentId(), cutMember.getDimension().getMembermodel());
            }else{
                syncOlapMembersWhenPaste(getDimInfo(), cutMember);
                if(SysDimensionEnum.Entity.getNumber().equals(getDimInfo().getDimension().getNumber())){
                    syncDataLockWhenEntityParse(cutMember, getDimInfo());
                }
                RuleUpdateServiceImpl.getInstance().updateAfterMemberPaste(modelId, getDimInfo().getDimension().getId(), childrenIds);
            }
        }, "memberPaste");
    }

    /**
     * Finds the members that carry the pasted numbers in every sub-model of the current model and
     * passes their ids to updateSubSign with the code "3". Nothing is done when there is no
     * DimManagerInfo.
     */
    private void updateMainSubSign(Set<String> pasteNumbers) {
        DimManagerInfo dimManagerInfo = getDimInfo();
        if(dimManagerInfo != null){
            Long modelId = dimManagerInfo.getModel().getId();
            String dataMeta = dimManagerInfo.getDimension().getMembermodel();
            Set<Long> allSubIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(modelId);
            QFilter qFilter = new QFilter("model", "in", allSubIds);
            qFilter.and("number", "in", pasteNumbers);
            // For the user-defined member entity the query is also limited to the current
            // dimension number.
            if(DataModelTransEnum.userdefine.getFormID().equalsIgnoreCase(dataMeta)){
                qFilter.and("dimension.number", "in", dimManagerInfo.getDimension().getNumber());
            }
            DynamicObjectCollection numberList = QueryServiceHelper.query(dataMeta, "id", qFilter.toArray());
            Set<Long> ids = new HashSet<>(16);
            for(DynamicObject dynamicObject : numberList){
                ids.add(dynamicObject.getLong("id"));
            }
            BgmdMainSubControlHelper.getInstance().updateSubSign(getDimInfo().getDimension().getMembermodel(), "3", ids);
        }
    }

    /**
     * Refreshes the view in the way that fits the plugin type, writes the operation log and then
     * runs the dimension check for the model and dimension.
     */
    @Override
    public void afterAction() {
        super.afterAction();
        if (getPlugin() instanceof BaseDimensionManager) {
            ((BaseDimensionManager) getPlugin()).refreshMember();
        }
        if (getPlugin() instanceof DataSetListPlugin) {
            ((DataSetListPlugin) getPlugin()).refreshMembers();
            ((DataSetListPlugin) getPlugin()).setTab(true);
            ((DataSetListPlugin) getPlugin()).clearCache();
        }
        String opName = ResManager.loadKDString("维度成员粘贴", "MemberPasteAction_0","epm-eb-formplugin");

        // The log describes the selected target member as name-number, for example "Head
        // Office-HO".
        String opDescription = ResManager.loadResFormat(
                "维度-%1，粘贴维度成员及子成员-(%2)",
                "MemberPasteAction_1",
                "epm-eb-formplugin",
                this.getDimInfo().getDimension().getName(),
                this.getDimInfo().getMember().getName() + '-' + this.getDimInfo().getMember().getNumber()
        );
        writeLog(opName, opDescription);
        CubeUtils.get().checkDimension(getDimInfo().getModel().getId(),getDimInfo().getDimension().getId());
    }

    /**
     * 判断移动成员和被移动的成员中是否有内部组织成员
     * 如同时存在内部组织则不允许移动
     *
     * <p>true：不允许移动</p>
     */
    private boolean validateNodeIsOnlyInnerOrg(Long modelId, Long memberId, Long cutMemberId, Set<Long> cutMemberIds) {
        String selectField = "id, isinnerorg, longnumber, number, name";
        Set<String> memberSet = new HashSet<>(16);

        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("id", "=", memberId);
        Member member = this.getModelCache(modelId).getMember(SysDimensionEnum.Entity.getNumber(),memberId);
        this.checkUpInnerOrg(member,modelId);
        // The target's own isinnerorg comes from the entity tree table, because checkUpInnerOrg
        // only looks at ancestors.
        DynamicObject selectMemberDy = QueryServiceHelper.queryOne(SysDimensionEnum.Entity.getMemberTreemodel(), selectField, builder.toArray());
        String selectLongNumber = selectMemberDy.getString("longnumber");
        memberSet.add(selectLongNumber);
        boolean selectBol = false;
        if (selectMemberDy.getBoolean("isinnerorg")) {
            upNodeNumberSet.add(selectLongNumber);
        }
        boolean selectMemberInnerOrg = false;
        if (!upNodeNumberSet.isEmpty()) {
            selectMemberInnerOrg = true;
        }
        // 查询移动成员和下级是否有内部组织
        builder.clear();
        builder.add("model", "=", modelId);
        builder.add("id", "=", cutMemberId);
        Member cutMember = this.getModelCache(modelId).getMember(SysDimensionEnum.Entity.getNumber(),cutMemberId);
        this.checkDownInnerOrg(cutMember,modelId);
        DynamicObject cutMemberDy = QueryServiceHelper.queryOne(SysDimensionEnum.Entity.getMemberTreemodel(), selectField, builder.toArray());
        String cutLongNumber = cutMemberDy.getString("longnumber");
        if (cutMemberDy.getBoolean("isinnerorg")) {
            downNodeNumberSet.add(cutLongNumber);
        }
        boolean cutMemberInnerOrg = false;
        if (!downNodeNumberSet.isEmpty()) {
            cutMemberInnerOrg = true;
        }
        // The cut member's longnumber is sent to the path check only when the cut subtree has more
        // than one member; otherwise cutBol falls back to the set result below.
        if (cutMemberIds.size() > 1) {
            memberSet.add(cutLongNumber);
        }
        // 双方均有内部组织
        if (selectMemberInnerOrg && cutMemberInnerOrg) {
            return true;
        }
        // 查询判断上下级有无内部组织 上下级有一方没有内部组织成员即可
        Map<String, Boolean> map = MemberServiceHelper.checkEntityMembersPathInnerOrg(modelId, SysDimensionEnum.Entity.getMemberTreemodel(), memberSet);
         // The target counts as holding an inner org if the sets found one or if the path check
         // reports one for the target longnumber.
         selectBol = selectMemberInnerOrg || map.get(selectLongNumber);
        Boolean cutBol = map.get(cutLongNumber);
        if (cutBol == null) {
            cutBol = cutMemberInnerOrg;
        } else {
            cutBol = cutMemberInnerOrg || cutBol;
        }
        return (selectBol && cutBol);
    }

    /**
     * Walks up the ancestors through the model cache and records each one whose isinnerorg
     * property is "true"; the member passed in is not itself checked. The walk stops at members
     * whose longnumber has fewer than three "!" segments. Example: for "E!A!B" it checks A ("E!A")
     * and then stops, so the first segment is never examined.
     */
    private void checkUpInnerOrg(Member member,Long modelId) {
        String[] split = member.getLongNumber().split("!");
        int splitLength = split.length;
        if(splitLength <3){
            return;
        }
        Long parentId = member.getParentId();
        Member memb = this.getModelCache(modelId).getMember(SysDimensionEnum.Entity.getNumber(), parentId);
        String isinnerorg = memb.getPropertyValue("isinnerorg");
        if("true".equals(isinnerorg)){
            upNodeNumberSet.add(memb.getLongNumber());
        }
        checkUpInnerOrg(memb,modelId);
    }

    /**
     * Depth-first walk over every descendant in the model cache, recording the longnumber of each
     * child whose isinnerorg is "true"; a member with no children ends the recursion.
     */
    private void checkDownInnerOrg(Member member,Long modelId) {
        List<Member> children = member.getChildren();
        int size = children.size();
        if(size == 0){
            return;
        }
        for (Member child : children) {
            String isinnerorg = child.getPropertyValue("isinnerorg");
            if("true".equals(isinnerorg)){
                downNodeNumberSet.add(child.getLongNumber());
            }
            checkDownInnerOrg(child,modelId);
        }
    }

    /**
     * Pushes the new child lists of the two parents affected by the move, the old parent and the
     * target, to the OLAP cubes of every dataset that uses this dimension. The Shrek config is
     * chosen by whether the model is an EB model.
     */
    private void syncOlapMembersWhenPaste(DimManagerInfo currMember, DimManagerInfo cutMember){
        // 更新父节点
        DynamicObject model =
            BusinessDataServiceHelper.loadSingleFromCache(
            currMember.getModel().getId(),
            "epm_model"
        );
        String entityNumber = currMember.getDimension().getMembermodel();
        String dimNum = currMember.getDimension().getNumber();
        ShrekConfig config = null;
        IModelCacheHelper modelCache = getModelCache(currMember.getModel().getId());
        boolean modelByEb = modelCache.getModelobj().isModelByEB();
        if(modelByEb){
            config = ShrekConfigServiceHelper.getEBConfig();
        }
        else {
            config = ShrekConfigServiceHelper.getBgMDConfig();
        }
        List<Dataset> datasets = DatasetServiceHelper.getDatasets(model, dimNum);
        Model _model = Model.of(model);
        updateParentDynamicCalc(cutMember.getMember().getParentId(),datasets,_model,entityNumber,dimNum,config);
        updateParentDynamicCalc(currMember.getMember().getId(),datasets,_model,entityNumber,dimNum,config);
    }

    /**
     * Loads the parent and its current children and sends them to the cube as one Member. For the
     * Account root member, children are grouped by their dataset field and sent to each dataset
     * separately. For every other parent, all children are sent to all datasets in one call.
     */
    private void updateParentDynamicCalc(
        Long parentId,
        List<Dataset> datasets,
        Model model,
        String entityNumber,
        String dimNum,
        ShrekConfig config
    ){
        String selectFields = "id,number,dseq,aggoprt,isleaf,storagetype";
        // Only the Account dimension reads the dataset field, which the per-dataset grouping below
        // needs.
        if(SysDimensionEnum.Account.getNumber().equals(dimNum)){
            selectFields = "id,number,dseq,dataset,aggoprt,isleaf,storagetype";
        }
        DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(
            entityNumber,
            selectFields,
            new QFilter[]{new QFilter("id", "=",parentId)}
        );
        List<DynamicObject> children = DimensionServiceHelper.queryChildren(selectFields, parentId, entityNumber);
        if(SysDimensionEnum.Account.getNumber().equals(dimNum) && SysDimensionEnum.Account.getNumber().equals(parent.getString("number"))){
            for(Dataset dataset : datasets){
                List<DynamicObject> _children = children.stream()
                    .filter(doj -> dataset.getId().equals(doj.getLong("dataset"))).collect(Collectors.toList());
                ShrekOlapServiceHelper.updateCubeMember(
                    model,
                    dataset,
                    dimNum,
                    Member.of(parent,_children),
                    config
                );
            }
        }
        else{
            ShrekOlapServiceHelper.updateCubeMember(
                model,
                datasets,
                dimNum,
                Member.of(parent,children),
                config
            );
        }
    }

    /**
     * 粘贴成员时关于数据锁的处理逻辑
     * 数据锁控制维度：年、版本、数据类型、审计痕迹、成员(锁死的维度)、期间(数字值、锁死的成员在对应期间)
     *
     * @param cutMember 需要移动的成员
     * @param currMember 当前选中成员
     */
    private void syncDataLockWhenEntityParse(DimManagerInfo cutMember, DimManagerInfo currMember) {
        long modelId = currMember.getModel().getId();
        long currMemberId = currMember.getMember().getId();
        long cutParentId = cutMember.getMember().getParentId();
        IModelCacheHelper modelCacheHelper = getModelCache(modelId);
        Member currentMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), currMemberId);
        Member parentMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), cutParentId);
        List<Member> allFather = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), 0L, parentMember.getNumber(), RangeEnum.ANCESTOR.getIndex());
        // Records each ancestor number's index in the list returned by the cache, which is the
        // order used to choose between several locked ancestors.
        Map<String, Integer> fatherSortMap = new HashMap<>(16);
        for (int i = 0; i < allFather.size(); i++) {
            Member member = allFather.get(i);
            fatherSortMap.put(member.getNumber(), i);
        }
        List<Long> bizModelIdList = BusinessModelServiceHelper.getInstance().getRefBaseViewBizModelIdsByDimId(modelId, currMember.getDimension().getId());
        for (Long bizModelId : bizModelIdList) {
            QFilter qFilter = new QFilter("model","=",modelId);
            qFilter.and(new QFilter("businessmodel","=",bizModelId));
            qFilter.and(new QFilter("entity","in",fatherSortMap.keySet()).or(new QFilter("entity","=",currentMember.getNumber())));
            DataLockPageUserSelect tryKey = null;
            Map<DataLockPageUserSelect, Pair<Integer,Integer>> collectMap = new HashMap<>(16);
            boolean needskip = false;
            // Sorting by the four key fields keeps all rows of one lock key together, which the
            // tryKey and needskip logic relies on.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("bgmdDataLockBuildCache", "bgmd_datalock", "year,version,datatype,audittrail,entity,periodinteger", qFilter.toArray(), "year,version,datatype,audittrail")) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    Long yearId = next.getLong("year");
                    Long versionId = next.getLong("version");
                    Long datatypeId = next.getLong("datatype");
                    Long audittrailId = next.getLong("audittrail");
                    DataLockPageUserSelect currentKey = new DataLockPageUserSelect(yearId,versionId,datatypeId,audittrailId);
                    // A new key resets the skip flag, so skipping only applies to the rows of the
                    // key being read.
                    if(tryKey == null || !tryKey.equals(currentKey)){
                        needskip = false;
                        tryKey = currentKey;
                    }
                    if(needskip){
                        continue;
                    }
                    String entityNumber = next.getString("entity");
                    Integer periodinteger = next.getInteger("periodinteger");
                    // A row for the target itself drops any pair already collected for this key
                    // and skips the rest of the key's rows, whether that row comes first or last.
                    if(currentMember.getNumber().equals(entityNumber)){
                        collectMap.remove(tryKey);
                        needskip = true;
                        continue;
                    }
                    Pair<Integer, Integer> pair = collectMap.get(tryKey);
                    Integer index = fatherSortMap.get(entityNumber);
                    // Example: for one key, rows for ancestors at index 3 and then index 1 leave
                    // the pair (1, periodinteger of that row).
                    if(pair != null){
                        Integer oldIndex = pair.getKey();
                        if(index< oldIndex){
                            collectMap.put(tryKey, new Pair<>(index,periodinteger));
                        }
                    }
                    else{
                        collectMap.put(tryKey, new Pair<>(index,periodinteger));
                    }
                }
            }
            List<DynamicObject> dynamicObjects = new ArrayList<>(16);
            for (Map.Entry<DataLockPageUserSelect, Pair<Integer, Integer>> entry : collectMap.entrySet()) {
                DataLockPageUserSelect key = entry.getKey();
                Pair<Integer, Integer> pair = entry.getValue();
                // Each remaining key becomes a new lock row for the target member with the
                // periodinteger taken from the chosen ancestor.
                DynamicObject datalockDoj = BusinessDataServiceHelper.newDynamicObject("bgmd_datalock");
                datalockDoj.set("model",modelId);
                datalockDoj.set("businessmodel",bizModelId);
                datalockDoj.set("year",key.getPeriod());
                datalockDoj.set("version",key.getVersion());
                datalockDoj.set("datatype",key.getDataType());
                datalockDoj.set("audittrail",key.getAuditTrail());
                datalockDoj.set("entity",currentMember.getNumber());
                datalockDoj.set("periodinteger",pair.getValue());
                dynamicObjects.add(datalockDoj);
            }
            // After saving, both the entity cache and the data-lock cache of this model and
            // business model are cleared, so later reads see the new rows.
            if(CollectionUtils.isNotEmpty(dynamicObjects)){
                SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
                DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("bgmd_datalock");
                BusinessDataServiceHelper.removeCache(dataEntityType);
                BgmdDataLockCacheHelper.clearDataLock(modelId, bizModelId);
            }
        }
    }
}
