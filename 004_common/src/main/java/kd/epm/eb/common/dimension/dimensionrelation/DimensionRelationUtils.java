/*
 * Loads dimension relation schemes and their member relation rows for a budget model, and turns
 * them into lookups used to check and derive related members. The main getRelationMemberMap builds
 * one query from permissions and member scope, reads the rows, and keeps those whose start and end
 * periods cover the requested period. It expands each stored id into leaf members, so the result
 * maps a dimension number to each leaf member and the members it shares rows with. The other
 * helpers read that map to intersect candidates, check a member combination or derive members
 * during restore. A second map from putDimRelationIntoRelationMap links each dimension to the
 * dimensions it shares a relation with, and feeds the loop and overlap checks.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimRelationScope;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 维度关系工具类
 * 根据维度关系获取维度关系成员对应信息：维度关系成员、维度关系链
 */
public class DimensionRelationUtils {
    public static Log log = LogFactory.getLog(DimensionRelationUtils.class);

    /**
     * 获取维度关系成员对应信息
     *
     * @param modelId 模型Id
     * @return dimMemMap 数据结构：维度编码-维度成员-维度成员关系
     */
    public static Map<String, Map<RelationMember, Set<RelationMember>>> getRelationMemberMap(Long modelId) {
        // Relation id 0 becomes an empty id list and business model 0 adds no business model
        // condition, so getRelationSchemes receives neither an id condition nor a business model
        // condition here.
        return getRelationMemberMap(modelId, 0L, 0L);
    }

    /**
     * Same lookup, but adds the enabled business-model-scope relations attached to bizModelId
     * through getRelationSchemes.
     */
    public static Map<String, Map<RelationMember, Set<RelationMember>>> getRelationMemberMap(Long modelId, Long bizModelId) {
        return getRelationMemberMap(modelId, 0L, bizModelId);
    }

    /**
     * 获取指定维度关系方案的维度关系成员对应信息
     *
     * @param modelId    模型
     * @param relationId 维度关系
     * @return dimMemMap 数据结构：维度编码-维度成员-维度成员关系
     */
    public static Map<String, Map<RelationMember, Set<RelationMember>>> getRelationMemberMap(Long modelId, Long relationId, Long bizModelId) {
        // Relation id 0 names no relation, so the result comes only from the business model scope
        // filter, or from every enabled relation of the model when no business model is given.
        List<Long> relationIds = IDUtils.isNull(relationId) ? new ArrayList<>(10) : Collections.singletonList(relationId);
        // Period 0 turns off the period check in relationMembersInPeriod. A null scope leaves
        // member ids limited only by permissions.
        return getRelationMemberMap(modelId, relationIds, bizModelId, 0L, null);
    }

    /**
     * 获取指定维度关系方案的维度关系成员对应信息
     *
     * @param modelId     模型
     * @param relationIds 维度关系
     * @return dimMemMap 数据结构：维度编码-维度成员-维度成员关系
     */
    public static Map<String, Map<RelationMember, Set<RelationMember>>> getRelationMemberMap(Long modelId,
                                                                                             List<Long> relationIds,
                                                                                             Long bizModelId, Long periodId, Map<String, Set<Long>> dimMemberScope) {
        // Schemes are loaded with their entry rows. DimRelation builds its dimension map from
        // these rows, and that map's keys are later used as column names of the member relation
        // rows.
        DynamicObject[] schemeDimMembers = getRelationSchemes(modelId, bizModelId, relationIds);
        // Permission filtering is requested here. The main builder drops it when the current user
        // has root permission on the model.
        return getRelationMemberMap(modelId, schemeDimMembers, periodId, true, dimMemberScope);
    }

    /**
     * Same matching as getMulRelationDim2Mems, for callers that hold one member number per filter
     * dimension. An empty or null filter gives an empty list here, whereas the multi-member form
     * returns all target members.
     */
    public static List<RelationMember> getRelationDim2Mems(String targetDim, Map<String, String> singleFilterDimMap,
                                                           Map<String, Map<RelationMember, Set<RelationMember>>> dimRelationMap) {
        List<RelationMember> result = new ArrayList<>(16);
        if (singleFilterDimMap == null || singleFilterDimMap.size() == 0) {
            return result;
        }
        // Each single member becomes a one-element list so the multi-member matcher can be reused.
        // LinkedHashMap keeps the caller's dimension order.
        Map<String, List<String>> mulFilterDimMap = new LinkedHashMap<>(singleFilterDimMap.size());
        for (Map.Entry<String, String> singleFilterDim : singleFilterDimMap.entrySet()) {
            mulFilterDimMap.put(singleFilterDim.getKey(), Collections.singletonList(singleFilterDim.getValue()));
        }
        return getMulRelationDim2Mems(targetDim, mulFilterDimMap, dimRelationMap);
    }

    /**
     * 获取关联实体的多维度成员对应关系：根据维度关系、特定单成员获取关联的其他维度成员信息
     *
     * @param targetDim
     * @param filterDimMap   筛选维度(对应)成员，Key：维度编码，Value：成员编码
     * @param dimRelationMap 维度关系成员映射关系，
     * @return
     */
    public static List<RelationMember> getMulRelationDim2Mems(String targetDim, Map<String, List<String>> filterDimMap,
                                                              Map<String, Map<RelationMember, Set<RelationMember>>> dimRelationMap) {
        List<RelationMember> result = new ArrayList<>(16);
        if (dimRelationMap == null || dimRelationMap.size() == 0) {
            return result;
        }
        // 同一维度与其他某一个维度间的成员映射关系
        Map<RelationMember, Set<RelationMember>> memberMap = dimRelationMap.get(targetDim);
        // A target dimension that appears in no loaded relation yields an empty list, even when
        // filters are given.
        if (memberMap == null || memberMap.size() == 0 || dimRelationMap.size() == 0) {
            return result;
        }
        // 目标维度无筛选条件，返回目标维度的全部关系成员
        if (filterDimMap == null || filterDimMap.size() == 0) {
            // With no filter, every key of the target dimension's map is returned, in the map's
            // iteration order.
            result = new ArrayList<>(memberMap.keySet());
            return result;
        }
        // Stays null until the first filter dimension that has relation data. Filter dimensions
        // missing from dimRelationMap are skipped, so they do not narrow the result.
        Set<RelationMember> matchRelationDimSet = null;
        // 遍历过滤条件，确保匹配关系链（映射关系）中同时包含多个维度对应的多个成员
        for (Map.Entry<String, List<String>> dimMap : filterDimMap.entrySet()) {
            // 维度1成员 - 直接关联的维度成员
            memberMap = dimRelationMap.get(dimMap.getKey());
            if (memberMap == null || memberMap.size() == 0) {
                continue;
            }
            Set<RelationMember> dimMatchSet = new HashSet<>(16);
            // Example: target Account, filter Entity=[E1] and Product=[P1]. If E1 relates to A1
            // and A2, and P1 relates to A2 and A3, the first pass gives {A1,A2} and the second
            // keeps {A2}.
            for (Map.Entry<RelationMember, Set<RelationMember>> entry : memberMap.entrySet()) {
                String curMemNum = entry.getKey().getMemberNumber();
                // A filter value may hold several member numbers. Any of them adds to this
                // dimension's candidates, so members within one dimension are combined by union,
                // and dimensions by intersection.
                if (!dimMap.getValue().contains(curMemNum)) {
                    continue;
                }
                Set<RelationMember> dimMemberSet = entry.getValue();
                if (dimMemberSet == null || dimMemberSet.size() == 0) {
                    continue;
                }
                for (RelationMember dimMember2 : dimMemberSet) {
                    // Only related members of the target dimension count. Members of other
                    // dimensions in the same set are ignored.
                    if (targetDim.equals(dimMember2.getDimensionNumber())) {
                        dimMatchSet.add(dimMember2);
                    }
                }
            }
            if (matchRelationDimSet == null) {//初始化交集
                matchRelationDimSet = dimMatchSet;
            } else {//取交集
                matchRelationDimSet.retainAll(dimMatchSet);
            }
        }
        // Null here means no filter dimension had relation data, which gives an empty list rather
        // than all target members.
        if (matchRelationDimSet != null) {
            result.addAll(matchRelationDimSet);
        }
        return result;
    }

