/*
 * Deletes dimension members through the open API and reports the result per member number.
 * doDelete validates the request, then trims and deduplicates the requested numbers. It drops each
 * number that fails a check: existence, manager permission, preset source, report-process use for
 * the entity dimension, or business and data references. Each rejection is recorded in errors,
 * keyed by member number. The remaining members and all their descendants are removed in one new
 * transaction by deleteMember, and syncOlapMember drops them from the cube datasets and rebuilds
 * their parents there. Only after a successful delete are versions bumped, the model cache evicted
 * and the surviving numbers reported as success.
 */
package kd.epm.eb.service.openapi.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.eventbus.event.MemberChangeEvent;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.service.openapi.ApiObject;

import org.jetbrains.annotations.NotNull;

/**
 * Instances are created only through get, each wrapping one LogStats, and delete calls destory in
 * a finally, so an instance is cleaned up when its delete call returns or throws.
 */
public class MemberDeleteImpl extends AbstractImpl{

    public static MemberDeleteImpl get(@NotNull LogStats stats){
        return new MemberDeleteImpl(stats);
    }

    private MemberDeleteImpl(@NotNull LogStats stats) {
        super(stats);
    }

    /**
     * Returns a map with "success", a set of deleted requested numbers, and "errors", a map from
     * member number to message; exceptions from doDelete still propagate after destory runs.
     */
    public Map<String, Object> delete(Map<String, Object> params){
        try{
            return doDelete(params);
        }finally {
            destory();
        }
    }

    /**
     * Keys verify requires in the request; the value under "members" is later cast to a List of
     * String.
     */
    private static final String [] compelKeys = new String[]{"modelNumber","dimNumber","members"};

