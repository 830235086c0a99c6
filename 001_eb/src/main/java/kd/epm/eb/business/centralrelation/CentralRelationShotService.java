/*
 * Keeps snapshots of central relation data and links sub-approve bills to them. On save, the
 * current relations of the given schemes are grouped by scheme id. The integer hashCode of that
 * map is the first key tried. If a key already holds different content, the next keys are probed
 * until an empty key or an identical snapshot turns up. Then either new snapshot rows plus mapping
 * rows are written, or only mapping rows. Readers go from a bill id to its mapping row's key,
 * rebuild the scheme-to-relations map from the snapshot rows, and turn the relations of the bill's
 * central org into dimension member filters.
 */
package kd.epm.eb.business.centralrelation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.centralrelation.CentralRelation;
import kd.epm.eb.common.centralrelation.CentralRelationRecord;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.lang.StringUtils;

public class CentralRelationShotService {


    private static final Log log = LogFactory.getLog(CentralRelationShotService.class);

    /**
     * Each call returns a new instance; the service holds no state of its own, so instances are
     * interchangeable.
     */
    public static CentralRelationShotService getInstance() {
        return new CentralRelationShotService();
    }

    /**
     * 保存集团关联关系快照, 并建立子审批单与快照的关联
     */
    public void saveCentralRelationShot(Set<Long> centralSchemeIds, Set<Long> subApproveBillIds) {
        // 根据所有方案,获取集团关联关系
        if (CollectionUtils.isEmpty(centralSchemeIds) || CollectionUtils.isEmpty(subApproveBillIds)) {
            // With no schemes or no bills there is nothing to link, so no relations are fetched
            // and no rows are written.
            return;
        }
        log.info("CentralRelationService#saveCentralRelationShot: centralSchemeIds:{};subApproveBillIds:{}", SerializationUtils.toJsonString(centralSchemeIds),
                SerializationUtils.toJsonString(subApproveBillIds));

        // Scheme id to that scheme's relation list; an empty map means none of the schemes has
        // relations, and then nothing is saved.
        Map<Long, List<CentralRelation>> centralRelationMap = CentralRelationService.getInstance().getCentralRelations(centralSchemeIds);
        // 如果为空,不保存
        if (centralRelationMap.isEmpty()) {
            return;
        }

        // The hashCode is only a starting key: different contents can share a hash, so the JSON
        // text is the real equality test below.
        int toSaveRelationShotHashCode = centralRelationMap.hashCode();
        // Serialized once and reused for every comparison in the probe loop.
        String toSaveRelationJson = SerializationUtils.toJsonString(centralRelationMap);

        // 获取快照信息
        Map<Long, List<CentralRelation>> centralRelationShot = getCentralRelationShotByHashCode(toSaveRelationShotHashCode);
        // No rows under this key means the key is free, so the content is stored under the
        // unchanged hash.
        if (centralRelationShot.isEmpty()) {
            // 快照不存在, 保存
            saveCentralRelationShotMappingAndInfo(subApproveBillIds, centralRelationMap, toSaveRelationShotHashCode);
        } else {
            // Rebuilt snapshot map serialized the same way, so the two JSON strings can be
            // compared directly.
            String relationShotInfoJson = SerializationUtils.toJsonString(centralRelationShot);
            // 快照存在,判断快照和当前集团关联关系是否相同
            if (StringUtils.equals(toSaveRelationJson, relationShotInfoJson)) {
                // 快照信息相同,保存关联关系
                saveCentralRelationMapping(subApproveBillIds, toSaveRelationShotHashCode);
            } else {
                //继续查询,直到为空或者相同
                while (!centralRelationShot.isEmpty() && !StringUtils.equals(toSaveRelationJson, relationShotInfoJson)) {
                    // Linear probing. Example: the hash is 1000 and key 1000 holds other content,
                    // so keys 1001, 1002 and on are tried. The loop stops at the first key that
                    // has no rows (a new snapshot goes there) or whose JSON matches (it is
                    // reused). At Integer.MAX_VALUE the increment wraps to Integer.MIN_VALUE.
                    toSaveRelationShotHashCode++;
                    centralRelationShot = getCentralRelationShotByHashCode(toSaveRelationShotHashCode);
                    relationShotInfoJson = SerializationUtils.toJsonString(centralRelationShot);
                }

                if (centralRelationShot.isEmpty()) {
                    saveCentralRelationShotMappingAndInfo(subApproveBillIds, centralRelationMap, toSaveRelationShotHashCode);
                } else {
                    // 找到相同快照, 只保存关联关系
                    saveCentralRelationMapping(subApproveBillIds, toSaveRelationShotHashCode);
                }

            }
        }
        // Logged after the mapping is written; the probed key itself is not logged.
        log.info("CentralRelationService#saveCentralRelationShot: toSaveRelationJson:{}", toSaveRelationJson);
    }

