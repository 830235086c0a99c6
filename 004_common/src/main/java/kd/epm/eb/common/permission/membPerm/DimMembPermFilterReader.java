/*
 * Narrows the members of one target dimension to those the user's data permissions allow, for
 * reference lookups. readPerm combines two sources into one id set: multi-dimension group row
 * records, parsed through DimMembPermUtil, whose callback picks out the target dimension's member,
 * and single-dimension permission info, walked over the member trees. The initMatchDimInfo
 * override decides which single dimensions are checked: the target plus any dependent dimension
 * under permission control. When dependent dimensions are checked, a single dependent dimension
 * without permission empties the single-dimension part.
 */
package kd.epm.eb.common.permission.membPerm;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.perm.PermCheckCallBackInfo;
import kd.epm.eb.common.cache.impl.perm.RowRecord;
import kd.epm.eb.common.cache.impl.perm.SinglePermInfo;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.MemberTree;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.pojo.BooleanObj;

/**
 * 维度成员数据权限过滤器，用于查询参照过滤数据权限时，过滤对应依赖有数据权限的成员或关联成员有数据权限的依赖成员
 */
public class DimMembPermFilterReader extends DimMemberPermHandler {

    /** 依赖维度集合，该集合维度会把其成员与目标维度成员做比对 */
    private Collection<String> refFilterDimNums;

    /** 可选目标维度，从所有维度成员中筛选满足条件的成员（去除无数据权限的成员） */
    private String targetDimNum;

    /**
     * 构造方法
     * 
     * @param refFilterDimNums 各依赖维度
     * @param targetDimNum 目标维度
     */
    public DimMembPermFilterReader(Collection<String> refFilterDimNums, String targetDimNum) {
        // Either value may be null; initMatchDimInfo skips a null dependent collection, while
        // readPerm compares the target number by equals.
        this.refFilterDimNums = refFilterDimNums;
        this.targetDimNum = targetDimNum;
    }

    /**
     * 用于查询参照表过滤数据权限，筛选出目标维度下有数据权限的成员
     * <p>
     * 该方法在不同的维度成员权限下，遍历的维度成员列表可能差别较大（开始是在遍历目标维度成员，后面可能在遍历依赖维度的成员），会分情况来处理
     * 
     * @param memberFilters 已过滤的成员id集合
     * @return 目标维度过滤后的成员id集合
     */
    public Set<Long> readPerm(Map<String, Set<Long>> memberFilters) {
        // 获取匹配到的各维度信息
        List<PermDimGroup> matchDimGroup = getMatchDimGroup();
        // Both matched sets come from the parent's state; readPerm treats a null as "nothing of
        // that kind to check".
        Set<String> matchSingleDim = getMatchSingleDim();

        // Filled from inside the parseRecord callback, so it must be effectively final and is the
        // result returned at the end.
        Set<Long> filterMemberIds = new HashSet<>();

        String dimNum = getDimNum();
        Set<Long> memberIdsBySingleDim = new HashSet<>();

        // 多维权限组合处理，思路为遍历各权限配置分组，如果有符合条件的记录，则判定该成员有权限
        if (matchDimGroup != null) {
            for (PermDimGroup dimGroup : matchDimGroup) {
                String dimShortNumStr = dimGroup.getDimShortNumStr();
                // Row records are keyed by the group's short dimension string; a group with none
                // contributes nothing.
                Map<Long, List<RowRecord>> allRowRecords = getMultiDimPermRowRecords().get(dimShortNumStr);
                if (allRowRecords == null || allRowRecords.isEmpty()) {
                    continue;
                }

                List<MemberTree> dimTrees =
                    DimMembPermUtil.getDimViews(dimGroup.getDimNums(), getModelCacheHelper(), getBizModelId());
                // The callback runs per matched permission record; only records whose member group
                // contains the target dimension add an id, so groups not covering the target are
                // ignored.
                DimMembPermUtil.parsePermRecord(dimShortNumStr, allRowRecords, dimTrees, getMemberPropCache(), getPermTypes(),
                    false, memberFilters, (permInfo) -> {
                        // 如果有对应维的成员权限，则说明有权限
                        MemberItem memberItem = permInfo.getMemberGroup().get(dimNum);
                        if (memberItem != null) {
                            filterMemberIds.add(memberItem.getMemberId());

                            // 每次有记录，则对权限的成员进行一次权限回调处理
                            PermCheckCallBackInfo callBackInfo = new PermCheckCallBackInfo();
                            // Marks the target dimension for removal in the per-record callback
                            // info that the parser handles after this lambda returns.
                            callBackInfo.setRemoveDim(dimNum);
                            permInfo.setCallBackInfo(callBackInfo);
                        }

                    });
            }
        }

        // 单维权限处理，比如通过该维有数据权限的人员关联维度有权限的目标维度成员，
        // 如果可选目标维有成员有权限，不论是参照维的数据权限可是目标维自己的，目标维度都有可能成员都有权限
        if (matchSingleDim != null) {
            // 如果有可选目标维的成员权限，说明可能有权限
            Map<String, MemberTree> dimTrees = DimMembPermUtil.getDimViewMap(matchSingleDim, getModelCacheHelper(), getBizModelId());
            Map<String, Map<Long, List<SinglePermInfo>>> singleDimMemberUPermInfo = getSingleDimMemberUPermInfo();
            // Every matched single dimension must have permission info; if even one is absent, the
            // single-dimension part adds nothing. This also ensures iterateMember's lookup by
            // dimension finds a map.
            if (singleDimMemberUPermInfo.keySet().containsAll(matchSingleDim)) {
                // 如果只有目标维的成员权限，则判定有权限的成员
                if (matchSingleDim.size() == 1) {
                    // With one matched dimension, only that dimension's own member permissions
                    // decide the result.
                    iterateMember(singleDimMemberUPermInfo, dimTrees, matchSingleDim.iterator().next(),
                        (member, permVal) -> memberIdsBySingleDim.add(member));
                } else {
                    // 有多个维度数据权限，只要有一个依赖维度无权限，则判定无权限
                    // 否则目标维有权限的成员添加到过滤后的结果成员中
                    readMultiDimPerm(matchSingleDim, dimTrees, singleDimMemberUPermInfo, memberFilters, memberIdsBySingleDim, dimNum);
                }
            }
        }
        // Single-dimension results are merged after the group results, so a member granted by
        // either source is returned once.
        if (memberIdsBySingleDim.size() > 0) {
            filterMemberIds.addAll(memberIdsBySingleDim);
        }

        return filterMemberIds;
    }