    /**
     *根据维度关系链获取特定维度的关联关系链
     * @param dimRelationSet 该特定维度的关联关系链
     * @param dim 特定维度
     * @param relationMap 维度关系链集合
     */
    public static void getDimRelationChain(Set<String> dimRelationSet, String dim, Map<String, List<String>> relationMap) {
        // Depth-first walk over the dimension adjacency map. The set is both the visited set and
        // the result, so each dimension is expanded at most once and cycles end.
        List<String> dimList = relationMap.get(dim);
        if (dimList == null || dimList.isEmpty()) {
            // A dimension with no neighbours is not added by its own call. It enters the set only
            // through its caller's addAll after the loop.
            return;
        }
        dimRelationSet.add(dim);
        for (String relationDim : dimList) {
            if (!dimRelationSet.contains(relationDim)) {
                getDimRelationChain(dimRelationSet, relationDim, relationMap);
            }
        }
        // Example: with A→[B], B→[A,C] and C→[B], starting from A gives {A,B,C}. A is not
        // revisited because it was added before recursing.
        dimRelationSet.addAll(dimList);
    }

    /***
     * 获取关联实体(多个)的维度信息：存在多个维度关系时
     *
     * @param memRelationMap
     * @return
     */
    public static Map<String, Set<String>> getDimMap(Map<String, Map<RelationMember, Set<RelationMember>>> memRelationMap) {
        // For each dimension, collects the distinct dimension numbers found among all its members'
        // related members, that is, the dimensions it is linked to in the loaded rows.
        Map<String, Set<String>> result = new HashMap<>(16);
        for (Map.Entry<String, Map<RelationMember, Set<RelationMember>>> kvEntry : memRelationMap.entrySet()) {
            Set<String> dims = kvEntry.getValue().values().stream().flatMap(Collection::stream)
                    .map(RelationMember::getDimensionNumber).collect(Collectors.toSet());
            result.put(kvEntry.getKey(), dims);
        }
        return result;
    }


    /**
     * 数据还原的时候，根据维度成员关系，获取关联维度的成员
     *
     * @param modelCache
     * @param dim
     * @param dimMemberMap
     * @param relationMap
     * @param dimMemRelationMap
     * @return
     */
    public static List<String> getDimRelationMems(IModelCacheHelper modelCache, String dim, Map<String, String> dimMemberMap,
                                                  Map<String, List<String>> relationMap,
                                                  Map<String, Map<RelationMember, Set<RelationMember>>> dimMemRelationMap) {
        List<String> result = new ArrayList<>(16);
        // An empty list is returned when dim is in no relation, or when it has no loaded relation
        // rows.
        if (!relationMap.containsKey(dim)) {
            return result;
        }
        Map<RelationMember, Set<RelationMember>> relationMemberSetMap = dimMemRelationMap.get(dim);
        if (relationMemberSetMap == null) {
            return result;
        }
        // Only related dimensions that also appear in dimMemberMap constrain the result. Other
        // related dimensions are ignored.
        List<String> list = DimensionRelationUtils.getRelationDimListByDimInDimNumberList(dim, dimMemberMap.keySet(), relationMap);
        if (list.size() > 0) {
            List<String> retainMembers = null;
            // Example: Entity leaf E1 relates to Account A1 and A2, and Product leaf P1 relates to
            // A2. Asking for Account with Entity=E1 and Product=P1 gives [A2]. Members missing
            // from the cache are skipped.
            for (String dimNumber : list) {
                Member member = modelCache.getMember(dimNumber, dimMemberMap.get(dimNumber));
                if (member == null) {
                    continue;
                }
                //非明细成员取全部关系成员参与交集
                List<String> members = new ArrayList<>(10);
                if (!member.isLeaf()) {
                    members = relationMemberSetMap.entrySet().stream().map(kv -> kv.getKey().getMemberNumber()).collect(Collectors.toList());
                } else {
                    // For a leaf, its related members of dim are read from the related dimension's
                    // own map. If the leaf has no entry there, members stays empty, and the
                    // intersection becomes empty.
                    Map<RelationMember, Set<RelationMember>> relationMemberSetMap1 = dimMemRelationMap.get(dimNumber);
                    if (relationMemberSetMap1 != null) {
                        for (Map.Entry<RelationMember, Set<RelationMember>> entry : relationMemberSetMap1.entrySet()) {
                            if (StringUtils.equals(entry.getKey().getMemberNumber(), member.getNumber())) {
                                members = entry.getValue().stream().filter(e -> StringUtils.equals(e.getDimensionNumber(), dim)).map(RelationMember::getMemberNumber).collect(Collectors.toList());
                            }
                        }
                    }
                }

                if (retainMembers == null) {//初始化交集
                    retainMembers = members;
                } else {//取交集
                    retainMembers.retainAll(members);
                }
            }
            result = retainMembers;
        } else {
            // Reached when none of dim's related dimensions is present in dimMemberMap. Every
            // member of dim that has relation data is then returned.
            if (relationMap.containsKey(dim)) {//有维度关系，全部成员都有传导
                result = relationMemberSetMap.keySet().stream().map(RelationMember::getMemberNumber).collect(Collectors.toList());
            }
        }

        return result;
    }

    /**
     * 根据成员获取关联的维度的成员(多个)
     *
     * @param modelCache
     * @param dimNum
     * @param memNum
     * @param relationDims
     * @param memRelationMap
     * @return 返回的关联的维度维度成员map
     */
    public static Map<String, Set<String>> getRelationMemberSetMap(IModelCacheHelper modelCache, String dimNum, String memNum,
                                                                   List<String> relationDims,
                                                                   Map<String, Map<RelationMember, Set<RelationMember>>> memRelationMap) {
        Map<String, Set<String>> result = new HashMap<>(16);
        Map<RelationMember, Set<RelationMember>> relationMemberSetMap = memRelationMap.get(dimNum);
        // Nothing is returned when the source dimension has no loaded relation rows or the member
        // is not in the model cache.
        if (relationMemberSetMap == null || relationMemberSetMap.isEmpty()) {
            return result;
        }
        Member member = modelCache.getMember(dimNum, memNum);
        if (member == null) {
            return result;
        }
        // Example: source Entity leaf E1 related to A1, A2 and P1, with relationDims [Account,
        // Product], gives {Account=[A1,A2], Product=[P1]}. A dimension with no related member is
        // absent from the result.
        if (relationDims.size() > 0) {
            for (String dimNumber : relationDims) {
                // For a non-leaf source member, each requested dimension receives all members that
                // have relation data in that dimension, whatever the source member.
                if (!member.isLeaf()) {
                    //非明细成员直接取所有关联明细
                    Set<String> memberSet = result.getOrDefault(dimNumber, new HashSet<>(16));
                    Set<String> set = memRelationMap.get(dimNumber).keySet().stream().map(RelationMember::getMemberNumber).collect(Collectors.toSet());
                    memberSet.addAll(set);
                    result.put(dimNumber, memberSet);
                } else {    //明细成员查找关联成员，先查关联引用的成员
                    Set<String> memberSet = result.getOrDefault(dimNumber, new HashSet<>(16));
                    // Scans for the entry whose key number equals memNum. Only the first match is
                    // used, and the break ends the scan for this dimension.
                    for (Map.Entry<RelationMember, Set<RelationMember>> entry : relationMemberSetMap.entrySet()) {
                        if (StringUtils.equals(entry.getKey().getMemberNumber(), memNum)) {
                            Set<RelationMember> relationMemberSet = entry.getValue();
                            for (RelationMember relationMember : relationMemberSet) {
                                String memberNumber = relationMember.getMemberNumber();
                                if (StringUtils.equals(dimNumber, relationMember.getDimensionNumber())) {
                                    memberSet.add(memberNumber);
                                    result.put(dimNumber, memberSet);

                                }

                            }
                            break;
                        }

                    }
                }
            }

        }
        return result;
    }

    /***
     * 是否存在关系推导死循环
     * A->B->C-B
     * @param modelId
     * @param bizModelId
     * @param relationIds
     * @return
     */
    public static boolean isCircle(Long modelId, Long bizModelId, List<Long> relationIds) {
        // The adjacency map starts from the schemes found for bizModelId with no id list. Each
        // requested scheme is then tested against it and added after its check, so earlier schemes
        // in the list count for later ones.
        Map<String, List<String>> relationMap = DimensionRelationUtils.getRelationMap(modelId, bizModelId, new ArrayList<>());
        DynamicObject[] relationSchemes = DimensionRelationUtils.getRelationSchemes(modelId, relationIds);
        //构造所有关系
        for (DynamicObject relationScheme : relationSchemes) {
            DimRelation dimRelation = new DimRelation(modelId, relationScheme.getLong("id"),
                    relationScheme.getDynamicObjectCollection("entryentity"));
            Map<String, DimRelationEntry> dimMap = dimRelation.getDimMap();
            List<String> dimList = dimMap.values().stream().map(DimRelationEntry::getDimNumber).collect(Collectors.toList());
            for (String dim : dimList) {
                Set<String> dimRelationSet = new HashSet<>(16);
                // Collects every dimension reachable from dim through the relations added so far,
                // then drops dim itself.
                DimensionRelationUtils.getDimRelationChain(dimRelationSet, dim, relationMap);
                dimRelationSet.remove(dim);
                //存在打环嫌疑
                if (listRetain(new ArrayList<>(dimRelationSet), dimList)) {
                    return true;
                }
            }
            // The scheme joins the adjacency map only after its own check, so later schemes in the
            // list are tested against it.
            putDimRelationIntoRelationMap(dimRelation, relationMap);
        }
        return false;
    }

