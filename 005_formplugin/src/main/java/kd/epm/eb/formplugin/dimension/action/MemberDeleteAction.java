/*
 * Deletes a dimension member together with its subtree from a budget model as a
 * confirm-then-execute form action. beforeAction rejects the root and preset members and blocks
 * the delete when the member or its descendants are referenced; for the organization dimension
 * outside a view, it also checks internal-company members that share their numbers. It then asks
 * for confirmation through the delMemberConfirmBack callback. doAction repeats the reference check
 * and calls deleteMember, which removes rows and related records in a new transaction, then
 * updates the OLAP store and posts a factory-change event. afterAction refreshes the calling
 * plugin, writes an operation log and clears cube data, using the ids and numbers that
 * deleteMember stores in fields.
 */
package kd.epm.eb.formplugin.dimension.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.eventbus.event.FactoryChangeEvent;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dataset.DataSetListPlugin;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

import org.jetbrains.annotations.NotNull;

/**
 * Runs in three steps driven by the base action: beforeAction validates and asks for confirmation,
 * doAction deletes, and afterAction refreshes and cleans up.
 */
public class MemberDeleteAction extends MemberPermAction {

    /**
     * Filled by deleteMember with the ids and numbers of every row it deletes; they stay null
     * until then, and afterAction reads them.
     */
    private List<Long> memberIds = null;
    private List<String> memberNumbers = null;