    private String getDimNum() {
        return this.targetDimNum;
    }

    /**
     * Adds the target dimension even when it is not permission controlled, so the single-dimension
     * check always has it.
     */
    @Override
    protected void initMatchDimInfo(PermGroupEnum permGroup, Long modelId, Set<String> permCtrlDimNums) {
        // 调用父类方法，初始化匹配到的维度信息
        super.initMatchDimInfo(permGroup, modelId, permCtrlDimNums);

        // 只保留依赖维度中需要权限管控的维度，维度不在权限管控维度中则表示不受限制，不作为判定依据

        Set<String> matchSingleDim = getMatchSingleDim();
        // The parent may leave no single-dimension set; a new one is created so the dependent and
        // target dimensions can still be added.
        if (matchSingleDim == null) {
            matchSingleDim = new HashSet<>(16);
        }

        // A dependent dimension absent from permCtrlDimNums is unrestricted and is left out of the
        // checks.
        if (refFilterDimNums != null) {
            for (String dimNum : refFilterDimNums) {
                if (permCtrlDimNums.contains(dimNum)) {
                    matchSingleDim.add(dimNum);
                }
            }
        }

        // 添加目标配置单维度
        matchSingleDim.add(targetDimNum);
        setMatchSingleDim(matchSingleDim);
    }

    /**
     * Each dimension in toCheckDimNums must pass; the first failing dependent dimension clears
     * memberIds and stops, so the target's members are removed whether the target was visited
     * before it or never reached.
     */
    private void readMultiDimPerm(Set<String> toCheckDimNums, Map<String, MemberTree> dimTrees,
        Map<String, Map<Long, List<SinglePermInfo>>> singleDimMemberUPermInfo, Map<String, Set<Long>> filterMemberMap, Set<Long> memberIds,
        String dimNum) {
        nextDimNum: for (String cDimNum : toCheckDimNums) {
            // The target dimension is not checked for access; its permitted members are collected
            // directly.
            if (cDimNum.equals(dimNum)) {
                iterateMember(singleDimMemberUPermInfo, dimTrees, cDimNum, (member, permVal) -> memberIds.add(member));
                continue;
            } else {
                // 依赖维度需有已过滤成员有权限，或存在非空的数据权限，否则查询结果为空
                Set<Long> refMemberIds = filterMemberMap.get(cDimNum);
                Map<Long, List<SinglePermInfo>> dimPermInfo = singleDimMemberUPermInfo.get(cDimNum);
                // With already filtered members, the dimension passes only if one of those members
                // is granted by some list in dimPermInfo. Those lists are the map's values, so not
                // only the target user's list is tried.
                if (refMemberIds != null && dimPermInfo != null) {
                    MemberTree memberTree = dimTrees.get(cDimNum);
                    // Shared across all filtered members; once any member marks it, the dimension
                    // passes.
                    BooleanObj hasPerm = new BooleanObj();
                    for (Long membId : refMemberIds) {
                        Member member = memberTree.getMember(membId);
                        if (member != null) {
                            for (List<SinglePermInfo> permInfos : dimPermInfo.values()) {
                                if (permInfos != null) {
                                    iterateMember(permInfos, member, (memb, permVal) -> hasPerm.mark(true));
                                    if (hasPerm.marked()) {
                                        continue nextDimNum;
                                    }
                                }
                            }
                        }
                    }
                } else if (dimPermInfo != null) {
                    // With no filtered members, any non-null entry holding a non-empty member
                    // permission value or non-empty property ids is enough to pass.
                    for (List<SinglePermInfo> permInfos : dimPermInfo.values()) {
                        if (permInfos != null) {
                            for (SinglePermInfo permInfo : permInfos) {
                                if (permInfo == null || (permInfo.getMemberPermVal() == null || permInfo.getMemberPermVal().isEmpty())
                                    && (permInfo.getPermPropIds() == null || permInfo.getPermPropIds().size() <= 0)) {
                                    continue;
                                }
                                continue nextDimNum;
                            }
                        }
                    }
                }
            }
            // 只要遍历到有1个查询维度为无权限成员，则判定无该变量数据权限
            memberIds.clear();
            // Reached only when no pass condition above held, including when the dimension has no
            // permission info at all.
            break;
        }
    }

