/*
 * Works out which spreadsheet cells or areas to lock because the user lacks write permission on
 * the dimension members that address them, and adds a lock style for them to the style control
 * context. control handles a dynamic sheet by checking each row and column cross of partition
 * members. controlFix handles a fixed sheet area by area: it first checks the area's page-view
 * members and locks the whole value area if that check fails, and otherwise checks cell by cell.
 * The optional view area and refresh rows given to the constructor limit which rows are examined.
 * The permission groups and the model cache helper are fetched once and kept on the instance.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * (1)单维表样，根据整体成员并集检查是否具备写权限。
 * (2)多维表样，行列主维度根据行列成员并集、页维度根据整体成员并集检查是否具备写权限。
 */
public class MemPermStyleController implements ISpreadStyleControl {

    private static final Log log = LogFactory.getLog(MemPermStyleController.class);

    /**
     * Entry for a dynamic sheet: the work is skipped when no write checker exists, when it grants
     * every member, or when no permission group crosses the sheet's row and column dimensions.
     */
    @Override
    public void control(SpreadStyleControlContext styleControlContext) {
        EbSpreadManager ebSpreadManager = (EbSpreadManager) styleControlContext.getEbSpreadManager();
        DimMemberPermChecker writePermChecker = DimMembPermHelper.getWritePermChecker(ebSpreadManager.getModelobj().getId(), ebSpreadManager.getDatasetid());

        if (writePermChecker == null || writePermChecker.hasAllPerm()) { //无分级权限/所有成员有权限，不需要禁用列表
            return;
        }

        // Only the permission groups that involve the row or column partition dimensions are kept,
        // so a sheet whose groups touch none of them locks nothing.
        List<PermDimGroup> dimGroupsRowCol = MemPermControllerHelper.getCrossRowColPermGroup(ebSpreadManager, getPermDimGroupsWithData(ebSpreadManager.getModelobj().getId(), ebSpreadManager.getDatasetid()));
        if (dimGroupsRowCol == null || dimGroupsRowCol.size() <= 0 || ebSpreadManager == null) {
            return;
        }

        memPermControl_dy(styleControlContext, writePermChecker, dimGroupsRowCol, viewArea);
    }

    /**
     * Entry for a fixed sheet: it runs the same checker test as control, then requires at least
     * one permission group with data before walking the areas.
     */
    @Override
    public void controlFix(FixSpreadStyleControlContext fixSpreadStyleControlContext) {
        FixSpreadManager fixSpreadManager = (FixSpreadManager) fixSpreadStyleControlContext.getEbSpreadManager();
        Long modelId = fixSpreadManager.getModelobj().getId();
        Long datasetId = fixSpreadManager.getDatasetid();
        DimMemberPermChecker writePermChecker = DimMembPermHelper.getWritePermChecker(modelId, datasetId);

        if (writePermChecker == null || writePermChecker.hasAllPerm()) { //无分级权限/所有成员有权限，不需要禁用列表
            return;
        }
        // Assigning the field here fills the per-instance cache, so the later
        // getPermDimGroupsWithData calls in memPermControl_fix reuse this list instead of querying
        // again.
        permDimGroupsWithData = getPermDimGroupsWithData(modelId, datasetId);
        if (permDimGroupsWithData == null || permDimGroupsWithData.isEmpty()) {
            return;
        }

        memPermControl_fix(fixSpreadStyleControlContext, writePermChecker, viewArea);
    }