    /***
     * 特定维度且不含属性(全集)中，存在同一个维度中，既选择维度属性，又选择维度(含特定视图)
     *
     * @param modelId
     * @param bizModelId
     * @param relationIds
     * @return
     */
    public static boolean isDimPropertyNotSameType(Long modelId, Long bizModelId, List<Long> relationIds) {
        return isDimPropertyNotSameType(getRelationSchemeList(modelId, bizModelId, relationIds));
    }

    /***
     * 特定维度且不含属性(全集)中，存在同一个维度中，既选择维度属性，又选择维度(含特定视图)
     *
     * @return
     */
    public static boolean isDimPropertyNotSameType(List<DimRelation> list) {
        // With fewer than two relations the check is skipped and false is returned.
        if (list.size() <= 1) {
            return false;
        }
        Map<String, Set<String>> map = new HashMap<>(16);
        for (DimRelation dimRelation : list) {
            Map<String, DimRelationEntry> dimMap = dimRelation.getDimMap();
            for (DimRelationEntry entry : dimMap.values()) {
                // Entries are grouped by dimension id and view id. A group that collects both the
                // no-property flag and the property flag means the same dimension and view are
                // used once by member and once by property. Example: key 101_0 seen with property
                // 0 and later with property 7 returns true.
                String property = entry.getPropertyId() == 0 ? "0" : "1";
                String key = entry.getDimensionId() + "_" + entry.getViewId();
                Set<String> set = map.getOrDefault(key, new HashSet<>(16));
                set.add(property);
                if (set.size() > 1) {
                    return true;
                }
                map.put(key, set);
            }
        }

        return false;
    }

    /***
     * 获取关系列表
     *
     * @param modelId
     * @param bizModelId
     * @param relationIds
     * @return
     */
    public static List<DimRelation> getRelationSchemeList(Long modelId, Long bizModelId, List<Long> relationIds) {
        // Each loaded scheme is wrapped in a DimRelation built from its id and entry rows, in load
        // order.
        DynamicObject[] relationSchemes = getRelationSchemes(modelId, bizModelId, relationIds);
        return Arrays.stream(relationSchemes).map(e -> new DimRelation(modelId, e.getLong("id"),
                        e.getDynamicObjectCollection("entryentity")))
                .collect(Collectors.toList());
    }


    /***
     * 全集维度关系，是否存在同一个维度在多个关系中被选
     * @param modelId
     * @param bizModelId
     * @param relationIds
     * @return
     */
    public static boolean isDimRepeat(Long modelId, Long bizModelId, List<Long> relationIds) {
        return isDimRepeat(DimensionRelationUtils.getRelationSchemeList(modelId, bizModelId, relationIds));
    }