    /**
     * Returns one filter per snapshot relation whose entity is the bill's central org. Each filter
     * maps a dimension number to a one-element list holding its condition. The result is an empty
     * list when the bill row is missing or the bill has no snapshot.
     */
    public List<Map<String, List<MemberCondition>>> getCentralRelShotDimMemberInfo(Long subApproveBillId) {
        //获取 subApproveBillId 对应的 单据模型,以及 模型主体成员信息
        DynamicObject object = QueryServiceHelper.queryOne("eb_approvebill", "modelid," +
                        "centralorg.id",
                new QFilter("id", "=", subApproveBillId).toArray());
        if (object == null) {
            // Unknown bill id: no central org to match, so no filters.
            return new ArrayList<>(0);
        }
        // Goes through the bill's mapping row to the snapshot key, not to the live relations, so
        // later relation edits do not change this result.
        Map<Long, List<CentralRelation>> relationsMap = getCentralRelationShot(subApproveBillId);
        log.info("CentralRelationService#getCentralRelShotDimMemberInfo: relationsMap:{}", SerializationUtils.toJsonString(relationsMap));

        if (CollectionUtils.isEmpty(relationsMap)) {
            return new ArrayList<>(0);
        }

        Long centralOrgId = object.getLong("centralorg.id");
        List<Map<String, List<MemberCondition>>> filters = new ArrayList<>(0);
        for (Map.Entry<Long, List<CentralRelation>> relationEntry : relationsMap.entrySet()) {
            List<CentralRelation> relations = relationEntry.getValue();
            if (CollectionUtils.isEmpty(relations)) {
                continue;
            }

            for (CentralRelation relation : relations) {
                // Relations of other entities in the snapshot are skipped; only the bill's central
                // org counts.
                if (!IDUtils.equals(relation.getEntityId(), centralOrgId)) {
                    continue;
                }
                Map<String, MemberCondition> centralDimMemberInfo = relation.getCentralDimMemberInfo();
                if (centralDimMemberInfo == null || centralDimMemberInfo.size() == 0) {
                    // 集团关联关系无设置, 增加一个空filter
                    filters.add(new HashMap(0));
                    continue;
                }
                Map<String, List<MemberCondition>> condition = new HashMap<>(centralDimMemberInfo.size());
                for (Map.Entry<String, MemberCondition> entry : centralDimMemberInfo.entrySet()) {
                    // Each dimension holds exactly one condition, wrapped in an immutable
                    // single-element list to fit the list-valued filter shape.
                    condition.put(entry.getKey(), Collections.singletonList(entry.getValue()));
                }
                filters.add(condition);
            }
        }

        log.info("CentralRelationService#getCentralRelShotDimMemberInfo: return:{}", SerializationUtils.toJsonString(filters));
        return filters;
    }

    private Map<Long, List<CentralRelation>> getCentralRelationShot(Long subApproveBillId) {
        // Mapping row written by saveCentralRelationMapping; without one the bill has no snapshot
        // and an empty map is returned.
        DynamicObject mapping = QueryServiceHelper.queryOne("eb_centralshothashrel", "shothashcode", new QFilter("subapprovebill", "=", subApproveBillId).toArray());
        if (mapping == null) {
            return new HashMap<>(0);
        }
        return getCentralRelationShotByHashCode(mapping.getInt("shothashcode"));
    }