    /**
     * Locks each cell whose combined page, row and column members fail the write check, then adds
     * all of them as one lock style. Row and column indexes are partition indexes, used directly
     * as cell coordinates.
     */
    private void memPermControl_dy(SpreadStyleControlContext styleControlContext, DimMemberPermChecker writePermChecker, List<PermDimGroup> dimGroupsRowCol, OlapQuerySync.ViewArea viewArea) {
        if (styleControlContext == null || writePermChecker == null || dimGroupsRowCol == null) {
            return;
        }
        Set<ECell> lockedCells = new HashSet<>(16);
        EbSpreadManager ebSpreadManager = (EbSpreadManager) styleControlContext.getEbSpreadManager();
        Map<String, Long> dimViews = ebSpreadManager.getDimemsionViews();
        List<String> rowDims = ebSpreadManager.getRowpartitionDims();
        List<String> colDims = ebSpreadManager.getColpartitionDims();

        List<List<CellDimMember>> rowDimMembers = ebSpreadManager.getRowpartitionDimMems();
        List<List<CellDimMember>> colDimMembers = ebSpreadManager.getColpartitionDimMems();

        Map<String, Member> pageViewDimMemIds = MemPermControllerHelper.getPageViewDimMemIds(ebSpreadManager);

        // By default every row partition is checked. With a view area, the end row is inclusive
        // and is clamped to the row count: startrow 10, endrow 49 and 30 rows check rows 10 to 29.
        int startRow = 0;
        int endRow = rowDimMembers.size();
        if (viewArea != null) {
            startRow = viewArea.getStartrow();
            endRow = Math.min(viewArea.getEndrow() + 1, rowDimMembers.size());
        }
        if (dimGroupsRowCol != null && dimGroupsRowCol.size() > 0) {
            // dimNumSet names the dimensions the helper may write into the member group: the sheet
            // page-view dimensions plus the row and column partition dimensions.
            Set<String> dimNumSet = new HashSet<>(16);
            dimNumSet.addAll(ebSpreadManager.getPageViewDims().keySet());
            dimNumSet.addAll(rowDims);
            dimNumSet.addAll(colDims);
            // The group is seeded once with the page-view members, marked true. It is then reused
            // for every cell, with the current row's and column's members put in before each
            // check.
            Map<String, MemberItem> memberGroup = new HashMap<>(16);
            pageViewDimMemIds.forEach((k, v) -> {
                MemberItem item = memberGroup.put(k, new MemberItem(true, v.getId(), v.getNumber()));
            });

            // Rows are checked in order and each row's members are put in before its columns, so
            // each check sees the current row together with the current column.
            for (int row = startRow; row < endRow; row++) {
                List<CellDimMember> rowCellDimMembers = rowDimMembers.get(row);
                if (rowCellDimMembers == null || rowCellDimMembers.size() == 0) {
                    continue;
                }
                // Rows listed in refreshRows are skipped here, so they are never locked by this
                // pass.
                if (refreshRows != null && refreshRows.contains(row)) {
                    continue;
                }
                MemPermControllerHelper.putInMemberGroup(getModelCacheHelper(ebSpreadManager), dimViews, rowDims, rowCellDimMembers, dimNumSet, memberGroup);
                for (int col = 0; col < colDimMembers.size(); col++) {
                    List<CellDimMember> colCellDimMembers = colDimMembers.get(col);
                    if (colCellDimMembers != null && colCellDimMembers.size() != 0) {
                        MemPermControllerHelper.putInMemberGroup(getModelCacheHelper(ebSpreadManager), dimViews, colDims, colCellDimMembers, dimNumSet, memberGroup);
                        // A failed check locks this single cross. The log entry records the exact
                        // member group that was refused.
                        if (!writePermChecker.check(memberGroup)) {
                            lockedCells.add(new ECell(row, col));
                            log.info(String.format("locked by writePermChecker.check %s (%s,%s)", memberGroup.toString(), row, col));
                        }
                    }
                }
            }
        }
        // No style is added when nothing is locked, so a fully writable sheet leaves the context
        // unchanged.
        if (lockedCells.size() > 0) {
            styleControlContext.getAreasStyles().add(getLockAreaStyle(lockedCells));
        }
    }