    /**
     * Visits every member of the dimension the target user is granted. Tree members under the
     * member looked up by the dimension number come first, then the tree's getVrMembers list,
     * then, for GIVE, property value ids granted by every permission entry.
     */
    private void iterateMember(Map<String, Map<Long, List<SinglePermInfo>>> singleDimMemberUPermInfo, Map<String, MemberTree> memberTrees,
        String dimNum, BiConsumer<Long, Byte> memberConsumer) {

        // A user with no entry for this dimension gets nothing, not a default grant.
        List<SinglePermInfo> permInfos = singleDimMemberUPermInfo.get(dimNum).get(getTargetUserId());
        if (permInfos == null) {
            return;
        }

        MemberTree memberTree = memberTrees.get(dimNum);
        Member rootMember = memberTree.getMember(dimNum);
        if (rootMember != null) {
            rootMember.iterate(member -> iterateMember(permInfos, member, memberConsumer));
        }

        List<Member> vrMembers = memberTree.getVrMembers();
        if (vrMembers != null) {
            vrMembers.forEach(member -> iterateMember(permInfos, member, memberConsumer));
        }

        // 属性成员
        if (needPropIds()) {
            // 满足所需权限的属性值集合，对应下面权限满足的属性对应的成员
            Set<Long> propValIds = new HashSet<>(16);

            // 存在数据授权情况，从权限属性判定该属性是否有该权限
            for (SinglePermInfo permInfo : permInfos) {
                // A property value must appear in every entry. A null entry or one without
                // property ids empties the set, and the break below ends the loop. Example:
                // {1,2,3} then {2,3,4} leaves {2,3}.
                if (permInfo == null || permInfo.getPermPropIds() == null || permInfo.getPermPropIds().size() <= 0) {
                    propValIds.clear();
                } else {
                    if (propValIds.isEmpty()) {
                        propValIds.addAll(permInfo.getPermPropIds());
                    } else {
                        propValIds.retainAll(permInfo.getPermPropIds());
                    }
                }
                if (propValIds.isEmpty()) {
                    break;
                }
            }

            // Property values have no per-entry bits, so each of them gets every requested
            // permission type set.
            byte permVal = 0;
            for (DimMembPermType permType : getPermTypes()) {
                permVal = permType.setPermValue(permVal, true);
            }

            for (Long propValId : propValIds) {
                memberConsumer.accept(propValId, permVal);
            }
        }
    }

    /**
     * 判断是否需要过滤用到属性成员
     * 
     * @return
     */
    private boolean needPropIds() {
        // Property value ids are collected only when GIVE is one of the requested permission
        // types.
        for (DimMembPermType permType : getPermTypes()) {
            if (permType == DimMembPermType.GIVE) {
                return true;
            }
        }
        return false;
    }

    /**
     * permInfos is matched to getPermTypes() by index, so getPermTypes() must have at least as
     * many entries as permInfos. A member counts only if every entry grants it.
     */
    private void iterateMember(List<SinglePermInfo> permInfos, Member member, BiConsumer<Long, Byte> memberConsumer) {

        byte permVal = 0;
        for (int index = 0; index < permInfos.size(); index++) {
            SinglePermInfo permInfo = permInfos.get(index);
            // A null getMemberPermVal grants nothing here, like the null checks in
            // readMultiDimPerm.
            if (permInfo == null || permInfo.getMemberPermVal() == null
                || !permInfo.getMemberPermVal().get(member.getGlobalSeq())) {
                // One entry lacking the member cancels bits gathered from earlier entries.
                permVal = 0;
                break;
            }

            DimMembPermType permType = getPermTypes().get(index);
            permVal = permType.setPermValue(permVal, true);
        }

        // An empty permInfos list leaves permVal at zero, so the member is not reported.
        if (permVal > 0) {
            memberConsumer.accept(member.getId(), permVal);
        }
    }

    /**
     * Adds this reader's dependent dimensions and target dimension to the parent's description
     * map.
     */
    @Override
    protected Map<String, Object> getBaseInfoMap() {
        Map<String, Object> baseInfoMap = super.getBaseInfoMap();
        baseInfoMap.put("refFilterDimNums", this.refFilterDimNums);
        baseInfoMap.put("targetDimNum", this.targetDimNum);
        return baseInfoMap;
    }
}