    private Map<String, Object> doDelete(Map<String, Object> params) {
        // verify checks the required keys and supplies the model and dimension rows whose ids are
        // read below.
        ApiObject apiObject = verify(params, compelKeys,Type.DELETE,true);
        Map<String, Object> result = new HashMap<>();
        Map<String, Object> errors = new LinkedHashMap<>();
        Set<String> success = new LinkedHashSet<>();
        // The set and map are put into the result before they are filled, so everything added
        // later appears in the returned map without re-putting.
        result.put("success", success);
        result.put("errors", errors);
        Long modelId = apiObject.model.getLong("id"), dimensionId = apiObject.dimension.getLong("id");
        Long userId = UserUtils.getUserId();
        List<String> memberNums = (List<String>)params.get("members");
        // An empty member list returns both containers empty, before any cache or database access.
        if(memberNums.isEmpty()){
            return result;
        }
        // checkIds and checkNums hold the members still eligible for deletion; every later check
        // removes the ones it rejects from both.
        Set<Long> checkIds = new HashSet<>(memberNums.size());
        Set<String> checkNums = new HashSet<>(memberNums.size());
        // Nulls are dropped and numbers trimmed into a set, so [" A", "A", null, "B"] becomes
        // {"A", "B"}.
        Set<String> tmpNums = new HashSet<>(memberNums.size());
        for(String memberNumber : memberNums){
            if(memberNumber != null){
                tmpNums.add(memberNumber.trim());
            }
        }
        // The caller's list is overwritten in place with the distinct trimmed numbers, in hash-set
        // order rather than request order.
        memberNums.clear();
        memberNums.addAll(tmpNums);
        IModelCacheHelper modelCacheHelper = getModelCache(modelId);
        Dimension dimension = modelCacheHelper.getDimension(dimensionId);
        List<Member> members = dimension.getMemberByNoView(memberNums);
        // A size mismatch means some numbers were not resolved; the missing ones are found by
        // removing every returned member's number from a copy, e.g. requested {A, B} with only A
        // found leaves B, which gets the "does not exist" error.
        if(members.size() != memberNums.size()){
            Set<String> tmpNumbers = new LinkedHashSet<>(memberNums);
            members.forEach(m -> tmpNumbers.remove(m.getNumber()));
            for (String memberNum : tmpNumbers){
                errors.put(memberNum, ResManager.loadKDString("维度成员不存在","MemberDeleteImpl_1","epm-eb-mservice",new Object[0]));
            }
        }

        // Each found member must first have manager permission and then not be preset; the first
        // failing check records its error and skips the member, so it never becomes a candidate.
        for (Member member : members) {
            boolean hasPerm = DimMembPermHelper.hasManagerPerm(member.getId(), dimensionId, userId, modelId);
            if (!hasPerm) {
                errors.put(member.getNumber(),
                        ResManager.loadKDString("无该成员的管理权限，不可删除", "DimMemBaseAction_14", "epm-eb-cube", new Object[0]));
                continue;
            }
            if (MemberSourceEnum.PRESET.getIndex().equals(member.getSource())) {
                errors.put(member.getNumber(),
                        ResManager.loadKDString("不可删除预置成员", "DimMemBaseAction_3", "epm-eb-cube", new Object[0]));
                continue;
            }
            checkIds.add(member.getId());
            checkNums.add(member.getNumber());
        }

        // Decided from the dimension number given in the request.
        boolean hasEntityDim = SysDimensionEnum.Entity.getNumber().equals(apiObject.dimNumber);

        if(hasEntityDim){//判断是否在报表源里
            // Every entity returned by the report-process lookup for the candidate ids gets an
            // error and is removed from both candidate sets.
            List<ReportProcess> reports = ReportProcessAggService.getInstance().getEntityIsHasRptProcess(modelId, 0L, checkIds);
            if(reports != null){
                for(ReportProcess report : reports){
                    errors.put(report.getEntityNumber(),
                            ResManager.loadKDString("不可删除预置成员", "DimMemBaseAction_3", "epm-eb-cube",new Object[0]));
                    checkIds.remove(report.getEntityId());
                    checkNums.remove(report.getEntityNumber());
                }
            }
        }

        if(!checkIds.isEmpty()){//判断是否被引用
            // Each id the reference check returns is mapped back through the dimension to get its
            // number for the error; ids the dimension cannot resolve are skipped.
            Set<Long> quoteIds = MemberQuote.get().checkQuote(QuoteBuilder.build(modelId, dimensionId, checkIds));
            if(!quoteIds.isEmpty()){
                for(Long quoteId : quoteIds){
                    Member member = dimension.getMember(quoteId);
                    if(member != null){
                        errors.put(member.getNumber(),
                                ResManager.loadKDString("维度成员存在业务或者数据引用关系，不能进行删除操作", "MemberDeleteImpl_0", "epm-eb-mservice",new Object[0]));
                        checkIds.remove(member.getId());
                        checkNums.remove(member.getNumber());
                    }
                }
            }
            // For the entity dimension, internal-company members that share a number with a
            // candidate or with anything in its getAllMembers list are checked for references too.
            if(SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())){//检测ic是否被引用
                if(!checkNums.isEmpty()){
                    Set<Long> tmpCheckIds = new LinkedHashSet<>(checkNums.size());
                    Set<String> tmpCheckNums = new LinkedHashSet<>(checkNums.size());

                    for(String number : checkNums){
                        Member member = dimension.getMember(number);
                        if(member != null){
                            tmpCheckNums.addAll(member.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                        }
                    }
                    // Numbers with no member in the internal-company dimension are ignored, so
                    // only existing internal-company ids are sent to the reference check.
                    Dimension icDim = modelCacheHelper.getDimension(SysDimensionEnum.InternalCompany.getNumber());
                    for(String number : tmpCheckNums){
                        Member member = icDim.getMember(number);
                        if(member != null){
                            tmpCheckIds.add(member.getId());
                        }
                    }
                    quoteIds = MemberQuote.get().checkQuote(QuoteBuilder.build(modelId, icDim.getId(), tmpCheckIds));
                    for(Long quoteId : quoteIds){
                        Member member = icDim.getMember(quoteId);
                        if(member != null){
                            errors.put(member.getNumber(),
                                    ResManager.loadKDString("维度成员存在业务或者数据引用关系，不能进行删除操作", "MemberDeleteImpl_0", "epm-eb-mservice",new Object[0]));
                            String quoteNumber = member.getNumber();
                            // Iterates over a copy because checkNums is modified inside the loop.
                            // Any candidate whose getAllMembers list contains the referenced
                            // number is withdrawn. For example, if internal-company member C is
                            // referenced and candidate P has C among its members, P is kept as
                            // well.
                            for(String number : new ArrayList<>(checkNums)){
                                Member checkMember = dimension.getMember(number);
                                if(checkMember != null && checkMember.getAllMembers().stream().anyMatch(m -> m != null && quoteNumber.equals(m.getNumber()))){
                                    checkNums.remove(number);
                                    checkIds.remove(checkMember.getId());
                                }
                            }
                            // The referenced number itself, and the entity member carrying that
                            // number, are also withdrawn if they are candidates.
                            checkNums.remove(member.getNumber());
                            member = dimension.getMember(member.getNumber());
                            if(member != null){
                                checkIds.remove(member.getId());
                            }
                        }
                    }
                }
            }
        }

        // Each candidate expands to its getAllMembers list. allMemberIds deduplicates, so when
        // both a member and its ancestor are requested, the shared subtree enters allMembers once.
        // memberNumbers feeds the internal-company deletion, and parentIds collects the parents
        // whose leaf flag and cube entry must be refreshed.
        if(!checkIds.isEmpty()){
            Set<Long> allMemberIds = new LinkedHashSet<>(checkIds.size());
            Set<Long> parentIds = new LinkedHashSet<>();
            Set<String> memberNumbers = new LinkedHashSet<>(checkIds.size());
            Set<Long> datasetIds = new LinkedHashSet<>();
            List<Member> allMembers = new LinkedList<>();
            // For the account dimension in a model that is not by EB, the cube datasets come from
            // each candidate's own dataset id instead of the model-level lookup in syncOlapMember.
            boolean hasDataset = SysDimensionEnum.Account.getNumber().equals(apiObject.dimNumber)
                && !modelCacheHelper.getModelobj().isModelByEB();
            for(Long checkId : checkIds){
                Member member = dimension.getMember(checkId);
                if(member != null){
                    parentIds.add(member.getParentId());
                    List<Member> subMembers = member.getAllMembers();
                    subMembers.forEach(m -> {
                        if(m != null){
                            if(allMemberIds.add(m.getId())){
                                allMembers.add(m);
                            }
                            memberNumbers.add(m.getNumber());
                        }
                    });
                    if(hasDataset){
                        datasetIds.add(member.getDatasetId());
                    }
                }
            }

            // deleted becomes true only if deleteMember returns normally; if it throws, the
            // finally skips all follow-up work and the exception propagates to delete.
            boolean deleted = false;
            try{
                deleteMember(apiObject, allMemberIds, memberNumbers, parentIds);
                deleted = true;
            }finally {
                if(deleted){
                    List<Dataset> datasets = new ArrayList<>(datasetIds.size());
                    if(!datasetIds.isEmpty()){
                        // The finally block runs even when deleteMember throws, but cube sync, version
                        // bumps and cache eviction only happen after a successful delete, and every
                        // number left in checkNums is then reported as success.
                        DynamicObjectCollection datasetRows = DatasetServiceHelper.loadDatasets(datasetIds.toArray(new Long[0]));
                        datasetRows.forEach(dataset -> datasets.add(Dataset.of(dataset)));
                    }
                    // The cube is synced first; then the dimension version is bumped, the model
                    // cache evicted, and the property-cache and permission versions updated, so
                    // later reads rebuild from the new data.
                    syncOlapMember(apiObject, allMembers, parentIds, datasets);
                    CubeUtils.updateDimensionVersion(modelId, dimensionId);
                    ModelCacheContext.removeModel(modelId);
                    MemberPropCacheService.updateVersion(modelId);
                    DimMembPermVerHelper.updateVer4MembChanged(0L, modelId, dimensionId, "afterBatViewMembChanged");
                    // Only requested numbers that passed every check are reported; descendants
                    // deleted with them are not listed.
                    success.addAll(checkNums);
                }
            }
        }

        return result;
    }

