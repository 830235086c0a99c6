/*
 * Manages the members of one dimension inside an OLAP cube: it creates, alters, renames and drops
 * them, and checks whether members hold data or carry the right calculation metadata. Every write
 * builds a MetadataCommandInfo whose owner is "cube.dimension", attaches trace info and runs it
 * through an OlapCommand with executeNonQuery. Every read uses either a SelectCommandInfo limited
 * to one row or the "getFactors" function. Cube member names are compared without case through
 * getAllMembers(..., true), so creation skips members that already exist, and update and drop only
 * touch existing ones. After an update, alterMember renames any cube member whose code differs
 * from the model's code only in case. When the configured default storage is dynamic calc,
 * calculation statements are re-synced through DYNAMIC_CALC, and verifyMemberFactors can call
 * updateMembers to repair members whose stored metadata disagrees with the model cache.
 */
package kd.epm.eb.common.shrek.service.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekMemberServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekServiceFactory;
import kd.epm.eb.common.shrek.service.interfaces.IShrekMember;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.shrek.util.ShrekParamUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 维度成员管理（增删改查）
 */
public class ShrekMember implements IShrekMember {

    /**
     * Reserved codes that createMember rejects. They are compared ignoring case, and a match
     * throws at once instead of being filtered out, so "ALL" fails just as "all" does.
     */
    private static final String[] RESERVES = new String[]{"all", "none", "other"};
    /**
     * Values of the "storageType" entry returned by getFactors that mark a computed member.
     * verifyMember requires one of the two on non-leaf members and forbids both on ordinary
     * leaves.
     */
    private static final String STORAGE_TYPE_CALC = "dynamicCalc";
    private static final String STORAGE_AND_CALC = "dynamicCalcAndStored";

    /**
     * 创建成员
     * @param conn
     * @param model
     * @param cubeNumber
     * @param dimension
     * @param viewId
     * @param members
     * @param config
     */
    @Override
    public void createMember(OlapConnection conn, Model model, String cubeNumber, String dimension, Long viewId, List<Member> members, ShrekConfig config) {
        // A null or empty list returns before any validation or cube lookup, so nothing is checked
        // and no command is sent.
        if (members == null || members.isEmpty()) {
            return;
        }
        verifyElement(conn, config);
        verifyCube(cubeNumber);
        verifyDimensions(dimension);
        verifyMembers(members);

        // If the cube does not have this dimension, the call silently does nothing instead of
        // failing.
        boolean existDimension = ShrekServiceFactory.SHREK_DIMENSION.existDimension(conn, cubeNumber, dimension);
        if (!existDimension) {
            return;
        }
        // 校验成员编码，并去除重复的成员编码
        Set<String> errors = Sets.newLinkedHashSet();
        Set<String> counts = Sets.newLinkedHashSet();
        List<Member> _members = Lists.newArrayListWithExpectedSize(members.size());
        for (Member member : members) {
            //期间编码不校验
            if (!SysDimensionEnum.Period.getNumber().equalsIgnoreCase(dimension) && !NumberCheckUtils.checkNumber(member.getNumber())){
                errors.add(member.getNumber());
            }
            for (String reserve : RESERVES) {
                if (member.getNumber().equalsIgnoreCase(reserve)) {
                    // The reserved-code error is raised on the first match, before any format
                    // errors collected so far are reported.
                    throw new KDBizException(ResManager.loadResFormat("%1维度的维度成员编码不能为'all', 'none', 'null', 'other'保留编码，请修改后重试。", "ShrekMember_1","epm-eb-common", dimension));
                }
            }
            if (counts.add(member.getNumber())) {
                _members.add(member);
            }
        }
        members = _members;
        // Format errors are raised only after the whole list has been scanned, with the bad codes
        // joined by commas.
        if (!errors.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("%1维度的成员编码%2不可包含半角数字、半角字母、半角小数点和半角横线以外的字符，不可以半角小数点和半角横线开头，小数点之间必须有其他字符，请修改后重试。",
                    "ShrekMember_0", "epm-eb-common", dimension, StringUtils.join(errors, ',')));
        }

        // 过滤cube中已存在的成员
        Set<String> existMember = ShrekServiceFactory.SHREK_MEMBER.getAllMembers(conn, cubeNumber, dimension, true);
        members = members.stream().filter(m -> !existMember.contains(m.getNumber().toLowerCase())).collect(Collectors.toList());
        if (members.isEmpty()) {
            return;
        }

        MetadataCommandInfo meta = new MetadataCommandInfo();
        meta.setAction(CommandTypes.create);
        meta.setMetadataType(MetadataTypes.Member);
        // Both parts of the owner name are trimmed, and so is each member name below, so
        // surrounding spaces never reach the cube.
        meta.setOwnerUniqueName(cubeNumber.trim() + "." + dimension.trim());
        boolean hasMetric = SysDimensionEnum.Metric.getNumber().equals(dimension);
        List<MetadataItem> items = meta.getItems();
        for (Member member : members) {
            MemberMetadataItem item = new MemberMetadataItem(member.getNumber().trim());
            // On the metric dimension, a member without aggregation gets the shield rule "none".
            // Members with aggregation are left unset on create, whereas updateMembers explicitly
            // sets "all" for them.
            if (hasMetric && !member.hasAgg() ) {
                item.setMemberAggShieldRule("none");
            }
            // Leaves are always stored. Non-leaf members take the configured default storage type,
            // which is what can make them dynamically calculated.
            if (member.isLeaf()) {
                item.setStorageType(MemberStorageTypes.Stored);
            } else {
                item.setStorageType(config.getDefaultStorageType());
            }
            items.add(item);
        }