    /***
     * 全集维度关系，是否存在同一个维度在多个关系中被选
     * @return
     */
    public static boolean isDimRepeat(List<DimRelation> list) {
        if (list.size() <= 1) {
            return false;
        }
        // Compares each pair of relations once, because j starts after i, and stops at the first
        // pair that shares two or more dimensions.
        for (int i = 0; i < list.size(); i++) {
            DimRelation dimRelation1 = list.get(i);
            Map<String, DimRelationEntry> dimMap = dimRelation1.getDimMap();
            for (int j = i + 1; j < list.size(); j++) {
                DimRelation dimRelation2 = list.get(j);
                Map<String, DimRelationEntry> dimMap1 = dimRelation2.getDimMap();
                boolean retain = retain(dimMap, dimMap1);
                if (retain) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True when the lists share at least one element. A null list shares none. List.contains is
     * linear, so cost grows with the product of the sizes.
     */
    public static boolean listRetain(List<String> list1, List<String> list2) {
        if (list1 == null || list2 == null) {
            return false;
        }
        for (String str : list1) {
            if (list2.contains(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads one relation only if it is enabled. The fields selected are the entry rows with
     * dimension, view, property and sequence that DimRelation uses.
     */
    public static DynamicObject getRelationScheme(Long relationId) {
        String select = "id,affectrange,entryentity,entryentity.dimension,entryentity.dimview,entryentity.dimproperty,entryentity.seq";
        QFilter qFilter = new QFilter("id", "=", relationId).and(new QFilter("enable", "=", "1"));
        return BusinessDataServiceHelper.loadSingle("epm_dimensionrelation", select, qFilter.toArray());
    }


    /**
     * No id list is passed, so only the model, enabled and business model conditions shape the
     * result.
     */
    public static DynamicObject[] getRelationSchemes(Long modelId, Long bizModelId) {
        return getRelationSchemes(modelId, bizModelId, new ArrayList<>(10));
    }

    /**
     * Business model 0 adds no business model condition, so only the listed ids are matched.
     */
    public static DynamicObject[] getRelationSchemes(Long modelId, List<Long> relationIds) {
        return getRelationSchemes(modelId, 0L, relationIds);
    }

    public static DynamicObject[] getRelationSchemes(Long modelId, Long bizModelId, List<Long> relationIds) {
        // The model and enabled conditions apply to everything below.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("enable", "=", "1"));

        QFilter qFilter1 = null;
        if (relationIds != null && !relationIds.isEmpty()) {
            qFilter1 = new QFilter("id", "in", relationIds);
        }

        // The business model branch is joined to the id branch with OR. Example: ids [r1] and
        // business model b give r1 plus every enabled relation whose scope is business model and
        // which lists b.
        if (bizModelId != null && bizModelId != 0L) {
            QFilter qFilter2 = new QFilter("businessmodel.fbasedataid_id", "=", bizModelId)
                    .and(new QFilter("affectrange", "=", DimRelationScope.BIZMODEL.getIndex()));
            if (qFilter1 == null) {
                qFilter1 = qFilter2;
            } else {
                qFilter1.or(qFilter2);
            }
        }
        qFilter.and(qFilter1);

        String select = "id,affectrange,entryentity,entryentity.dimension,entryentity.dimview,entryentity.dimproperty,entryentity.seq";

        return BusinessDataServiceHelper.load("epm_dimensionrelation", select, qFilter.toArray());
    }

    /**
     * Unlike getRelationSchemes, takes no id list and returns only business-model-scope relations
     * that list bizModelId.
     */
    public static DynamicObject[] getRelationSchemesByBizModel(Long modelId, Long bizModelId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("businessmodel.fbasedataid_id", "=", bizModelId))
                .and(new QFilter("affectrange", "=", DimRelationScope.BIZMODEL.getIndex()));
        String select = "id,affectrange,entryentity,entryentity.dimension,entryentity.dimview,entryentity.dimproperty,entryentity.seq";

        return BusinessDataServiceHelper.load("epm_dimensionrelation", select, qFilter.toArray());
    }

    /***
     * 判断两个关系的维度中是否存在多于1个公共维度
     * @param dimMap1
     * @param dimMap2
     * @return
     */
    private static boolean retain(Map<String, DimRelationEntry> dimMap1, Map<String, DimRelationEntry> dimMap2) {
        // Sharing one dimension is allowed; true is returned only at the second shared dimension.
        // Example: {A,B,C} and {B,C,D} reach count 1 at B and 2 at C, giving true, while {A,B} and
        // {B,D} give false. set.add also records dimMap2's own ids, so an id repeated inside
        // dimMap2 counts too.
        Set<Long> set = new HashSet<>(16);
        int repeatCount = 0;
        for (DimRelationEntry entry : dimMap1.values()) {
            set.add(entry.getDimensionId());
        }
        for (DimRelationEntry entry2 : dimMap2.values()) {
            if (!set.add(entry2.getDimensionId())) {
                repeatCount++;
                if (repeatCount >= 2) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 维度关系转换出关联维度的成员关系
     *
     * @param modelId
     * @param dimNumber
     * @param tarDim
     * @param tarMember
     * @param dimMemRelationMap
     * @return
     */
    public static Set<RelationMember> getMemberSetByRelationDim(Long modelId, String dimNumber, String tarDim, String tarMember, Map<String, Map<RelationMember, Set<RelationMember>>> dimMemRelationMap) {
        Set<RelationMember> result = new HashSet<>(16);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // A member missing from the cache is handled like a leaf, so only the entry with the same
        // number can match.
        Member member = modelCache.getMember(tarDim, tarMember);
        Map<RelationMember, Set<RelationMember>> memberSetMap = dimMemRelationMap.get(tarDim);
        if (memberSetMap == null || memberSetMap.isEmpty()) {
            return result;
        }
        for (Map.Entry<RelationMember, Set<RelationMember>> entry : memberSetMap.entrySet()) {
            // Keeps only related members of dimNumber from each entry. Example: a non-leaf Entity
            // E gives the union of the Account members of every Entity key, while leaf E1 gives
            // only E1's Account members.
            Set<RelationMember> set = entry.getValue().stream().filter(e -> e.getDimensionNumber().equals(dimNumber)).collect(Collectors.toSet());
            if (member != null && !member.isLeaf()) {
                //目标维度成员为非明细，多个明细关系可以都存进去
                result.addAll(set);
            } else {
                //明细成员只取编码相同的关系成员
                if (Objects.equals(tarMember, entry.getKey().getMemberNumber())) {
                    result.addAll(set);
                }
            }
        }

        return result;
    }

    /**
     * 在一组维度中找到与dimNumber有关系的维度
     *
     * @param dimNumber
     * @param dimNumbers
     * @return
     */
    public static List<String> getRelationDimListByDimInDimNumberList(String dimNumber, Set<String> dimNumbers, Map<String, List<String>> relationMap) {
        // Order follows relationMap's list for dimNumber. A dimension with no relations gives an
        // empty list.
        List<String> relationDimList = new ArrayList<>(10);
        List<String> list = relationMap.get(dimNumber);
        if (list == null) {
            return relationDimList;
        }
        for (String dim : list) {
            if (dimNumbers.contains(dim)) {
                relationDimList.add(dim);
            }
        }

        return relationDimList;
    }

    /**
     * @param modelId
     * @param period1
     * @param period2
     * @return 大于返回正数, 等于返回0, 小于返回负数
     */
    public static int comparePeriod(Long modelId, Long period1, Long period2) {
        // Both ids are resolved in the budget period dimension. If either is missing, a business
        // exception is raised instead of comparing.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Member periodMember1 = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), period1);
        Member periodMember2 = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), period2);
        if (null == periodMember1 || null == periodMember2) {
            throw new KDBizException(ResManager.loadResFormat("期间不存在", "DimensionRelationUtils2", "epm-eb-commom", new Object[0]));
        }
        return comparePeriod(periodMember1.getNumber(), periodMember2.getNumber());
    }

    /**
     * @param periodNumber1
     * @param periodNumber2
     * @return 大于返回正数, 等于返回0, 小于返回负数
     */
    public static int comparePeriod(String periodNumber1, String periodNumber2) {
        // Equal numbers compare as 0 before any parsing. An empty first number sorts before the
        // second, and an empty second number sorts after the first.
        if (StringUtils.equals(periodNumber1, periodNumber2)) {
            return 0;
        } else if (StringUtils.isEmpty(periodNumber1)) {
            return -1;
        } else if (StringUtils.isEmpty(periodNumber2)) {
            return 1;
        } else {
            try {
                // Each number is split at the dot. The first part without FY gives the year and
                // the second without M gives the month. Example: FY2024.M03 against FY2023.M12
                // gives 1 because 2024 > 2023. FY2024.M03 against FY2024.M05 gives
                // Integer.compare(3, 5), a negative value.
                String[] startPeriodMemberStr = periodNumber1.split("\\.");
                int startYear = Integer.parseInt(startPeriodMemberStr[0].replace("FY", ""));
                int startMon = Integer.parseInt(startPeriodMemberStr[1].replace("M", ""));

                String[] endPeriodMemberStr = periodNumber2.split("\\.");
                int endYear = Integer.parseInt(endPeriodMemberStr[0].replace("FY", ""));
                int endMon = Integer.parseInt(endPeriodMemberStr[1].replace("M", ""));

                if (startYear < endYear) {
                    return -1;
                } else if (startYear == endYear) {
                    return Integer.compare(startMon, endMon);
                } else {
                    return 1;
                }
            } catch (Exception e) {
                // Any parse or index failure, for instance a number with no dot, is reported as a
                // business exception.
                throw new KDBizException(ResManager.loadResFormat("期间编码不正确", "DimensionRelationUtils1", "epm-eb-commom", new Object[0]));
            }
        }
    }

    public static boolean relationMembersInPeriod(long startPeriod, long endPeriod, IModelCacheHelper modelCache, Long periodId) {
        // Period 0 means no period filter, and a period id unknown to the cache also lets the row
        // through.
        if (periodId == 0L) {
            return true;
        }
        Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), periodId);
        if (member == null) {
            return true;
        }
        List<Member> members = new ArrayList<>(10);
        // A non-leaf period is checked through its detail children, so the row counts only if the
        // whole period lies inside its range.
        if (member.isLeaf()) {
            members.add(member);
        } else {
            members = modelCache.getDetailChildren(member);
        }
        boolean isInPeroid = true;
        try {
            //过滤掉不可见的期间成员
            List<Member> finalMembers = members.stream()
                    .filter(e1 -> !e1.getNumber().endsWith("._inv") && !e1.getNumber().endsWith(".cosmic_invisible"))
                    .collect(Collectors.toList());
            // An unset start or end (0) falls back to year 0 month 1 or year 9999 month 12,
            // leaving that side open.
            int startYear = 0;
            int startMon = 1;
            int endYear = 9999;
            int endMon = 12;
            if (startPeriod != 0) {
                Member startPeriodMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), startPeriod);
                String[] startPeriodMemberStr = startPeriodMember.getNumber().split("\\.");
                startYear = Integer.parseInt(startPeriodMemberStr[0].replace("FY", ""));
                startMon = Integer.parseInt(startPeriodMemberStr[1].replace("M", ""));
            }
            if (endPeriod != 0) {
                Member endPeriodMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), endPeriod);
                String[] endPeriodMemberStr = endPeriodMember.getNumber().split("\\.");
                endYear = Integer.parseInt(endPeriodMemberStr[0].replace("FY", ""));
                endMon = Integer.parseInt(endPeriodMemberStr[1].replace("M", ""));
            }
            for (Member member1 : finalMembers) {
                String[] memberStr = member1.getNumber().split("\\.");
                int year = Integer.parseInt(memberStr[0].replace("FY", ""));
                int mon = Integer.parseInt(memberStr[1].replace("M", ""));
                // Any single member outside the range makes the result false. Example: range
                // FY2023.M03 to FY2023.M06 with period FY2023 fails at FY2023.M01 because month 1
                // is before 3. Period FY2023.M04 passes.
                if (year < startYear || year > endYear) {
                    isInPeroid = false;
                } else if (year == startYear && mon < startMon) {
                    isInPeroid = false;
                } else if (year == endYear && mon > endMon) {
                    isInPeroid = false;
                }
            }
        } catch (Exception e) {
        }
        return isInPeroid;
    }

    public static List<String> mergeNotLeafMember(IModelCacheHelper modelCache, Long viewId, String dimNumber,
                                                  List<String> relationMembers, boolean inculdeRoot) {
        // The list is copied into a set, so duplicates are removed and the returned order is not
        // that of relationMembers.
        Set<String> set = new HashSet<>(relationMembers);
        mergeNotLeafMember(modelCache, viewId, dimNumber, set, inculdeRoot);
        return new ArrayList<>(set);
    }

    /**
     * 将维度下的非明细成员合并到关系成员中
     *
     * @param modelCache
     * @param viewId        视图id
     * @param dimNumber     维度
     * @param relationMembers
     * @param inculdeRoot   是否包含第一层成员
     */
    public static void mergeNotLeafMember(IModelCacheHelper modelCache, Long viewId, String dimNumber,
                                          Set<String> relationMembers, boolean inculdeRoot) {
        // Adds the numbers of every non-leaf member of the view. When inculdeRoot is false,
        // members at level 1 are left out.
        List<Member> members = modelCache.getMembers(viewId, dimNumber);
        if (inculdeRoot) {
            relationMembers.addAll(members.stream().filter(member -> !member.isLeaf()).map(Member::getNumber).collect(Collectors.toList()));
        } else {
            relationMembers.addAll(members.stream().filter(member -> !member.isLeaf() && member.getLevel() != 1).map(Member::getNumber).collect(Collectors.toList()));
        }
    }

    /**
     * 获取维度关系成员的filter(只查有效数据)
     *
     * @param modelCache
     * @param relationMap
     * @param relationDimPermMembIdMap
     * @param isPerm
     * @param dimMemberScope
     * @return
     */
    private static QFilter getRelationMemberQf(IModelCacheHelper modelCache, Map<Long, DimRelation> relationMap,
                                               Map<Long, Map<String, Set<Long>>> relationDimPermMembIdMap,
                                               boolean isPerm, Map<String, Set<Long>> dimMemberScope) {
        // Only rows with status 1 are read.
        QFilter qFilter = new QFilter("status", "=", "1");
        // Without scope or permission filtering, the relation ids are enough. Otherwise each
        // relation gets its own branch, and the branches are joined with OR.
        if (dimMemberScope == null && !isPerm) {
            qFilter.and(new QFilter("relationid", "in", relationMap.keySet()));
        } else {
            QFilter relationQFilter = null;
            for (DimRelation dimRelation : relationMap.values()) {
                Long relateId = dimRelation.getRelateId();
                QFilter qFilter1 = new QFilter("relationid", "=", relateId);
                Map<String, DimRelationEntry> dimMap = dimRelation.getDimMap();
                for (Map.Entry<String, DimRelationEntry> entry : dimMap.entrySet()) {
                    DimRelationEntry relationEntry = entry.getValue();
                    // Only columns without a property get a member restriction here; property
                    // columns hold property value ids rather than member ids.
                    if (IDUtils.isNull(relationEntry.getPropertyId())) {
                        String dimNumber = relationEntry.getDimNumber();
                        Set<Long> memberIds = null;
                        if (dimMemberScope != null) {
                            Set<Long> members = dimMemberScope.get(dimNumber);
                            if (members != null) {
                                memberIds = members;
                            }
                        }
                        if (isPerm) {
                            Map<String, Set<Long>> dimPermMembIdMap = relationDimPermMembIdMap.get(relateId);
                            // When a relation has no permission map, this column gets no
                            // restriction.
                            if (dimPermMembIdMap == null) {
                                continue;
                            }
                            Set<Long> set = dimPermMembIdMap.get(dimNumber);
                            if (set != null) {
                                if (memberIds == null) {
                                    memberIds = set;
                                } else {
                                    // The intersection is taken on a copy, so the caller's
                                    // dimMemberScope is left as given for later relations.
                                    memberIds = new HashSet<>(memberIds);
                                    memberIds.retainAll(set);
                                }
                            }
                        }
                        // Rows may store parent members that are expanded into leaves later, so
                        // each allowed member's parents are allowed too. Example: allowed leaf E11
                        // under E1 lets rows storing E1 or E11 pass the filter.
                        if (memberIds != null) {
                            Set<Long> memberSet = new HashSet<>(memberIds);
                            // 父成员也要有权限
                            for (Long memberId : memberIds) {
                                Member member = modelCache.getMember(dimNumber, relationEntry.getViewId(), memberId);
                                List<Member> parents = modelCache.getParents(member, false);
                                if (CollectionUtils.isNotEmpty(parents)) {
                                    Set<Long> parentIds = parents.stream().map(Member::getId).collect(Collectors.toSet());
                                    memberSet.addAll(parentIds);
                                }
                            }
                            // entry.getKey() is the row column that holds this dimension's member
                            // id.
                            qFilter1.and(new QFilter(entry.getKey(), "in", memberSet));
                        }
                    }
                }
                if (relationQFilter == null) {
                    relationQFilter = qFilter1;
                } else {
                    relationQFilter.or(qFilter1);
                }
            }
            qFilter.and(relationQFilter);
        }
        return qFilter;
    }

    /**
     * 为空代表全是
     *
     * @param relationInfos
     * @param isPerm
     * @return
     */
    public static Map<String, Map<RelationMember, Set<RelationMember>>> getRelationMemberMap(Long modelId, DynamicObject[] relationInfos,
                                                                                             Long periodId, boolean isPerm,
                                                                                             Map<String, Set<Long>> dimMemberScope) {
        Map<String, Map<RelationMember, Set<RelationMember>>> relationMemberMap = new HashMap<>(16);
        // An empty scheme array returns an empty map without touching the caches or the database.
        if (relationInfos.length <= 0) {
            return relationMemberMap;
        }
        // A user with root permission on the model sees all members, so permission filtering is
        // switched off.
        boolean modelManage = DimMembPermHelper.ifUserHasRootPermByModel(UserUtils.getUserId(), modelId);
        if (modelManage) {
            isPerm = false;
        }
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Keeps one RelationMember per Member, so the same member found in different rows is one
        // shared instance and is not repeated within a set.
        Map<Member, RelationMember> relationMemberBeanMap = new HashMap<>(8000);
        // This cache of expanded members is keyed by relation, column and raw column value, as the
        // expansion depends on the column's dimension, view and property and on the relation's
        // permission filtering.
        Map<String, List<Member>> relationMembersMap = new HashMap<>(8000);
        Map<Long, DimRelation> relationMap = new HashMap<>(relationInfos.length);
        // Filled only when isPerm is true. Otherwise lookups return null, which later code treats
        // as unrestricted.
        Map<Long, Map<String, Set<Long>>> relationDimPermMembIdMap = new HashMap<>(relationInfos.length);
        for (DynamicObject relation : relationInfos) {
            long id = relation.getLong("id");
            DimRelation dimRelation = new DimRelation(modelId, id, relation.getDynamicObjectCollection("entryentity"));
            relationMap.put(id, dimRelation);
            if (isPerm) {
                //获取每个关系中，每个维度可以查看的成员id
                Map<String, Set<Long>> dimPermMembIdMap = getDimPermMembIdMap(modelCache, dimRelation);
                relationDimPermMembIdMap.put(id, dimPermMembIdMap);
            }
        }
        QFilter qFilter = getRelationMemberQf(modelCache, relationMap, relationDimPermMembIdMap, isPerm, dimMemberScope);
        String selects = "id,relationid,dimension1,dimension2,dimension3,dimension4,dimension5,dimension6,startperiod,endperiod,status,modifier,modifytime,dseq";
        // All member relation rows of all schemes that pass the filter are read in one query.
        DataSet rows = ORM.create().queryDataSet("DimensionRelationUtils", "epm_dimmemberrelation", selects, new QFilter[]{qFilter});
        long count = 0L;
        while (rows.hasNext()) {
            Row row = rows.next();
            long startPeriod = row.getLong("startperiod");
            long endPeriod = row.getLong("endperiod");
            // Rows whose start and end periods do not cover periodId are skipped.
            if (relationMembersInPeriod(startPeriod, endPeriod, modelCache, periodId)) {
                DimRelation dimRelation = relationMap.get(row.getLong("relationid"));
                if (dimRelation == null) {
                    continue;
                }
                Map<String, DimRelationEntry> dimMap = dimRelation.getDimMap();
                Map<String, Set<Long>> dimPermMembIdMap = relationDimPermMembIdMap.get(dimRelation.getRelateId());
                // For each column of the row, the stored id is expanded into leaf members, and
                // each of them is linked to the expanded members of every other column in the same
                // row.
                for (Map.Entry<String, DimRelationEntry> entryEntry : dimMap.entrySet()) {
                    DimRelationEntry relationEntry = entryEntry.getValue();
                    String dimNumber = relationEntry.getDimNumber();
                    Map<RelationMember, Set<RelationMember>> memberSetMap = relationMemberMap.get(dimNumber);
                    long memberId = row.getLong(entryEntry.getKey());
                    // Expansions are cached per relation, column and stored id, so a value
                    // repeated across rows is expanded only once.
                    String membersKey = dimRelation.getRelateId() + "_" + entryEntry.getKey() + "_" + memberId;
                    List<Member> members = relationMembersMap.get(membersKey);
                    if (members == null) {
                        members = getRelationMembers(memberPropCache, modelCache, relationEntry, memberId, dimPermMembIdMap, dimMemberScope);
                        relationMembersMap.put(membersKey, members);
                    }
                    if (memberSetMap == null) {
                        memberSetMap = new HashMap<>(members.size());
                    }
                    for (Member memberObj : members) {
                        RelationMember relationMember = relationMemberBeanMap.get(memberObj);
                        if (relationMember == null) {
                            relationMember = new RelationMember(memberObj);
                            relationMemberBeanMap.put(memberObj, relationMember);
                        }
                        // An existing set is extended in place, so links from several rows or
                        // relations build up under the same key.
                        Set<RelationMember> memberSets = memberSetMap.get(relationMember);
                        for (Map.Entry<String, DimRelationEntry> entryEntry1 : dimMap.entrySet()) {
                            DimRelationEntry relationEntry1 = entryEntry1.getValue();
                            // Columns of the same dimension are not linked to each other.
                            if (!dimNumber.equals(relationEntry1.getDimNumber())) {
                                long memberId1 = row.getLong(entryEntry1.getKey());
                                String membersKey1 = dimRelation.getRelateId() + "_" + entryEntry1.getKey() + "_" + memberId1;
                                List<Member> members1 = relationMembersMap.get(membersKey1);
                                if (members1 == null) {
                                    members1 = getRelationMembers(memberPropCache, modelCache, relationEntry1, memberId1, dimPermMembIdMap, dimMemberScope);
                                    relationMembersMap.put(membersKey1, members1);
                                }
                                if (memberSets == null) {
                                    memberSets = new HashSet<>(members1.size());
                                }
                                for (Member memberObj1 : members1) {
                                    RelationMember relationMember1 = relationMemberBeanMap.get(memberObj1);
                                    if (relationMember1 == null) {
                                        relationMember1 = new RelationMember(memberObj1);
                                        relationMemberBeanMap.put(memberObj1, relationMember1);
                                    }
                                    memberSets.add(relationMember1);
                                }
                                // Example: a row with Entity parent E1 (leaves E11, E12) and
                                // Account leaf A1 gives E11→{A1}, E12→{A1} and A1→{E11,E12},
                                // adding 1+1+2 = 4 to count.
                                count += members1.size();
                                // The running total of links is capped at 2,000,000. Going past it
                                // aborts the whole build with a business exception.
                                if (count > 2000000) {
                                    throw new KDBizException(ResManager.loadKDString("当前解析维度关系记录数超过了200万行的最大限制，请检查维度成员范围和维度关系设置。",
                                            "DimensionRelationUtils_4", "epm-eb-commom", new Object[0]));
                                }
                            }
                        }
                        // Only members with at least one related member are stored as keys.
                        if (!memberSets.isEmpty() && !memberSetMap.containsKey(relationMember)) {
                            memberSetMap.put(relationMember, memberSets);
                        }
                    }
                    relationMemberMap.put(dimNumber, memberSetMap);
                }
            }
        }
        return relationMemberMap;
    }

    public static List<Member> getRelationMembers(MemberPropCache memberPropCache, IModelCacheHelper modelCache,
                                                  DimRelationEntry relationEntry, Long memberId,
                                                  Map<String, Set<Long>> dimPermMembIdMap,
                                                  Map<String, Set<Long>> dimMemberScope) {
        String dimNumber = relationEntry.getDimNumber();
        List<Member> members;
        // Without a property, the stored id is a member, looked up in the column's view when one
        // is set and expanded with getChildren(member, true).
        if (relationEntry.getPropertyId() == null || relationEntry.getPropertyId() == 0L) {
            if (relationEntry.getViewId() != null && relationEntry.getViewId() != 0L) {
                Member member = modelCache.getMember(dimNumber, relationEntry.getViewId(), memberId);
                members = modelCache.getChildren(member, true);
            } else {
                Member member = modelCache.getMember(dimNumber, memberId);
                members = modelCache.getChildren(member, true);
            }
        } else {
            // With a property, the stored id is a property value. The members that carry it are
            // taken and narrowed to the view's members when a view is set.
            members = memberPropCache.getMembersByPropValues(relationEntry.getDimensionId(), memberId);
            if (relationEntry.getViewId() != null && relationEntry.getViewId() != 0L) {
                List<Member> viewMembers = modelCache.getMembers(relationEntry.getViewId(), relationEntry.getDimNumber());
                members.retainAll(viewMembers);
            }
        }
        if (members == null) {
            return new ArrayList<>(10);
        }
        Set<Long> scopes = null;
        if (dimMemberScope != null) {
            scopes = dimMemberScope.get(dimNumber);
        }
        // The allowed ids are this dimension's scope intersected with its permitted ids. When only
        // one side exists it is used alone, and when neither exists every leaf passes.
        if (dimPermMembIdMap != null) {
            Set<Long> perms = dimPermMembIdMap.get(dimNumber);
            if (scopes != null) {
                if (perms != null) {
                    // The permission set is intersected into a copy, so the caller's
                    // dimMemberScope entry is left as given.
                    scopes = new HashSet<>(scopes);
                    scopes.retainAll(perms);
                }
            } else {
                scopes = perms;
            }
        }
        if (scopes != null) {
            Set<Long> finalScopes = scopes;
            // Both return paths keep only leaf members.
            return members.stream().filter(e -> e.isLeaf() && finalScopes.contains(e.getId())).collect(Collectors.toList());
        }
        return members.stream().filter(Member::isLeaf).collect(Collectors.toList());
    }

    public static Map<String, List<String>> getRelationMap(Long modelId, DynamicObject[] relationSchemes) {
        // Null or empty schemes give an empty map.
        Map<String, List<String>> relationMap = new HashMap<>(16);
        if (relationSchemes == null || relationSchemes.length <= 0) {
            return relationMap;
        }
        for (DynamicObject relationInfo : relationSchemes) {
            DimRelation dimRelation = new DimRelation(modelId, relationInfo.getLong("id"),
                    relationInfo.getDynamicObjectCollection("entryentity"));
            putDimRelationIntoRelationMap(dimRelation, relationMap);
        }
        return relationMap;
    }

    /**
     * 将关联关系按照维度存入map，key是维度，value是关联到过的维度
     *
     * @param modelId
     * @param bizModelId
     * @param relationIds
     * @return
     */
    public static Map<String, List<String>> getRelationMap(Long modelId, Long bizModelId, List<Long> relationIds) {
        DynamicObject[] relationInfos = getRelationSchemes(modelId, bizModelId, relationIds);
        return getRelationMap(modelId, relationInfos);
    }

    /**
     * 将一条维度关系存入整体关系map中
     *
     * @param dimRelation
     * @param relationMap
     */
    public static void putDimRelationIntoRelationMap(DimRelation dimRelation, Map<String, List<String>> relationMap) {
        // Each dimension of the relation lists every other dimension of it, without duplicates,
        // merged into lists from earlier relations. Example: {Entity, Account, Product} then
        // {Account, Project} gives Account→[Entity, Product, Project].
        Map<String, DimRelationEntry> dimMap = dimRelation.getDimMap();
        for (DimRelationEntry entry : dimMap.values()) {
            String dimNumber = entry.getDimNumber();
            List<String> dimNumberList = relationMap.getOrDefault(dimNumber, new ArrayList<>(10));
            for (DimRelationEntry entry1 : dimMap.values()) {
                String dimNumber1 = entry1.getDimNumber();
                if (!(dimNumber.equals(dimNumber1)) && !dimNumberList.contains(dimNumber1)) {
                    dimNumberList.add(dimNumber1);
                }
            }
            relationMap.put(dimNumber, dimNumberList);
        }
    }

    /**
     * 判断memberMap是否在维度关系中
     *
     * @param modelCache
     * @param memberMap
     * @param relationMap
     * @param relationMemberMap
     * @return
     */
    public static boolean isInvalidMemberMap(IModelCacheHelper modelCache, Map<String, String> memberMap,
                                             Map<String, List<String>> relationMap,
                                             Map<String, Map<RelationMember, Set<RelationMember>>> relationMemberMap, Map<String, Long> dimensionViews) {
        // A member that is not a leaf in the given views makes the method return true at once,
        // before any relation check. Members missing from the cache are skipped.
        for (Map.Entry<String, String> entry : memberMap.entrySet()) {
            String dimNumber = entry.getKey();
            String memNumber = entry.getValue();
            Member member = modelCache.getMember(dimNumber, memNumber);
            if (member == null) {
                continue;
            }
            boolean isLeaf = DimensionViewServiceHelper.isLeaf(modelCache, dimensionViews, member.isLeaf(), dimNumber, memNumber, null);
            if (!isLeaf) {
                return true;
            }
        }
        //处理关联成员
        for (Map.Entry<String, String> entry : memberMap.entrySet()) {
            String dimNumber = entry.getKey();
            // Dimensions that take part in no relation are not checked.
            List<String> relationDims = relationMap.get(dimNumber);
            if (relationDims == null) {
                continue;
            }
            Dimension dimension = modelCache.getDimension(dimNumber);
            String memNumber = entry.getValue();
            Member member = dimension.getMember(memNumber);
            if (member == null) {
                continue;
            }
            Map<RelationMember, Set<RelationMember>> relationMemberSetMap = relationMemberMap.get(dimNumber);
            // False when the dimension has relations but no loaded rows, or when the member has no
            // related members.
            if (relationMemberSetMap == null) {
                return false;
            }
            RelationMember relationMember = new RelationMember(member);
            Set<RelationMember> relationMembers = relationMemberSetMap.get(relationMember);
            if (relationMembers == null || relationMembers.isEmpty()) {
                return false;
            }
            // Related members are grouped by dimension. For each dimension that is also present in
            // memberMap, its chosen member must be one of them, or false is returned.
            Map<String, Set<String>> dimMemberMap = new HashMap<>(16);
            for (RelationMember relationMember1 : relationMembers) {
                Set<String> set = dimMemberMap.computeIfAbsent(relationMember1.getDimensionNumber(), f -> new HashSet<>(Math.min(dimension.getMemberSize(), 1024)));
                set.add(relationMember1.getMemberNumber());
            }
            for (Map.Entry<String, Set<String>> memberEntry : dimMemberMap.entrySet()) {
                String memberNumber = memberMap.get(memberEntry.getKey());
                if (memberNumber == null) {
                    continue;
                }
                if (!memberEntry.getValue().contains(memberNumber)) {
                    return false;
                }
            }
        }
        // True means every related pair in memberMap matched. Example: Entity=E1 and Account=A3,
        // where E1 relates only to A1 and A2, gives false.
        return true;
    }

    /**
     * 返回的是map，key是维度编码，value是集合，
     * 集合包含该维度下基础视图和所有的分析视图
     *
     * @param views
     * @return
     */
    public static Map<String, Set<Long>> getViewsWithAnaly(Map<String, Long> views) {
        // Finds the views whose base view is one of the given view ids.
        QFilter qFilter1 = new QFilter("baseview", "in", views.values());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_dimensionview", "id,baseview,dimension.number as dimension", qFilter1.toArray());
        Map<String, Set<Long>> viewsWithAnaly = new HashMap<>(16);
        // Each dimension's set starts with the view id given for it.
        for (Map.Entry<String, Long> entry : views.entrySet()) {
            Set<Long> set = viewsWithAnaly.getOrDefault(entry.getKey(), new HashSet<>(16));
            set.add(entry.getValue());
            viewsWithAnaly.put(entry.getKey(), set);
        }
        // Each found view is filed under its own dimension number. Example: {Entity=10}, with
        // views 11 and 12 based on 10, gives Entity→{10,11,12}.
        for (DynamicObject dynamicObject : dynamicObjects) {
            long id = dynamicObject.getLong("id");
            String dimension = dynamicObject.getString("dimension");
            Set<Long> analySet = viewsWithAnaly.getOrDefault(dimension, new HashSet<>(16));
            analySet.add(id);
            viewsWithAnaly.put(dimension, analySet);
        }

        return viewsWithAnaly;
    }

    /***
     * 获取数据处理的表头
     *
     * @return
     */
    public static List<String[]> getHeadDataList(String schemeId) {
        // Rows come sorted by entry sequence, one per relation entry, so the columns follow the
        // relation's dimension order.
        DynamicObjectCollection dimCollection = getDimension(schemeId);
        List<String> headDates = new ArrayList<>(dimCollection.size() * 2 + 3);

        //是否包含预算期间维度
        boolean hasAccount = false;
        // affectrange is read on every row and the last value is used; every row comes from the
        // same scheme.
        String affectrange = "";
        for (DynamicObject object : dimCollection) {
            affectrange = object.getString("affectrange");
            String dimName = object.getString("entryentity.dimension.name");
            String dimNumber = object.getString("entryentity.dimension.number");
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                hasAccount = true;
            }

            String dimpropertyName = object.getString("entryentity.dimproperty.name");
            // A property column's label is the dimension name, a separator and the property name.
            if (dimpropertyName != null) {
                dimName += new LocaleString(ResManager.loadKDString("-", "DimensionRelationListPlugin_40", "epm-eb-formplugin", new Object[0]));
                dimName += dimpropertyName;
            }

            // Each entry gives two columns, code and name, both labelled with the dimension name
            // and number.
            headDates.add(ResManager.loadResFormat("*%1编码(%2)", "DimensionRelationListPlugin_47", "epm-eb-formplugin", new Object[]{dimName, dimNumber}));
            headDates.add(ResManager.loadResFormat("%1名称(%2)", "DimensionRelationListPlugin_48", "epm-eb-formplugin", new Object[]{dimName, dimNumber}));
        }
        headDates.add(ResManager.loadResFormat("状态%1", "DimensionRelationListPlugin_57", "epm-eb-formplugin", new Object[]{"(status)"}));
        //关系范围为业务模型的时候，不做时间维度的判断

        if (!hasAccount && !DimRelationScope.BIZMODEL.getIndex().equals(affectrange)) {
            // Start and end period columns are added only when no entry uses the budget period
            // dimension and the scope is not business model.
            headDates.add(ResManager.loadKDString("启用期间(startperiod)", "DimensionRelationListPlugin_43", "epm-eb-formplugin", new Object[0]));
            headDates.add(ResManager.loadKDString("禁用期间(endperiod)", "DimensionRelationListPlugin_44", "epm-eb-formplugin", new Object[0]));
        }
        //填充表头
        String[] headData = headDates.toArray(new String[headDates.size()]);
        List<String[]> headDataList = new ArrayList<>(16);
        // The list holds one header row.
        headDataList.add(headData);
        return headDataList;
    }

