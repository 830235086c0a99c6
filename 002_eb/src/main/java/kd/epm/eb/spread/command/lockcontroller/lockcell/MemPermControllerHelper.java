/*
 * Sorts a model's member-permission dimension groups by where their dimensions sit on a spread
 * sheet (page view, row or column) and resolves the members those dimensions point at. Permission
 * groups are loaded through DimMembPermHelper for the spread's model id and dataset id. The
 * selectors then keep groups by the page view, row and column dimension lists, and use
 * getRelatedPermDims to drop or pick groups linked to the other axis through chains of shared
 * dimensions. putInMemberGroup and getMemberId turn page or cell members into MemberItem entries
 * keyed by dimension number, for just the dimensions in a given permission set. Every method is
 * static and the class holds no fields.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * 成员权限
 */
public class MemPermControllerHelper {

    /**
     * Builds the write permission checker from the spread's model id and dataset id, the same pair
     * used to load the permission groups below.
     */
    public static DimMemberPermChecker getWritePermChecker(IEbSpreadManager ebSpreadManager) {
        return DimMembPermHelper.getWritePermChecker(
                ebSpreadManager.getModelobj().getId(), ebSpreadManager.getDatasetid());
    }

    /**
     * Loads the permission dimension groups for one model and dataset; the spread-manager
     * row/column selector calls it and then filters the list.
     */
    public static List<PermDimGroup> getPermDimGroupsWithData(Long modelId, Long datasetId) {
        return DimMembPermHelper.getPermDimGroupWithData(modelId,datasetId);
    }

    /**
     * 仅维度在页面维里的 PermDimGroup，即是页面维维度权限
     */
    public static List<PermDimGroup> getPageViewPermGroup(IEbSpreadManager ebSpreadManager) {
        // Stays empty, never null, when the manager, its page view dimensions or the loaded groups
        // are missing.
        List<PermDimGroup> result = new LinkedList<>();
        if (ebSpreadManager != null && ebSpreadManager.getPageViewDims() != null) {
            Set<String> pageViewDimsKeys = ebSpreadManager.getPageViewDims().keySet();

            List<PermDimGroup> dimGroups = DimMembPermHelper.getPermDimGroupWithData(
                    ebSpreadManager.getModelobj().getId(), ebSpreadManager.getDatasetid());
            if (dimGroups != null && !dimGroups.isEmpty()) {
                Set<PermDimGroup> dimGroupsPV = new HashSet<>(dimGroups.size());
                Set<PermDimGroup> dimGroupsRC = new HashSet<>(dimGroups.size());
                // A group counts as page view only if every one of its dimensions is a page view
                // dimension; one outside dimension sends it to the row/column set. Example: with
                // page view dims {Entity, Year}, group {Entity, Year} goes to PV and {Entity,
                // Account} goes to RC.
                for (PermDimGroup permDimGroup : dimGroups) {
                    boolean hasRowCol = false;
                    for (String dimNum : permDimGroup.getDimNums()) {
                        if (!pageViewDimsKeys.contains(dimNum)) {
                            hasRowCol = true;
                            break;
                        }
                    }
                    if (!hasRowCol) {
                        dimGroupsPV.add(permDimGroup);
                    } else {
                        dimGroupsRC.add(permDimGroup);
                    }
                }
                if (dimGroupsRC.size() > 0) {
                    // 移除关联到行列维的权限
                    Set<PermDimGroup> dimGroupsToRemove = new HashSet<>(dimGroups.size());
                    // A page view group is dropped when any of its dimensions also appears in any
                    // row/column group; the label moves on to the next PV group at the first
                    // shared dimension. In the example, {Entity, Year} shares Entity with {Entity,
                    // Account} and is removed.
                    nextGroup:
                    for (PermDimGroup permDimGroupPV : dimGroupsPV) {
                        for (String dimNumber : permDimGroupPV.getDimNums()) {
                            for (PermDimGroup dimGroup : dimGroupsRC) {
                                if (dimGroup.getDimNums().contains(dimNumber)) {
                                    dimGroupsToRemove.add(permDimGroupPV);
                                    continue nextGroup;
                                }
                            }
                        }
                    }
                    dimGroupsPV.removeAll(dimGroupsToRemove);
                }
                if (!dimGroupsPV.isEmpty()) {
                    // The groups come out of a HashSet, so their order here does not follow the
                    // loaded order.
                    result.addAll(dimGroupsPV);
                }
            }
        }
        return result;
    }