    /**
     * Walks each multi-area of a fixed sheet. Cell coordinates here are absolute: each area's
     * partition index is offset by its data start row and column.
     */
    private void memPermControl_fix(FixSpreadStyleControlContext fixSpreadStyleControlContext, DimMemberPermChecker writePermChecker, OlapQuerySync.ViewArea viewArea) {
        if (fixSpreadStyleControlContext == null || writePermChecker == null) {
            return;
        }
        Set<ECell> lockedCells = new HashSet<>(16);
        FixSpreadManager fixSpreadManager = (FixSpreadManager) fixSpreadStyleControlContext.getEbSpreadManager();
        Map<String, Long> dimViews = fixSpreadManager.getDimemsionViews();
        Map<String, Member> pageViewDimMemIds = MemPermControllerHelper.getPageViewDimMemIds(fixSpreadManager);

        // Collects the indexes of areas already locked as a whole, so an index that appears again
        // is skipped.
        Set<String> lockedAreas = new HashSet<>(16);

        for (MultiAreaManager multiAreaManager : fixSpreadManager.getMultiAreaManager()) {
            if (lockedAreas.contains(multiAreaManager.getAreaIndex())) {
                continue;
            }
            // 1.页维度根据整体范围的并集检查，先做页维度检查
            // 2.根据页维度是否锁定区域，如果页维度是当前有权限的，还需要检查行列维度
            // 3.行列主维度根据行列成员并集检查；其他的根据整体成员并集检查
            MultiAreaManager.ValueArea valueArea = multiAreaManager.getValueAreaStart();
            int dataRowStart = valueArea.getData_row_start();
            int dataColStart = valueArea.getData_col_start();
            // Value-area size runs from the data start to the area's inclusive end: an area ending
            // at row 20 with data starting at row 5 has 16 rows.
            int rows = multiAreaManager.getAreaRange().getY_end() - valueArea.getData_row_start() + 1;
            int cols = multiAreaManager.getAreaRange().getX_end() - valueArea.getData_col_start() + 1;
            List<String> rowDims = multiAreaManager.getRowpartitionDims();
            List<String> colDims = multiAreaManager.getColpartitionDims();
            List<List<CellDimMember>> rowdimmems = multiAreaManager.getRowpartitionDimMems();
            List<List<CellDimMember>> coldimmems = multiAreaManager.getColpartitionDimMems();
            Map<String, PageViewDimMember> apvDimMemberMap = multiAreaManager.getAreaPageViewDims();
            // Page-view check: only areas that define their own page-view dimensions, and only
            // when some permission group is purely page-view for this area (see
            // getDimGroupsPageView).
            if (apvDimMemberMap != null && apvDimMemberMap.size() > 0) {
                List<PermDimGroup> dimGroupsPageView = getDimGroupsPageView(multiAreaManager, getPermDimGroupsWithData(fixSpreadManager.getModelobj().getId(), fixSpreadManager.getDatasetid()));

                if (dimGroupsPageView != null && dimGroupsPageView.size() > 0) {

                    // Here the group holds only page-view members, sheet-level and area-level,
                    // since the row and column dimensions are left out of dimNumSet.
                    Set<String> dimNumSet = new HashSet<>(16);
                    dimNumSet.addAll(fixSpreadManager.getPageViewDims().keySet());
                    dimNumSet.addAll(apvDimMemberMap.keySet());
                    Map<String, MemberItem> memberGroup = new HashMap<>(16);
                    pageViewDimMemIds.forEach((k, v) -> {
                        MemberItem item = memberGroup.put(k, new MemberItem(true, v.getId(), v.getNumber()));
                    });

                    // Each area page-view member number is resolved to a member id through the
                    // model cache and the area index before it goes into the group. Null entries
                    // are skipped.
                    for (Map.Entry<String, PageViewDimMember> entry : apvDimMemberMap.entrySet()) {
                        PageViewDimMember pageViewDimMember = entry.getValue();
                        if (pageViewDimMember != null) {
                            MemPermControllerHelper.putInMemberGroup(dimNumSet, memberGroup, entry.getKey(),
                                    MemPermControllerHelper.getMemberId(
                                            getModelCacheHelper(fixSpreadManager),
                                            entry.getKey(),
                                            entry.getValue().getNumber(),
                                            multiAreaManager.getAreaIndex(),
                                            dimViews));
                        }
                    }
                    // A refused page-view combination locks the whole value area as one rectangle,
                    // not as single cells.
                    if (!writePermChecker.check(memberGroup)) {
                        AreasStyle areasStyle = getLockAreaStyle();
                        if (areasStyle.getRange() == null) {
                            areasStyle.setRange(new ArrayList<>());
                        }
                        areasStyle.getRange().add(new CellArea(valueArea.getData_row_start(), valueArea.getData_col_start(), rows, cols));
                        fixSpreadStyleControlContext.getAreasStyles().add(areasStyle);
                        lockedAreas.add(multiAreaManager.getAreaIndex());
                        log.info(multiAreaManager.getAreaRange() + " locked by writePermChecker.check " + memberGroup.toString());
                        // Skips the row and column check, because every cell of the area is
                        // already locked.
                        continue;
                    }
                }
            }

            // Row and column check for areas that passed or skipped the page-view check. It runs
            // only if the area has row members and some permission group crosses its row or column
            // dimensions.
            List<PermDimGroup> dimGroupsRowCol = MemPermControllerHelper.getCrossRowColPermGroup(multiAreaManager, getPermDimGroupsWithData(fixSpreadManager.getModelobj().getId(), fixSpreadManager.getDatasetid()));

            //检查行列维度的时候，需要在视图范围内的才参与成员合集计算
            if (rowdimmems != null && dimGroupsRowCol != null && dimGroupsRowCol.size() > 0) {
                Set<String> dimNumSet = new HashSet<>(16);
                dimNumSet.addAll(fixSpreadManager.getPageViewDims().keySet());
                dimNumSet.addAll(rowDims);
                dimNumSet.addAll(colDims);

                Map<String, MemberItem> memberGroup = new HashMap<>(16);
                pageViewDimMemIds.forEach((k, v) -> {
                    MemberItem item = memberGroup.put(k, new MemberItem(true, v.getId(), v.getNumber()));
                });

                for (int row = 0; row < rowdimmems.size(); row++) {
                    // refreshRows and viewArea are compared with the absolute sheet row, not with
                    // the index within the area's row partitions.
                    int absRow = row + dataRowStart;
                    if (rowdimmems.get(row) == null || rowdimmems.get(row).isEmpty()) {
                        continue; //无成员的跳过
                    }
                    if (refreshRows != null && refreshRows.contains(absRow)) {
                        continue;
                    }
                    // The view-area bounds are inclusive at both ends; rows outside them are
                    // neither checked nor locked.
                    if (viewArea != null && (absRow < viewArea.getStartrow() || absRow > viewArea.getEndrow())) {
                        continue;
                    }

                    MemPermControllerHelper.putInMemberGroup(getModelCacheHelper(fixSpreadManager), dimViews, rowDims, rowdimmems.get(row), dimNumSet, memberGroup);

                    // Unlike the dynamic path, column entries are not tested for null or empty
                    // here before their members are put into the group.
                    for (int col = 0; col < coldimmems.size(); col++) {
                        MemPermControllerHelper.putInMemberGroup(getModelCacheHelper(fixSpreadManager), dimViews, colDims, coldimmems.get(col), dimNumSet, memberGroup);
                        if (!writePermChecker.check(memberGroup)) {
                            // Locked cells from every area go into one shared set, and a single
                            // style is built from it after the loop.
                            lockedCells.add(new ECell(row + dataRowStart, col + dataColStart));
                            log.info(multiAreaManager.getAreaRange() + " locked by writePermChecker.check " + memberGroup.toString() + " (" + (row + dataRowStart) + "," + (col + dataColStart) + ")");
                        }
                    }
                }

            }

        }
        if (lockedCells.size() > 0) {
            fixSpreadStyleControlContext.getAreasStyles().add(getLockAreaStyle(lockedCells));
        }

        return;
    }

