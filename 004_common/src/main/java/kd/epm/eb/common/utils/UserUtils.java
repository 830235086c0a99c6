/*
 * Resolves users and user groups from the platform's bos_user, bos_usergroup and
 * bos_usergroupstaff entities, and walks the group hierarchy stored in perm_usrgrp_inh. Every
 * hierarchy question goes through getAllParentUserGroupSets. For each requested group it computes
 * the closure of ancestors or descendants, including the group itself. The other methods build its
 * input from user memberships, or turn its output into ids, UserInfo objects or sets of users.
 * Lookups use the business data cache or direct queries, and getUserGroupsStr also memoises per
 * thread; the class itself holds no fields.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.permission.pojo.UserInfo;

public class UserUtils {

    /**
     * Reads the id from the RequestContext of the running call; getUserName below does the same
     * for the name.
     */
    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static String getUserName() {
        return RequestContext.get().getUserName();
    }

    /**
     * 获取用户组及其所有上层用户组
     *
     * @param groupIds： 组ID
     */
    public static Set<Long> getAllUserGroupIds(Set<Long> groupIds) {

        // The ancestors are added to the caller's set in place, and that same set is returned, so
        // the argument is modified. Ids that are not existing groups stay in it, though they
        // contribute no ancestors.
        Map<Long, UserInfo> allUserGroupInfos = getAllUserGroupInfos(groupIds);
        groupIds.addAll(allUserGroupInfos.keySet());
        return groupIds;
    }

    /**
     * For a user, this returns UserInfo entries for every direct group, their ancestors and the
     * user itself. For any other id, it treats the id as a group and returns that group plus its
     * ancestors.
     */
    public static List<UserInfo> getAllRefUserGropInfo(Long userOrGroupId) {
        List<UserInfo> reuslt = new ArrayList<>(16);
        getAllRefUserGropInfo(userOrGroupId, reuslt, null);
        return reuslt;
    }

    /**
     * 该用户对应所有用户组/层级用户组
     *
     * @param userOrGroupId
     * @param groupInfo
     * @param groupIds
     */
    private static void getAllRefUserGropInfo(Long userOrGroupId, List<UserInfo> groupInfo, List<Long> groupIds) {
        // An id that loads as a bos_user row is expanded through its direct memberships. Any other
        // id is assumed to be a group id, and getAllParentUserGroups drops it again if no such
        // group exists.
        UserInfo userInfo = getUserInfo(userOrGroupId);

        Set<Long> refGroupIds;
        if (userInfo != null) {
            refGroupIds = queryAllGroupByUserId(userOrGroupId);
        } else {
            refGroupIds = Sets.newHashSet(userOrGroupId);
        }
        Map<Long, UserInfo> allUserGroupInfos = getAllUserGroupInfos(refGroupIds);
        // Only one output is filled, and the id list wins when both are given, so each public
        // wrapper passes null for the output it does not want. The user itself is appended only in
        // the user case, because a group id already appears among the group results.
        if (groupIds != null) {
            groupIds.addAll(allUserGroupInfos.keySet());
            if (userInfo != null) {
                groupIds.add(userOrGroupId);
            }
        } else if (groupInfo != null) {
            groupInfo.addAll(allUserGroupInfos.values());
            if (userInfo != null) {
                groupInfo.add(userInfo);
            }
        }

    }

    /**
     * Same resolution as the UserInfo variant, but it collects only ids, in no defined order,
     * since they come from a HashMap key set.
     */
    public static List<Long> getAllRefUserGroupIds(Long userOrGroupId) {
        List<Long> reuslt = new ArrayList<>(16);
        getAllRefUserGropInfo(userOrGroupId, null, reuslt);
        return reuslt;
    }

    public static Map<Long, UserInfo> getAllUserGroupInfos(Set<Long> groupIds) {
        //返回的组信息不包含用户的
        Map<Long, UserInfo> result = new HashMap<>(16);

        // The upward closure already drops input ids that are not groups. The closure is then
        // loaded here as group rows to read number and name.
        Set<Long> allParentUserGroups = getAllParentUserGroups(groupIds);
        if (!allParentUserGroups.isEmpty()) {
            Map<Object, DynamicObject> groupObjs = BusinessDataServiceHelper.loadFromCache(allParentUserGroups.toArray(), "bos_usergroup");
            if (groupObjs != null) {
                groupObjs.values().forEach(group -> result.put(group.getLong("id"), new UserInfo(
                        group.getLong("id"),
                        group.getString("number"),
                        group.getString("name"),
                        true)
                ));
            }
        }
        return result;
    }

    /**
     * The user lookup runs first, so an id present in both bos_user and bos_usergroup comes back
     * as a user. The result is null when neither entity has the id.
     */
    public static UserInfo getUserOrGroupInfo(Long userId) {
        UserInfo userInfo = getUserInfo(userId);
        if (userInfo == null) {
            DynamicObject userGroup = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_usergroup", "id,number,name");
            if (userGroup != null) {
                return new UserInfo(
                        userId,
                        userGroup.getString("number"),
                        userGroup.getString("name"),
                        true);
            }
        }
        return userInfo;
    }

    public static UserInfo getUserInfo(Long userId) {

        DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user", "id,number,name");
        if (userObj != null) {
            return new UserInfo(
                    userId,
                    userObj.getString("number"),
                    userObj.getString("name"),
                    false);
        }
        return null;
    }

    /**
     * Only direct memberships are returned, not ancestor groups. A user with no membership gets a
     * fresh empty set.
     */
    public static Set<Long> queryAllGroupByUserId(long userId) {
        Map<Long, Set<Long>> allDirectGroup = queryAllDirectGroup(Sets.newHashSet(userId));
        Set<Long> usergroupIdList = allDirectGroup.getOrDefault(userId, new HashSet<>(16));
        return usergroupIdList;
    }

    public static Map<Long, Set<Long>> queryAllDirectGroup(Set<Long> userIds) {
        Map<Long, Set<Long>> result = new HashMap<>(userIds.size());

        // An empty input returns an empty map without querying. Each membership row adds its group
        // to its user's set, so users without any membership are absent from the map rather than
        // mapped to an empty set.
        if (userIds.size() > 0) {
            QFilter userFilter = new QFilter("user", "in", userIds);
            Map<Object, DynamicObject> groupObjs = BusinessDataServiceHelper.loadFromCache(
                    "bos_usergroupstaff", "usergroup,user", new QFilter[]{userFilter});
            if (groupObjs != null) {
                groupObjs.values().forEach(group -> {
                    Long userId = group.getLong("user.id");
                    Set<Long> groupIds = result.computeIfAbsent(userId, v -> new HashSet<>(16));
                    groupIds.add(group.getLong("usergroup.id"));
                });
            }

        }
        return result;
    }


    /**
     * 查询用户组及其所有子用户组包含的用户
     *
     * @param groupId 用户组ID
     */
    public static Set<Long> queryAllUserByGroupId(long groupId) {
        return queryAllUserByGroupId(Sets.newHashSet(groupId));
    }

    /**
     * 查询用户组及其所有子用户组包含的用户
     *
     * @param groupIds 用户组ID集合
     */
    public static Set<Long> queryAllUserByGroupId(Set<Long> groupIds) {
        // The descendant closure includes the given groups themselves, so direct members are found
        // as well. Users who belong to several of these groups collapse into one entry of the set.
        Set<Long> allChildGroups = getAllChildUserGroups(groupIds);
        Set<Long> userIds = new HashSet<>();
        QFilter userFilter = new QFilter("usergroup", "in", allChildGroups);
        try (DataSet ds = QueryServiceHelper.queryDataSet("getAllUserIdsByGroup", "bos_usergroupstaff",
                "user", new QFilter[]{userFilter}, null)) {
            for (Row row : ds) {
                Long userId = row.getLong("user");
                // Rows whose user value is 0 are skipped and never reach the result.
                if (userId.equals(0L)) {
                    continue;
                }
                userIds.add(userId);
            }
        }
        return userIds;
    }

    public static Map<Long, Set<Long>> queryAllUserGroupMap(Set<Long> groupIds) {
        // The descendant sets only widen the query filter; rows are not regrouped under the
        // requested groups.
        Map<Long, Set<Long>> allChildGroupIds = getAllParentUserGroupSets(groupIds, true);
        Map<Long, Set<Long>> result = new HashMap<>(groupIds.size());
        Set<Long> allGroupIds = new HashSet<>(groupIds);
        allChildGroupIds.values().forEach(set -> {
            allGroupIds.addAll(set);
        });

        QFilter userFilter = new QFilter("usergroup", "in", allGroupIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet("getAllUserIdsByGroup", "bos_usergroupstaff",
                "user,usergroup", new QFilter[]{userFilter}, null)) {
            for (Row row : ds) {
                Long userId = row.getLong("user");
                Long groupId = row.getLong("usergroup");
                if (userId.equals(0L)) {
                    continue;
                }
                // Keys are the group stored on each row, which may be a descendant rather than a
                // requested group, so users are not rolled up to ancestors. Example: for requested
                // group A whose child B holds user 5, the result is {B=[5]}, not {A=[5]}. Groups
                // without members get no entry.
                result.computeIfAbsent(groupId, v -> new HashSet<>(16)).add(userId);
            }
        }
        return result;
    }

    /**
     * 获取子用户组，包括自身
     *
     * @param groupIds
     */
    public static Set<Long> getAllChildUserGroups(Set<Long> groupIds) {

        // Unlike getAllParentUserGroups, input ids are kept without checking that they exist as
        // groups.
        Set<Long> resultGroups = new HashSet<>(groupIds);

        Map<Long, Set<Long>> allParentUserGroupSets = getAllParentUserGroupSets(groupIds, true);
        allParentUserGroupSets.values().forEach(gIds -> {
            resultGroups.addAll(gIds);
        });
        return resultGroups;
    }


    /**
     * 获取父用户组集合，包括自身
     *
     * @param groupIds
     */
    public static Set<Long> getAllParentUserGroups(Set<Long> groupIds) {

        //先取出存在的用户组，再查询其上层用户组
        Set<Long> resultGroups = new HashSet<>();
        // Only ids that load as bos_usergroup rows survive, so user ids or ids of missing groups
        // are filtered out before the ancestor walk.
        Map<Object, DynamicObject> groupObjs = BusinessDataServiceHelper.loadFromCache(groupIds.toArray(), "bos_usergroup");
        groupObjs.values().forEach(obj -> {
            resultGroups.add(obj.getLong("id"));
        });
        Map<Long, Set<Long>> allParentUserGroupSets = getAllParentUserGroupSets(resultGroups, false);
        allParentUserGroupSets.values().forEach(gIds -> {
            resultGroups.addAll(gIds);
        });

        return resultGroups;
    }

    /**
     * 获取上层（或下级）用户组Map，每组的值包括自身
     *
     * @param groupIds
     * @param needChild:true：查询下级用户组，否则查询上层用户组
     */
    public static Map<Long, Set<Long>> getAllParentUserGroupSets(Set<Long> groupIds, boolean needChild) {

        // The whole inheritance table is read on each call, with no filter, and turned into an
        // adjacency map from source to target. The direction flag decides whether edges lead down
        // to children or up to parents.
        Map<Object, DynamicObject> perm_usrgrp_inh = BusinessDataServiceHelper.loadFromCache("perm_usrgrp_inh",
                "parent,children", null);
        Map<Long, Set<Long>> directParents = new HashMap<>(16);
        String sourceKey;
        String targetKey;
        if (needChild) {
            sourceKey = "parent.id";
            targetKey = "children.id";
        } else {
            sourceKey = "children.id";
            targetKey = "parent.id";
        }
        perm_usrgrp_inh.values().forEach(obj -> {
            Long sId = obj.getLong(sourceKey);
            Long tId = obj.getLong(targetKey);
            Set<Long> tIds = directParents.computeIfAbsent(sId, v -> new HashSet<>(16));
            tIds.add(tId);
        });

        Map<Long, Set<Long>> result = new HashMap<>(groupIds.size());
        // Breadth-first walk per requested group. allTIds collects the closure, starting with the
        // group itself; nextSIds is the current frontier and tIds the next one.
        for (Long groupId : groupIds) {
            Set<Long> allTIds = Sets.newHashSet(groupId);

            Set<Long> nextSIds = Sets.newHashSet(groupId);
            Set<Long> tIds = new HashSet<>();

            while (nextSIds.size() > 0) {
                for (Long cId : nextSIds) {
                    Set<Long> pIds = directParents.get(cId);
                    if (pIds != null) {
                        for (Long pid : pIds) {
                            // A neighbour that is a requested group already finished in this call
                            // has its whole closure merged and is not expanded again. Otherwise
                            // only a newly added id joins the next frontier, which also ends the
                            // loop when the hierarchy contains a cycle.
                            Set<Long> ids = result.get(pid);
                            if (ids != null) {
                                allTIds.addAll(ids);
                            } else {
                                if (allTIds.add(pid)) {
                                    tIds.add(pid);
                                }
                            }
                        }
                    }

                }
                nextSIds.clear();
                nextSIds.addAll(tIds);
                tIds.clear();
            }
            // Example with rows parent A/child B and parent B/child C, and needChild false: for C
            // the frontier goes {C}, {B}, {A}, then empty, giving C=[C, B, A].
            result.put(groupId, allTIds);
        }
        return result;
    }

    /**
     * 获取组Ids字符串
     * @param userId
     */
    public static String getUserGroupsStr(Long userId) {
        // The string is memoised in ThreadCache per user id, so later calls on the same thread
        // reuse the first result while that cache entry lives.
        String cacheKey = "UserGroupsStr-" + userId;
        String cacheStr = (String) ThreadCache.get(cacheKey);
        if (cacheStr == null) {
            Set<Long> groupIds = queryAllGroupByUserId(userId);
            Set<Long> userGroupIds = UserUtils.getAllParentUserGroups(groupIds);
            // Direct groups plus their ancestors are sorted ascending and rendered with
            // List.toString. For example, ids 12, 3 and 7 give "[3, 7, 12]", so equal group sets
            // yield equal strings.
            cacheStr = userGroupIds.stream().sorted().collect(Collectors.toList()).toString();
            ThreadCache.put(cacheKey, cacheStr);
        }
        return cacheStr;
    }

    /**
     * 根据用户或用户组获取 所有关联的用户组Ids
     * @param userInfoList
     * @param includeSel 是否包含自己
     * @return key:选中的userId,value:所有关联的用户组集合（是否含自身由includeSel决定）
     */
    public static Map<Long, Set<Long>> getRefUserGroupInfo(List<UserInfo> userInfoList, boolean includeSel ) {
        // The input is split: group entries are walked from themselves, while user entries first
        // go through their direct memberships.
        Set<Long> groupIds = new HashSet<>(16);
        Map<Long, UserInfo> userInfoMap = new HashMap<>(16);
        //判断是否用户或组
        userInfoList.forEach(uInfo -> {
            if (uInfo.isUserGroup()) {
                groupIds.add(uInfo.getId());
            } else {
                userInfoMap.put(uInfo.getId(), uInfo);
            }
        });
        //获取用户对应的所有直接用户组
        Map<Long, Set<Long>> allDirectGroups = queryAllDirectGroup(userInfoMap.keySet());
        // A single upward walk covers the direct groups of all users together with the selected
        // groups. Each user then only unions the closures of its own direct groups.
        Set<Long> allGroupIds = new HashSet<>(16);
        allDirectGroups.values().forEach(allGroupIds::addAll);
        allGroupIds.addAll(groupIds);
        //获取所有直接用户组及上层用户组的集合
        Map<Long, Set<Long>> allParentUserGroupSets = UserUtils.getAllParentUserGroupSets(allGroupIds, false);
        //处理 key为用户Id，value:该用户及该用户层级用户组
        Map<Long, Set<Long>> resultIds = new HashMap<>(userInfoList.size());
        userInfoList.forEach(uInfo -> {
            // computeIfAbsent merges repeated entries for the same id into one set. A group's
            // closure already contains the group, so includeSel false must remove it. A user
            // without membership ends with an empty set, or with only its own id.
            Set<Long> allRefUIds = resultIds.computeIfAbsent(uInfo.getId(), key -> new HashSet<>(16));
            if (!uInfo.isUserGroup()) {
                Set<Long> directGroup = allDirectGroups.get(uInfo.getId());
                if (directGroup != null) {
                    for (Long gId : directGroup) {
                        Set<Long> refGids = allParentUserGroupSets.get(gId);
                        if (refGids != null) {
                            allRefUIds.addAll(refGids);
                        }
                    }
                }
            } else {
                Set<Long> refGids = allParentUserGroupSets.get(uInfo.getId());
                if (refGids != null) {
                    allRefUIds.addAll(refGids);
                }
            }
            if (includeSel) {
                allRefUIds.add(uInfo.getId());
            } else {
                allRefUIds.remove(uInfo.getId());
            }
        });
        return resultIds;

    }

    /**
     * 根据id获取用户或用户组信息
     * @param userIds
     * @param onlyUser
     */
    public static List<UserInfo> getUserInfo(Collection<Long> userIds, boolean onlyUser) {
        // The same id filter is applied to both the group and the user entity.
        QFilter qId = new QFilter("id", "in", userIds);
        /**
         * 此处提升性能，如果不是只查询用户，则查询用户组
         */
        Map<Object, DynamicObject> groupObjs = onlyUser ? new HashMap<>(1) : BusinessDataServiceHelper.loadFromCache("bos_usergroup", "id,number,name", qId.toArray());

        Map<Object, DynamicObject> userObjs = BusinessDataServiceHelper.loadFromCache("bos_user", "id,number,name", qId.toArray());
        List<UserInfo> result = new ArrayList<>(userIds.size());
        DynamicObject object;
        // Group rows are checked before user rows, so an id found in both is reported as a group.
        // Ids found in neither are dropped, and the output follows the iteration order of userIds.
        // With onlyUser true the group map is empty, so every hit is a user.
        for (Long uid : userIds) {
            object = groupObjs.get(uid);
            boolean isUserGroup;
            if (object == null) {
                object = userObjs.get(uid);
                isUserGroup = false;
            } else {
                isUserGroup = true;
            }
            if(object!=null){
                result.add(new UserInfo(
                        object.getLong("id"),
                        object.getString("number"),
                        object.getString("name"),
                        isUserGroup));
            }
        }
        return result;
    }


    /**
     * 用户Id及对应userobject
     *
     * @param userIds
     */
    public static Map<Long, DynamicObject> getUserMap(Collection<Long> userIds) {
        // A null or empty input returns an immutable empty map without querying.
        if (userIds == null || userIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, DynamicObject> userMap = Collections.emptyMap();
        QFilter filter = new QFilter("id", "in", userIds);
        DynamicObjectCollection users = QueryServiceHelper.query("bos_user", "id,number,name", filter.toArray());
        if (users != null) {
            // Each returned row is keyed by its id in a new map; the empty map remains when the
            // query yields null.
            userMap = users.stream().collect(Collectors.toMap(user -> user.getLong("id"), user -> user));
        }
        return userMap;
    }

    /**
     * 获取所选用户或组关联的所有用户组
     * @param userIds 当前选择用户或组Id
     * @param includeSel 是否包含当前选择用户
     * @return key：选中用户Id，value：该用户或组关联的层级用户组
     */
    public static Map<Long, Set<Long>> getAllRefUserInfo(Collection<Long> userIds, boolean includeSel) {
        // Ids are resolved with groups preferred over users. Ids that match neither are dropped
        // here, so they have no key in the returned map.
        List<UserInfo> userInfos = UserUtils.getUserInfo(userIds, false);
        return UserUtils.getRefUserGroupInfo(userInfos, includeSel);
    }
}