    /**
     * Deletes the given members and their dependent data in a new transaction, then updates the
     * leaf flag of each given parent. memberIds must already include all descendants, since only
     * these ids are deleted.
     */
    private void deleteMember(@NotNull ApiObject apiObject, @NotNull Set<Long> memberIds, @NotNull Set<String> memberNumbers, @NotNull Set<Long> parentIds){
        // With nothing to delete, it returns without opening a transaction or posting a change
        // event.
        if(memberIds.isEmpty() || memberNumbers.isEmpty()){
            return;
        }

        Long modelId = apiObject.model.getLong("id");
        Long dimensionId = apiObject.dimension.getLong("id");
        // The member entity name drives the delete, the parent leaf update and the
        // internal-company branch below.
        String entityNumber = apiObject.getMemberModel();


        // requiresNew runs these writes in their own transaction, which commits when the handle
        // closes unless markRollback was called.
        try(TXHandle tx = TX.requiresNew("deleteMember")){
            // The finally posts a MemberChangeEvent asynchronously whether the steps succeed or
            // fail.
            try{
                DeleteServiceHelper.delete(entityNumber, new QFilter[]{new QFilter("id", "in", memberIds)});
                getStats().add("over-delete-member.");
                //修改父项成员的叶子节点属性
                DimensionServiceHelper.updateIsLeafByParentId(parentIds, modelId, dimensionId, entityNumber);
                getStats().add("over-update-parent-leaf.");
                //ic维度
                if("epm_entitymembertree".equals(entityNumber) && !memberNumbers.isEmpty()){
                    QFBuilder builder = new QFBuilder();
                    builder.add("model", "=", modelId);
                    builder.add("number", "in", memberNumbers);
                    List<Long> icIds = Lists.newLinkedList();
                    // Try-with-resources closes the query DataSet before the internal-company rows
                    // are deleted.
                    try(DataSet ds = QueryServiceHelper.queryDataSet("queryICIds" , "epm_icmembertree", "id", builder.toArray(), null);) {
                        if (ds != null) {
                            for (Row row : ds) {
                                icIds.add(row.getLong("id"));
                            }
                        }
                    }
                    BusinessDataWriter.delete(EntityMetadataCache.getDataEntityType("epm_icmembertree"), icIds.toArray());

                    CustomPropertyUtils.deletePropertyByRef(icIds);
                    getStats().add("over-delete-IC-member.");
                }
                // 删除行级安全
                MembPermRecordUtil.delDetailRecordByMembIds(modelId,dimensionId,memberIds);
                getStats().add("over-delete-member-permission.");

                //删除多维属性
                CustomPropertyUtils.deletePropertyByRef(memberIds);
                getStats().add("over-delete-member-propertyRef.");
            }catch (Throwable ex){
                log.error("delete-member-error:", ex);
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            }finally {
                //将修改结果推送到事件总线中
                EventBusUtil.asyncPost(new MemberChangeEvent(modelId, dimensionId,null));
            }
        }

    }

