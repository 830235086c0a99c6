/*
 * Caches each user's dimension-member permission items in one process-wide map, keyed by model,
 * business model, user, dimension short numbers and a group flag. Every lookup first fetches the
 * current permission versions and related user groups, then drops any cached entry whose version
 * or group set has changed. Entries that are missing are built from permission data and stored.
 * Single-dimension lookups OR together the read and write bitsets of the user and the related
 * users; multi-dimension lookups store row records per user. A shared capacity counter is changed
 * under the class lock, and once it passes the upper limit the entries with the oldest load times
 * are evicted.
 */
package kd.epm.eb.common.cache.impl.perm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.utils.UserUtils;

public class DimMembPermCacheContext {

    /**
     * Holds cached items for all models and users; keys come from buildCacheStr, so the same user
     * gets separate entries per dimension set and group flag.
     */
    private static final Map<String, MemberPermCacheItem> allPermItem
            = new ConcurrentHashMap<>();
    /**
     * Running total of the estimated capacity of the entries in allPermItem; it is only changed
     * inside blocks synchronized on this class.
     */
    private static int allCapacity = 0;
    /**
     * Passed to the permission parser in this order; loadSingleDimPermInfo treats list index 0 as
     * read and index 1 as write.
     */
    private static final List<DimMembPermType> dataPermTypes =
            Arrays.asList(DimMembPermType.READ, DimMembPermType.WRITE);
    /**
     * When allCapacity goes above this, putCacheItem evicts entries until the total is at or below
     * normalCapacity.
     */
    private static final int maxCapacity = 4000000;
    private static final int normalCapacity = 3000000;
    /**
     * Items whose estimated capacity is above this are never stored.
     */
    private static final int normalItemCapacity = 1000000;


    /**
     * 获取单个人的单维权限信息
     *
     * @param bizModelId 业务模型ID
     */
    public static MemberPermCacheItem getOrCreateSingleDimPerm(Long modelId, Long bizModelId, String dimNum,
                                                               Long targetUser, List<Long> allRefUserIds, boolean isGroup) {
        // This first step checks the cache for the target user alone; related users are only
        // consulted if that misses.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        String dimShortNumsStr = DimMembPermUtil.getDimShortNumsStr(modelCacheHelper, Collections.singletonList(dimNum), false);
        List<Long> userIds = Collections.singletonList(targetUser);
        Map<Long, Long> userVersionMap = DimMembPermVerHelper.batGetMemberPermVersion(dimShortNumsStr, modelId, bizModelId, userIds, isGroup);
        Map<Long, Set<Long>> allRefUserInfo = UserUtils.getAllRefUserInfo(userIds, false);

        // No consumer is passed, so a miss or stale entry simply leaves the target absent from the
        // returned map.
        MemberPermCacheItem memberPermCacheItem = getCacheItem(modelId, bizModelId, dimShortNumsStr, isGroup, userIds, null, userVersionMap, allRefUserInfo, null)
                .get(targetUser);
        if (memberPermCacheItem == null) {
            // On a miss, the full load merges the target's own permissions with those of every
            // related user and caches the result.
            memberPermCacheItem = loadSingleDimPermInfo(modelId, bizModelId, dimNum, dimShortNumsStr, targetUser, allRefUserIds, isGroup);
        }
        return memberPermCacheItem;

    }

