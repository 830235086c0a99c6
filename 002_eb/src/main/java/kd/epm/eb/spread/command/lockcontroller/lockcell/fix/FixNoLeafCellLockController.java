/*
 * Marks read-only parts of a fixed-layout spreadsheet by adding lock styles to the spread context.
 * controlfix runs checkRowColsLock twice, first for columns and then for rows, over every area
 * manager. In the row pass, an area's page dimension members can lock that area's whole data
 * region. Otherwise each row or column is locked when one of its members is a locked change type
 * or lacks write permission, or when its members, combined with the page members, fail the write
 * permission checker. isOffsetAuditTrail supplies the audit trail test from a set of auto-offset
 * member numbers that is loaded once and cached on the instance.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AuditTrailUseEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.lockcell.MemPermControllerHelper;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;

/***
 * 按变化类型、只读权限、抵销组织、抵销审计线索及成员写权限锁定片段或行列
 */
public class FixNoLeafCellLockController implements ISpreadLockControl {
    // region Private Fields

    private static final Log log = LogFactory.getLog(FixNoLeafCellLockController.class);

    // endregion Private Fields

    // region Public Methods

    @Override
    public void controlfix(FixSpreadLockContext styleControlContext) {
        // Without a context or spread manager there is nothing to read, so no lock is added.
        if (styleControlContext == null || styleControlContext.getEbSpreadManager() == null) {
            return;
        }
        // Columns are checked before rows. Only the row pass looks at page dimension members, so a
        // whole-area lock is decided only in the second call.
        checkRowColsLock(styleControlContext, false);
        checkRowColsLock(styleControlContext, true);
        return;
    }

    private void checkRowColsLock(FixSpreadLockContext styleControlContext, boolean isrow) {
        IMemberPermCache memberPermCache = styleControlContext.getEbSpreadManager().getMemberPerm();
        IModelCacheHelper modelCacheHelper = styleControlContext.getEbSpreadManager().getModelCacheHelper();
        Long modelId = styleControlContext.getEbSpreadManager().getModelobj().getId();
        Long datasetId = styleControlContext.getEbSpreadManager().getDatasetid();
        if (modelCacheHelper == null) {
            // Falls back to the model's shared cache when the spread manager does not carry one.
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        // 所有需要进行行列权限级联判断的维度，非预置维度，和所有预置的公司维度
        Set<String> needCheckAnalyseView = modelCacheHelper.getDimensionList().stream().filter(dimension -> !dimension.isPreset() || SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber()))
                .map(BaseCache::getNumber).collect(Collectors.toSet());
        // 页面中维度的分析视图信息
        Map<String, Long> dimensionViews = null;
        // dimnumbers, pageViewDimMemIds and apvDimMemIds live across areas. apvDimMemIds is
        // cleared at the start of each area, so it holds only the current area's page members.
        List<String> dimnumbers = null;
        Map<String, Member> pageViewDimMemIds = null;
        Map<String, Member> apvDimMemIds = new HashMap<>(16);
        // 当前绘制的片段是否已经被锁定
        boolean areaLocked = false;
        if (styleControlContext.getEbSpreadManager() != null) {

            dimensionViews = styleControlContext.getEbSpreadManager().getDimemsionViews();
        }
        // 当前改单据涉及的权限组信息
        List<PermDimGroup> permDimGroups = MemPermControllerHelper.getPermDimGroupsWithData(modelId, datasetId);
        DimMemberPermChecker writePermChecker = MemPermControllerHelper.getWritePermChecker(styleControlContext.getEbSpreadManager());
        // When there is no checker, or it grants every member, the per-row and per-column group
        // check below is skipped.
        boolean needCheckMemPerm = (writePermChecker != null && !writePermChecker.hasAllPerm());
        // 该片段内的行列对应的权限确认信息
        List<PermDimGroup> rowColPermDimGroups = null;

        for (MultiAreaManager multiAreaManager : styleControlContext.getEbSpreadManager().getMultiAreaManager()) {

            Map<String, PageViewDimMember> pageViewDimMemberMap = multiAreaManager.getAreaPageViewDims();
            // These are reset for each area so that one area's lock, page members or permission
            // groups do not carry into the next area.
            areaLocked = false;
            apvDimMemIds.clear();
            rowColPermDimGroups = null;
            // Page members are examined only in the row pass. In the column pass apvDimMemIds
            // stays empty for every area.
            if (pageViewDimMemberMap != null && pageViewDimMemberMap.size() > 0 && isrow) {
                for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
                    PageViewDimMember pageViewDimMember = entry.getValue();
                    if (pageViewDimMember == null) {
                        continue;
                    }
                    String dimNumber = entry.getKey();
                    String memNumber = pageViewDimMember.getNumber();
                    // The member is resolved through the analysis view of this area's dimension.
                    // It is kept for the group check, which runs only when this loop ends without
                    // locking the area.
                    Member member = modelCacheHelper.getMember(dimNumber, DimensionViewServiceHelper.getViewId(dimensionViews, dimNumber, multiAreaManager.getAreaIndex()), memNumber);
                    if (member != null) {
                        apvDimMemIds.put(dimNumber, member);
                    }

                    boolean changeType = (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) && ("Occupation".equals(memNumber) || "Execute".equals(memNumber));
                    boolean onlyReadPerm = memberPermCache.isOnlyReadperm(dimNumber, memNumber);
                    boolean offsetOrg = memNumber != null && memNumber.endsWith("offsetentry") && SysDimensionEnum.Entity.getNumber().equals(dimNumber);
                    boolean offsetAT = SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber) && isOffsetAuditTrail(memNumber, styleControlContext);
                    // Any one of four tests locks the area: change type Occupation or Execute, a
                    // read-only member, an entity number ending in "offsetentry", or an
                    // auto-offset audit trail member.
                    if (!changeType && !onlyReadPerm && !offsetOrg && !offsetAT) {
                        continue;
                    }

                    MultiAreaManager.ValueArea valueArea = multiAreaManager.getValueAreaStart();

                    // Counts from the first data row, not the header. For example, data_row_start
                    // 3 and y_end 10 give 8 rows; columns are counted the same way from the data
                    // start column to x_end.
                    int rows = multiAreaManager.getAreaRange().getY_end() - valueArea.getData_row_start() + 1;
                    // 从实际数据开始行计算
                    int cols = multiAreaManager.getAreaRange().getX_end() - valueArea.getData_col_start() + 1;
                    // 从实际数据开始列计算
                    // 局部加锁获取样式对象
                    AreasStyle areasStyle = multiAreaManager.isUserStyle() ? styleControlContext.getAreaStyle() : styleControlContext.getAreaStyle(null, "#FFF8E1");
                    // The range list is created on first use so that the CellArea below can be
                    // appended.
                    if (areasStyle.getRange() == null) {
                        areasStyle.setRange(new ArrayList<>());
                    }
                    areasStyle.getRange().add(new CellArea(valueArea.getData_row_start(), valueArea.getData_col_start(), rows, cols));
                    // Areas without a user style get the #FFF8E1 background; areas with a user
                    // style keep the context's default style.
                    styleControlContext.getAreasStyles().add(areasStyle);
                    areaLocked = true;
                    log.info(multiAreaManager.getAreaRange() + " locked by " + (changeType ? "changeType" : onlyReadPerm ? "onlyReadPerm" : offsetOrg ? "offsetOrg" : offsetAT ? "offsetAT" : "notPossible") + " areaIndex=" + multiAreaManager.getAreaIndex() + " dimNumber=" + dimNumber + " memNumber=" + memNumber);
                    // The first matching dimension is enough, so the remaining page members are
                    // not examined.
                    break;
                }
            }

