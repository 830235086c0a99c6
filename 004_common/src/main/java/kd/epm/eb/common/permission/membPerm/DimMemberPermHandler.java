/*
 * Prepares, for one model, business model, user and list of permission types, the
 * member-permission data that later checks run against. init either marks the user as having full
 * permission and stops, or does the full setup. The full setup resolves the user's related user
 * and group ids and works out which requested dimensions are permission-controlled on their own.
 * It also finds which control dimension groups the request hits, loads the member trees of the
 * controlled dimensions, and fills the single-dimension and multi-dimension permission maps from
 * the shared permission cache or by direct query. The loaders and canLoadFromCache are protected
 * hooks that subclasses override, and toMemberItem turns a caller's per-dimension ids into
 * resolved members or property values.
 */
package kd.epm.eb.common.permission.membPerm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.perm.DimMembPermCacheContext;
import kd.epm.eb.common.cache.impl.perm.MemberPermCacheItem;
import kd.epm.eb.common.cache.impl.perm.PermMemberItem;
import kd.epm.eb.common.cache.impl.perm.RowRecord;
import kd.epm.eb.common.cache.impl.perm.SinglePermInfo;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.MemberTree;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * @Description 维度成员权限控制处理器
 */
public class DimMemberPermHandler {
    protected static final Log log = LogFactory.getLog(DimMemberPermHandler.class);
    /**
     * 是否存在非数据权限类型
     */
    private boolean hasNotDataPermType;

    /**
     * Permission-control dimension groups matched by the requested dimensions; stays null, not
     * empty, when none match, and readers test for null.
     */
    private List<PermDimGroup> matchDimGroup;
    /**
     * Requested dimension numbers that are themselves permission-controlled; null when there are
     * none.
     */
    private Set<String> matchSingleDim;

    /**
     * 当前查看权限类型
     */
    private List<DimMembPermType> permTypes;
    /**
     * key为维度编码
     */
    private Map<String, Map<Long/*userId*/, List<SinglePermInfo>/*v-permType-v*/>> singleDimMemberUPermInfo;

    /**
     * Ids from UserUtils.getAllRefUserGroupIds for the target user; these are the user keys passed
     * to every permission-record load.
     */
    private List<Long> refUserIds;
    private IModelCacheHelper modelCacheHelper;
    private MemberPropCache memberPropCache;
    private Long bizModelId;
    private Long targetUserId;
    private List<String> dimensionNums;
    /**
     * Set by init when the user needs no member check; init then returns before the model, user,
     * type and record fields are filled, so their getters give null.
     */
    private boolean hasAllPerm;
    /**
     * Member trees by dimension number; filled for the controlled dimensions during init and
     * extended lazily by getOrLoadDimTree.
     */
    private Map<String, MemberTree> allDimTree;
    /**
     * When true, a dimension group matches only if the requested dimensions are exactly the
     * group's dimensions; otherwise any overlap matches. Must be set before init, since matching
     * reads it there.
     */
    private boolean matchAllDim;
    /**
     * Log switches for the DimMemberPermHandler log group, read at the end of init.
     */
    private Set<String> logSign;

    /**
     * key为维度简写字符串
     */
    private Map<String, Map<Long/*userId*/, List<RowRecord>>> multiDimPermRowRecords;

    public List<DimMembPermType> getPermTypes() {
        return permTypes;
    }

    public void setPermTypes(List<DimMembPermType> permTypes) {
        this.permTypes = permTypes;
    }

    public void setMultiDimPermRowRecords(Map<String, Map<Long, List<RowRecord>>> multiDimPermRowRecords) {
        this.multiDimPermRowRecords = multiDimPermRowRecords;
    }

    public boolean isHasNotDataPermType() {
        return hasNotDataPermType;
    }

    public void setHasNotDataPermType(boolean hasNotDataPermType) {
        this.hasNotDataPermType = hasNotDataPermType;
    }