    /**
     * 加载单个人的单维权限信息，并合并其关联用户的权限
     */
    private static MemberPermCacheItem loadSingleDimPermInfo(Long modelId, Long bizModelId, String dimNum,
                                                             String dimShortNumsStr, Long targetUser, List<Long> allRefUserIds,
                                                             boolean isGroup) {
        // Collects related users and groups that have no valid cache entry, so their permissions
        // are parsed in a single batch call.
        List<Long> notExistUserGroupIds = new ArrayList<>(allRefUserIds.size());
        Map<Long, Long> userVersionMap = DimMembPermVerHelper.batGetMemberPermVersion(dimShortNumsStr, modelId, bizModelId, allRefUserIds, isGroup);
        Map<Long, Set<Long>> allRefUserInfo = UserUtils.getAllRefUserInfo(allRefUserIds, false);
        // targetUser is passed as ignoreUser, so any entry under its own key is skipped; that key
        // holds a merged item, not the user's own permissions.
        Map<Long, MemberPermCacheItem> userPermMap = getCacheItem(modelId, bizModelId, dimShortNumsStr, isGroup, allRefUserIds, targetUser, userVersionMap, allRefUserInfo,
                notExistUserGroupIds::add);
        // The target is always parsed fresh, because its own unmerged permissions are never cached
        // separately.
        notExistUserGroupIds.add(targetUser);
        MemberPermCacheItem cacheItem = new MemberPermCacheItem();
        Map<Long, List<SinglePermInfo>> singleDimPermBat = DimMembPermUtil.parseSingleDimPermBat(modelId, bizModelId, dimNum, notExistUserGroupIds, dataPermTypes, isGroup);
        for (Long userId : notExistUserGroupIds) {
            List<SinglePermInfo> permInfos = singleDimPermBat.get(userId);
            if (permInfos != null) {
                // A list with one element gives only read permissions; an empty list gives
                // neither, yet the entry is still treated as found.
                BitSet readPermInfo = permInfos.size() > 0 ? permInfos.get(0).getMemberPermVal() : null;
                BitSet writePermInfo = permInfos.size() > 1 ? permInfos.get(1).getMemberPermVal() : null;
                MemberPermCacheItem memberPermCacheItem = new MemberPermCacheItem(userVersionMap.get(userId), 0, System.currentTimeMillis(),
                        readPermInfo, writePermInfo);
                mergeSinglePerm(memberPermCacheItem, cacheItem);

                // Only related users are cached under their own key; the target's key receives the
                // merged item at the end of this method.
                if (!userId.equals(targetUser)) {
                    memberPermCacheItem.setRefUserGroups(allRefUserInfo.get(userId));
                    putCacheItem(buildCacheStr(dimShortNumsStr, modelId, bizModelId, userId, isGroup), memberPermCacheItem);
                }

            } else {
                // Users with no permission records get an empty marker entry, so later lookups hit
                // the cache instead of parsing again.
                MemberPermCacheItem memberPermCacheItem = new MemberPermCacheItem();
                memberPermCacheItem.setRefUserGroups(allRefUserInfo.get(userId));
                memberPermCacheItem.setEmpty(true);
                memberPermCacheItem.setLoadTime(System.currentTimeMillis());
                memberPermCacheItem.setVersion(userVersionMap.get(userId));
                putCacheItem(buildCacheStr(dimShortNumsStr, modelId, bizModelId, userId, isGroup), memberPermCacheItem);
            }

        }
        // Related users that were cache hits are merged too, so the result covers every entry of
        // allRefUserIds.
        userPermMap.values().forEach(permInfo -> mergeSinglePerm(permInfo, cacheItem));
        cacheItem.setVersion(userVersionMap.get(targetUser));
        cacheItem.setLoadTime(System.currentTimeMillis());
        // Marked empty only when no source supplied either bitset.
        if (cacheItem.getSingleDimReadPermInfo() == null && cacheItem.getSingleDimWritePermInfo() == null) {
            cacheItem.setEmpty(true);
        }
        cacheItem.setRefUserGroups(allRefUserInfo.get(targetUser));
        putCacheItem(buildCacheStr(dimShortNumsStr, modelId, bizModelId, targetUser, isGroup), cacheItem);
        return cacheItem;
    }

    /**
     * Adds the source's bitsets into the target by OR, creating target bitsets lazily; the source
     * is left unchanged. Example: source read {1,3} and target read {2} give target read {2,1,3}
     * as {1,2,3}, and a null source write leaves the target write as is.
     */
    private static void mergeSinglePerm(MemberPermCacheItem sourceItem, MemberPermCacheItem targetItem) {
        BitSet singleDimReadPermInfo = sourceItem.getSingleDimReadPermInfo();
        if (singleDimReadPermInfo != null) {
            BitSet singleDimReadPermInfo1 = targetItem.getSingleDimReadPermInfo();
            if (singleDimReadPermInfo1 == null) {
                singleDimReadPermInfo1 = new BitSet();
                targetItem.setSingleDimReadPermInfo(singleDimReadPermInfo1);
            }
            singleDimReadPermInfo1.or(singleDimReadPermInfo);
        }
        BitSet singleDimWritePermInfo = sourceItem.getSingleDimWritePermInfo();
        if (singleDimWritePermInfo != null) {
            BitSet singleDimWritePermInfo1 = targetItem.getSingleDimWritePermInfo();
            if (singleDimWritePermInfo1 == null) {
                singleDimWritePermInfo1 = new BitSet();
                targetItem.setSingleDimWritePermInfo(singleDimWritePermInfo1);
            }
            singleDimWritePermInfo1.or(singleDimWritePermInfo);
        }
    }