    /**
     * Mirrors a completed delete into the cube datasets. It drops the deleted member numbers and
     * rebuilds each parent from its current children, and for the entity dimension it repeats the
     * work on internal-company datasets.
     */
    private void syncOlapMember(@NotNull ApiObject apiObject, List<Member> members, Set<Long> parentIds, @NotNull List<Dataset> datasets){
        if(members == null || members.isEmpty()){
            return;
        }
        Long modelId = apiObject.model.getLong("id");
        String dimNumber = apiObject.dimNumber;
        String entityNumber = apiObject.getMemberModel();
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId,
                "epm_model");
        // Models that do not need OLAP DML are left untouched.
        if(!ShrekOlapServiceHelper.needDMLOlap(model)){
            return;
        }
        List<String> memberNumbers = new ArrayList<>(members.size());
        members.forEach(m -> memberNumbers.add(m.getNumber()));

        boolean isAccount = SysDimensionEnum.Account.getNumber().equals(dimNumber);
        IModelCacheHelper modelCacheHelper = getModelCache(modelId, true);
        List<Dataset> deleteDataSets, updateDataSets;
        // Here the datasets gathered by doDelete serve for both dropping and updating; other
        // dimensions ask the helper for the model's delete and update dataset lists.
        if(isAccount && !modelCacheHelper.getModelobj().isModelByEB()){
            deleteDataSets = new ArrayList<>(datasets);
            updateDataSets = new ArrayList<>(datasets);
        }else{
            deleteDataSets = DatasetServiceHelper.getDatasetsForDelete(model, dimNumber);
            updateDataSets = DatasetServiceHelper.getDatasets(model, dimNumber);
        }
        Model modelObj = Model.of(model);
        ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(model);
        //删除修改集市维度成员
        ShrekOlapServiceHelper.dropCubeMembers(modelObj, deleteDataSets, dimNumber, memberNumbers);

