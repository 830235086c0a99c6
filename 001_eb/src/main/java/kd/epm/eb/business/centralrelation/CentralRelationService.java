/*
 * Reads, writes and deletes central-relation rows ("eb_centralrelation") grouped by scheme, and
 * builds a display tree of a central range, its entity members and their relation schemes. The
 * read methods filter on status "1" and on an enable/disable window checked against one server
 * time per call, then group rows per scheme id in query order. The model cache turns entity ids
 * and stored member conditions into Member objects, and member-quote records are saved or deleted
 * through the dispatched "MemberQuoteService". For the tree, buildTreeNode loads every scheme of
 * the range once and sorts the permitted entity members by level and then seq.
 * doBuildRangeTreeNode then hangs each member under its nearest ancestor already in the tree, or
 * else under the root, adds scheme leaves and adds their count to the root's "leafCounts". The
 * class keeps no state besides its logger.
 */
package kd.epm.eb.business.centralrelation;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralrelation.CentralRelation;
import kd.epm.eb.common.centralrelation.CentralRelationRecord;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections.CollectionUtils;

public class CentralRelationService {

    private static final Log log = LogFactory.getLog(CentralRelationService.class);

    /**
     * Returns a new instance on every call; since the class has no instance fields, any instance
     * behaves the same.
     */
    public static CentralRelationService getInstance() {
        return new CentralRelationService();
    }

    /**
     * 根据归口方案获取归口关系记录
     *
     * @param onlyValid 是否只返回可用数据
     */
    public List<CentralRelationRecord> getCentralRelationRecord(Long centralSchemeId, boolean onlyValid) {
        // Runs the batch query with a one-element set. computeIfAbsent makes the caller get an
        // empty list, never null, when the scheme has no rows or all rows were filtered out.
        Map<Long, List<CentralRelationRecord>> centralRelationMap = getCentralRelationRecords(Sets.newHashSet(centralSchemeId), onlyValid);
        return centralRelationMap.computeIfAbsent(centralSchemeId, e -> new ArrayList<>(0));
    }

    /**
     * @param centralRangeId        归口管理范围id
     * @param centralManageEntityId 被归口实体id
     */
    public Map<Long, List<CentralRelationRecord>> getCentralRelationByManageEntity(Long centralRangeId, Long centralManageEntityId) {
        // Resolves the scheme ids for this range and managed entity, then loads their relations
        // with onlyValid false, so disabled and out-of-window rows are included; no matching
        // scheme gives an empty map.
        QFilter qFilter = new QFilter("centralrange", "=", centralRangeId).and("entity", "=", centralManageEntityId);
        DynamicObjectCollection centralRelSchemes = QueryServiceHelper.query("eb_centralrelscheme",
                "id", qFilter.toArray());
        if (CollectionUtils.isNotEmpty(centralRelSchemes)) {
            Set<Long> schemeIds = centralRelSchemes.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            return getCentralRelationRecords(schemeIds, false);
        }
        return new HashMap<>(0);
    }