    public MemberDeleteAction(@NotNull IFormView view,
                              @NotNull IFormPlugin plugin,
                              @NotNull IDataModel dataModel,
                              @NotNull IPageCache pageCache,
                              @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    /**
     * Always true, so this action reports that it continues through the confirmation callback
     * raised in beforeAction.
     */
    @Override
    public boolean isCallBack() {
        return true;
    }


    @Override
    public void beforeAction() {
        super.beforeAction();
        // The base check may already have failed, and in that case none of the member checks run.
        if(!isBeforeAction()){
            return;
        }
        int level = getDimInfo().getMember().getLevel();
        // Level 1 or lower is the dimension's root node, which can never be deleted.
        if (level <= 1) {
            getView().showTipNotification(ResManager.loadKDString("不可删除维度成员根节点", "DimMemBaseAction_2", "epm-eb-cube"));
            setBeforeAction(false);
            return;
        }
        String memberSource = getDimInfo().getMember().getMembersource();
        // Members whose source equals the preset index are built in; a null source does not match
        // and passes this check.
        if (MemberSourceEnum.PRESET.getIndex().equals(memberSource)) {
            getView().showTipNotification(ResManager.loadKDString("不可删除预置成员", "DimMemBaseAction_3", "epm-eb-cube"));
            setBeforeAction(false);
            return;
        }
        long modelId = getDimInfo().getModelId();
        long viewId = getDimInfo().getViewId();
        long selectMemberId = getDimInfo().getMemberId();
        boolean hasEntityDim = SysDimensionEnum.Entity.getNumber().equals(getDimInfo().getDimension().getNumber());

        //判断自身和其下级是否有引用
        CheckQuote checkQuote = QuoteBuilder
                .build(modelId,
                        getDimInfo().getDimensionId(),
                        selectMemberId);
        // Child checking extends the reference search to every descendant, because the whole
        // subtree is deleted. References that come only from view membership are ignored.
        checkQuote.setCheckChild(true);
        checkQuote.addExclude(MemberQuoteResourceEnum.ViewMember);
        QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(checkQuote);
        if (quote.isHasQuote()) {
            setBeforeAction(false);
            getView().showMessage(ResManager.loadKDString("维度成员已被引用，不可删除", "DimMemBaseAction_22", "epm-eb-cube"),
                    quote.getMsg(),
                    MessageTypes.Default);
            return;
        }
        // The extra internal-company check runs only for the organization dimension when no view
        // is selected.
        if (hasEntityDim && IDUtils.isNull(viewId)) {
            //组织维度，判断 IC维度 不属于模型的情况 的引用
            quote = checkICMemberQuote();
            if (quote != null && quote.isHasQuote()) {
                setBeforeAction(false);
                getView().showMessage(ResManager.loadKDString("维度成员已被引用，不可删除", "DimMemBaseAction_22", "epm-eb-cube"),
                        quote.getMsg(),
                        MessageTypes.Default);
                return;
            }
        }
        //弹框确认
        //将会删除当前成员及其所有下级成员，是否继续删除？
        if (isBeforeAction()) {
            String description = ResManager.loadKDString("将会删除当前成员及其所有下级成员，是否继续删除？",
                    "DimensionManagerList_14", "epm-eb-formplugin");
            getView().showConfirm(description, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("delMemberConfirmBack", getPlugin()));
        }

    }


    /**
     * Maps the selected organization member's subtree onto internal-company members by number and
     * checks references to those members. For example, organization numbers E1 and E1.1 look up
     * the internal-company members numbered E1 and E1.1. Returns null when the member is not in
     * the model cache, the model has no internal-company dimension, or no numbers match, so
     * callers must test for null.
     */
    private QuoteCheckResult checkICMemberQuote() {
        long modelId = getDimInfo().getModelId();
        long selectMemberId = getDimInfo().getMemberId();
        IModelCacheHelper modelCache = getModelCache(modelId);
        //维度成员
        Dimension entityDim = modelCache.getDimension(SysDimensionEnum.Entity.getNumber());
        Member member = entityDim.getMember(selectMemberId);
        if (member == null) {
            return null;
        }
        List<Member> members = member.getAllMembers();
        List<String> numbers = new LinkedList<>();
        members.forEach(m -> {
            numbers.add(m.getNumber());
        });
        //获取所有IC成员
        Dimension icDim = modelCache.getDimension(SysDimensionEnum.InternalCompany.getNumber());
        if (icDim != null) {
            List<Long> memberIds = icDim.getMemberId(numbers);
            if (!memberIds.isEmpty()) {
                CheckQuote checkQuote = QuoteBuilder.build(modelId, icDim.getId(), memberIds);
                return MemberQuote.get().checkQuoteResult(checkQuote);
            }
        }
        return null;
    }


    @Override
    public void doAction() {
        // Runs the base action first; its outcome and the quote check below both feed isDoAction.
        super.doAction();
        // The quote check runs again at execution time, with the same view member
        // exclusion. A reference added between confirmation and execution still blocks the delete.
        CheckQuote checkQuote = QuoteBuilder.build(getDimInfo().getModel().getId(), getDimInfo().getDimension().getId(),
                getDimInfo().getMember().getId());
        checkQuote.setCheckChild(true);
        checkQuote.addExclude(MemberQuoteResourceEnum.ViewMember);
        QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(checkQuote);
        if (quote.isHasQuote()) {
            getView().showMessage(ResManager.loadKDString("维度成员已被引用，不可删除", "DimMemBaseAction_22", "epm-eb-cube"),
                    quote.getMsg(),
                    MessageTypes.Default);
            // Clearing the flag skips the delete below but still lets doAction finish normally.
            setDoAction(false);
        }

        if (isDoAction()) {
            LogStats stats = new LogStats("budget-log : ");
            stats.addInfo("begin-delete-member.");
            // The finally block writes the timing log even when deleteMember throws.
            try {
                deleteMember(stats);
            } finally {
                stats.addInfo("end-delete-member.");
                log.info(stats.toString());
            }
        }


    }

    /**
     * Collects the subtree, deletes it and its related data inside one new transaction, and then
     * updates the OLAP store and posts the change event outside that transaction. If the
     * transaction fails, the exception is rethrown, so the OLAP sync and the event are skipped.
     */
    private void deleteMember(LogStats stats) {
        long selectMemberId = getDimInfo().getMember().getId();
        long modelId = getDimInfo().getModel().getId();
        long dimensionId = getDimInfo().getDimension().getId();
        String entityNumber = getDimInfo().getDimension().getMembermodel();
        // Only the Account dimension loads each member's dataset; syncOlapMember later uses these
        // fields to choose which cubes to update.
        String fields = SysDimensionEnum.Account.getNumber().equals(getDimInfo().getDimension().getNumber()) ?
                "id,number,dataset.id,dataset.number" :
                "id,number";
        // The ids gathered from this query are the only rows deleted, so this query defines what
        // the delete removes.
        List<Map<String, Object>> children = DimensionServiceHelper
                .getAllChildrenObject(entityNumber, modelId, dimensionId, selectMemberId, fields, true);
        memberIds = Lists.newArrayListWithExpectedSize(children.size());
        memberNumbers = Lists.newArrayListWithExpectedSize(children.size());
        for (Map<String, Object> child : children) {
            memberIds.add((Long) child.get("id"));
            memberNumbers.add((String) child.get("number"));
        }

        // requiresNew opens a separate transaction that commits or rolls back on its own, and
        // try-with-resources closes it.
        try (TXHandle tx = TX.requiresNew("deleteMember")) {
            try {
                // 删除当前节点
                DeleteServiceHelper.delete(entityNumber, new QFilter[]{new QFilter("id", "in", memberIds)});
                stats.add("over-delete-member.");

                // 更新父节点是否叶子
                DimensionServiceHelper.updateIsLeafByParentId(getDimInfo().getMember().getParentId(), modelId, dimensionId, entityNumber);
                stats.add("over-update-parent-leaf.");

                //删除成员修改主子控制
                updateMainSubSign();
                // 如果是组织维度，删除对应的公司成员
                if ("epm_entitymembertree".equals(entityNumber) && !memberNumbers.isEmpty()) {
                    QFBuilder builder = new QFBuilder();
                    builder.add("model", "=", modelId);
                    builder.add("number", "in", memberNumbers);
                    List<Long> icIds=Lists.newArrayListWithExpectedSize(memberNumbers.size());
                    // Collects the distinct internal-company parents so their leaf flags can be
                    // recomputed in one call.
                    Set<Long> parentIds=Sets.newHashSetWithExpectedSize(2);
                    // Keeps the dimension of the last row read; it stays 0 when no
                    // internal-company member matches.
                    Long icDimensionId = 0L;
                    try (DataSet ds = QueryServiceHelper
                            .queryDataSet("queryICIds", "epm_icmembertree", "id,parent,dimension", builder.toArray(), null)) {

                        if (ds != null) {
                            for (Row row : ds) {
                                icIds.add(row.getLong("id"));
                                parentIds.add(row.getLong("parent"));
                                icDimensionId=row.getLong("dimension");
                            }
                        }
                    }
                    // Deletes the matched internal-company members, then recomputes their parents'
                    // leaf flags and removes the custom property references that point at them.
                    BusinessDataWriter.delete(EntityMetadataCache.getDataEntityType("epm_icmembertree"), icIds.toArray());
                    DimensionServiceHelper.updateIsLeafByParentId(parentIds.toArray(new Long[0]),modelId, icDimensionId,"epm_icmembertree");
                    CustomPropertyUtils.deletePropertyByRef(icIds);
                    stats.add("over-delete-IC-member.");
                }
                // 删除成员权限数据
                MembPermRecordUtil.delDetailRecordByMembIds(modelId, dimensionId, memberIds);
                stats.add("over-delete-member-permission.");

                // 删除属性引用数据
                CustomPropertyUtils.deletePropertyByRef(memberIds);
                stats.add("over-delete-member-propertyRef.");

                // 删除模板权限数据
                TemplatePermServiceHelper.deleteRefTemplatePermRecord("entityid", memberIds);
                stats.add("over-delete-user-template-permRef.");


            } catch (Throwable ex) {
                log.error("delete-member-error:", ex);
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            } finally {
                // 更新成员版本
                if (memberIds.size() > 0) {
                    CubeUtils.updateDimensionVersion(modelId, dimensionId);
                }
            }
        }
        // 同步shrek成员
        syncOlapMember(children);
        stats.add("over-sync-shrek.");

        // This local set hides the field and holds only the parent id, which the factory-change
        // event reports as the changed node.
        Set<Long> memberIds =
                Collections.singleton(getDimInfo().getMember().getParentId());
        Long userId = UserUtils.getUserId();
        String traceId = RequestContext.get().getTraceId();
        //维度工厂变更事件
        EventBusUtil.asyncPost(new FactoryChangeEvent(modelId, dimensionId, memberIds, userId, traceId));
        stats.add("over-factory-change-shrek.");
    }


    /**
     * When the model has sub-models and the deleted member's parent has become a leaf, finds the
     * members in those sub-models that share the parent's number and dimension, and updates their
     * sign to "3". Does nothing when no view info is available, the member model is empty, the
     * parent id is 0, or there are no sub-models.
     */
    private void updateMainSubSign() {
        DimManagerInfo dimManagerInfo = getDimInfo();
        if (dimManagerInfo != null) {
            Long modelId = dimManagerInfo.getModel().getId();
            Long parentId = dimManagerInfo.getMember().getParentId();
            String dataMeta = dimManagerInfo.getDimension().getMembermodel();
            Set<Long> allSubIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(modelId);
            if (StringUtils.isNotEmpty(dataMeta) && parentId != 0L && allSubIds != null && allSubIds.size() > 0 && this.mainSubCheckIsLeaf(dataMeta, parentId)) {
                QFilter qFilter = new QFilter("id", "=", parentId);
                DynamicObject dynamicObject = QueryServiceHelper.queryOne(dataMeta, "number", qFilter.toArray());
                if (dynamicObject != null) {
                    qFilter = new QFilter("model", "in", allSubIds);
                    qFilter.and("number", "=", dynamicObject.getString("number"));
                    qFilter.and("dimension.number", "=", dimManagerInfo.getDimension().getNumber());
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(dataMeta, "id", qFilter.toArray());
                    if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
                        Set<Long> ids = new HashSet<>(16);
                        dynamicObjects.forEach(e -> ids.add(e.getLong("id")));
                        BgmdMainSubControlHelper.getInstance().updateSubSign(dataMeta, "3", ids);
                    }
                }
            }
        }
    }

