/*
 * Decides whether a set of dimension members, keyed by dimension number, passes member permission
 * checks, using multi-dimension permission rows and single-dimension permission data supplied by
 * the parent handler. check builds an ordered list of candidate plans, each pairing some dimension
 * groups with the remaining single dimensions, and caches that list per set of present dimensions.
 * The set passes as soon as one plan has every group and every listed dimension granted. Group
 * checks scan each user's row records, let later matching rows adjust the value, and report hits
 * through a callback. Single-dimension checks add up permission bits per member.
 */
package kd.epm.eb.common.permission.membPerm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.cache.impl.perm.ContainResult;
import kd.epm.eb.common.cache.impl.perm.PermCheckResult;
import kd.epm.eb.common.cache.impl.perm.PermMemberItem;
import kd.epm.eb.common.cache.impl.perm.PermValObj;
import kd.epm.eb.common.cache.impl.perm.RowRecord;
import kd.epm.eb.common.cache.impl.perm.SinglePermInfo;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.pojo.MemberTree;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.pojo.BasedataPojo;

public class DimMemberPermChecker extends DimMemberPermHandler {

    /**
     * Cache of plan lists, keyed by the comma-joined numbers of the dimensions present in a
     * checked map, in getDimensionNums order; it lives as long as the checker and is never
     * cleared.
     */
    private Map<String, List<Pair<List<PermDimGroup>, List<String>>>> allMatchInfo = new HashMap<>(16);