        // 设置追踪信息
        ShrekIdCodeUtils.setTraceInfo(meta, null);
        OlapCommand command = new OlapCommand(conn, meta);
        command.executeNonQuery();
        // Stats are optional. When present, they record the text of the executed command.
        if (config.getStats() != null) {
            config.getStats().addInfo(meta.toString());
        }

        // 动态计算时，同步新增成员及其父成员的计算语句
        if (MemberStorageTypes.DynamicCalc == config.getDefaultStorageType()) {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
            Set<Member> allUpdateMember = Sets.newHashSetWithExpectedSize(members.size());
            for (Member member : members) {
                Member _member = modelCache.getMember(dimension, viewId, member.getNumber());
                if (_member == null && member instanceof ViewMember) {
                    _member = modelCache.getMember(dimension, ((ViewMember) member).getViewId(), member.getNumber());
                }
                if (_member != null) {
                    allUpdateMember.add(_member);
                }
                Member _parent = modelCache.getParent(viewId, _member);
                if (_parent != null) {
                    allUpdateMember.add(_parent);
                }
            }
            // Members whose cached storage type is the plain stored index are removed, so only
            // computed members have their statements synced.
            allUpdateMember.removeIf(member -> StorageTypeEnum.STORAGE.getOIndex().equals(member.getStorageType()));
            if (!allUpdateMember.isEmpty()) {
                ShrekServiceFactory.DYNAMIC_CALC.syncDynamicCalc(model, conn, cubeNumber, dimension, allUpdateMember);
            }
        }
    }

    /**
     * 更新成员
     * @return
     */
    @Override
    public boolean updateMembers(OlapConnection conn, String cubeNumber, String dimension, List<Member> members, ShrekConfig config) {
        verifyElement(conn, config);
        verifyCube(cubeNumber);
        verifyDimensions(dimension);
        // 只更新cube中已存在的成员
        Set<String> existMember = ShrekServiceFactory.SHREK_MEMBER.getAllMembers(conn, cubeNumber, dimension, true);
        // Members that are not already in the cube (compared without case) are skipped without
        // error. The method still returns true when nothing remains.
        members = members.stream().filter(m -> existMember.contains(m.getNumber().toLowerCase())).collect(Collectors.toList());
        if (members.size() == 0) {
            return true;
        }

        MetadataCommandInfo meta = new MetadataCommandInfo();
        meta.setAction(CommandTypes.alter);
        meta.setMetadataType(MetadataTypes.Member);
        meta.setOwnerUniqueName(cubeNumber.trim() + "." + dimension.trim());
        boolean hasMetric = SysDimensionEnum.Metric.getNumber().equals(dimension);

        ShrekParamUtils.CubeParams cubeParams = null;
        // Cube parameters are read only for the entity dimension. On any other dimension
        // cubeParams stays null, so the level-based storage branch below never applies.
        if(SysDimensionEnum.Entity.getNumber().equals(dimension)) {
            cubeParams = config.getCubeParams();
            // 启用动态存储的
            if (cubeParams != null && cubeParams.hasDynamicStore()) {
                // The "enabledDS" flag is set on the whole command, not on each item, whenever the
                // cube parameters report dynamic storage.
                meta.getProperties().set("enabledDS", "true");
            }
        }

        List<MetadataItem> items = meta.getItems();
        for (Member member : members) {
            MemberMetadataItem item = new MemberMetadataItem(member.getNumber().trim());
            // On the metric dimension the shield rule is always set explicitly: "all" when the
            // member aggregates and "none" when it does not.
            if (hasMetric) {
                if (member.hasAgg()) {
                    item.setMemberAggShieldRule("all");
                } else {
                    item.setMemberAggShieldRule("none");
                }
            }
            if (MemberStorageTypes.DynamicCalc == config.getDefaultStorageType()) {
                // The item is passed to DYNAMIC_CALC before its storage type is set, together with
                // the lower-cased set of existing cube names.
                ShrekServiceFactory.DYNAMIC_CALC.syncDynamicCalc(dimension, member, item, existMember, false);
            }

            // Storage is chosen in this order: leaf, then configured level, then default. For
            // example, with levels {2}, a non-leaf member at level 2 becomes DynamicCalcAndStored,
            // while one at level 3 gets the config default.
            if (member.isLeaf()) {
                item.setStorageType(MemberStorageTypes.Stored);
            } else if (cubeParams != null && cubeParams.getLevels() != null && cubeParams.getLevels().contains(member.getLevel())) {
                item.setStorageType(MemberStorageTypes.DynamicCalcAndStored);
            } else {
                item.setStorageType(config.getDefaultStorageType());
            }
            items.add(item);
        }

        // 设置追踪信息
        ShrekIdCodeUtils.setTraceInfo(meta, ShrekIdCodeUtils.getDefaultIdCodes(null));
        OlapCommand command = new OlapCommand(conn, meta);
        command.executeNonQuery();

        // After the alter, the same codes are passed to alterMember, which renames cube members
        // whose spelling differs only in case.
        Set<String> memberNumbers = members.stream().filter(Objects::nonNull).map(m->m.getNumber()).collect(Collectors.toSet());
        this.alterMember(conn, cubeNumber, dimension, memberNumbers);

        return true;
    }

    /**
     * 删除成员
     *
     * @param conn
     * @param cubeNumber
     * @param dimensionNumber
     * @param members
     * @param modelCache
     * @return false: 没有执行删除
     */
    @Override
    public boolean dropMembers(final OlapConnection conn, final String cubeNumber, String dimensionNumber, Collection<String> members, IModelCacheHelper modelCache) {
        verifyElement(conn);
        verifyCube(cubeNumber);
        verifyDimensions(dimensionNumber);
        verifyMemberList(members);
        verifyModel(modelCache);
        // Returns false when nothing is requested, so callers can tell that no drop was sent.
        if (members.isEmpty()) {
            return false;
        }

        // 只删除cube中已存在的成员
        Set<String> existMember = this.getAllMembers(conn, cubeNumber, dimensionNumber, true);
        // Only codes that already exist in the cube (compared without case) are kept. They go into
        // a new list, so the later removeAll does not touch the caller's collection.
        members = members.stream().filter( m -> existMember.contains(m.toLowerCase()) ).collect(Collectors.toList());
        if (members.isEmpty()){
            return false;
        }

        // 过滤维度成员表中仍存在的成员
        if (!SysDimensionEnum.Sandbox.getNumber().equals(dimensionNumber)) {
            Dimension _dimension = modelCache.getDimension(dimensionNumber);

            Set<String> existNumbers = queryExistMembers(modelCache.getModelobj().getId(), _dimension.getId(), _dimension.getMemberModel(), members);
            if(existNumbers != null && !existNumbers.isEmpty()){
                // This removal is case-sensitive against the codes the query returns.
                members.removeAll(existNumbers);
            }
        }

        // 删除不存在的
        if (!members.isEmpty()) {
            MetadataCommandInfo commandInfo = new MetadataCommandInfo();
            commandInfo.setAction(CommandTypes.drop);
            commandInfo.setMetadataType(MetadataTypes.Member);
            commandInfo.setOwnerUniqueName(cubeNumber.trim() + "." + dimensionNumber.trim());
            // Lets the drop go ahead even when data rows still reference the member. The second
            // overload below does not set this flag.
            commandInfo.setAllowDropMemberWhenRowReferenced(true);
            List<MetadataItem> items = commandInfo.getItems();
            for (String member : members) {
                items.add(new MemberMetadataItem(member.trim()));
            }
            ShrekIdCodeUtils.setTraceInfo(commandInfo, null);
            OlapCommand command = new OlapCommand(conn, commandInfo);
            command.executeNonQuery();

            // Returns true only when a drop command was actually executed.
            return true;
        }
        return false;
    }

    @Override
    public boolean dropMembers(final OlapConnection conn, final IModelCacheHelper modelCache, final String cubeNumber, String dimNumber, Long viewId,
                               Map<String, Member> oldMembers, Collection<String> needDelete){
        // Unlike the first overload, this one does not filter against the cube's current members.
        // It also edits needDelete in place, so the caller's collection loses any codes that are
        // still in the member table.
        verifyElement(conn);
        verifyCube(cubeNumber);
        verifyDimensions(dimNumber);
        verifyMemberList(needDelete);
        verifyModel(modelCache);
        // 过滤维度成员表中仍存在的成员
        Dimension _dimension = null;
        // For the sandbox dimension, _dimension stays null. That choice later decides whether
        // parents are looked up through the model cache or through the dimension.
        if (!SysDimensionEnum.Sandbox.getNumber().equals(dimNumber)) {
            _dimension = modelCache.getDimension(dimNumber);

            Set<String> existNumbers = queryExistMembers(modelCache.getModelobj().getId(), _dimension.getId(), _dimension.getMemberModel(), needDelete);
            if(existNumbers != null && !existNumbers.isEmpty()){
                needDelete.removeAll(existNumbers);
            }
        }

        // 删除不存在的
        if (!needDelete.isEmpty()) {
            MetadataCommandInfo commandInfo = new MetadataCommandInfo();
            commandInfo.setAction(CommandTypes.drop);
            commandInfo.setMetadataType(MetadataTypes.Member);
            commandInfo.setOwnerUniqueName(cubeNumber.trim() + "." + dimNumber.trim());
            List<MetadataItem> items = commandInfo.getItems();
            for (String member : needDelete) {
                items.add(new MemberMetadataItem(member.trim()));
            }
            ShrekIdCodeUtils.setTraceInfo(commandInfo, null);
            OlapCommand command = new OlapCommand(conn, commandInfo);
            command.executeNonQuery();

            //维度成员删除后，更新计算语句
            if(MapUtils.isNotEmpty(oldMembers)){
                //同步被删除成员的父成员的计算语句
                Set<String> parentNumbers = Sets.newHashSetWithExpectedSize(needDelete.size());
                for(String memNumber : needDelete){
                    Member member = oldMembers.get(memNumber);
                    String parentNumber = member.getParentNumber();
                    if(org.apache.commons.lang3.StringUtils.isNotEmpty(parentNumber)){
                        parentNumbers.add(parentNumber);
                    }
                }
                // Parents that were themselves deleted are not resynced. Example: deleting A1
                // (parent A) and A (parent P) gives {A, P} minus {A1, A}, which is {P}.
                parentNumbers.removeAll(needDelete);
                Set<Member> members = Sets.newHashSetWithExpectedSize(parentNumbers.size());
                for(String parentNumber : parentNumbers){
                    Member member;
                    if (_dimension == null){
                        member = modelCache.getMember(dimNumber,viewId,parentNumber);
                    }else{
                        member = _dimension.getMember(viewId,parentNumber);
                    }
                    if(member != null){
                        members.add(member);
                    }
                }
                // Only parents that can still be resolved in the given view are resynced.
                ShrekServiceFactory.DYNAMIC_CALC.syncDynamicCalc(modelCache.getModelobj(),conn,cubeNumber,dimNumber,members);
            }

            return true;
        }
        return false;
    }

    /**
     * 查询维度成员表中已存在的成员编码
     * @param dimEntityNumber
     * @param memberNumbers
     * @return
     */
    private Set<String> queryExistMembers(Long modelId, Long dimensionId, String dimEntityNumber, Collection<String> memberNumbers){
        // Returns null when any argument is null. Otherwise it returns the set of requested codes
        // found for this model and dimension, which is empty when none match.
        if(modelId == null || dimensionId == null || dimEntityNumber == null || memberNumbers == null){
            return null;
        }
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("dimension", "=", dimensionId);
        builder.add("number", "in", memberNumbers);

        Set<String> existNumbers = Sets.newHashSetWithExpectedSize(memberNumbers.size());
        // The dimension's member entity is queried by model, dimension and an "in" filter on the
        // codes. try-with-resources closes the DataSet.
        try(DataSet ds = QueryServiceHelper.queryDataSet("queryMemberNum", dimEntityNumber, "id,number", builder.toArrays(), null)){
            if (ds != null){
                for (Row row : ds){
                    existNumbers.add(row.getString("number"));
                }
            }
        }

        return existNumbers;
    }

    @Override
    public Set<String> getAllMembers(OlapConnection conn, String cubeNumber, String dimNumber, boolean isLower) {
        // The member names come from the dimension's metadata properties. With isLower they are
        // lower-cased for case-insensitive lookups. A null or empty result is returned unchanged.
        Set<String> properties = ShrekServiceFactory.SHREK_METADATA.getProperties(conn, cubeNumber, dimNumber, true);
        if (isLower && CollectionUtils.isNotEmpty(properties)) {
            return properties.stream().map(String::toLowerCase).collect(Collectors.toSet());
        }
        return properties;
    }

    /**
     * 检查维度成员是否被数据使用
     * @param conn
     * @param dimension
     * @param members
     * @return
     */
    @Override
    public boolean existData(OlapConnection conn, String dimension, Set<String> members) {
        verifyElement(conn);
        verifyDimensions(dimension);
        verifyMemberList(members);

        // A single probe query: it returns at most one row of the money measure filtered to the
        // given members, leaving out dynamic-calc results and nulls. Any returned row means at
        // least one of the members has stored data.
        SelectCommandInfo query = new SelectCommandInfo();
        query.addDims(dimension);
        query.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        query.addFilter(dimension, members.toArray(new String[0]));
        query.setTop(1);
        query.setExcludeDynamicCalcResult(true);
        query.setExcludeNull(true);

        // try-with-resources closes the reader once hasNext has been read.
        try (ShrekOlapReader shrekOlapReader = new ShrekOlapReader(conn, new OlapCommand(conn, query).executeReader(StringMetadataBuilder.INSTANCE))) {
            return shrekOlapReader.hasNext();
        }
    }

    @Override
    public boolean existData(Model model,List<Dataset> datasets, String dimensionNumber, Set<String> members){
        // Datasets are checked in order, and the first one that returns a row answers true. Any
        // exception is logged and rethrown as a KDBizException carrying only its message.
        try {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
            for (Dataset dataset : datasets) {
                SelectCommandInfo commandInfo = getBaseSelectCommandInfo(dimensionNumber);
                Long viewId = modelCache.getViewByDataSetAndDimNumber(dataset.getId(), dimensionNumber);
                List<Member> members1 = modelCache.getMembers(viewId, dimensionNumber);
                // The requested codes are narrowed to those in this dataset's view and then to
                // those present in the cube. For example, request {A, B, C}, view {A, B} and cube
                // {B} give a filter of {B}. A dataset is skipped when nothing is left.
                Set<String> collect = members1.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                collect.retainAll(members);
                if (collect.isEmpty()){
                    continue;
                }
                Set<String> allMembers = ShrekMemberServiceHelper.getAllMembers(model, dataset, dimensionNumber);
                collect.retainAll(allMembers);
                if (collect.isEmpty()){
                    continue;
                }
                commandInfo.addFilter(dimensionNumber, collect.toArray(new String[0]));
                MembersKey membersKeys = ShrekOlapServiceHelper.queryOne(model, dataset, commandInfo);
                if(membersKeys!=null){
                    return true;
                }
            }
            return false;
        }catch (Exception e){
            log.warn("shrekmemberexistData",e);
            throw new KDBizException(e.getMessage());
        }

    }

    /**
     * Shared query shape: one dimension, the money measure, top 1, with dynamic-calc results and
     * nulls left out. Callers add the member filter.
     */
    private SelectCommandInfo getBaseSelectCommandInfo(String dimensionNumber){
        SelectCommandInfo commandInfo = new SelectCommandInfo();
        commandInfo.addDims(dimensionNumber);
        commandInfo.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        commandInfo.setTop(1);
        commandInfo.setExcludeDynamicCalcResult(true);
        commandInfo.setExcludeNull(true);
        return commandInfo;
    }

    @Override
    public Set<String> getExistDataMember(Model model, Dataset dataset, String dimensionNumber, Set<String> members){

        if(members== null || members.isEmpty()){
            return Collections.emptySet();
        }
        Set<String> returnData = new HashSet<>(members.size());
        OlapConnection conn = null;
        OlapDataReader reader = null;
        try{
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
            Long viewId = modelCache.getViewByDataSetAndDimNumber(dataset.getId(), dimensionNumber);
            List<Member> members1 = modelCache.getMembers(viewId, dimensionNumber);
            Set<String> collect = members1.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            collect.retainAll(members);
            if (collect.isEmpty()){
                return returnData;
            }
            Set<String> allMembers = ShrekMemberServiceHelper.getAllMembers(model, dataset, dimensionNumber);
            collect.retainAll(allMembers);
            if (collect.isEmpty()){
                return returnData;
            }
            conn = ShrekOlapServiceHelper.getConnection(model, dataset);
            // Members are probed in batches of 50, and only batches that return a row are
            // re-queried one member at a time. Example: 120 members make batches of 50, 50 and 20.
            // If only the second batch hits, that is 3 batch queries plus 50 single ones.
            List<String>[] batchMembers = DynamicObjectUtils.getBatchObjects(new ArrayList<>(collect), 50);
            int batchCount = batchMembers.length;
            for(int i=0; i < batchCount; i++){
                List<String> _batchCheck = batchMembers[i];
                if (_batchCheck == null || _batchCheck.isEmpty()){
                    continue;
                }
                SelectCommandInfo commandInfo = getBaseSelectCommandInfo(dimensionNumber);
                commandInfo.addFilter(dimensionNumber, _batchCheck.toArray(new String[0]));
                reader = new OlapCommand(conn,commandInfo).executeReader(StringMetadataBuilder.INSTANCE);
                if (reader.next()){
                    // The batch reader is closed before the reader variable is reused for the
                    // per-member queries.
                    ShrekOlapUtils.close(reader);
                    for(String _check : _batchCheck){
                        commandInfo = getBaseSelectCommandInfo(dimensionNumber);
                        commandInfo.addFilter(dimensionNumber, new String[]{_check});
                        reader = new OlapCommand(conn,commandInfo).executeReader(StringMetadataBuilder.INSTANCE);
                        if (reader.next()){
                            returnData.add(_check);
                        }
                        ShrekOlapUtils.close(reader);
                    }
                }
                ShrekOlapUtils.close(reader);
            }
        }catch (Exception ex){
            log.warn("shrekmemberexistData", ex);
            return returnData;
        }finally {
            // The finally block closes the last reader and the connection, even on the early
            // returns above.
            ShrekOlapUtils.close(reader);
            ShrekOlapUtils.close(conn);
        }
        return returnData;
    }

    @Override
    public Set<String> getExistDataMemberByNotNull(Model model, Dataset dataset, String dimensionNumber, Set<String> members, boolean isIgnoreZero){
        // members must not be null, because its size is read before anything else. Unlike
        // getExistDataMember, this issues one query per member with no batching.
        Set<String> returnData = new HashSet<>(members.size());
        OlapConnection conn = null;
        OlapDataReader reader = null;
        try{
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
            Long viewId = modelCache.getViewByDataSetAndDimNumber(dataset.getId(), dimensionNumber);
            List<Member> members1 = modelCache.getMembers(viewId, dimensionNumber);
            Set<String> collect = members1.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            collect.retainAll(members);
            if (collect.isEmpty()){
                return returnData;
            }
            Set<String> allMembers = ShrekMemberServiceHelper.getAllMembers(model, dataset, dimensionNumber);
            collect.retainAll(allMembers);
            if (collect.isEmpty()){
                return returnData;
            }
            conn = ShrekOlapServiceHelper.getConnection(model, dataset);
            for(String member : collect){
                SelectCommandInfo commandInfo = getBaseSelectCommandInfo(dimensionNumber);
                commandInfo.addFilter(dimensionNumber, new String[]{member});
                reader = new OlapCommand(conn,commandInfo).executeReader(StringMetadataBuilder.INSTANCE);
                int fieldCount = reader.getFieldCount();
                Object[] values = new Object[fieldCount];
                //有数据且非空
                if (reader.next()){
                    reader.getValues(values);
                    // A member counts only when its first value is non-null. With isIgnoreZero, a
                    // value equal to zero is also excluded. For example, 0 is kept when
                    // isIgnoreZero is false and dropped when it is true.
                    if(values[0]!=null &&( !isIgnoreZero || !ConvertUtils.equalValue(values[0], BigDecimal.ZERO))){
                        returnData.add(member);
                    }
                }
                ShrekOlapUtils.close(reader);
            }
        }catch (Exception e){
            log.warn("shrekmemberexistDataByNotNull",e);
            return returnData;
        }finally {
            ShrekOlapUtils.close(reader);
            ShrekOlapUtils.close(conn);
        }
        return returnData;
    }


    /**
     * 成员编码仅大小写不一致时，在数据源中修改为当前编码
     * @param model
     * @param datasets
     * @param dimensionNumber
     * @param memberNumbers
     * @return
     */
    @Override
    public Set<String> alterMember(Model model, List<Dataset> datasets, String dimensionNumber,
                                   Set<String> memberNumbers) {
        // Any missing argument or an empty code set gives an empty result without opening a
        // connection.
        if (model == null || datasets == null || dimensionNumber == null || memberNumbers == null || memberNumbers.isEmpty()) {
            return Collections.emptySet();
        }

        OlapConnection conn = null;
        Set<String> alterNumbers = Sets.newLinkedHashSet();
        for(Dataset dataset : datasets){
            try {
                // Each dataset gets its own connection, which is opened here and closed in
                // finally. An exception is rethrown, so later datasets are not processed.
                conn = ShrekOlapServiceHelper.getConnection(model, dataset);
                conn.Open();

                String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
                // The result is the union of the codes renamed across all datasets.
                alterNumbers.addAll(this.alterMember(conn, cubeNumber, dimensionNumber, memberNumbers));
            } catch (Exception ex) {
                throw ex;
            } finally {
                ShrekOlapUtils.close(conn);
            }
        }

        return alterNumbers;
    }

    /**
     * 成员编码仅大小写不一致时，在数据源中修改为当前编码
     * @param conn
     * @param cubeNumber
     * @param dimensionNumber
     * @param memberNumbers
     * @return
     */
    @Override
    public Set<String> alterMember(OlapConnection conn, String cubeNumber, String dimensionNumber,
                                   Set<String> memberNumbers) {
        if (memberNumbers == null || memberNumbers.isEmpty()) {
            return Collections.emptySet();
        }

        verifyElement(conn);
        verifyCube(cubeNumber);

        // The cube names are read in their original case. lowNumberMap maps each lower-cased name
        // to its cube spelling.
        Set<String> existNumbers = this.getAllMembers(conn, cubeNumber, dimensionNumber, false);
        Map<String, String> lowNumberMap = existNumbers.stream().collect(Collectors.toMap(n->n.toLowerCase(), n->n));
        Set<String> metaNumbers = Sets.newLinkedHashSet();
        Map<String, String> shrekProperties = ShrekIdCodeUtils.getDefaultIdCodes(null);
        for (String memberNumber : memberNumbers) {
            // Codes that match exactly are already correct, and codes with no case-insensitive
            // match do not exist in the cube. Only the rest are renamed. Example: cube "abc" with
            // request "ABC" gives a rename from "abc" to "ABC".
            if (existNumbers.contains(memberNumber)){
                continue;
            }

            String metaNumber = lowNumberMap.get(memberNumber.toLowerCase());
            if (metaNumber == null) {
                continue;
            }

            MetadataCommandInfo metadataCommand = new MetadataCommandInfo();
            metadataCommand.setMetadataType(MetadataTypes.Member);
            metadataCommand.setAction(CommandTypes.alter);
            metadataCommand.setName(metaNumber);
            metadataCommand.setOwnerUniqueName(cubeNumber + "." + dimensionNumber);
            metadataCommand.setNewName(memberNumber);

            ShrekIdCodeUtils.setTraceInfo(metadataCommand, shrekProperties);
            // Each rename is its own command. A failure is logged and skipped, so the result lists
            // only renames that succeeded.
            try {
                OlapCommand olapCommand = new OlapCommand(conn, metadataCommand);
                olapCommand.executeNonQuery();

                metaNumbers.add(memberNumber);
            } catch (Exception ex) {
                log.error("olapCommand-error:", ex);
            }
        }

        return metaNumbers;
    }

    @Override
    public Map<String, Set<String>> verifyMemberFactors(@NotNull IModelCacheHelper modelCacheHelper,
                                                        @NotNull List<Dataset> datasets,
                                                        @NotNull String dimensionNumber,
                                                        Set<String> memberNums,
                                                        boolean autoUpdate,
                                                        @NotNull ShrekConfig config){

        // Without explicit datasets, every dataset of the model that uses this dimension is
        // checked. If there are still none, the method returns null instead of an empty map.
        if (datasets == null || datasets.isEmpty()){
            datasets = DatasetServiceHelper.getAllDatasets(modelCacheHelper.getModelobj().getId(), dimensionNumber);
        }
        if (datasets == null || datasets.isEmpty()){
            return null;
        }

        OlapConnection conn = null;
        Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
        if (dimension == null){
            throw new KDBizException(ResManager.loadResFormat("当前体系维度不存在,请检查", "CommonUtils_0", "epm-eb-common",dimensionNumber));
        }

        List<Map<String,Object>> members = null;
        // members is created only when specific numbers are requested. In that mode factors from
        // every requested member are added to this one list, which is renewed for each dataset.
        if (memberNums != null && !memberNums.isEmpty()) {
            members = Lists.newArrayListWithExpectedSize(memberNums.size());
        }

        Map<String, Set<String>> errDatasets = Maps.newHashMapWithExpectedSize(datasets.size());
        Set<String> errMembers = null;
        for(Dataset dataset : datasets) {
            Long busModelId = modelCacheHelper.getBusModelByDataSet(dataset.getId());
            Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(busModelId, dimensionNumber);
            members = (memberNums != null && !memberNums.isEmpty()) ? Lists.newArrayListWithExpectedSize(memberNums.size()) : null;
            errMembers = null;
            try{
                conn = ShrekOlapServiceHelper.getConnection(modelCacheHelper.getModelobj(), dataset);
                // With requested codes, the factors are fetched per member using the path
                // "dimension@member". Otherwise a single call with the dimension path returns
                // metadata for the whole dimension.
                if (memberNums != null && !memberNums.isEmpty()){
                    for(String _memberNum : memberNums){
                        PropertyBag propertyBag = new PropertyBag();
                        propertyBag.set("path", dimension.getNumber()+'@'+_memberNum);
                        FunctionCommandInfo command = new FunctionCommandInfo("getFactors", propertyBag);
                        propertyBag = new OlapCommand(conn, command).executeFunction();
                        if (propertyBag != null){
                            String propertyValue = propertyBag.get("result");
                            if (org.apache.commons.lang3.StringUtils.isNotEmpty(propertyValue)) {
                                // The result is parsed as JSON into a list of maps. verifyMember
                                // reads the "name", "storageType" and "factors" entries from each
                                // map.
                                List<Map<String, Object>> _members = (List<Map<String, Object>>) JSON.parse(propertyValue);
                                if (members != null && _members != null) {
                                    members.addAll(_members);
                                }
                            }
                        }
                    }
                }else{
                    PropertyBag propertyBag = new PropertyBag();
                    propertyBag.set("path", dimension.getNumber());
                    FunctionCommandInfo command = new FunctionCommandInfo("getFactors", propertyBag);
                    propertyBag = new OlapCommand(conn, command).executeFunction();
                    if (propertyBag != null) {
                        String propertyValue = propertyBag.get("result");
                        if (org.apache.commons.lang3.StringUtils.isNotEmpty(propertyValue)) {
                            members = (List<Map<String, Object>>) JSON.parse(propertyValue);
                        }

                    }
                }

                // Verification runs only when some metadata came back. Errors are recorded under
                // the dataset's number, so the returned map is empty when every dataset is
                // consistent.
                if (members != null && !members.isEmpty()){
                    errMembers = verifyMember(members, dimension, viewId, memberNums);
                    if (!errMembers.isEmpty()){
                        errDatasets.put(dataset.getNumber(), errMembers);
                    }
                }

                // errMembers is cleared for each dataset, so the repair runs only with errors found
                // in this dataset.
                if (errMembers != null && !errMembers.isEmpty() && autoUpdate){
                    // The shared config is changed for each repair. Entity dimensions get the
                    // model's cached cube parameters, and every other dimension has them cleared,
                    // so updateMembers applies level-based storage only to entities.
                    if(SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)){
                        config.setCubeParams(ShrekParamUtils.getCubeParamsByCache(modelCacheHelper.getModelobj().getId()));
                    }else{
                        config.setCubeParams(null);
                    }
                    // The repair sends the flagged members, resolved from the dimension, through
                    // updateMembers against this dataset's cube.
                    updateMembers(conn, ShrekOlapUtils.getCubeNumber(dataset), dimension.getNumber(), dimension.getMember(errMembers), config);
                }
            } finally {
                // The connection is closed after each dataset. Exceptions are not caught here, so
                // they propagate and stop later datasets.
                ShrekOlapUtils.close(conn);
            }
        }

        return errDatasets;
    }

    /**
     * When no metadata is given, every member of the dimension, plus its view members, is reported
     * as an error. Otherwise each entry is checked by name against the model cache for the given
     * view.
     */
    private Set<String> verifyMember(List<Map<String,Object>> metas, Dimension dimension, Long viewId, Set<String> members){
        Set<String> errMembers = Sets.newLinkedHashSet();
        if(metas == null || metas.isEmpty()){
            List<Member> allMembers = dimension.getAllMembers();
            errMembers.addAll(allMembers.stream().map(Member::getNumber).collect(Collectors.toSet()));
            Collection<Member> viewMembers = dimension.getViewMember();
            errMembers.addAll(viewMembers.stream().map(Member::getNumber).collect(Collectors.toSet()));
            return errMembers;
        }
        SysDimensionEnum sysDimensionEnum = SysDimensionEnum.getEnumByNumber(dimension.getNumber());
        for(Map<String, Object> meta : metas){
            String memberNumber = (String)meta.get("name");
            // The entry named after the system dimension itself is skipped, as are entries outside
            // the requested set when one is given.
            if(sysDimensionEnum != null && memberNumber.equals(sysDimensionEnum.getNumber())){
                continue;
            }
            if (members != null && !members.contains(memberNumber)){
                continue;
            }
            Member member = dimension.getMember(viewId, memberNumber);
            // A name that exists in the cube but not in this view of the model is always an error.
            if (member == null){
                errMembers.add(memberNumber);
                continue;
            }
            String storageType = (String)meta.get("storageType");
            MemberSourceEnum sourceEnum = MemberSourceEnum.getByIndex(member.getSource());
            // Ordinary leaves must not be computed. Non-leaves, and leaves from an analysis view,
            // must be computed. Analysis-view members are not checked for factors.
            if(member.isLeaf() && MemberSourceEnum.ANALYZE_VIEW != sourceEnum){
                //叶子节点存储类型不应是计算
                if(org.apache.commons.lang3.StringUtils.equals(STORAGE_TYPE_CALC, storageType)||org.apache.commons.lang3.StringUtils.equals(STORAGE_AND_CALC, storageType)){
                    errMembers.add(memberNumber);
                }
            }else{
                if (StringUtils.notEquals(STORAGE_TYPE_CALC, storageType)
                        && StringUtils.notEquals(STORAGE_AND_CALC, storageType)){
                    errMembers.add(memberNumber);
                }
                List<Map<String, Object>> factors = (List<Map<String, Object>>) meta.get("factors");
                //分析体系的维度成员不校验计算语句
                if(MemberSourceEnum.ANALYZE_VIEW == sourceEnum){
                    continue;
                }
                if(!checkFactors(factors, dimension, viewId, member)){
                    errMembers.add(memberNumber);
                }
            }
        }

        return errMembers;
    }

    private boolean checkFactors(List<Map<String, Object>> factors, @NotNull Dimension dimension, Long viewId, @NotNull Member member){

        // With factors, effective maps each child's code to its operator name, leaving out skipped
        // and analysis-view children. Any child with an unknown aggregation sign fails
        // immediately.
        boolean check = true;
        if(factors != null){
            //子成员编码与聚合符号
            Map<String, String> effective = new HashMap<>(member.getChildren().size());
            //所有可聚合的子节点
            for(Member _child : member.getChildren()){
                AggOprtEnum oprtEnum = AggOprtEnum.getAggOprtEnumBySign(_child.getAggType());
                if (oprtEnum == null){
                    return false;
                }
                MemberSourceEnum sourceEnum = MemberSourceEnum.getByIndex(_child.getSource());
                if (oprtEnum == null){
                    return false;
                }
                if(oprtEnum == AggOprtEnum.SKIP || MemberSourceEnum.ANALYZE_VIEW == sourceEnum){
                    continue;
                }
                effective.put(_child.getNumber(), oprtEnum.getName());
            }
            // Each factor must name a child that exists in the view and carry the same operator as
            // effective. A factor naming a skipped child finds no entry and fails unless its
            // operator is null. Children that have no factor at all are not checked.
            for(Map<String,Object> factor : factors){
                String childNumber = (String)factor.get("name");
                String operator = (String)factor.get("operator");
                Member child = dimension.getMember(viewId, childNumber);

                if (child == null){
                    return false;
                }
                String tmpOperator = effective.get(childNumber);
                //存在聚合符号不一致的，需要发起聚合符号修复
                if(!org.apache.commons.lang3.StringUtils.equals(tmpOperator, operator)){
                    return false;
                }
            }

        }else{
            //无计算语句时，子成员只能全部为跳过
            if(member.getChildren() != null){
                for(Member _child : member.getChildren()){
                    AggOprtEnum oprtEnum = AggOprtEnum.getAggOprtEnumBySign(_child.getAggType());
                    if (oprtEnum != null){
                        if(oprtEnum == AggOprtEnum.SKIP){
                            continue;
                        }
                    }
                    check = false;
                    break;
                }
            }
        }

        return check;
    }
}