        // The fields loaded for each parent and its children are the ones Member.of uses to
        // rebuild the parent's cube entry.
        String selectFields = "id,number,dseq,aggoprt,isleaf,storagetype";
        Map<Object, DynamicObject> parents = BusinessDataServiceHelper.loadFromCache(entityNumber, selectFields,
                new QFilter[]{new QFilter("id", "in", parentIds)});
        // Parents are re-read after the delete, so each one's children reflect the new hierarchy.
        // Account children are queried within the first update dataset only.
        for(Map.Entry<Object, DynamicObject> entry : parents.entrySet()){
            Long parentId = (Long)entry.getKey();
            List<DynamicObject> children;
            if(isAccount){
                children = DimensionServiceHelper.queryAccountChildren(selectFields, parentId, updateDataSets.get(0).getId());
            }else{
                children = DimensionServiceHelper.queryChildren(selectFields, parentId, entityNumber);
            }
            //修改集市维度成员
            ShrekOlapServiceHelper.updateCubeMember(modelObj, updateDataSets, dimNumber, Member.of(entry.getValue(), children), config);
        }
        //更新ic维度
        if(SysDimensionEnum.Entity.getNumber().equals(dimNumber)){
            //删除修改集市维度成员
            deleteDataSets = DatasetServiceHelper.getDatasetsForDelete(model, SysDimensionEnum.InternalCompany.getNumber());
            updateDataSets = DatasetServiceHelper.getDatasets(model, SysDimensionEnum.InternalCompany.getNumber());
            // The dropped members are removed from the internal-company datasets using the
            // internal-company dimension number and the entity member numbers.
            ShrekOlapServiceHelper.dropCubeMembers(modelObj, deleteDataSets, SysDimensionEnum.InternalCompany.getNumber(), memberNumbers);
            // The internal-company side is refreshed by rebuilding the two fixed parents ICOEntity
            // and ICEntity from their current children.
            DynamicObject parent = DimensionServiceHelper.queryMemberByNumber("epm_icmembertree", modelId, "ICOEntity", selectFields);
            List<DynamicObject> children = DimensionServiceHelper.queryChildren(selectFields, parent.getLong("id"), "epm_icmembertree");
            //修改集市维度成员
            ShrekOlapServiceHelper.updateCubeMember(modelObj, updateDataSets, SysDimensionEnum.InternalCompany.getNumber(), Member.of(parent, children), config);
            parent = DimensionServiceHelper.queryMemberByNumber("epm_icmembertree", modelId, "ICEntity", selectFields);
            children = DimensionServiceHelper.queryChildren(selectFields, parent.getLong("id"), "epm_icmembertree");
            //修改集市维度成员
            ShrekOlapServiceHelper.updateCubeMember(modelObj, updateDataSets, SysDimensionEnum.InternalCompany.getNumber(), Member.of(parent, children), config);
        }
    }
}