    /**
     * True when no row in the member table still names parentId as its parent.
     */
    private Boolean mainSubCheckIsLeaf(String dataMeta, Long parentId) {
        QFilter qFilter = new QFilter("parent", "=", parentId);

        return !QueryServiceHelper.exists(dataMeta, qFilter.toArray());
    }

    /**
     * Drops the deleted member numbers from the OLAP cubes, but only when the model needs OLAP
     * data-change handling. Returns at once for a null or empty list.
     */
    private void syncOlapMember(List<Map<String, Object>> members) {
        if (members == null || members.isEmpty()) {
            return;
        }

        long modelId = getDimInfo().getModel().getId();
        String dimNum = getDimInfo().getDimension().getNumber();
        List<String> memberNumbers = new ArrayList<>(members.size());
        members.forEach(m -> memberNumbers.add((String) m.get("number")));
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");

        if (ShrekOlapServiceHelper.needDMLOlap(model)) {
            List<Dataset> deleteDataSets;
            boolean isAccount = SysDimensionEnum.Account.getNumber().equals(dimNum);
            // For the Account dimension in a model flagged by isBgmd, only the datasets of the
            // deleted accounts are affected. The LinkedHashMap removes duplicates and keeps
            // first-seen order: members in datasets 10, 10 and 11 give [10, 11].
            if (isAccount && getDimInfo().getModel().isBgmd()) {
                Map<Long, Dataset> _datasetIds = new LinkedHashMap<>();
                members.forEach(m -> _datasetIds.computeIfAbsent((Long) m.get("dataset.id"),
                        f -> new Dataset((Long) m.get("dataset.id"), (String) m.get("dataset.number"))));
                deleteDataSets = new ArrayList<>(_datasetIds.values());
            } else {
                // For other dimensions, the helper chooses the datasets from the model and
                // dimension number.
                deleteDataSets = DatasetServiceHelper.getDatasetsForDelete(model, dimNum);
            }
            Model modelObj = Model.of(model);
            ShrekOlapServiceHelper.dropCubeMembers(modelObj, deleteDataSets, dimNum, memberNumbers);
            //delete ic Member
            if (SysDimensionEnum.Entity.getNumber().equals(dimNum)) {//组织维度
                deleteDataSets = DatasetServiceHelper.getDatasetsForDelete(model, SysDimensionEnum.InternalCompany.getNumber());
                ShrekOlapServiceHelper
                        .dropCubeMembers(modelObj, deleteDataSets, SysDimensionEnum.InternalCompany.getNumber(), memberNumbers);
            }
        }
        return;
    }