            // A locked area needs no per-row or per-column checks.
            if (areaLocked) {
                continue;
            }
            List<List<CellDimMember>> rowcoldimmems;
            if (!isrow) {
                rowcoldimmems = multiAreaManager.getColpartitionDimMems();
                dimnumbers = multiAreaManager.getColpartitionDims();
            } else {
                rowcoldimmems = multiAreaManager.getRowpartitionDimMems();
                dimnumbers = multiAreaManager.getRowpartitionDims();
            }
            // dimSize is compared later with the number of members actually scanned.
            int dimSize = dimnumbers.size();
            for (int rowcol = 0; rowcol < rowcoldimmems.size(); rowcol++) {
                List<CellDimMember> cellDimMembers = rowcoldimmems.get(rowcol);

                if (cellDimMembers == null || cellDimMembers.size() == 0) {
                    continue;
                }

                boolean lock = false;
                int i = 0;
                for (CellDimMember cellDimMember : cellDimMembers) {
                    // A null member ends the scan early, which leaves the row or column counted as
                    // incomplete.
                    if (cellDimMember == null) {
                        break;
                    }
                    // Property members do not advance i, so dimnumbers is indexed by the count of
                    // non-property members seen so far.
                    if (cellDimMember.isProperty()) {
                        // 属性维度不能用上下文
                        continue;
                    }
                    String dimNumber = dimnumbers.get(i);
                    String memNumber = cellDimMember.getDimMemberNumber();
                    i++;
                    boolean changeType = (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) && ("Occupation".equals(memNumber) || "Execute".equals(memNumber));
                    // Here a row or column locks when the member lacks write permission, whereas
                    // the page check uses isOnlyReadperm.
                    boolean onlyReadPerm = !memberPermCache.hasWritePerm(dimNumber, memNumber);
                    if (changeType || onlyReadPerm) {
                        lock = true;
                        log.info(multiAreaManager.getAreaRange() + " locked by " + (changeType ? "changeType" :
                                onlyReadPerm ? "onlyReadPerm" : "notPossible") + (isrow ? " row=" : " col=") + rowcol +
                                " dimNumber=" + dimNumber + " memNumber=" + memNumber);
                        break;
                    }
                }
                /**
                 * 行列的维度成员不全时，不去校验
                 */
                boolean isFullDimMems = (i == dimSize);
                // Example: with three partition dimensions and members [A, B, null], i ends at 2.
                // The group check is skipped and the row stays unlocked unless a member already
                // forced a lock.
                if (lock || !needCheckMemPerm || !isFullDimMems) {
                    if (lock) {
                        styleControlContext.lockRowCol(null, "#FFF8E1", rowcol,
                                multiAreaManager, isrow);
                    }
                } else {
                    // 行列无锁定，还需要判断是否有行列与界面维度权限组的冲突
                    if (rowColPermDimGroups == null) {
                        // Computed once per area for the first qualifying row/col and reused for
                        // the later rows/cols of that area.
                        rowColPermDimGroups = MemPermControllerHelper.getRowColPermGroup(multiAreaManager, isrow, permDimGroups);
                    }
                    if (rowColPermDimGroups != null && rowColPermDimGroups.size() > 0) {
                        // Page-view members are fetched once per call and reused for every area
                        // and every row or column.
                        if (pageViewDimMemIds == null) {
                            pageViewDimMemIds = MemPermControllerHelper.getPageViewDimMemIds(styleControlContext.getEbSpreadManager());
                        }
                        // 待校验的成员组
                        for (PermDimGroup permDimGroup : rowColPermDimGroups) {
                            // A group's dimensions are joined with the current partition
                            // dimensions so that putInMemberGroup knows which members to add.
                            Set<String> dimNumSet = new HashSet<>(permDimGroup.getDimNums());
                            dimNumSet.addAll(dimnumbers);
                            Map<String, MemberItem> memberGroup = new HashMap<>(16);
                            /**
                             * 页面各维度成员
                             */
                            pageViewDimMemIds.forEach((k, v) -> {
                                // Page-view members go in first.
                                MemberItem item = memberGroup.put(k, new MemberItem(true,
                                        v.getId(), v.getNumber()));
                            });
                            // The area's own page members are added next; for the same dimension,
                            // put replaces the page-view entry.
                            apvDimMemIds.forEach((k, v) -> {
                                MemberItem item = memberGroup.put(k, new MemberItem(true,
                                        v.getId(), v.getNumber()));
                            });
                            // 当前维度成员
                            MemPermControllerHelper.putInMemberGroup(modelCacheHelper, dimensionViews, dimnumbers, cellDimMembers, dimNumSet, memberGroup);
                            // One failing group is enough to lock; the remaining groups are not
                            // checked.
                            if(!writePermChecker.check(memberGroup)){
                                lock = true;
                                log.info(String.format(multiAreaManager.getAreaRange() + " locked by writePermChecker.check %s %s %s", memberGroup.toString(), isrow ? "row=" : "col=", rowcol));
                                break;
                            }
                        }
                    }
                    // Covers rows and columns that passed the member test but failed a permission
                    // group check.
                    if (lock) {
                        styleControlContext.lockRowCol(null, "#FFF8E1", rowcol,
                                multiAreaManager, isrow);
                    }
                }
            }
        }
    }

    /**
     * Numbers of audit trail members whose use is AUTO_OFFSET. Null means not loaded yet; once
     * loaded, the set is reused by later calls on this instance.
     */
    private Set<String> offsetAuditTrails = null;

    private boolean isOffsetAuditTrail(String memNumber, FixSpreadLockContext styleControlContext){
        if(offsetAuditTrails == null) {
            // Resolves the cache the same way checkRowColsLock does, with an extra guard when the
            // model object is null.
            IModelCacheHelper modelCacheHelper = styleControlContext.getEbSpreadManager().getModelCacheHelper();
            if (modelCacheHelper == null && styleControlContext.getEbSpreadManager().getModelobj() != null) {
                modelCacheHelper = ModelCacheContext.getOrCreate(styleControlContext.getEbSpreadManager().getModelobj().getId());
            }
            if (modelCacheHelper != null) {
                // Only the first successful call reads the members from the cache and keeps the
                // filtered number set.
                offsetAuditTrails = modelCacheHelper.getMembers(SysDimensionEnum.AuditTrail.getNumber())
                        .stream().filter(e ->  AuditTrailUseEnum.AUTO_OFFSET.getCode().equals(e.getAuditTrailUse()))
                        .map(BaseCache::getNumber).collect(Collectors.toSet());
                return offsetAuditTrails.contains(memNumber);
            }
            // No cache could be found, so the field stays null and the next call tries the load
            // again.
            return false;
        }
        return offsetAuditTrails.contains(memNumber);
    }

    // endregion Public Methods

}