    public static DynamicObjectCollection getDimension(String schemeId) {
        // schemeId must parse as a long; otherwise Long.parseLong throws NumberFormatException.
        QFilter[] qFilters = new QFilter("id", "=", Long.parseLong(schemeId)).toArray();
        String select = "affectrange,entryentity.dimension.number,entryentity.dimension.name,entryentity.dimproperty,entryentity.dimproperty.name";
        DynamicObjectCollection dy = QueryServiceHelper.query("epm_dimensionrelation", select, qFilters, "entryentity.seq");
        return dy;
    }

    /**
     * 处理权限
     * @param qFilter
     * @param curRelation
     * @param dimPermMembIdMap
     */
    public static void addFilterByPerm(QFilter qFilter, DimRelation curRelation, Map<String, Set<Long>> dimPermMembIdMap) {
        // For each column whose dimension has a permitted-id set, the filter passed in is extended
        // with column in set. A missing set leaves that column unrestricted.
        Map<String, DimRelationEntry> dimMap = curRelation.getDimMap();
        for (Map.Entry<String, DimRelationEntry> entry : dimMap.entrySet()) {
            DimRelationEntry relationEntry = entry.getValue();
            String dimNumber = relationEntry.getDimNumber();
            Set<Long> set = dimPermMembIdMap.get(dimNumber);
            if (set != null) {
                qFilter.and(new QFilter(entry.getKey(), "in", set));
            }
        }
    }