    /**
     * Refreshes whichever known plugin type hosts the action, shows a success tip, logs the
     * operation, and removes the deleted ids from the cube.
     */
    @Override
    public void afterAction() {
        super.afterAction();
        if (getPlugin() instanceof BaseDimensionManager) {
            ((BaseDimensionManager) getPlugin()).refreshMember();
            ((BaseDimensionManager) getPlugin()).clearCache();
        }
        if (getPlugin() instanceof DataSetListPlugin) {
            ((DataSetListPlugin) getPlugin()).refreshMembers();
            ((DataSetListPlugin) getPlugin()).clearCache();
        }
        getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionManagerList_71",
                        "epm-eb-formplugin"),
                1000);

        String opName = ResManager.loadKDString("删除维度成员", "DimensionManagerList_32", "epm-eb-formplugin");

        String opDescription = ResManager.loadResFormat("删除(%1)维度的成员",
                "DimensionManagerList_33", "epm-eb-formplugin", getDimInfo().getModel().getNumber());
        // The member numbers are appended directly after the description text, joined with commas.
        String opDetail = StringUtils.join(memberNumbers, ',');
        writeLog(opName, opDescription + opDetail);

        long modelId = getDimInfo().getModel().getId();
        long dimensionId = getDimInfo().getDimension().getId();
        // Falls back to 0 when the action runs without a view.
        long viewId = getDimInfo().getView() != null ? getDimInfo().getView().getId() : 0;
        // memberIds is still null when deleteMember never ran, and in that case the cube cleanup
        // is skipped.
        if (memberIds != null) {
            CubeUtils.get().deleteMember(modelId, dimensionId, viewId, memberIds.toArray(new Long[0]));
        }
    }
}