    /**
     * 根据归口方案获取归口关系记录
     * key为归口方案id,value为归口关系记录
     *
     * @param onlyValid        是否只返回可用数据
     */
    public Map<Long, List<CentralRelationRecord>> getCentralRelationRecords(Set<Long> centralSchemeIds, boolean onlyValid) {
        // With onlyValid the status check runs in the database and the date window is checked per
        // row below; without it every row of the schemes is returned.
        QFilter qFilter = new QFilter("scheme", "in", centralSchemeIds);
        if (onlyValid) {
            qFilter.and("status", "=", "1");
        }
        // Sorting by scheme and then entryseq keeps each scheme's list in entry order, and the
        // LinkedHashMap below keeps schemes in first-seen order.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_centralrelation",
                "scheme,"
                        + "entity,"
                        + "meminfojson,"
                        + "status,"
                        + "enabledate,"
                        + "disabledate,"
                        + "modifier,"
                        + "modifydate,"
                        + "entryseq", qFilter.toArray(), "scheme,entryseq");
        if (CollectionUtils.isEmpty(query)) {
            return new HashMap<>(0);
        }
        Map<Long, List<CentralRelationRecord>> centralRelationMap = new LinkedHashMap<>(query.size());
        // A single "now" is taken before the loop so every row is judged against the same instant.
        Date now = TimeServiceHelper.now();
        for (DynamicObject object : query) {
            Long schemeId = object.getLong("scheme");
            Date enableDate = object.getDate("enabledate");
            Date disableDate = object.getDate("disabledate");
            // Rows with a null enable date are never skipped, even if a disable date has passed.
            // Both bounds are inclusive. Example with now = day 10: enable 5 / disable 8 is
            // skipped (now after disable), enable 12 is skipped (now before enable), enable 10 /
            // disable 10 is kept.
            if (onlyValid && enableDate != null
                    && (now.compareTo(enableDate) < 0
                    || (disableDate != null && now.compareTo(disableDate) > 0))) {
                continue;
            }
            CentralRelationRecord record = new CentralRelationRecord();
            record.setSchemeId(schemeId);
            record.setEntityId(object.getLong("entity"));
            record.setStatus(object.getBoolean("status"));
            record.setEnableDate(enableDate);
            record.setDisableDate(disableDate);
            record.setSeq(object.getInt("entryseq"));
            record.setModifier(object.getLong("modifier"));
            record.setModifyDate(object.getDate("modifydate"));
            // meminfojson holds the per-dimension member conditions and is parsed into a map keyed
            // by dimension number.
            record.setCentralDimMemberInfo(CentralRelationRecord.parseDimMemberInfoJson(object.getString("meminfojson")));
            // Lists start with room for ten records and grow as needed.
            List<CentralRelationRecord> records = centralRelationMap.computeIfAbsent(schemeId, e -> new ArrayList<>(10));
            records.add(record);
        }
        return centralRelationMap;
    }


    /**
     * 根据归口方案获取归口关系记录
     * key为归口方案id,value为归口关系记录
     */
    public Map<Long, List<CentralRelation>> getCentralRelations(Set<Long> centralSchemeIds) {
        // Unlike getCentralRelationRecords, the status filter here is unconditional and the date
        // window is always checked. Results carry only scheme, entity, seq and member info, with
        // no status, dates or modifier.
        QFilter qFilter = new QFilter("scheme", "in", centralSchemeIds);
        qFilter.and("status", "=", "1");
        // 查询方案下生效的归口数据
        DynamicObjectCollection query = QueryServiceHelper.query("eb_centralrelation",
                "scheme,"
                        + "entity,"
                        + "meminfojson,"
                        + "enabledate,"
                        + "disabledate,"
                        + "entryseq", qFilter.toArray(), "scheme,entryseq");
        if (CollectionUtils.isEmpty(query)) {
            return new HashMap<>(0);
        }
        Map<Long, List<CentralRelation>> centralRelationMap = new LinkedHashMap<>(query.size());
        Date now = TimeServiceHelper.now();
        for (DynamicObject object : query) {
            Long schemeId = object.getLong("scheme");
            Date enableDate = object.getDate("enabledate");
            Date disableDate = object.getDate("disabledate");
            // Same inclusive window rule as above: a null enable date keeps the row whatever the
            // disable date says.
            if (enableDate != null && (now.compareTo(enableDate) < 0
                    || (disableDate != null && now.compareTo(disableDate) > 0))) {
                continue;
            }
            CentralRelation relation = new CentralRelation();
            relation.setSchemeId(schemeId);
            relation.setEntityId(object.getLong("entity"));
            relation.setSeq(object.getInt("entryseq"));
            relation.setCentralDimMemberInfo(CentralRelation.parseDimMemberInfoJson(object.getString("meminfojson")));
            List<CentralRelation> relations = centralRelationMap.computeIfAbsent(schemeId, e -> new ArrayList<>(10));
            relations.add(relation);
        }
        return centralRelationMap;
    }


    /**
     * 保存归口关系
     */
    public void saveCentralRelationRecord(List<CentralRelationRecord> records) {
        // A null or empty list is a no-op and no save is issued.
        if (CollectionUtils.isEmpty(records)) {
            return;
        }
        List<DynamicObject> objects = new ArrayList<>(records.size());
        for (CentralRelationRecord record : records) {
            // Each record is copied field by field into a fresh object, and the member-condition
            // map is written back as JSON into meminfojson.
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_centralrelation");
            object.set("scheme", record.getSchemeId());
            object.set("entity", record.getEntityId());
            object.set("status", record.isStatus());
            object.set("enabledate", record.getEnableDate());
            object.set("disabledate", record.getDisableDate());
            object.set("entryseq", record.getSeq());
            object.set("modifier", record.getModifier());
            object.set("modifydate", record.getModifyDate());
            object.set("meminfojson", record.getCentralDimMemberInfoJson());
            objects.add(object);
        }
        // All objects go to the database in one save call.
        SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
    }

    /**
     * 删除指定被归口方案的引用关系
     *
     * @param centralSchemeIds 被归口方案id
     */
    public void delCentralRelationRelationMemberQuote(List<Long> centralSchemeIds) {
        // A null or empty id list is a no-op, so the remote service is not called.
        if (CollectionUtils.isEmpty(centralSchemeIds)) {
            return;
        }
        // Removes every quote of resource type CentralRelScheme owned by these scheme ids.
        DispatchServiceHelper.invokeBizService("epm", "eb",
                "MemberQuoteService", "delete",
                new Object[]{MemberQuoteResourceEnum.CentralRelScheme.getType(), centralSchemeIds});
    }

    /**
     * 保存归口引用关系
     */
    public void addCentralRelationRecordQuote(Long modelId, Long bizModelId, List<CentralRelationRecord> records) {
        // A null or empty list returns before the model cache is touched.
        if (CollectionUtils.isEmpty(records)) {
            return;
        }
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        List<MemberQuoteDao> quotes = new LinkedList<>();
        for (CentralRelationRecord record : records) {
            Long entityId = record.getEntityId();
            // The "Entity" dimension is looked up once per record. If the model has none, no
            // entity quote is added, but the member-condition quotes below are still collected.
            Dimension entity = orCreate.getDimension("Entity");
            if (entity != null) {
                // Records the record's entity member as used by this scheme, keyed by the entity
                // dimension id.
                quotes.add(new MemberQuoteDao(modelId, bizModelId,
                        entity.getId(), entityId, MemberQuoteResourceEnum.CentralRelScheme, record.getSchemeId()));
            }
            Map<String, MemberCondition> centralDimMemberInfo = record.getCentralDimMemberInfo();
            // A record without member conditions contributes only its entity quote.
            if (centralDimMemberInfo == null || centralDimMemberInfo.size() <= 0) {
                continue;
            }
            for (Map.Entry<String, MemberCondition> entry : centralDimMemberInfo.entrySet()) {
                String dimNumber = entry.getKey();
                MemberCondition condition = entry.getValue();
                // The member is resolved by dimension number, view id and member number.
                // Conditions that resolve to no member are skipped without error.
                Member member = orCreate.getMember(dimNumber,
                        IDUtils.toLong(condition.getViewId()), condition.getNumber());
                if (member != null) {
                    quotes.add(new MemberQuoteDao(modelId, bizModelId,
                            member.getDimension().getId(), member.getId(), MemberQuoteResourceEnum.CentralRelScheme, record.getSchemeId()));
                }
            }
        }
        // The remote save runs only when at least one quote was collected.
        if (quotes.size() > 0) {
            DispatchServiceHelper.invokeBizService("epm", "eb",
                    "MemberQuoteService", "save", new Object[]{quotes});
        }
    }

    /**
     * 删除所有的归口关系
     *
     * @param centralSchemeIds 归口方案ids
     */
    public void delCentralRelation(Set<Long> centralSchemeIds) {
        // Deletes every relation row of the given schemes, whatever its status or date window.
        DeleteServiceHelper.delete("eb_centralrelation",
                new QFilter("scheme", "in", centralSchemeIds).toArray());
    }

    /**
     * 获取一组归口方案的“法人”业务实体
     *
     * @param modelId   模型id
     * @param schemeIds 归口方案ids
     * @return k为方案id,v为有效的法人成员
     */
    public Map<Long, Set<Member>> getCentralRelationEntities(Long modelId, Set<Long> schemeIds) {
        // An empty scheme set or empty model id gives an empty map with no query.
        if (CollectionUtils.isEmpty(schemeIds) || IDUtils.isEmptyLong(modelId)) {
            return new HashMap<>(0);
        }
        log.info("CentralRelationService#getCentralRelationEntities: modelId:{};schemeIds:{}"
                , modelId, SerializationUtils.toJsonString(schemeIds));
        // Only the status filter runs in the database, and no sort order is requested, so member
        // order within a scheme follows the returned row order.
        QFilter qFilter = new QFilter("scheme", "in", schemeIds);
        qFilter.and("status", "=", "1");
        DynamicObjectCollection query = QueryServiceHelper.query("eb_centralrelation",
                "scheme,entity,enabledate,disabledate", qFilter.toArray());
        if (CollectionUtils.isEmpty(query)) {
            return new HashMap<>(0);
        }

        Map<Long, Set<Member>> centralRelationEntities = new HashMap<>(query.size());
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        Date now = TimeServiceHelper.now();
        for (DynamicObject object : query) {
            Date enableDate = object.getDate("enabledate");
            Date disableDate = object.getDate("disabledate");
            // Same inclusive enable/disable window as getCentralRelations; a null enable date
            // keeps the row.
            if (enableDate != null && (now.compareTo(enableDate) < 0
                    || (disableDate != null && now.compareTo(disableDate) > 0))) {
                continue;
            }
            // Entity ids missing from the model cache are dropped, so a scheme whose entities all
            // fail to resolve has no key in the result.
            Member member = orCreate.getMember("Entity", object.getLong("entity"));
            if (member != null) {
                Long schemeId = object.getLong("scheme");
                // LinkedHashSet keeps members in the order their rows were read and drops repeats.
                Set<Member> members = centralRelationEntities.computeIfAbsent(schemeId, e -> new LinkedHashSet<>(16));
                members.add(member);
            }
        }

        // Builds the log text as "schemeId:num1,num2,;" per scheme. For example, scheme 7 with E01
        // and E02 logs "7:E01,E02,;".
        StringBuilder logInfo = new StringBuilder();
        for (Map.Entry<Long, Set<Member>> entry : centralRelationEntities.entrySet()) {
            Long schemeId = entry.getKey();
            Set<Member> members = entry.getValue();
            logInfo.append(schemeId).append(":");
            for (Member member : members) {
                logInfo.append(member.getNumber()).append(",");
            }
            logInfo.append(";");
        }
        log.info("CentralRelationService#getCentralRelationEntities: return:{}", logInfo.toString());

        return centralRelationEntities;
    }

    /**
     * 获取归口方案中有效归口关系的维度成员,k为维度，v为归口管理的成员
     *
     * @param modelId   模型id
     * @param schemeIds 归口方案ids
     */
    public List<Map<String, Member>> getCentralRelDimMemberInfo(Long modelId, Set<Long> schemeIds) {
        // Empty model id or scheme set gives an empty list with no query.
        if (IDUtils.isEmptyLong(modelId) || CollectionUtils.isEmpty(schemeIds)) {
            return new ArrayList<>(0);
        }
        log.info("CentralRelationService#getCentralRelDimMemberInfo: modelId:{};schemeIds:{}"
                , modelId, SerializationUtils.toJsonString(schemeIds));
        // Reuses getCentralRelations, so only status-"1" rows inside their date window are used.
        Map<Long, List<CentralRelation>> centralRelations = getCentralRelations(schemeIds);
        if (centralRelations == null || centralRelations.size() == 0) {
            return new ArrayList<>(0);
        }
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        // The result has one map per relation row, not per scheme, and the scheme id is not
        // carried into it.
        List<Map<String, Member>> centralRelDimMemberInfo = new ArrayList<>(10);
        for (Map.Entry<Long, List<CentralRelation>> entry : centralRelations.entrySet()) {
            List<CentralRelation> relations = entry.getValue();
            for (CentralRelation relation : relations) {
                Map<String, Member> relDimMemberInfo = new HashMap<>(10);
                // The map is added before it is filled, so a relation with no member info still
                // appears with just its Entity entry.
                centralRelDimMemberInfo.add(relDimMemberInfo);
                // The Entity value may be null when the entity is not in the cache; the logging
                // loop below writes such a value as null.
                relDimMemberInfo.put("Entity", orCreate.getMember("Entity", relation.getEntityId()));
                Map<String, MemberCondition> centralDimMemberInfo = relation.getCentralDimMemberInfo();
                if (centralDimMemberInfo == null || centralDimMemberInfo.size() == 0) {
                    continue;
                }
                for (Map.Entry<String, MemberCondition> memberInfo : centralDimMemberInfo.entrySet()) {
                    String dimNumber = memberInfo.getKey();
                    MemberCondition condition = memberInfo.getValue();
                    Member member = orCreate.getMember(dimNumber,
                            IDUtils.toLong(condition.getViewId()), condition.getNumber());
                    // Conditions that resolve to no member are left out, so a map can lack a
                    // dimension that is named in meminfojson.
                    if (member != null) {
                        relDimMemberInfo.put(dimNumber, member);
                    }
                }
            }
        }

        // Logs each map as "dim-number," pairs closed by ";", for example "Entity-E01,Dept-D02,;".
        StringBuilder logInfo = new StringBuilder();
        for (Map<String, Member> dimMemberInfo : centralRelDimMemberInfo) {
            for (Map.Entry<String, Member> entry : dimMemberInfo.entrySet()) {
                String dimNum = entry.getKey();
                Member mem = entry.getValue();
                logInfo.append(dimNum).append("-").append(mem == null ? null : mem.getNumber()).append(",");
            }
            logInfo.append(";");
        }
        log.info("CentralRelationService#getCentralRelDimMemberInfo: return:{}", logInfo);

        return centralRelDimMemberInfo;
    }

    /*
     * 获取orgEntity-schema映射
     * @param schemeIds 方案
     */
    public Map<Long, Set<Long>> getCentralOrgSchemaMap(Set<Long> schemeIds) {
        // Inverts the valid relations into entity id → set of scheme ids.
        Map<Long, Set<Long>> centralOrgSchemaMap = new HashMap<>(16);

        // Only relations passing the status and date filters of getCentralRelations are counted.
        Map<Long, List<CentralRelation>> centralRelations = getCentralRelations(schemeIds);
        for (Map.Entry<Long, List<CentralRelation>> entry : centralRelations.entrySet()) {
            Long schemaId = entry.getKey();
            List<CentralRelation> relations = entry.getValue();
            if (CollectionUtils.isEmpty(relations)) {
                continue;
            }

            for (CentralRelation relation : relations) {
                Long entityId = relation.getEntityId();

                // An entity that appears in several schemes gathers all their ids in one set.
                Set<Long> schemaIds = centralOrgSchemaMap.computeIfAbsent(entityId, v -> new HashSet<>(16));
                schemaIds.add(schemaId);
            }
        }

        log.info("CentralRelationService#getCentralOrgSchemaMap: return:{}", SerializationUtils.toJsonString(centralOrgSchemaMap));
        return centralOrgSchemaMap;
    }

    public Map<String, Set<String>> getPermMemNums(Set<String> dimNums, Long modeId, Long bizModelId) {
        // A null or empty set gives an empty map.
        if (CollectionUtils.isEmpty(dimNums)) {
            return new HashMap<>(0);
        }
        Map<String, Set<String>> permMemberNums = new HashMap<>(dimNums.size());
        for (String dimNumber : dimNums) {
            // One permission lookup per dimension number, asking for READ rights; each dimension
            // maps to the helper's result as returned.
            Set<String> numbers = DimMembPermHelper.getPermMembNumbers(dimNumber, modeId, bizModelId, DimMembPermType.READ, true);
            permMemberNums.put(dimNumber, numbers);
        }
        return permMemberNums;
    }


    /**
     * @param rangeObj      归口管理范围
     * @param rootDisable   根节点是否禁用
     * @param needBuildRelScheme 是否需要构建归口关系方案节点
     */
    public TreeNode buildTreeNode(DynamicObject rangeObj,
                                  boolean rootDisable,
                                  boolean needBuildRelScheme,
                                  boolean verifyPermission) {
        // Builds the root node for the range and fills it with permitted entity members; with
        // needBuildRelScheme only members that own a scheme are shown, each with its schemes as
        // leaves.
        TreeNode treeNode = new TreeNode(); //归口管理范围节点
        long id = rangeObj.getLong("id");
        long modelId = rangeObj.getLong("model.id");
        String bizModelNumber = rangeObj.getString("bizmodel.number");
        String bizModelName = rangeObj.getString("bizmodel.name");
        // For a BG model the root shows a fixed "root" number and a localized label, while
        // bizModelId is still read from the range below.
        if (ModelUtil.isBGModel(modelId)) {
            bizModelNumber = "root";
            bizModelName = ResManager.loadKDString("归口管理范围", "", "epm-eb-formplugin");
        }

        // 预先查询出所有的归口关系方案
        Map<Long, Set<DynamicObject>> relSchemeByRangeId = queryRelSchemeByRangeId(id);

        // The root id is rangeId + "_1", while member nodes use rangeId + "_" + memberId;
        // doBuildRangeTreeNode builds parent ids the same way to find existing nodes.
        treeNode.setId(id + "_1");
        treeNode.setDisabled(rootDisable);
        long bizModelId = rangeObj.getLong("bizmodel.id");
        treeNode.setText(bizModelNumber + "    " + bizModelName);
        treeNode.setLongNumber(bizModelNumber);
        Map<String, String> data = new HashMap<>(1);
        data.put("name", bizModelName);
        data.put("number", bizModelNumber);
        data.put("rangeId", String.valueOf(id));
        // leafCounts starts at "0" and is raised by sumLeafNodeCounts for every scheme leaf added
        // under any member.
        data.put("leafCounts", "0");
        treeNode.setData(data);
        DynamicObjectCollection entryentity = rangeObj.getDynamicObjectCollection("entryentity");
        // Requires at least one dimension entry row; the first row's view is the one used to
        // resolve entity members.
        DynamicObject entityDimensionObj = entryentity.get(0);
        long entityView = entityDimensionObj.getLong("dimensionview.id");
        DynamicObjectCollection entityrange = rangeObj.getDynamicObjectCollection("entityrange");
        // The entity range holds base-data rows, and each row's "fbasedataid" object is the entity
        // used here.
        List<DynamicObject> entityList = entityrange.stream().map(dynamicObject -> dynamicObject
                .getDynamicObject("fbasedataid")).collect(Collectors.toList());
        // 校验当前用户是否有对应法人成员的读权限
        if (verifyPermission) {
            Set<Long> readPermMembIds = DimMembPermHelper.getReadPermMembIds(
                    SysDimensionEnum.Entity.getNumber(), modelId, bizModelId, true);
            // A null permission set leaves the list unfiltered; otherwise entities without read
            // rights are removed before member lookup.
            if (readPermMembIds != null) {
                entityList.removeIf(dynamicObject -> !readPermMembIds.contains(dynamicObject.getLong("id")));
            }
        }
        List<String> memberNumbers = entityList.stream().map(dynamicObject -> dynamicObject
                .getString("number")).collect(Collectors.toList());
        // 获取模型缓存上下文
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Member> members = modelCacheHelper.getMembers(SysDimensionEnum.Entity.getNumber(), entityView, memberNumbers);
        // Sorts by level ascending and then seq, so ancestors are placed before their descendants,
        // which the parent lookup in doBuildRangeTreeNode needs. Example: (level 3, seq 5), (level
        // 2, seq 9), (level 3, seq 1) becomes (2,9), (3,1), (3,5).
        List<Member> collect = members.stream().sorted((o1, o2) -> {
            if (o1.getLevel() == o2.getLevel()) {
                return o1.getSeq() - o2.getSeq();
            }

            return o1.getLevel() - o2.getLevel();
        }).collect(Collectors.toList());

        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
        for (Member member : collect) {
            // With needBuildRelScheme, members without a scheme are left out entirely, so their
            // descendants attach to a higher shown ancestor or to the root.
            if (needBuildRelScheme && !relSchemeByRangeId.containsKey(member.getId())) {
                continue;
            }
            // The member is passed both as the node to place and as the starting point of the
            // ancestor search.
            doBuildRangeTreeNode(member, member, collect, id, dimension, treeNode, needBuildRelScheme, relSchemeByRangeId);
        }
        return treeNode;
    }

    /**
     * Places sourceMember by climbing from pMember through the full entity dimension until an
     * ancestor's node exists in the tree. It attaches under the root when the tree is still empty,
     * when the climb leaves the dimension, or when it climbs above the shallowest range level.
     */
    private void doBuildRangeTreeNode(Member sourceMember, Member pMember,
                                      List<Member> members, long id, Dimension dimension, TreeNode treeNode,
                                      boolean needBuildRelScheme, Map<Long, Set<DynamicObject>> relSchemeByRangeId) {
        String number = sourceMember.getNumber();
        String name = sourceMember.getName();
        // members is sorted, so get(0) has the smallest level. A pMember above that level means no
        // shown member can be its ancestor. Example: top level 2, climbing from a level-3 member
        // reaches a level-1 ancestor, and 2 > 1 sends the node to the root.
        if (members.get(0).getLevel() > pMember.getLevel()) {
            TreeNode childNode = new TreeNode();
            childNode.setId(id + "_" + sourceMember.getId());
            Map<String, String> data = new HashMap<>(3);
            data.put("name", name);
            data.put("number", number);
            data.put("rangeId", String.valueOf(id));
            childNode.setData(data);
            childNode.setParentid(treeNode.getId());
            childNode.setText(number + "    " + name);
            childNode.setLongNumber(number);
            if (needBuildRelScheme) {
                Set<DynamicObject> dynamicObjects = relSchemeByRangeId.get(sourceMember.getId());
                if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                    addSchemeTreeNode(sourceMember.getId(), childNode, dynamicObjects);
                    // The root passed through every call receives the scheme count, so leafCounts
                    // totals the schemes across the whole tree.
                    sumLeafNodeCounts(treeNode, dynamicObjects.size());
                }
            }
            treeNode.addChild(childNode);
        } else {
            Long parentId = pMember.getId();
            // No children yet means nothing can serve as parent, so the member goes straight under
            // the root.
            List<TreeNode> children = treeNode.getChildren();
            if (CollectionUtils.isNotEmpty(children)) {
                // Looks up the node built for pMember using the same rangeId + "_" + memberId id
                // format.
                TreeNode parentNode = treeNode.getTreeNode(id + "_" + parentId);
                if (parentNode != null) {
                    TreeNode childNode = new TreeNode();
                    childNode.setId(id + "_" + sourceMember.getId());
                    Map<String, String> data = new HashMap<>(3);
                    data.put("name", name);
                    data.put("number", number);
                    data.put("rangeId", String.valueOf(id));
                    childNode.setData(data);
                    childNode.setParentid(parentNode.getId());
                    childNode.setText(number + "    " + name);
                    childNode.setLongNumber(number);
                    if (needBuildRelScheme) {
                        Set<DynamicObject> dynamicObjects = relSchemeByRangeId.get(sourceMember.getId());
                        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                            addSchemeTreeNode(sourceMember.getId(), childNode, dynamicObjects);
                            sumLeafNodeCounts(treeNode, dynamicObjects.size());
                        }
                    }
                    parentNode.addChild(childNode);
                } else {
                    // sourceMember在Entity维度成员中查父节点
                    Long memberParentId = pMember.getParentId();
                    // Steps one level up through the whole dimension, including members outside
                    // the range, until a shown ancestor is found.
                    Member dimensionMember = dimension.getMember(memberParentId);
                    if (dimensionMember != null) {
                        // 递归
                        doBuildRangeTreeNode(sourceMember, dimensionMember, members, id, dimension, treeNode, needBuildRelScheme, relSchemeByRangeId);
                    } else { // 直接为根节点的子节点
                        TreeNode childNode = new TreeNode();
                        childNode.setId(id + "_" + sourceMember.getId());
                        Map<String, String> data = new HashMap<>(3);
                        data.put("name", name);
                        data.put("number", number);
                        data.put("rangeId", String.valueOf(id));
                        childNode.setData(data);
                        childNode.setParentid(treeNode.getId());
                        childNode.setText(number + "    " + name);
                        childNode.setLongNumber(number);
                        if (needBuildRelScheme) {
                            Set<DynamicObject> dynamicObjects = relSchemeByRangeId.get(sourceMember.getId());
                            if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                                addSchemeTreeNode(sourceMember.getId(), childNode, dynamicObjects);
                                sumLeafNodeCounts(treeNode, dynamicObjects.size());
                            }
                        }
                        treeNode.addChild(childNode);

                    }
                }
            } else {
                // The root has no children yet, which happens for the first member placed.
                TreeNode childNode = new TreeNode();
                childNode.setId(id + "_" + sourceMember.getId());
                Map<String, String> data = new HashMap<>(3);
                data.put("name", name);
                data.put("number", number);
                data.put("rangeId", String.valueOf(id));
                childNode.setData(data);
                childNode.setParentid(treeNode.getId());
                childNode.setText(number + "    " + name);
                childNode.setLongNumber(number);
                if (needBuildRelScheme) {
                    Set<DynamicObject> dynamicObjects = relSchemeByRangeId.get(sourceMember.getId());
                    if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                        addSchemeTreeNode(sourceMember.getId(), childNode, dynamicObjects);
                        sumLeafNodeCounts(treeNode, dynamicObjects.size());
                    }
                }
                treeNode.addChild(childNode);
            }
        }
    }


    /**
     * Adds one leaf per scheme under the member node, with id entityId + "_" + schemeId and text
     * "number    name".
     */
    public void addSchemeTreeNode(long entityId, TreeNode childNode, Set<DynamicObject> dynamicObjects) {
        String parentId = childNode.getId();
        for (DynamicObject dynamicObject : dynamicObjects) {
            TreeNode node = new TreeNode();
            node.setId(entityId + "_" + dynamicObject.getLong("id"));
            String number = dynamicObject.getString("number");
            node.setLongNumber(number);
            node.setText(number + "    " + dynamicObject.getString("name"));
            node.setParentid(parentId);
            childNode.addChild(node);
        }
    }

    /**
     * 获取管理范围关联维度的视图
     */
    public Map<String, Long> getCentralRangeDimView(Long centralRangeId) {
        // Maps each dimension in the range's entry rows to its view id.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(centralRangeId, "eb_centralrelrange");
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        // LinkedHashMap keeps the entry-row order of the range.
        Map<String, Long> dimensionViewMap = new LinkedHashMap<>(entryEntity.size());
        for (DynamicObject object : entryEntity) {
            String dimensionNumber = object.getString("dimension.number");
            DynamicObject dimensionView = object.getDynamicObject("dimensionview");
            // A row with no view maps to 0.
            long viewId = 0L;
            if (dimensionView != null) {
                viewId = dimensionView.getLong("id");
            }
            dimensionViewMap.put(dimensionNumber, viewId);
        }
        return dimensionViewMap;
    }


    /**
     * 获取管理范围关联维度
     */
    public Set<String> getCentralRangeDim(Long centralRangeId) {
        // Returns the key view of the map built by getCentralRangeDimView, in entry-row order.
        return getCentralRangeDimView(centralRangeId).keySet();
    }

    /**
     * 查询范围下的所有方案
     */
    public Map<Long, Set<DynamicObject>> queryRelSchemeByRangeId(Long centralRangeId) {
        // Groups every scheme of the range by its entity id; each scheme row keeps id, entity,
        // name and number for tree leaves.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_centralrelscheme", "id,entity,name,number",
                new QFilter("centralrange", "=", centralRangeId).toArray());
        Map<Long, Set<DynamicObject>> entitySchemeMap = new HashMap(query.size());
        for (DynamicObject dynamicObject : query) {
            long entity = dynamicObject.getLong("entity");
            Set<DynamicObject> longs = entitySchemeMap.computeIfAbsent(entity, v -> new HashSet<>(16));
            longs.add(dynamicObject);
        }
        return entitySchemeMap;
    }

    /**
     * 校验是否存在关系方案
     */
    public boolean existRelScheme(Long relSchemeId) {
        // Looks the scheme up by primary key.
        return QueryServiceHelper.exists("eb_centralrelscheme", relSchemeId);
    }

    public Long getCentralRangeBizModelId(Long centralRangeId) {
        // Loads the whole range object only to read its business model id.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(centralRangeId, "eb_centralrelrange");
        return dynamicObject.getLong("bizmodel.id");
    }

    /**
     * Reads the root's "leafCounts" text, adds the count and writes it back; for example "3" plus
     * 2 becomes "5". The key must already exist, as set in buildTreeNode, or parsing fails.
     */
    private void sumLeafNodeCounts(TreeNode treeNode, int schemaCounts) {
        Map<String, String> rootData = (Map<String, String>) treeNode.getData();
        int leafCounts = Integer.parseInt(rootData.get("leafCounts")) + schemaCounts;
        rootData.put("leafCounts", String.valueOf(leafCounts));
    }

    /**
     * 查询方案下是否有归口关系数据
     */
    public boolean queryRelationByScheme(Set<Long> schemeIds) {
        // True if any relation row exists for the schemes, whatever its status or dates.
        return QueryServiceHelper.exists("eb_centralrelation", new QFilter("scheme", "in", schemeIds).toArray());
    }

    /**
     * 变更归口范围下关联生效状态的归口关系为禁用
     */
    public void updateCentralRelationStatus(long centralRangeId) {
        // Filters through the scheme reference, so every active relation of every scheme in the
        // range is reached.
        QFilter qFilter = new QFilter("scheme.centralrange", "=", centralRangeId);
        qFilter.and("status", "=", "1");
        DynamicObject[] query = BusinessDataServiceHelper.load("eb_centralrelation", "status", qFilter.toArray());
        // When no active row exists, no save is issued; otherwise all rows are set to status 0 and
        // saved in one call.
        if (query != null && query.length > 0) {
            for (DynamicObject object : query) {
                object.set("status", 0);
            }
            SaveServiceHelper.save(query);
        }
    }

    /**
     * True only when the range exists and its status is "1".
     */
    public boolean getCentralRangeStatus(Long centralRangeId) {
        QFilter qFilter = new QFilter("id", "=", centralRangeId);
        qFilter.and("status", "=", "1");
        return QueryServiceHelper.exists("eb_centralrelrange", qFilter.toArray());
    }

    /**
     * Builds the next "default_<entity number>_<n>" scheme number for the entity in this model.
     */
    public String getDefaultRelSchemeNumber(Long model, Long entity) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);
        // The entity must resolve in the model cache, since its number is read right away.
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),entity);
        // "_1" is the result when the entity has no default-style scheme yet.
        String defaultNumber = "default_"+member.getNumber() +"_1";
        // The like pattern matches the default prefix anywhere in the number, and the entity and
        // model filters keep the match to this entity's schemes.
        QFilter qFilter = new QFilter("entity", "=", entity)
                .and("centralrange.model","=",model).
                        and("number", "like", "%default_"+member.getNumber()+"%");
        DynamicObject[]  load = BusinessDataServiceHelper.load("eb_centralrelscheme","entity,number,centralrange.model",qFilter.toArray(),"number desc");
        // Every matched number is scanned, so the "number desc" sort order does not affect the
        // result.
        if (load.length > 0 ){
            // 获取顺序号
            int order = 1;
            // 遍历全部编码取最大序号（按字符串排序时 _9 排在 _10 之前）
            for (DynamicObject dynamicObject : load) {
                String number = dynamicObject.getString("number");
                // 寻找 "_"
                int index = number.lastIndexOf("_");
                // Takes the text after the last "_". A non-numeric suffix is ignored, so if every
                // suffix is non-numeric the order stays 1. Example: suffixes 1, 9 and 10 give max
                // 10, so the result is "default_E01_11".
                String substring = number.substring(index+1);
                boolean isNumber = StringUtils.isNumeric(substring);
                // 为number
                if (isNumber) {
                    order = Math.max(order, Integer.parseInt(substring)+1);
                }
            }
            defaultNumber =  "default_"+member.getNumber() +"_"+order;
            return defaultNumber;
        } else {
            return defaultNumber;
        }
    }

    public Map<Long,String> getCentralSchemeNames(Set<Long> schemeIds){
        // Maps each found scheme id to its name; ids with no scheme are simply absent.
        QFilter qFilter = new QFilter("id", "in", schemeIds);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_centralrelscheme", "id,name", qFilter.toArray());
        // No rows give an empty mutable map.
        if(CollectionUtils.isNotEmpty( query)) {
            Map<Long, String> namesMap = new HashMap<>(query.size());
            for (DynamicObject object : query) {
                namesMap.put(object.getLong("id"),object.getString("name"));
            }
            return namesMap;
        }
        return new HashMap<>(0);
    }
}