    /**
     * @param modelCache    模型
     * @param curRelation   当前的关系
     * @return
     */
    public static List<Long> getBizModelsByRelation(IModelCacheHelper modelCache, DimRelation curRelation) {
        String affectrange = curRelation.getAffectrange();
        List<Long> bizModelIds;
        // Business-model-scope relations use their configured business models directly.
        if (DimRelationScope.BIZMODEL.getIndex().equals(affectrange)) {
            bizModelIds = curRelation.getBizModel();
        } else {
            Set<Long> views = new HashSet<>(16);
            Set<Long> dims = new HashSet<>(16);
            for (Map.Entry<String, DimRelationEntry> entry : curRelation.getDimMap().entrySet()) {
                Long dim = entry.getValue().getDimensionId();
                if (dim != null && dim != 0) {
                    dims.add(dim);
                }
                Long viewId = entry.getValue().getViewId();
                if (viewId != null && viewId != 0) {
                    views.add(viewId);
                }
            }
            // Each view is replaced by its base view, or kept when its base view is 0, so business
            // models are compared on base views.
            QFilter qFilter1 = new QFilter("id", "in", views);
            DynamicObjectCollection viewCollection = QueryServiceHelper.query("eb_dimensionview", "id,baseview", qFilter1.toArray());
            views.clear();
            for (DynamicObject view : viewCollection) {
                Long baseview = view.getLong("baseview");
                if (baseview != 0) {
                    views.add(baseview);
                } else {
                    Long id = view.getLong("id");
                    views.add(id);
                }
            }

            // For other scopes, a business model of this model qualifies only if it contains every
            // dimension and every base view the relation uses.
            QFilter qFilter = new QFilter("model", "=", modelCache.getModelobj().getId());
            DynamicObjectCollection businessModelCollection = QueryServiceHelper.query("eb_businessmodel", "id,name,number", qFilter.toArray());
            bizModelIds = businessModelCollection.stream().filter(e -> {
                long id = e.getLong("id");
                Set<Long> businessModelDims = modelCache.getDimensionListByBusModel(id).stream().map(Dimension::getId).collect(Collectors.toSet());
                Set<Long> businessModelViews = new HashSet<>(modelCache.getViewsByBusModelIncludeBase(id).values());
                if (!businessModelDims.containsAll(dims)) {
                    return false;
                }
                if (!businessModelViews.containsAll(views)) {
                    return false;
                }
                return true;
            }).map(e -> e.getLong("id")).collect(Collectors.toList());
        }
        return bizModelIds;
    }