    public Map<String, Map<Long, List<RowRecord>>> getMultiDimPermRowRecords() {
        return multiDimPermRowRecords;
    }

    /**
     * Created lazily so the loaders get an empty list, not null, when init ran without a user id.
     */
    public List<Long> getRefUserIds() {
        if (refUserIds == null) {
            refUserIds = new LinkedList<>();
        }
        return refUserIds;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    public MemberPropCache getMemberPropCache() {
        return memberPropCache;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public Long getTargetUserId() {
        return targetUserId;
    }

    public List<String> getDimensionNums() {
        return dimensionNums;
    }

    public boolean hasAllPerm() {
        return hasAllPerm;
    }

    public Map<String, MemberTree> getAllDimTree() {
        if (allDimTree == null) {
            allDimTree = new HashMap<>(16);
        }
        return allDimTree;
    }

    /**
     * Returns the cached tree or loads only this dimension; if the loader has no tree for it,
     * computeIfAbsent stores nothing, so the caller gets null and the next call tries again.
     */
    public MemberTree getOrLoadDimTree(String dimNum) {
        return getAllDimTree().computeIfAbsent(dimNum, key ->
                DimMembPermUtil.getDimViewMap(Collections.singletonList(dimNum), modelCacheHelper, bizModelId).get(key)
        );
    }

    /**
     * permTypes must be non-empty, since its first entry decides the permission group. For the
     * DATA group the controlled dimensions come from the model's permission-control setup; for any
     * other group every requested dimension counts as controlled. A DATA request sharing no
     * dimension with the controlled ones, e.g. controlled {Entity} against requested {Account},
     * counts as full permission, as does root permission on the model. When IDUtils.isNotNull
     * rejects the user id, neither test runs and loading goes on with an empty related-user list.
     */
    public void init(IModelCacheHelper modelCacheHelper,
                     Long bizModelId,
                     /*当前查看用户Id*/ Long userId,
                     /*查看权限类型*/List<DimMembPermType> permTypes,
                     /*匹配维度*/List<String> dimensionNums) {
        Long modelId = modelCacheHelper.getModelobj().getId();
        List<Dimension> permControlDim = DimMembPermUtil.getPermControlDim(modelId);
        Set<String> permCtrlDimNums;
        PermGroupEnum permGroup = permTypes.get(0).getPermGroup();
        if (permGroup == PermGroupEnum.DATA) {
            permCtrlDimNums = permControlDim.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        } else {
            permCtrlDimNums = new HashSet<>(dimensionNums);
        }
        if (IDUtils.isNotNull(userId)) {
            boolean validDim = permGroup == PermGroupEnum.DATA && Collections.disjoint(permCtrlDimNums, dimensionNums);
            if (validDim || ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)) {
                hasAllPerm = true;
                return;
            }
            refUserIds = UserUtils.getAllRefUserGroupIds(userId);
        }
        this.bizModelId = bizModelId;
        this.modelCacheHelper = modelCacheHelper;
        this.dimensionNums = dimensionNums;
        this.targetUserId = userId;
        this.permTypes = permTypes;
        this.hasNotDataPermType = false;
        this.memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        this.hasNotDataPermType = DimMembPermUtil.hasNotDataPermType(permTypes);
        // Matching must run before initPermRecord, which reads the matched groups and dimensions.
        initMatchDimInfo(permGroup, modelId, permCtrlDimNums);
        // Replaces the tree map, so trees cached earlier through getOrLoadDimTree are dropped.
        this.allDimTree = DimMembPermUtil.getDimViewMap(permCtrlDimNums, getModelCacheHelper(), getBizModelId());
        initPermRecord(modelId);
        // 处理日志信息
        handleLogInfo();
    }

    /**
     * Each switch present in the set dumps one section as JSON; with no switches nothing is
     * serialized.
     */
    private void handleLogInfo() {
        logSign = LogSignHelper.getLogSignByGropNum("DimMemberPermHandler");
        if (logSign.isEmpty()) {
            return;
        }
        if (logSign.contains("baseInfo")) {
            CommonServiceHelper.handleLog(log, "DimMemberPermHandler_baseInfo", SerializationUtils.toJsonString(this.getBaseInfoMap()));
        }
        if (logSign.contains("permInfo")) {
            Map<String, Object> permInfoMap = new HashMap<>(16);
            permInfoMap.put("singleDimMemberUPermInfo", singleDimMemberUPermInfo);
            permInfoMap.put("multiDimPermRowRecords", multiDimPermRowRecords);
            CommonServiceHelper.handleLog(log, "DimMemberPermHandler_permInfo", SerializationUtils.toJsonString(permInfoMap));
        }
        if (logSign.contains("matchInfo")) {
            Map<String, Object> matchInfo = new HashMap<>(16);
            matchInfo.put("singleD", matchSingleDim);
            matchInfo.put("groupD", matchDimGroup);
            CommonServiceHelper.handleLog(log, "DimMemberPermHandler_matchInfo", SerializationUtils.toJsonString(matchInfo));
        }
    }

    protected Map<String, Object> getBaseInfoMap() {
        Map<String, Object> baseInfo = new HashMap<>(16);
        baseInfo.put("model", modelCacheHelper.getModelobj().getId());
        baseInfo.put("dimNums", dimensionNums);
        baseInfo.put("bizModel", bizModelId);
        baseInfo.put("permTypes", permTypes);
        baseInfo.put("refUser", refUserIds);
        baseInfo.put("targetUser", targetUserId);
        baseInfo.put("matchAllDim", matchAllDim);
        return baseInfo;
    }

    /**
     * For the DATA group each control group counts how many of its dimensions were requested.
     * Example: group {Entity, Account} with request {Entity, Account, Period} gives a count of 2;
     * without matchAllDim any count above zero matches, with matchAllDim it fails because 2
     * differs from the 3 requested. Other groups skip group matching. Requested dimensions are
     * then intersected with permCtrlDimNums. A result is stored only when non-empty, otherwise the
     * field stays as it was.
     */
    protected void initMatchDimInfo(PermGroupEnum permGroup, Long modelId, Set<String> permCtrlDimNums) {
        List<PermDimGroup> matchDimGroup = new LinkedList<>();
        Set<String> matchSingleDimNums = new HashSet<>(16);
        Set<String> toCheckDimNums = new HashSet<>(dimensionNums);
        if (permGroup == PermGroupEnum.DATA) {
            // 数据权限校验维度
            List<PermDimGroup> permControlDimGroup = DimMembPermUtil.getPermControlDimGroup(modelId);
            for (PermDimGroup dimGroup : permControlDimGroup) {
                int matchDimCount = 0;
                for (BasedataPojo obj : dimGroup.getDimGroup()) {
                    if (toCheckDimNums.contains(obj.getNumber())) {
                        matchDimCount++;
                    }
                }
                if (matchAllDim && matchDimCount == dimGroup.getDimGroup().size() && matchDimCount == toCheckDimNums.size()) {
                    matchDimGroup.add(dimGroup);
                } else if (!matchAllDim && matchDimCount > 0) {
                    matchDimGroup.add(dimGroup);
                }
            }
        }

        for (String dimNum : toCheckDimNums) {
            if (permCtrlDimNums.contains(dimNum)) {
                matchSingleDimNums.add(dimNum);
            }
        }
        if (matchSingleDimNums.size() > 0) {
            matchSingleDim = matchSingleDimNums;
        }
        if (matchDimGroup.size() > 0) {
            this.matchDimGroup = matchDimGroup;
        }
    }

    /**
     * Builds both permission maps from the matched groups and single dimensions; a loader
     * returning null leaves that key out. Both maps are always replaced, possibly empty, so later
     * checks can call get on them without a null test.
     */
    protected void initPermRecord(Long modelId) {
        Map<String, Map<Long, List<SinglePermInfo>>> singleDimUPermInfo = new HashMap<>();
        Map<String, Map<Long, List<RowRecord>>> multiDimPermInfo = new HashMap<>();
        List<PermDimGroup> matchDimGroup = getMatchDimGroup();
        if (matchDimGroup != null) {
            for (PermDimGroup dimGroup : matchDimGroup) {
                List<String> dimGroupNums = dimGroup.getDimGroup().stream().map(BasedataPojo::getNumber).collect(Collectors.toList());
                // 多维度场景加载
                Map<Long, List<RowRecord>> multiDimRecord = loadMultiDimRecord(dimGroup, modelId, dimGroupNums);
                if (multiDimRecord != null) {
                    multiDimPermInfo.put(dimGroup.getDimShortNumStr(), multiDimRecord);
                }
            }
        }
        Set<String> matchSingleDim = getMatchSingleDim();
        if (matchSingleDim != null) {
            for (String dimNum : matchSingleDim) {
                Map<Long, List<SinglePermInfo>> permInfos = loadSingleDimRecord(modelId, dimNum);
                if (permInfos != null) {
                    singleDimUPermInfo.put(dimNum, permInfos);
                }
            }
        }
        this.setMultiDimPermRowRecords(multiDimPermInfo);
        this.setSingleDimMemberUPermInfo(singleDimUPermInfo);
    }

    /**
     * Direct path parses the permission for the related users and types and stores it under the
     * target user id. Cache path reads the single-dimension cache item and builds a list parallel
     * to permTypes: READ and WRITE come from the item, any other type gets null, so [READ, WRITE]
     * gives two entries. An empty cache item returns null and the dimension is left out. Either
     * way the map has at most one key, the target user.
     */
    protected Map<Long, List<SinglePermInfo>> loadSingleDimRecord(Long modelId, String dimNum) {
        Map<Long, List<SinglePermInfo>> permInfos;
        // Non-data permission types, or a subclass that disables the cache, take the direct path.
        if (hasNotDataPermType || !canLoadFromCache()) {
            permInfos = new HashMap<>(1);
            List<SinglePermInfo> permInfo = DimMembPermUtil.parseSingleDimPerm(modelId, getBizModelId(), dimNum, getRefUserIds(), getPermTypes());
            if (permInfo != null) {
                permInfos.put(getTargetUserId(), permInfo);
            }
        } else {
            MemberPermCacheItem memberPermCacheItem = DimMembPermCacheContext.getOrCreateSingleDimPerm(
                    modelId, getBizModelId(), dimNum, getTargetUserId(), getRefUserIds(), false
            );
            if (!memberPermCacheItem.isEmpty()) {
                permInfos = new HashMap<>(1);
                List<SinglePermInfo> permInfo = new ArrayList<>(permTypes.size());
                for (DimMembPermType permType : permTypes) {
                    if (permType == DimMembPermType.READ) {
                        permInfo.add(new SinglePermInfo(memberPermCacheItem.getSingleDimReadPermInfo()));
                    } else if (permType == DimMembPermType.WRITE) {
                        permInfo.add(new SinglePermInfo(memberPermCacheItem.getSingleDimWritePermInfo()));
                    } else {
                        permInfo.add(null);
                    }
                }
                permInfos.put(getTargetUserId(), permInfo);
            } else {
                permInfos = null;
            }
        }
        return permInfos;
    }

    /**
     * Returns records keyed by user id. The direct path passes the permission group and the
     * non-data flag to the record query; the cache path batch-loads one item per related user and
     * keeps only users whose item carries multi-dimension info.
     */
    protected Map<Long, List<RowRecord>> loadMultiDimRecord(PermDimGroup dimGroup, Long modelId, List<String> dimGroupNums) {
        Map<Long, List<RowRecord>> rowRecords;
        if (hasNotDataPermType || !canLoadFromCache()) {
            rowRecords = MembPermRecordUtil.getUserPermRowRecords(modelId, getBizModelId(), dimGroupNums, getRefUserIds(), getPermGroup(), false, true, isHasNotDataPermType());
        } else {
            Map<Long, MemberPermCacheItem> userPermInfos = DimMembPermCacheContext
                    .batGetOrCreateMultiPerm(modelId, getBizModelId(), dimGroupNums, getRefUserIds());
            rowRecords = new HashMap<>(userPermInfos.size());
            for (Map.Entry<Long, MemberPermCacheItem> entry : userPermInfos.entrySet()) {
                if (entry.getValue() != null && entry.getValue().getMultiDimPermInfo() != null) {
                    rowRecords.put(entry.getKey(), entry.getValue().getMultiDimPermInfo());
                }
            }
        }
        return rowRecords;
    }

    /**
     * Resolves each dimension entry either as a member, looked up by id in that dimension's tree,
     * or as a custom property value from the model's property cache. A missing tree, member or
     * property value throws KDBizException naming the dimension and id, so one bad entry fails the
     * whole group.
     */
    protected Map<String, PermMemberItem> toMemberItem(Map<String, MemberItem> memberGroup) {
        Map<String, PermMemberItem> memberItemMap = new HashMap<>(memberGroup.size());
        memberGroup.forEach((dimNum, mItem) -> {
            if (mItem.isMember()) {
                MemberTree memberTree = getOrLoadDimTree(dimNum);
                if (memberTree == null) {
                    throw new KDBizException(ResManager.loadResFormat("获取维度失败：%1",
                            "DimMemberPermHandler_2", "epm-eb-common", new Object[]{dimNum}));
                }
                Member member = memberTree.getMember(mItem.getMemberId());
                if (member == null) {
                    throw new KDBizException(ResManager.loadResFormat("获取维度成员失败：%1-%2",
                            "DimMemberPermHandler_1", "epm-eb-common", new Object[]{dimNum, mItem.getMemberId()}));
                }
                memberItemMap.put(dimNum, new PermMemberItem(true, member));
            } else {
                CustomPropertyValue propertyValue = getMemberPropCache().getPropertyValue(mItem.getMemberId());
                if (propertyValue == null) {
                    throw new KDBizException(ResManager.loadResFormat("获取成员属性值失败：%1-%2",
                            "DimMemberPermHandler_3", "epm-eb-common", new Object[]{dimNum, mItem.getMemberId()}));
                }
                memberItemMap.put(dimNum, new PermMemberItem(false, propertyValue));
            }
        });
        return memberItemMap;
    }

    public Map<String, Map<Long, List<SinglePermInfo>>> getSingleDimMemberUPermInfo() {
        return singleDimMemberUPermInfo;
    }

    public void setSingleDimMemberUPermInfo(Map<String, Map<Long, List<SinglePermInfo>>> singleDimMemberUPermInfo) {
        this.singleDimMemberUPermInfo = singleDimMemberUPermInfo;
    }

    /**
     * Reads the first permission type, so permTypes must be set and non-empty.
     */
    public PermGroupEnum getPermGroup() {
        return getPermTypes().get(0).getPermGroup();
    }

    /**
     * The base handler always allows the cache path; subclasses return false to force direct
     * loading.
     */
    public boolean canLoadFromCache() {
        return true;
    }

    public boolean isMatchAllDim() {
        return matchAllDim;
    }

    public void setMatchAllDim(boolean matchAllDim) {
        this.matchAllDim = matchAllDim;
    }

    public Set<String> getLogSign() {
        return logSign;
    }

    public List<PermDimGroup> getMatchDimGroup() {
        return matchDimGroup;
    }

    protected void setMatchDimGroup(List<PermDimGroup> matchDimGroup) {
        this.matchDimGroup = matchDimGroup;
    }

    public Set<String> getMatchSingleDim() {
        return matchSingleDim;
    }

    protected void setMatchSingleDim(Set<String> matchSingleDim) {
        this.matchSingleDim = matchSingleDim;
    }
}