    private Map<Long, List<CentralRelation>> getCentralRelationShotByHashCode(int shotHashCode) {
        QFilter qFilter = new QFilter("shothashcode", "=", shotHashCode);
        // Ordered by scheme, then entryseq, so each scheme's list is rebuilt in its stored
        // sequence order.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_centralrelation_shot",
                "scheme,entity,meminfojson,entryseq", qFilter.toArray(), "scheme,entryseq");
        //scheme -> list
        if (CollectionUtils.isEmpty(query)) {
            // An empty result means no rows exist under this key; the probe loop in
            // saveCentralRelationShot treats that as a free key.
            return new HashMap<>();
        }
        Map<Long, List<CentralRelation>> relationsMap = new HashMap<>(query.size());
        for (DynamicObject object : query) {
            CentralRelation relation = new CentralRelation();
            Long scheme = object.getLong("scheme");
            relation.setSchemeId(scheme);
            relation.setEntityId(object.getLong("entity"));
            relation.setSeq(object.getInt("entryseq"));
            // dimension -> condition
            relation.setCentralDimMemberInfo(CentralRelationRecord.parseDimMemberInfoJson(object.getString("meminfojson")));
            // Rows are grouped back into the scheme id to list shape that was serialized at save
            // time.
            List<CentralRelation> relations = relationsMap.computeIfAbsent(scheme, e -> new ArrayList<>());
            relations.add(relation);
        }
        return relationsMap;
    }

    private void saveCentralRelationShotMappingAndInfo(Set<Long> subApproveBillIds, Map<Long, List<CentralRelation>> centralRelationMap, int shotHashCode) {
        // 无内容不保存
        if (centralRelationMap.isEmpty()) {
            return;
        }
        // Mapping rows are written first, then the snapshot rows under the same key.
        saveCentralRelationMapping(subApproveBillIds, shotHashCode);
        saveCentralRelationShot(centralRelationMap, shotHashCode);
    }


    /**
     * Writes one row per relation, all sharing shotHashCode. Schemes with empty lists are skipped,
     * and nothing is saved when no rows result.
     */
    private void saveCentralRelationShot(Map<Long, List<CentralRelation>> centralRelationMap, int shotHashCode) {
        List<DynamicObject> relations = new ArrayList<>(10);
        for (Map.Entry<Long, List<CentralRelation>> entry : centralRelationMap.entrySet()) {
            List<CentralRelation> centralRelations = entry.getValue();
            if (CollectionUtils.isEmpty(centralRelations)) {
                continue;
            }
            for (CentralRelation relation : centralRelations) {
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_centralrelation_shot");
                object.set("shothashcode", shotHashCode);
                object.set("scheme", relation.getSchemeId());
                object.set("entity", relation.getEntityId());
                object.set("entryseq", relation.getSeq());
                object.set("meminfojson", relation.getCentralDimMemberInfoJson());
                relations.add(object);
            }
        }
        if (relations.size() > 0) {
            SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 原本的关联关系数据作废，保存新的
     *
     * @param subApproveBillIds 子审批单id
     */
    private void saveCentralRelationMapping(Set<Long> subApproveBillIds, int shotHashCode) {
        if (CollectionUtils.isEmpty(subApproveBillIds)) {
            return;
        }
        // Earlier mapping rows of these bills are deleted first, so each bill keeps a single
        // mapping and queryOne in getCentralRelationShot reads the current key.
        DeleteServiceHelper.delete("eb_centralshothashrel", new QFilter("subapprovebill", "in", subApproveBillIds).toArray());
        List<DynamicObject> objects = new ArrayList<>(subApproveBillIds.size());
        // The current user is recorded as creator on every new mapping row.
        Long userId = UserUtils.getUserId();

        for (Long subApproveBillId : subApproveBillIds) {
            DynamicObject shotMapping = BusinessDataServiceHelper.newDynamicObject("eb_centralshothashrel");
            shotMapping.set("subapprovebill", subApproveBillId);
            shotMapping.set("shothashcode", shotHashCode);
            shotMapping.set("creater", userId);
            objects.add(shotMapping);
        }
        SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
    }

    /**
     * 获取子审批单涉及到的集团维度编码
     */
    public Set<String> getCentralRelDimInfo(Long subApproveBillId) {
        // Collects the dimension numbers that carry a non-empty condition list. Example: filters
        // [{A:[c1]}, {}] give {A}; the empty filters added for unset relations contribute nothing.
        List<Map<String, List<MemberCondition>>> centralRelShotDimMemberInfo = getCentralRelShotDimMemberInfo(subApproveBillId);
        Set<String> dimNumberSet = new HashSet<>(16);
        if (CollectionUtils.isEmpty(centralRelShotDimMemberInfo)) {
            return dimNumberSet;
        }
        for (Map<String, List<MemberCondition>> dimMap : centralRelShotDimMemberInfo) {
            for (Map.Entry<String, List<MemberCondition>> entry : dimMap.entrySet()) {
                if (CollectionUtils.isNotEmpty(entry.getValue())) {
                    dimNumberSet.add(entry.getKey());
                }
            }
        }

        return dimNumberSet;
    }

}