    /**
     * 获取关系里，每个维度有权限的成员id
     * @param modelCache
     * @param curRelation
     * @return
     */
    public static Map<String, Set<Long>> getDimPermMembIdMap(IModelCacheHelper modelCache, DimRelation curRelation) {
        List<Long> bizModelIds = getBizModelsByRelation(modelCache, curRelation);
        String affectrange = curRelation.getAffectrange();
        Long modelId = modelCache.getModelobj().getId();

        Map<String, Set<Long>> dimPermMembIdMap = new HashMap<>(16);
        for (Map.Entry<String, DimRelationEntry> entry : curRelation.getDimMap().entrySet()) {
            DimRelationEntry relationEntry = entry.getValue();
            Dimension dimension = modelCache.getDimension(relationEntry.getDimensionId());
            // For business-model scope, readable ids are intersected across the relation's
            // business models. A null from the helper skips that model.
            if (DimRelationScope.BIZMODEL.getIndex().equals(affectrange)) {
                for (Long bizModelId : bizModelIds) {
                    Set<Long> permMembIds = DimMembPermHelper.getReadPermMembIds(dimension.getNumber(), modelId, bizModelId, true);
                    if (permMembIds != null) {
                        //和前面的求交集
                        Set<Long> set = dimPermMembIdMap.get(dimension.getNumber());
                        if (set == null) {
                            set = permMembIds;
                        } else {
                            set.retainAll(permMembIds);
                        }
                        dimPermMembIdMap.put(dimension.getNumber(), set);
                    }
                }
            } else {
                // For other scopes, ids are united across the matching business models. Once one
                // model returns null the entry becomes null, meaning unrestricted. getOrDefault
                // then returns that stored null, so it stays null.
                for (Long bizModelId : bizModelIds) {
                    Set<Long> permMembIds = DimMembPermHelper.getReadPermMembIds(dimension.getNumber(), modelId, bizModelId, true);
                    //和前面的求并集
                    Set<Long> set = dimPermMembIdMap.getOrDefault(dimension.getNumber(), new HashSet<>(16));
                    if (permMembIds != null && set != null) {
                        set.addAll(permMembIds);
                    } else {
                        //不限选，其他都白费
                        set = null;
                    }
                    dimPermMembIdMap.put(dimension.getNumber(), set);
                }
            }
        }
        // A dimension with no entry, or a null entry, is treated as unrestricted by
        // getRelationMemberQf and getRelationMembers.
        return dimPermMembIdMap;
    }