    /**
     * Limits which rows are checked; null means all rows.
     */
    private OlapQuerySync.ViewArea viewArea = null;

    /**
     * Absolute row indexes that both paths skip; null means none are skipped.
     */
    private Set<Integer> refreshRows = null;

    public MemPermStyleController(OlapQuerySync.ViewArea viewArea, Set<Integer> refreshRows) {
        this.viewArea = viewArea;
        this.refreshRows = refreshRows;
    }

    /**
     * Per-instance cache of the model and dataset permission groups; filled on first use and never
     * refreshed, so one instance serves one model and dataset.
     */
    private List<PermDimGroup> permDimGroupsWithData = null;

    /**
     * Lazily loads the groups. The model and dataset ids are used only on the first call, and
     * later calls return the cached list whatever ids they pass.
     */
    public List<PermDimGroup> getPermDimGroupsWithData(Long modelId, Long datasetId) {
        if (permDimGroupsWithData == null) {
            permDimGroupsWithData = DimMembPermHelper.getPermDimGroupWithData(modelId, datasetId);
        }
        return permDimGroupsWithData;
    }

    /**
     * Returns the groups that can be judged from page-view members alone: groups with no dimension
     * on the area's rows or columns. Returns null for null or empty input, and otherwise a list
     * that may be empty.
     */
    private List<PermDimGroup> getDimGroupsPageView(MultiAreaManager multiAreaManager, List<PermDimGroup> dimGroups) {
        if (multiAreaManager == null || dimGroups == null || dimGroups.isEmpty()) {
            return null;
        }
        List<PermDimGroup> result = new LinkedList<>();
        List<String> rowDims = multiAreaManager.getRowpartitionDims();
        List<String> colDims = multiAreaManager.getColpartitionDims();

        Set<PermDimGroup> dimGroupsPV = new HashSet<>(dimGroups.size());
        Set<PermDimGroup> dimGroupsRC = new HashSet<>(dimGroups.size());

        // A group counts as row or column if any of its dimensions is a row or column partition
        // dimension; all other groups are page-view candidates.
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
            if (inRow || inCol) {
                dimGroupsRC.add(permDimGroup);
            } else {
                dimGroupsPV.add(permDimGroup);
            }
        }