    public static List<PermDimGroup> getRowColPermGroup(IEbSpreadManager ebSpreadManager, boolean isRow) {
        List<PermDimGroup> result = new LinkedList<>();
        if (ebSpreadManager != null) {
            List<PermDimGroup> permDimGroupsWithData = getPermDimGroupsWithData(
                    ebSpreadManager.getModelobj().getId(), ebSpreadManager.getDatasetid());
            if (permDimGroupsWithData != null) {
                List<String> rowDims = ebSpreadManager.getRowpartitionDims();
                List<String> colDims = ebSpreadManager.getColpartitionDims();
                Set<String> pageViewDimsKeys = ebSpreadManager.getPageViewDims().keySet();
                // A dimension is tested against the row dimensions first, so one listed on both
                // axes only sets inRow; dimensions on neither axis, such as page view ones, set
                // neither flag.
                for (PermDimGroup permDimGroup : permDimGroupsWithData) {
                    List<String> dimNums = permDimGroup.getDimNums();
                    boolean inRow = false;
                    boolean inCol = false;
                    for (String dimNum : dimNums) {
                        if (rowDims.contains(dimNum)) {
                            inRow = true;
                        } else if (colDims.contains(dimNum)) {
                            inCol = true;
                        }
                    }
                    // Keeps groups touching only the requested axis: for isRow at least one row
                    // dimension and no column one, otherwise the reverse.
                    if (isRow && inRow && !inCol) {
                        result.add(permDimGroup);
                    } else if (!isRow && !inRow && inCol) {
                        result.add(permDimGroup);
                    }
                }
                if (!result.isEmpty()) {
                    // 移除关联到其它维度
                    Iterator<PermDimGroup> it = result.iterator();
                    while (it.hasNext()) {
                        PermDimGroup dimGroup = it.next();
                        List<String> dims1 = dimGroup.getDimNums();
                        List<String> dims2 = isRow ? colDims : rowDims;
                        if (hasRelatedDim(permDimGroupsWithData, dims1, dims2)) {
                            it.remove();
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same selection as the spread-manager overload, but rows and columns come from a multi-area
     * manager and the caller supplies the groups; the link check runs over that supplied list
     * only.
     */
    public static List<PermDimGroup> getRowColPermGroup(MultiAreaManager multiAreaManager, boolean isRow, List<PermDimGroup> dimGroups) {
        List<PermDimGroup> result = new LinkedList<>();
        // Returns an empty list when the groups are null or empty or the manager is null.
        if (dimGroups != null && dimGroups.size() > 0 && multiAreaManager != null) {
            List<String> rowDims = multiAreaManager.getRowpartitionDims();
            List<String> colDims = multiAreaManager.getColpartitionDims();
            for (PermDimGroup permDimGroup : dimGroups) {
                List<String> dimNums = permDimGroup.getDimNums();
                boolean inRow = false;
                boolean inCol = false;
                for (String dimNum : dimNums) {
                    if (rowDims.contains(dimNum)) {
                        inRow = true;
                    } else if (colDims.contains(dimNum)) {
                        inCol = true;
                    }
                }
                if (isRow && inRow && !inCol) {
                    result.add(permDimGroup);
                } else if (!isRow && !inRow && inCol) {
                    result.add(permDimGroup);
                }
            }
            if (!result.isEmpty()) {
                // 移除关联到其它维度
                Iterator<PermDimGroup> it = result.iterator();
                while (it.hasNext()) {
                    PermDimGroup dimGroup = it.next();
                    List<String> dims1 = dimGroup.getDimNums();
                    List<String> dims2 = isRow ? colDims : rowDims;
                    if (hasRelatedDim(dimGroups, dims1, dims2)) {
                        it.remove();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns null, not an empty list, when the manager is null or no groups are given; otherwise
     * a list that may be empty.
     */
    public static List<PermDimGroup> getCrossRowColPermGroup(EbSpreadManager ebSpreadManager, List<PermDimGroup> dimGroups) {
        if (ebSpreadManager != null && dimGroups != null && !dimGroups.isEmpty()) {
            List<String> rowDims = ebSpreadManager.getRowpartitionDims();
            List<String> colDims = ebSpreadManager.getColpartitionDims();
            List<PermDimGroup> dimGroupsRowCol = new LinkedList<>();
            Set<PermDimGroup> rowDimGroups = new HashSet<>(16);
            Set<PermDimGroup> colDimGroups = new HashSet<>(16);
            for (PermDimGroup permDimGroup : dimGroups) {
                List<String> dimNums = permDimGroup.getDimNums();
                boolean inRow = false;
                boolean inCol = false;
                for (String dimNum : dimNums) {
                    if (rowDims.contains(dimNum)) {
                        inRow = true;
                    } else if (colDims.contains(dimNum)) {
                        inCol = true;
                    }
                }
                // Groups spanning both axes are collected directly; row-only and column-only
                // groups are set aside for the fallback below.
                if (inRow && inCol) {
                    dimGroupsRowCol.add(permDimGroup);
                } else if (inRow) {
                    rowDimGroups.add(permDimGroup);
                } else if (inCol) {
                    colDimGroups.add(permDimGroup);
                }
            }
            // Runs only when no group spans both axes: the first row-only group linked to a column
            // dimension is taken, and column-only groups are examined just when there is no
            // row-only group at all. At most one group is added, and which one follows HashSet
            // iteration order.
            if (dimGroupsRowCol.isEmpty()) {
                if (rowDimGroups.size() > 0) {
                    for (PermDimGroup permDimGroup : rowDimGroups) {
                        if (hasRelatedDim(dimGroups, permDimGroup.getDimNums(), colDims)) {
                            dimGroupsRowCol.add(permDimGroup);
                            break;
                        }
                    }
                } else if (colDimGroups.size() > 0) {
                    for (PermDimGroup permDimGroup : colDimGroups) {
                        if (hasRelatedDim(dimGroups, permDimGroup.getDimNums(), rowDims)) {
                            dimGroupsRowCol.add(permDimGroup);
                            break;
                        }
                    }
                }
            }
            return dimGroupsRowCol;
        }
        return null;
    }
    /**
     * Same logic as the EbSpreadManager overload, with row and column dimensions taken from a
     * multi-area manager.
     */
    public static List<PermDimGroup> getCrossRowColPermGroup(MultiAreaManager multiAreaManager, List<PermDimGroup> dimGroups) {
        if (multiAreaManager != null && dimGroups != null && !dimGroups.isEmpty()) {
            List<String> rowDims = multiAreaManager.getRowpartitionDims();
            List<String> colDims = multiAreaManager.getColpartitionDims();
            List<PermDimGroup> dimGroupsRowCol = new LinkedList<>();
            Set<PermDimGroup> rowDimGroups = new HashSet<>(16);
            Set<PermDimGroup> colDimGroups = new HashSet<>(16);
            for (PermDimGroup permDimGroup : dimGroups) {
                List<String> dimNums = permDimGroup.getDimNums();
                boolean inRow = false;
                boolean inCol = false;
                for (String dimNum : dimNums) {
                    if (rowDims.contains(dimNum)) {
                        inRow = true;
                    } else if (colDims.contains(dimNum)) {
                        inCol = true;
                    }
                }
                if (inRow && inCol) {
                    dimGroupsRowCol.add(permDimGroup);
                } else if (inRow) {
                    rowDimGroups.add(permDimGroup);
                } else if (inCol) {
                    colDimGroups.add(permDimGroup);
                }
            }
            if (dimGroupsRowCol.isEmpty()) {
                if (rowDimGroups.size() > 0) {
                    for (PermDimGroup permDimGroup : rowDimGroups) {
                        if (hasRelatedDim(dimGroups, permDimGroup.getDimNums(), colDims)) {
                            dimGroupsRowCol.add(permDimGroup);
                            break;
                        }
                    }
                } else if (colDimGroups.size() > 0) {
                    for (PermDimGroup permDimGroup : colDimGroups) {
                        if (hasRelatedDim(dimGroups, permDimGroup.getDimNums(), rowDims)) {
                            dimGroupsRowCol.add(permDimGroup);
                            break;
                        }
                    }
                }
            }
            return dimGroupsRowCol;
        }
        return null;
    }

    private static boolean hasRelatedDim(List<PermDimGroup> permDimGroupsWithData, List<String> dims1, List<String> dims2) {
        // For each dimension in dims1, builds its closure of linked dimensions over the given
        // groups and reports true once any dims2 entry is in one of them; an empty dims1 gives
        // false.
        boolean hasRelatedDim = false;
        if (dims1.size() > 0) {
            for (String dim1 : dims1) {
                Set<String> relatedDims = new HashSet<>(16);
                getRelatedPermDims(dim1, permDimGroupsWithData, relatedDims);
                for (String dim2 : dims2) {
                    if (relatedDims.contains(dim2)) {
                        hasRelatedDim = true;
                        // The break only ends the scan of dims2; the outer loop keeps running, but
                        // the flag cannot go back to false.
                        break;
                    }
                }
            }
        }
        return hasRelatedDim;
    }

    /**
     * 找出权限组中有关联关系的维度
     */
    public static void getRelatedPermDims(String dimNumber, List<PermDimGroup> dimGroups, Set<String> relatedDims) {
        // Leaves relatedDims unchanged on null or empty input.
        if (dimNumber == null || dimGroups == null || dimGroups.size() <= 0|| relatedDims == null) {
            return;
        }
        // Adds every dimension of each group containing dimNumber, recording in newAdded only the
        // ones not already in relatedDims; dimNumber itself enters the set only if some group
        // contains it.
        Set<String> newAdded = new HashSet<>(16);
        for (PermDimGroup dimGroup : dimGroups) {
            if (dimGroup.getDimNums().contains(dimNumber)) {
                for (String dim : dimGroup.getDimNums()) {
                    if (relatedDims.add(dim)) {
                        newAdded.add(dim);
                    }
                }
            }
        }
        // Recursion expands only the newly added dimensions, and each dimension enters relatedDims
        // once, so the walk ends. Example: groups {A,B}, {B,C}, {D} from A first give {A,B}; B
        // then adds C, and C adds nothing, ending with {A,B,C}.
        if (!newAdded.isEmpty()) {
            for (String dimNum : newAdded) {
                getRelatedPermDims(dimNum, dimGroups, relatedDims);
            }
        }
    }

    public static Map<String, Member> getPageViewDimMemIds(IEbSpreadManager ebSpreadManager) {
        // Maps each page view dimension number to its resolved member; stays empty when the
        // manager or its page view dims are missing, and dimensions with no member number or no
        // cached member are left out.
        Map<String, Member> pageViewDimMemIds = new HashMap<>(16);
        if (ebSpreadManager != null && ebSpreadManager.getPageViewDims() != null) {
            Map<String, PageViewDimMember> pageViewDims = ebSpreadManager.getPageViewDims();
            if (pageViewDims != null && pageViewDims.size() > 0) {
                Set<String> pageViewDimsKeys = pageViewDims.keySet();
                IModelCacheHelper modelCacheHelper = ebSpreadManager.getModelCacheHelper();
                // Falls back to the model cache for the spread's model id when the manager carries
                // no cache helper.
                if (modelCacheHelper == null) {
                    modelCacheHelper = ModelCacheContext.getOrCreate(ebSpreadManager.getModelobj().getId());
                }
                for (String dimNumber : pageViewDimsKeys) {
                    Set<String> memNumbers = ebSpreadManager.getAlldimensionWithMembers().get(dimNumber);
                    // The first member is whatever the member number set yields first; its view id
                    // is looked up with a null partition.
                    if (memNumbers != null && memNumbers.size() > 0) {
                        // 页面维只取第一个成员
                        Member m = modelCacheHelper.getMember(dimNumber,
                                DimensionViewServiceHelper.getViewId(ebSpreadManager.getDimemsionViews(), dimNumber, null),
                                memNumbers.iterator().next());
                        if (m != null) {
                            pageViewDimMemIds.put(dimNumber, m);
                        }
                    }
                }
            }
            return pageViewDimMemIds;
        }
        return pageViewDimMemIds;
    }

    /**
     * 按照成员找出包含权限的维度，并放置到memberGroup里
     *
     * @param dimNumSet 包含权限的维度
     * @param memberGroup 维度对应的成员
     * @param dimNumber 成员对应的维度
     * @param member 成员
     */
    public static void putInMemberGroup(Set<String> dimNumSet, Map<String, MemberItem> memberGroup, String dimNumber, Member member) {
        // Dimensions outside dimNumSet are ignored, and an existing entry for the dimension is
        // replaced by a MemberItem built from true, the member id and the member number.
        if (dimNumSet != null && memberGroup != null && member != null) {
            if (dimNumSet.contains(dimNumber)) {
                memberGroup.put(dimNumber, new MemberItem(true, member.getId(), member.getNumber()));
            }
        }
    }

    /**
     * 按照成员找出包含权限的维度，并放置到memberGroup里
     *
     * @param rowColCellDimMembers 行或列维的 CellDimMember 列表
     * @param rowColDims 行或列维的维度
     * @param dimNumSet 包含权限的维度
     * @param memberGroup 维度对应的成员
     */
    public static void putInMemberGroup(IModelCacheHelper modelCacheHelper, Map<String, Long> dimViews, List<String> rowColDims,
                                        List<CellDimMember> rowColCellDimMembers,
                                        Set<String> dimNumSet, Map<String, MemberItem> memberGroup) {
        if (rowColCellDimMembers != null) {
            String dimNumber;
            int i = 0;
            // Index i pairs each non-property cell member with the next entry of rowColDims, so
            // property entries are skipped without using up a dimension. Example: members [M1, P
            // (property), M2] with rowColDims [Entity, Account] give M1 to Entity and M2 to
            // Account. rowColDims needs an entry for every non-property member before the first
            // null.
            for (CellDimMember cellDimMember : rowColCellDimMembers) {
                // A null entry ends the whole walk, so members after it are not placed.
                if (cellDimMember == null) {
                    return;
                }
                if (cellDimMember.isProperty()) {
                    continue;
                }
                dimNumber = rowColDims.get(i++); // 维度顺序
                String memNumber = cellDimMember.getDimMemberNumber();
                // dimNumSet is read directly here, so it must not be null, unlike in the
                // single-member overload.
                if (memNumber != null && dimNumSet.contains(dimNumber)) {
                    // The cell's partition is passed on so getMemberId can choose the dimension
                    // view with it.
                    Member member = getMemberId(modelCacheHelper, dimNumber, memNumber, cellDimMember.getPartition(), dimViews);
                    if (member != null) {
                        putInMemberGroup(dimNumSet, memberGroup, dimNumber, member);
                    }
                }
            }
        }
    }

    public static Member getMemberId(IModelCacheHelper modelCacheHelper, String dimNumber, String memNumber, String partNum, Map<String, Long> dimViews) {
        // Returns null when the cache helper, dimension, member number or view map is null, or
        // when the cache has no such member in the view chosen from dimViews for this dimension
        // and partition.
        if (modelCacheHelper != null && dimNumber != null && memNumber != null && dimViews != null) {
            Long viewId = DimensionViewServiceHelper.getViewId(dimViews, dimNumber, partNum);
            Member member = modelCacheHelper.getMember(dimNumber, viewId, memNumber);
            if (member != null) {
                return member;
            }
        }
        return null;
    }
}