    /***
     * 该成员是否在可读的范围
     * @param permMembIds
     * @param relationEntry
     * @param memberNumber
     * @return
     */
    public static boolean memberHasPerm(IModelCacheHelper modelCache, Set<Long> permMembIds, DimRelationEntry relationEntry, String memberNumber) {
        // Property columns, members not found and a null permission set all count as permitted.
        // Only a found member whose id is missing from the set fails.
        Long propertyId = relationEntry.getPropertyId();
        Long viewId = relationEntry.getViewId();
        Dimension dimension = modelCache.getDimension(relationEntry.getDimensionId());
        if (propertyId == null || propertyId == 0) {
            Member member;
            if (viewId != null && viewId != 0) {
                member = modelCache.getMember(dimension.getNumber(), viewId, memberNumber);
            } else {
                member = modelCache.getMember(dimension.getNumber(), memberNumber);
            }
            if (member != null) {
                if (permMembIds != null && !permMembIds.contains(member.getId())) {
                    return false;
                }
            }
        }
        return true;
    }


    public static Map<Long, PropertyInfo> getPropertyInfoMap(DynamicObjectCollection docs, DimRelation curRelation) {
        //收集属性id
        Set<Long> ids = new HashSet<>(docs.size());
        // For property columns the row holds a property value id, so those ids are collected
        // across all rows and looked up in one call.
        for (DynamicObject doc : docs) {
            Map<String, DimRelationEntry> dimMap = curRelation.getDimMap();
            for (Map.Entry<String, DimRelationEntry> entry : dimMap.entrySet()) {
                DimRelationEntry relationEntry = entry.getValue();
                Long propertyId = relationEntry.getPropertyId();
                long memberId = doc.getLong(entry.getKey());
                if (propertyId != null && propertyId != 0) {
                    ids.add(memberId);
                }
            }
        }

        QFilter qFilter = new QFilter("id", "in", ids);
        // Values are read through the cache and mapped by id to their number and name.
        Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache("eb_custompropertyvalue", "id, name, number", qFilter.toArray());
        Map<Long, PropertyInfo> propertyInfoMap = new HashMap<>(objs.size());
        for (DynamicObject object : objs.values()) {
            long id = object.getLong("id");
            String number = object.getString("number");
            String name = object.getString("name");
            propertyInfoMap.put(id, new PropertyInfo(id, number, name));
        }

        return propertyInfoMap;
    }

    /**
     * Returns the largest dseq among the relation's rows, or 0 when there are none or the maximum
     * is null.
     */
    public static int getMaxSeq(Long relationId) {
        int maxSeq = 0;
        QFilter qFilter = new QFilter("relationid", "=", relationId);
        ORM orm = ORM.create();
        DataSet ds = orm.queryDataSet("epm_dimmemberrelation", "epm_dimmemberrelation",
                "max(dseq) as dseq", new QFilter[]{qFilter});
        if (ds == null) {
            return maxSeq;
        }
        while (ds.hasNext()) {
            Row row = ds.next();
            Integer seq = row.getInteger("dseq");
            maxSeq = seq == null ? maxSeq : seq;
        }
        return maxSeq;
    }

    /**
     * 获取共享维度的维度关系成员对应信息
     *
     * @param modelId 模型Id
     * @return dimMemMap 数据结构：维度编码-维度成员-维度成员关系
     */
    public static Map<String, Map<RelationMember, Set<RelationMember>>> getRelationMemberMapByEbShareDimTreef7(Long modelId) {
        // Period 0 is passed, so no period filter is applied.
        return getRelationMemberMapByEbShareDimTreef7(modelId,0L);
    }

    public static Map<String, Map<RelationMember, Set<RelationMember>>> getRelationMemberMapByEbShareDimTreef7(Long modelId, Long periodId) {
        Map<String, Map<RelationMember, Set<RelationMember>>> relationMemberMap = new HashMap<>(16);
        // All enabled relations of the model are used, whatever their scope.
        DynamicObject[] relationInfos = DimensionRelationUtils.getRelationSchemesByEbShareDimTreef7(modelId);
        if (relationInfos.length <= 0) {
            return relationMemberMap;
        }
        // Permission filtering and member scope are not applied, and period 0 lets every row
        // through.
        return getRelationMemberMap(modelId, relationInfos,0L, false, null);
    }

    /**
     * 获取共享维度的关系
     *
     * @param modelId
     * @return
     */
    public static DynamicObject[] getRelationSchemesByEbShareDimTreef7(Long modelId) {
        // Only the model and enabled conditions apply, with no id list and no business model
        // condition.
        QFilter qFilter = new QFilter("model", "=", modelId)
                .and(new QFilter("enable", "=", "1"));
        String select = "id,affectrange,entryentity,entryentity.dimension,entryentity.dimview,entryentity.dimproperty,entryentity.seq";
        return BusinessDataServiceHelper.load("epm_dimensionrelation", select, qFilter.toArray());
    }
}