        // A page-view group that shares any dimension with a row or column group is dropped,
        // leaving that dimension to the cell-level check. With groups {X,Y}, where Y is a row
        // dimension, and {X,Z}, where Z is page-view only, {X,Z} is removed because of X, and the
        // result is empty.
        if (dimGroupsRC.size() > 0) {//行列需要验证，去掉页维度的验证
            Set<PermDimGroup> dimGroupsToRemove = new HashSet<>(dimGroups.size());
            for (PermDimGroup permDimGroupPV : dimGroupsPV) {
                for (String dimNumber : permDimGroupPV.getDimNums()) {
                    for (PermDimGroup dimGroup : dimGroupsRC) {
                        if (dimGroup.getDimNums().contains(dimNumber)) {
                            dimGroupsToRemove.add(permDimGroupPV);
                            break;
                        }
                    }
                }
            }
            dimGroupsPV.removeAll(dimGroupsToRemove);
        }

        if (!dimGroupsPV.isEmpty()) {
            result.addAll(dimGroupsPV);
        }
        // An empty result makes memPermControl_fix skip the page-view check for the area.
        return result;
    }

    /**
     * Turns each locked cell into its own 1-by-1 CellArea. This replaces any range that the base
     * lock style already held.
     */
    private AreasStyle getLockAreaStyle(Set<ECell> lockedCells) {
        AreasStyle areasStyle = getLockAreaStyle();
        if (lockedCells != null) {
            List styleRange = new ArrayList<>(lockedCells.size());
            for (ECell cell : lockedCells) {
                styleRange.add(new CellArea(cell.getRow(), cell.getCol(), 1, 1));
            }
            areasStyle.setRange(styleRange);
        }
        return areasStyle;
    }

    /**
     * Builds the base lock style from SpreadLockContext with every argument null; each call
     * returns a new object, so areas do not share ranges.
     */
    private AreasStyle getLockAreaStyle() {
        return new SpreadLockContext(null, null).getAreaStyle(null, null);
    }

    /**
     * Cached on first request and not refreshed, so the first spread manager passed in decides
     * which helper is used.
     */
    private IModelCacheHelper modelCacheHelper = null;

    /**
     * Prefers the helper held by the spread manager and falls back to the model-level cache for
     * the manager's model id. Returns null only when no helper is cached yet and the manager is
     * null.
     */
    public IModelCacheHelper getModelCacheHelper(IEbSpreadManager ebSpreadManager) {
        if (modelCacheHelper == null && ebSpreadManager != null) {
            modelCacheHelper = ebSpreadManager.getModelCacheHelper();
            if (modelCacheHelper == null) {
                modelCacheHelper = ModelCacheContext.getOrCreate(ebSpreadManager.getModelobj().getId());
            }
        }
        return modelCacheHelper;
    }

}