    /**
     * Returns true only if every listed dimension is granted; results are memoized in
     * checkResultMap under the dimension number, so a dimension shared by several plans is
     * evaluated once per check call.
     */
    private boolean checkSingleDimPerm(Collection<String> singleDim2Check,
                                       Map<String, PermMemberItem> memberGroupItem, Map<String, Boolean> checkResultMap) {
        for (String dimNum : singleDim2Check) {

            // A dimension with no entry in memberGroupItem counts as granted; one with a member
            // but no single-dimension data counts as denied.
            boolean hasPerm = checkResultMap.computeIfAbsent(dimNum, key -> {
                PermMemberItem permMemberItem = memberGroupItem.get(key);
                if (permMemberItem != null) {
                    Map<Long, List<SinglePermInfo>> singleDimUPermInfos = getSingleDimMemberUPermInfo().get(key);
                    if (singleDimUPermInfos != null) {
                        // A single PermValObj is shared across all users of the dimension, so bits
                        // granted by different users add up until every requested permission type
                        // is present.
                        PermValObj permValObj = new PermValObj(getPermTypes());
                        for (Map.Entry<Long, List<SinglePermInfo>> entry : singleDimUPermInfos.entrySet()) {
                            List<SinglePermInfo> permInfo = entry.getValue();
                            checkSingleDimPerm(permInfo, permMemberItem, permValObj);
                            if (permValObj.hasAllPerm()) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
                return true;
            });
            if (!hasPerm) {
                return false;
            }
        }
        return true;
    }

    /**
     * Position i of singlePermInfo belongs to the i-th requested permission type, so the loop
     * stops at the shorter of the two lists; null entries are skipped.
     */
    protected void checkSingleDimPerm(List<SinglePermInfo> singlePermInfo,
                                      PermMemberItem memberItem, PermValObj permValObj) {
        if (singlePermInfo == null || memberItem == null) {
            return;
        }
        for (int i = 0; i < permValObj.getPermTypes().size() && i < singlePermInfo.size(); i++) {
            SinglePermInfo permInfo = singlePermInfo.get(i);
            if (permInfo != null) {
                DimMembPermType permType = permValObj.getPermTypes().get(i);

                // Members are looked up by their global sequence in the per-type member value;
                // items that are not members are matched by id against the permitted property ids.
                if (memberItem.isMember()) {
                    if (permInfo.getMemberPermVal() != null
                            && permInfo.getMemberPermVal().get(memberItem.getMember().getGlobalSeq())) {
                        permValObj.updateVal(permType);
                    }
                } else if (permInfo.getPermPropIds() != null
                        && permInfo.getPermPropIds().contains(memberItem.getId())) {
                    permValObj.updateVal(permType);
                }
            }
        }
    }

    /**
     * Builds the candidate plans in this order: all partly covered groups together with the
     * leftover single dimensions, then every other subset of those groups, then each group that
     * alone covers all present dimensions, and finally a plan with single dimensions only.
     */
    private List<Pair<List<PermDimGroup>, List<String>>> getMatchInfo(Map<String, MemberItem> itemMap) {
        String dimNumStr = getDimensionNums().stream()
                .filter(itemMap::containsKey)
                .collect(Collectors.joining(","));
        return allMatchInfo.computeIfAbsent(dimNumStr, key -> {
            List<Pair<List<PermDimGroup>, List<String>>> result = new LinkedList<>();

            List<Pair<List<PermDimGroup>, List<String>>> matchMoreResult = new LinkedList<>();

            List<PermDimGroup> matchDimGroup = getMatchDimGroup();
            Set<String> matchSingleDim = getMatchSingleDim();

            // Without single-dimension matches the cached plan list is empty, which makes check
            // return true.
            if (matchSingleDim == null) {
                return result;
            }

            if (matchDimGroup != null) {
                Set<String> toCheckDimNums = new HashSet<>(itemMap.keySet());

                List<PermDimGroup> matchGroup = new LinkedList<>();
                for (PermDimGroup permDimGroup : matchDimGroup) {

                    // A result of 2 means the group covers every present dimension, so it forms
                    // its own plan with no single dimensions; a result of 1 means the group lies
                    // inside the present dimensions but leaves some over.
                    int checkResult = checkGroupContains(toCheckDimNums, permDimGroup);
                    if (checkResult == 2) {
                        List<PermDimGroup> matchGroup1 = new LinkedList<>();
                        matchGroup1.add(permDimGroup);

                        matchMoreResult.add(new Pair<>(matchGroup1, new LinkedList<>()));
                    } else if (checkResult == 1) {
                        matchGroup.add(permDimGroup);
                    }
                }

                if (matchGroup.size() > 0) {
                    Set<String> allDimNumOnGroup = new HashSet<>(16);
                    matchGroup.forEach(group -> allDimNumOnGroup.addAll(group.getDimNums()));

                    // Single dimensions already handled by one of the chosen groups are left out
                    // of this plan.
                    List<String> matchDim = toCheckDimNums.stream().filter(dimNum ->
                                    matchSingleDim.contains(dimNum) && !allDimNumOnGroup.contains(dimNum))
                            .collect(Collectors.toList());

                    result.add(new Pair<>(matchGroup, matchDim));
                }
            }

            // This block only runs when partly covered groups were found, and it adds one plan per
            // further subset of them.
            if (result.size() > 0) {

                // Keys of the plans already added; the full group list is registered first, so its
                // subset, which selectAllGroup also yields, is not added twice.
                Set<String> existStr = new HashSet<>(16);
                result.forEach(matchInfo -> {
                    existStr.add(buildMatchInfoStr(matchInfo.getKey()));
                });

                List<Pair<List<PermDimGroup>, List<String>>> otherResult = new LinkedList<>();

                Set<String> allToCheckDimNums = matchSingleDim.stream()
                        .filter(itemMap::containsKey).collect(Collectors.toSet());

                result.forEach(matchInfo -> {

                    if (matchInfo.getKey() != null) {
                        List<List<PermDimGroup>> newGroups = new LinkedList<>();
                        // For groups A, B, C this yields [A], [B], [A,B], [C], [A,C], [B,C],
                        // [A,B,C], i.e. all 2^3-1 non-empty subsets.
                        selectAllGroup(matchInfo.getKey(), newGroups);
                        newGroups.forEach(newGroupList -> {
                            // For each new subset, the single dimensions still to check are all
                            // present single dimensions minus the dimensions of the subset's
                            // groups.
                            if (existStr.add(buildMatchInfoStr(newGroupList))) {
                                Set<String> toCheckDimNums = new HashSet<>(allToCheckDimNums);
                                newGroupList.forEach(group -> {
                                    group.getDimNums().forEach(toCheckDimNums::remove);
                                });
                                otherResult.add(new Pair<>(newGroupList, new LinkedList<>(toCheckDimNums)));
                            }
                        });
                    }
                });

                result.addAll(otherResult);
            }
            result.addAll(matchMoreResult);
            List<String> singleDimNums = matchSingleDim.stream().filter(itemMap::containsKey)
                    .collect(Collectors.toList());
            // A null group list marks the plan that relies only on single-dimension permissions;
            // it is always last.
            result.add(new Pair<>(null, singleDimNums));
            return result;
        });
    }

    /**
     * Appends every non-empty subset of sourceGroup to resultGroup, keeping source order inside
     * each subset; resultGroup is expected to start empty.
     */
    private void selectAllGroup(List<PermDimGroup> sourceGroup, List<List<PermDimGroup>> resultGroup) {
        for (PermDimGroup currentGroup : sourceGroup) {
            int endIndex = resultGroup.size();

            List<PermDimGroup> newGroupList = new LinkedList<>();
            newGroupList.add(currentGroup);
            resultGroup.add(newGroupList);

            // endIndex is taken before adding, so only subsets that existed before this group are
            // extended with it, and no subset is produced twice.
            for (int j = 0; j < endIndex; j++) {
                newGroupList = new LinkedList<>(resultGroup.get(j));
                newGroupList.add(currentGroup);
                resultGroup.add(newGroupList);
            }
        }
    }

    /**
     * Joins the groups' short number strings, each followed by '!', into a key; a null list gives
     * an empty key.
     */
    private String buildMatchInfoStr(List<PermDimGroup> matchGroupInfo) {
        StringBuilder sb = new StringBuilder();

        if (matchGroupInfo != null) {
            matchGroupInfo.forEach(dimGroup -> sb.append(dimGroup.getDimShortNumStr()).append('!'));
        }
        return sb.toString();
    }

    private int selectMatchInfo(int beginIndex, List<PermDimGroup> matchDimGroup, Set<String> toCheckDimNums,
                                List<PermDimGroup> matchGroup, boolean firstMatch) {
        for (int i = beginIndex; i < matchDimGroup.size(); i++) {
            PermDimGroup permDimGroup = matchDimGroup.get(i);

            int checkResult = checkGroupContains(toCheckDimNums, permDimGroup);
            if (checkResult == 1 || checkResult == 2 && firstMatch) {

                matchGroup.add(permDimGroup);
                if (checkResult == 1) {
                    selectMatchInfo(i + 1, matchDimGroup, toCheckDimNums, matchGroup, false);
                }
                return i;
            }
        }
        return matchDimGroup.size();
    }

    /**
     * True when at least one user yields a permission result for the group; the callback returns
     * true, so scanning stops after the first such user.
     */
    private boolean checkGroupPerm(PermDimGroup permDimGroup,
                                   Map<String, PermMemberItem> memberGroupItem, Map<String, MemberItem> memberGroup) {
        Count permCount = new Count();
        checkDimGroupPerm(permDimGroup, memberGroupItem, memberGroup, checkResult -> {
            permCount.addOne();
            return true;
        });
        return permCount.getCount() > 0;
    }

    /**
     * Counts how many of the group's dimensions are present. Example: present {a,b} with group
     * {a,b,c} gives 2, with group {a} gives 1, with group {a,c} gives 0. An empty present set
     * always gives 2.
     */
    private int checkGroupContains(Set<String> toCheckDimNums, PermDimGroup permDimGroup) {
        int matchDimCount = 0;
        for (String dimNum : permDimGroup.getDimNums()) {
            if (toCheckDimNums.contains(dimNum)) {
                matchDimCount++;
            }
        }
        if (matchDimCount == toCheckDimNums.size() && matchDimCount <= permDimGroup.getDimGroup().size()) {
            return 2;
        }

        if (matchDimCount < toCheckDimNums.size() && matchDimCount == permDimGroup.getDimGroup().size()) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns true right away when the handler holds all permissions or when no plans exist;
     * otherwise returns true for the first plan whose groups and single dimensions all pass, and
     * false if none does.
     */
    public boolean check(Map<String, MemberItem> memberGroup) {
        if (hasAllPerm()) {
            return true;
        }

        List<Pair<List<PermDimGroup>, List<String>>> matchInfo = getMatchInfo(memberGroup);

        if (matchInfo == null || matchInfo.isEmpty()) {
            return true;
        }

        // Group results and single-dimension results share checkResultMap, keyed by group short
        // number string or dimension number, and both are reused across plans in this call.
        Map<String, PermMemberItem> memberGroupItem = toMemberItem(memberGroup);
        Map<String, Boolean> checkResultMap = new HashMap<>(16);


        for (Pair<List<PermDimGroup>, List<String>> mInfo : matchInfo) {
            List<PermDimGroup> matchGroups = mInfo.getKey();
            List<String> matchDims = mInfo.getValue();

            boolean matchGroupHasPerm = true;
            if (matchGroups != null && matchGroups.size() > 0) {
                for (PermDimGroup dimGroup : matchGroups) {

                    // Groups are checked in plan order and the first denied group drops the whole
                    // plan.
                    boolean hasPerm = checkResultMap.computeIfAbsent(dimGroup.getDimShortNumStr(),
                            key -> checkGroupPerm(dimGroup, memberGroupItem, memberGroup));

                    if (!hasPerm) {
                        matchGroupHasPerm = false;
                        break;
                    }
                }

                if (!matchGroupHasPerm) {
                    continue;
                }

            }

            // An empty or null dimension list means the plan rests on its groups alone.
            if (matchDims != null && matchDims.size() > 0) {
                if (!checkSingleDimPerm(matchDims, memberGroupItem, checkResultMap)) {
                    continue;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * For each user holding row records for this group, works out a permission value for the
     * member set and passes it as a PermCheckResult to permCheckConsumer; returning true from the
     * consumer stops the scan of further users.
     */
    protected void checkDimGroupPerm(PermDimGroup permDimGroup, Map<String, PermMemberItem> permMembGroupItem,
                                     Map<String, MemberItem> memberGroup, Function<PermCheckResult, Boolean> permCheckConsumer) {


        Map<Long, List<RowRecord>> userPermRecords;
        if (getMultiDimPermRowRecords() == null) {
            return;
        }

        userPermRecords = getMultiDimPermRowRecords().get(permDimGroup.getDimShortNumStr());
        if (userPermRecords == null || userPermRecords.size() <= 0) {
            return;
        }

        // Trees are listed in the group's dimension order, matching the order the row-matching
        // utilities receive.
        List<MemberTree> memberTrees = new ArrayList<>(permDimGroup.getDimGroup().size());

        for (BasedataPojo dimObj : permDimGroup.getDimGroup()) {
            memberTrees.add(getAllDimTree().get(dimObj.getNumber()));
        }


        // When every dimension of the group has a member, rows can be matched directly; otherwise
        // the missing dimensions have to be expanded into member combinations.
        boolean matchAllDim = true;
        for (BasedataPojo dimObj : permDimGroup.getDimGroup()) {
            if (!permMembGroupItem.containsKey(dimObj.getNumber())) {
                matchAllDim = false;
                break;
            }
        }

        boolean hasNotDataPermType = isHasNotDataPermType();

        boolean breakUser = false;
        for (Map.Entry<Long, List<RowRecord>> entry : userPermRecords.entrySet()) {
            byte permVal = 0;

            List<RowRecord> uPermRecords = entry.getValue();

            // Only the first matching row counts; its value is then adjusted by the rows it
            // references, starting at the first referenced index.
            if (matchAllDim) {
                for (RowRecord rowRecord : uPermRecords) {
                    ContainResult containResult = DimMembPermUtil.checkRowAndGroupContains(rowRecord, memberTrees,
                            permMembGroupItem, getMemberPropCache(), hasNotDataPermType);
                    if (containResult.isMatchMembPerm() || containResult.isMatchGivePerm()) {
                        permVal = rowRecord.getPermVal();

                        permVal = checkValOnRefRows(uPermRecords, memberTrees, getMemberPropCache(),
                                0, rowRecord.getRefRowsIndex(),
                                permMembGroupItem, permVal, hasNotDataPermType);

                        // A result is reported once, as soon as any requested permission type is
                        // present in the final value.
                        for (DimMembPermType permType : getPermTypes()) {
                            if (permType.hasPerm(permVal)) {
                                PermCheckResult checkResult = new PermCheckResult(permVal, entry.getKey(), memberGroup);
                                checkResult.setDimShortNumStr(permDimGroup.getDimShortNumStr());
                                breakUser = permCheckConsumer.apply(checkResult);
                                break;
                            }
                        }
                        break;
                    }
                }
            } else {
                // Indexes of all rows that match the member set, in row order; later entries can
                // adjust the value found from earlier ones.
                List<Integer> allRefRowIndex = new LinkedList<>();

                for (int index = 0; index < uPermRecords.size(); index++) {
                    ContainResult containResult = DimMembPermUtil.checkRowAndGroupContains(uPermRecords.get(index),
                            memberTrees, permMembGroupItem, getMemberPropCache(),
                            hasNotDataPermType);
                    if (containResult.isMatchMembPerm() || containResult.isMatchGivePerm()) {
                        allRefRowIndex.add(index);
                    }
                }
                PermValObj permValObj = new PermValObj(getPermTypes());

                List<List<PermMemberItem>> members = new ArrayList<>(16);
                for (int i = 0; i < allRefRowIndex.size(); i++) {
                    RowRecord rowRecord = uPermRecords.get(allRefRowIndex.get(i));
                    // Only matched rows after this one are used to adjust its value.
                    int beginIndex = i + 1;
                    permVal = rowRecord.getPermVal();

                    // A row that grants the data-inheritance permission lets child members count
                    // when its members are expanded.
                    boolean containsChild = DimMembPermType.DATAPERMEXTENDS.hasPerm(permVal);
                    boolean containNotDataPerm = hasNotDataPermType
                            && DimMembPermType.hasNotDataPerm(rowRecord.getPermVal());
                    Count descartesCount = new Count(1);

                    boolean suss = DimMembPermUtil.selAllDimMember(rowRecord.getMemberRecords(), memberTrees,
                            containsChild, containNotDataPerm, getMemberPropCache(), descartesCount,
                            members, permMembGroupItem, null);

                    if (suss) {
                        byte currentPermVal = permVal;
                        // Walks each member combination from the expansion and merges its adjusted
                        // value into permValObj; returning false stops the walk once all requested
                        // types are granted.
                        DimMembPermUtil.parseMemberDKRJ(descartesCount.getCount(), memberTrees, members, memberInfo -> {
                            byte permVal1 = checkValOnRefRows(uPermRecords, memberTrees, getMemberPropCache(),
                                    beginIndex, allRefRowIndex, memberInfo.getGroupMembers(),
                                    currentPermVal, hasNotDataPermType);
                            permValObj.updateVal(permVal1);
                            return !permValObj.hasAllPerm();
                        });
                    }
                    if (permValObj.hasAllPerm()) {
                        break;
                    }
                }
                // A user is reported only if some permission bit was gained across all matched
                // rows.
                if (permValObj.getPermVal() > 0) {
                    PermCheckResult checkResult = new PermCheckResult(permValObj.getPermVal(), entry.getKey(), memberGroup);
                    checkResult.setDimShortNumStr(permDimGroup.getDimShortNumStr());
                    breakUser = permCheckConsumer.apply(checkResult);
                }
            }
            if (breakUser) {
                return;
            }
        }
    }

    /**
     * Goes through the referenced rows from beginIndex on, skipping indexes past the end of
     * rowRecords, and for each row matching the members sets or clears bits in permVal. Later rows
     * therefore win: a data permission granted earlier is cleared by a later matching row that
     * lacks it, while non-data permissions are only ever added.
     */
    private byte checkValOnRefRows(List<RowRecord> rowRecords, List<MemberTree> memberTrees,
                                   MemberPropCache memberPropCache, int beginIndex, List<Integer> refRowIndex,
                                   Map<String, PermMemberItem> memberGroupItem, byte permVal,
                                   boolean hasNotDataPermType) {
        if (refRowIndex != null) {
            for (int i = beginIndex; i < refRowIndex.size(); i++) {
                int index = refRowIndex.get(i);

                if (index < rowRecords.size()) {
                    RowRecord rowRecord = rowRecords.get(index);
                    ContainResult containResult = DimMembPermUtil.checkRowAndGroupContains(rowRecord, memberTrees,
                            memberGroupItem, memberPropCache, hasNotDataPermType);
                    if (containResult.isMatchMembPerm() || containResult.isMatchGivePerm()) {
                        for (DimMembPermType permType : getPermTypes()) {
                            // A row that matches only through a give-permission match cannot
                            // change data permission types.
                            if (!containResult.isMatchMembPerm() && permType.isDataPerm()) {
                                continue;
                            }
                            if (permType.hasPerm(rowRecord.getPermVal())) {
                                permVal = permType.setPermValue(permVal, true);
                            } else if (permType.isDataPerm()) {
                                permVal = permType.setPermValue(permVal, false);
                            }
                        }
                    }
                }
            }
        }

        return permVal;
    }
}