    /**
     * Always uses the group flag true for version lookup and cache keys. Users that miss are
     * loaded together and added to both the result and the cache.
     */
    public static Map<Long, MemberPermCacheItem> batGetOrCreateMultiPerm(Long modelId, Long bizModelId, List<String> dimNums, List<Long> userIds) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        String dimShortNumsStr = DimMembPermUtil.getDimShortNumsStr(modelCacheHelper, dimNums, false);
        List<Long> notExistUser = new ArrayList<>(16);
        Map<Long, Long> versionMap = DimMembPermVerHelper.batGetMemberPermVersion(dimShortNumsStr, modelId, bizModelId, userIds, true);
        Map<Long, Set<Long>> allRefUserInfo = UserUtils.getAllRefUserInfo(userIds, false);
        Map<Long, MemberPermCacheItem> result =
                getCacheItem(modelId, bizModelId, dimShortNumsStr, true, userIds, null, versionMap, allRefUserInfo, notExistUser::add);
        if (notExistUser.size() > 0) {
            // Row records are fetched only for the users that missed, in one call.
            Map<Long, List<RowRecord>> rowRecords = MembPermRecordUtil.getUserPermRowRecords(modelId, bizModelId, dimNums, notExistUser, PermGroupEnum.DATA, false, true, false);

            for (Long userId : notExistUser) {

                MemberPermCacheItem memberPermCacheItem = new MemberPermCacheItem(versionMap.get(userId), 0,
                        System.currentTimeMillis(), rowRecords == null ? null : rowRecords.get(userId));
                if (memberPermCacheItem.getMultiDimPermInfo() == null) {
                    memberPermCacheItem.setEmpty(true);
                }
                memberPermCacheItem.setRefUserGroups(allRefUserInfo.get(userId));
                String cacheStr = buildCacheStr(dimShortNumsStr, modelId, bizModelId, userId, true);
                result.put(userId, memberPermCacheItem);
                putCacheItem(cacheStr, memberPermCacheItem);
            }
        }
        return result;
    }

    /**
     * 生成缓存主键
     *
     * @param isGroup 是否是组对应的成员
     */
    public static String buildCacheStr(String dimShortNumStr, Long modelId, Long bizModelId, Long userId, boolean isGroup) {
        // Example: modelId 1, bizModelId 2, userId 3, short-number string X and isGroup true give
        // "1-2-3-X-1".
        return modelId + "-" + bizModelId + "-" + userId + "-" + dimShortNumStr + "-" + (isGroup ? '1' : '0');
    }


    /**
     * @param isGroup 是否是组对应的成员
     */
    private static Map<Long, MemberPermCacheItem> getCacheItem(Long modelId, Long bizModelId, String dimShortNumsStr, boolean isGroup,
                                                               List<Long> userIds, Long ignoreUser,
                                                               Map<Long, Long> versionMap,
                                                               Map<Long, Set<Long>> allRefUserInfo,
                                                               Consumer<Long> notExistConsumer) {
        // Returns valid hits keyed by user and passes each miss to notExistConsumer. An entry is
        // stale when its version differs from versionMap, or when both group sets are non-null and
        // differ in size or content. Example: cached version 5 and fetched version 6 remove the
        // entry and report a miss.
        Map<Long, MemberPermCacheItem> result = new HashMap<>(userIds.size());
        for (Long userId : userIds) {
            if (userId.equals(ignoreUser)) {
                continue;
            }
            String cacheKey = buildCacheStr(dimShortNumsStr, modelId, bizModelId, userId, isGroup);
            MemberPermCacheItem memberPermCacheItem = allPermItem.get(cacheKey);
            Long version = versionMap.get(userId);
            if (memberPermCacheItem != null) {
                Set<Long> newRefUserGroup = allRefUserInfo.get(userId);
                Set<Long> nowRefUserGroup = memberPermCacheItem.getRefUserGroups();
                if (!memberPermCacheItem.getVersion().equals(version)
                        || (newRefUserGroup != null && nowRefUserGroup != null
                        && (newRefUserGroup.size() != nowRefUserGroup.size()
                        || !newRefUserGroup.containsAll(nowRefUserGroup)))) {
                    // Removal and the capacity decrement happen under the same lock as
                    // putCacheItem, so allCapacity matches the map.
                    synchronized (DimMembPermCacheContext.class) {
                        allPermItem.remove(cacheKey);
                        allCapacity -= memberPermCacheItem.getCapacity();
                        memberPermCacheItem = null;
                    }
                }

            }
            if (memberPermCacheItem != null) {
                // Refreshing the load time on a hit makes eviction treat the entry as recently
                // used.
                memberPermCacheItem.setLoadTime(System.currentTimeMillis());
                result.put(userId, memberPermCacheItem);
            } else {
                if (notExistConsumer != null) {
                    notExistConsumer.accept(userId);
                }
            }
        }
        return result;
    }

    /**
     * 每项不宜过大，超过单项容量上限的不放入缓存
     */
    private static void putCacheItem(String cacheKey, MemberPermCacheItem cacheItem) {
        // Capacity estimate: each row record counts 1, plus its referenced row indexes, plus 2 per
        // member record; each bitset counts size()/64 words; each related group counts 1; the key
        // adds length*2/8. Example: a row with 3 indexes and 4 member records counts 12, and a
        // 40-character key adds 10.
        int capacity = 0;
        List<RowRecord> multiDimPermInfo = cacheItem.getMultiDimPermInfo();
        if (multiDimPermInfo != null) {
            for (RowRecord rowRecord : multiDimPermInfo) {
                if (rowRecord.getRefRowsIndex() != null) {
                    capacity += rowRecord.getRefRowsIndex().size();
                }
                if (rowRecord.getMemberRecords() != null) {
                    capacity += rowRecord.getMemberRecords().size() * 2;
                }
                capacity++;
            }
        }
        BitSet singleDimReadPermInfo = cacheItem.getSingleDimReadPermInfo();
        if (singleDimReadPermInfo != null) {
            capacity += singleDimReadPermInfo.size() / 64;
        }
        BitSet singleDimWritePermInfo = cacheItem.getSingleDimWritePermInfo();
        if (singleDimWritePermInfo != null) {
            capacity += singleDimWritePermInfo.size() / 64;
        }
        Set<Long> refUserGroups = cacheItem.getRefUserGroups();
        if (refUserGroups != null) {
            capacity += refUserGroups.size();
        }
        capacity += cacheKey.length() * 2 / 8;
        cacheItem.setCapacity(capacity);
        // An oversized item is not stored, and any existing entry under the key stays.
        if (capacity <= normalItemCapacity) {// 单个不能过大
            synchronized (DimMembPermCacheContext.class) {
                // Replacing an entry subtracts the old entry's capacity, so the same key is not
                // counted twice.
                MemberPermCacheItem previous = allPermItem.put(cacheKey, cacheItem);
                if (previous != null) {
                    allCapacity -= previous.getCapacity();
                }
                allCapacity += capacity;
                // Eviction takes a snapshot of load times, sorts it oldest first and removes
                // entries until the total is at or below normalCapacity. Example: a total of
                // 4,000,100 is cut to at most 3,000,000.
                if (allCapacity > maxCapacity) {
                    List<Pair<Long, String>> sortKeys = new ArrayList<>(allPermItem.size());
                    allPermItem.forEach((key, item) -> sortKeys.add(new Pair<>(item.getLoadTime(), key)));
                    // 时间小的在前，也就是优先删除时间小的
                    sortKeys.sort(Comparator.comparing(p -> p.p1));

                    for (Pair<Long, String> timeKey : sortKeys) {

                        MemberPermCacheItem item = allPermItem.remove(timeKey.p2);
                        // A key whose entry is already gone is skipped without changing the total.
                        if (item != null) {
                            allCapacity -= item.getCapacity();
                            if (allCapacity <= normalCapacity) {
                                break;
                            }
                        }

                    }
                }
            }
        }
    }
}
