/*
 * Decides which data cells of a spread are locked. A cell is locked when its change-type member is
 * a leaf under the "ActualChanges" change-type member and its data type and version are not both
 * the actual ones, "Actual" and "ACTUAL". controlfix returns at once unless some change-type
 * member in the spread is such a leaf. It then picks one of eight cases by which of the three
 * dimensions sit on the spread's page view. A page dimension has one member and is tested once;
 * header dimensions are tested per row or column slot in each MultiAreaManager area, and whole
 * rows, columns or single cells are locked through FixSpreadLockContext. Page data-type and
 * version numbers from cases 4 to 6 are kept in two fields, which the helper methods read
 * afterwards.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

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
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * 当变动类型为实际数变动的叶子成员，且版本与数据类型不是实际版本实际数时，单元格锁定
 */
public class FixActualChangesLeafCellLockController implements ISpreadLockControl {
    /**
     * Fill value passed to lockAllData when the whole spread is locked from the page view. The
     * row, column and cell locks in the helpers pass a different literal.
     */
    public static final String DARKCOLOR = "#E6E8EE";
    /**
     * Numbers of the three system dimensions. They are used as keys into the page-view maps and
     * are searched for in the row and column partition dimension lists.
     */
    private static final String CHANGE_TYPE = SysDimensionEnum.ChangeType.getNumber();
    private static final String DATA_TYPE = SysDimensionEnum.DataType.getNumber();
    private static final String VERSION = SysDimensionEnum.Version.getNumber();
    /**
     * Page-view data-type number saved by controlfix cases 4 and 5. oneDimInRowColView passes it
     * to isNotActualDataTypeOrVersion, and getActualChangesFlag reads it. It is null until first
     * set and keeps its value between calls on the same instance.
     */
    private String dataTypeNumber;
    /**
     * Page-view version number saved by controlfix cases 4 and 6. Case 5 does not set it, and
     * there getActualChangesFlag pairs only dataTypeNumber with each header version member.
     */
    private String versionNumber;

    /**
     * Logger for the info lines that record which branch locked cells and with which member
     * numbers.
     */
    private final static Log log = LogFactory.getLog(FixActualChangesLeafCellLockController.class);
    /**
     * Entry point. The guard stops every later lookup when no change-type member of the spread is
     * an ActualChanges leaf. The branches run from the most page-view dimensions to the fewest.
     * When the change type is on the page, its single member is tested first and nothing is locked
     * unless it is a leaf. When it is not on the page, the data-type and version page members go
     * into the fields and the change type is tested per header. Cases 0 to 2 declare locals with
     * the same names as the fields, so they leave the fields unchanged.
     */
    @Override
    public void controlfix(FixSpreadLockContext styleControlContext) {
        // A false result here means no member can ever satisfy the leaf test below, so every
        // branch would lock nothing anyway.
        if (!checkChangeTypeMemberHasActualChangesLeaf(styleControlContext)) {
            return;
        }

        // Spread-level page view keyed by dimension number. A missing key means that dimension is
        // on a row or column header, or is not in the spread.
        Map<String, PageViewDimMember> pvDimMems = styleControlContext.getEbSpreadManager().getPageViewDims();
        PageViewDimMember pvDimChangType = pvDimMems.get(CHANGE_TYPE);
        PageViewDimMember pvDimDataType = pvDimMems.get(DATA_TYPE);
        PageViewDimMember pvDimVersion = pvDimMems.get(VERSION);

        if (pvDimChangType != null && pvDimDataType != null && pvDimVersion != null) {
            //0.变动类型、数据类型、版本都在页维度上时
            String changTypeNumber = pvDimChangType.getNumber();
            // These locals shadow the fields of the same names, so this branch does not update the
            // stored page numbers.
            String dataTypeNumber = pvDimDataType.getNumber();
            String versionNumber = pvDimVersion.getNumber();
            // All three members are known, so one test decides the whole spread. Example: a leaf
            // change type, data type "Actual" and version "V1" make isNotActualDataTypeOrVersion
            // true, and every data cell is locked. With version "ACTUAL" nothing is locked.
            if (checkMemberIsActualChangesLeaf(styleControlContext.getEbSpreadManager(), changTypeNumber) && isNotActualDataTypeOrVersion(dataTypeNumber, versionNumber)) {
                // lockAllData locks the spread in a single call, unlike the per-area lockRowCol
                // calls in the helpers. The number at the end of the log text tells which case
                // fired.
                styleControlContext.lockAllData(null, DARKCOLOR);
                log.info("locked by FixActualChangesLeafCellLockController 1");
            }

        } else if (pvDimChangType != null && pvDimDataType != null) {
            //1.变动类型、数据类型在页维度上时，只根据数据类型控制
            String changTypeNumber = pvDimChangType.getNumber();
            String dataTypeNumber = pvDimDataType.getNumber();
            // Version is not on the page. A non-"Actual" data type therefore locks everything
            // whatever the version is, and only the "Actual" data type needs the per-header
            // version test.
            if (checkMemberIsActualChangesLeaf(styleControlContext.getEbSpreadManager(), changTypeNumber)) {
                //数据类型不等于实际数时，锁定所有单元格
                if (!"Actual".equals(dataTypeNumber)) {
                    styleControlContext.lockAllData(null, DARKCOLOR);
                    log.info("locked by FixActualChangesLeafCellLockController 2");
                } else {//数据类型等于实际数时,版本不在页维度上过滤
                    // With data type "Actual", only the version decides. The VERSION path of
                    // oneDimInRowColView compares members with "ACTUAL" and never reads the
                    // fields.
                    oneDimInRowColView(styleControlContext, VERSION);
                }
            }

        } else if (pvDimChangType != null && pvDimVersion != null) {
            //2.变动类型、版本在页维度上时，只根据版本控制
            String changTypeNumber = pvDimChangType.getNumber();
            String versionNumber = pvDimVersion.getNumber();
            // Same shape as the previous case with the roles of data type and version swapped.
            if (checkMemberIsActualChangesLeaf(styleControlContext.getEbSpreadManager(), changTypeNumber)) {

                //版本不等于实际时，锁定所有单元格
                if (!"ACTUAL".equals(versionNumber)) {
                    styleControlContext.lockAllData(null, DARKCOLOR);
                    log.info("locked by FixActualChangesLeafCellLockController 3");
                } else {//版本等于实际时,在数据类型不在页维度上过滤
                    // With version "ACTUAL", only the data type decides. The DATA_TYPE path
                    // compares header members with "Actual" and does not read the fields.
                    oneDimInRowColView(styleControlContext, DATA_TYPE);
                }
            }

        } else if (pvDimChangType != null) {
            //3.变动类型在页维度上时，数据类型和版本都不在页维度上过滤
            String changTypeNumber = pvDimChangType.getNumber();
            if (checkMemberIsActualChangesLeaf(styleControlContext.getEbSpreadManager(), changTypeNumber)) {
                // Data type and version both come from area headers or area page views, so every
                // placement of the pair is handled per area.
                twoDimInRowColViewByDataTypeAndVersion(styleControlContext);
            }
        } else if (pvDimDataType != null && pvDimVersion != null) {
            //4.数据类型、版本在页维度上时，只在变动类型维度上过滤
            this.dataTypeNumber = pvDimDataType.getNumber();
            // Both fields must be set before oneDimInRowColView(CHANGE_TYPE) runs. It passes them
            // to isNotActualDataTypeOrVersion for each change-type leaf it finds.
            this.versionNumber = pvDimVersion.getNumber();
            oneDimInRowColView(styleControlContext, CHANGE_TYPE);

        } else if (pvDimDataType != null) {
            //5.数据类型在页维度上时，在version+变动类型维度上过滤
            this.dataTypeNumber = pvDimDataType.getNumber();
            // Only dataTypeNumber is set here. Passing VERSION makes getActualChangesFlag pair
            // that field with each version member it is given.
            twoDimInRowColViewByChangeTypeAndOther(styleControlContext, VERSION);
        } else if (pvDimVersion != null) {
            //6.版本在页维度上时，在数据类型+变动类型维度上过滤
            this.versionNumber = pvDimVersion.getNumber();
            // Passing DATA_TYPE makes getActualChangesFlag pair each data-type member with the
            // versionNumber field set just above.
            twoDimInRowColViewByChangeTypeAndOther(styleControlContext, DATA_TYPE);
        } else {
            //7.全不在页维度上
            threeDimInRowColView(styleControlContext);
        }

    }

    /**
     * 检查指标值变动类型是否存在实际数叶子
     */
    private boolean checkChangeTypeMemberHasActualChangesLeaf(FixSpreadLockContext styleControlContext) {
        // A null context or spread manager gives false, which makes controlfix return before any
        // lock. Otherwise the result is true as soon as one change-type member listed in the
        // spread passes checkMemberIsActualChangesLeaf. A missing or empty member set gives false.
        if (styleControlContext == null
                || styleControlContext.getEbSpreadManager() == null) {
            return false;
        }
        Set<String> changeTypeMems = styleControlContext.getEbSpreadManager().getAlldimensionWithMembers().get(CHANGE_TYPE);
        if (changeTypeMems != null) {
            IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
            for (String member : changeTypeMems) {
                if (checkMemberIsActualChangesLeaf(ebSpreadManager, member)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when all of these hold: the model object exists, the number is non-empty, the
     * model cache has an "ActualChanges" member in the change-type dimension,
     * CommonUtils.hasBusinessModel accepts the model id, and the number equals the number of one
     * of that member's leaves. Any other outcome returns false.
     */
    private boolean checkMemberIsActualChangesLeaf(IEbSpreadManager ebSpreadManager, String changeTypeMemberNumber) {
        if (ebSpreadManager.getModelobj() == null
                || StringUtils.isEmpty(changeTypeMemberNumber)) {
            return false;
        }

        // The model id keys both the fallback cache and the business-model check below.
        Long modelId = ebSpreadManager.getModelobj().getId();
        IModelCacheHelper modelCacheHelper = ebSpreadManager.getModelCacheHelper();
        // When the spread manager holds no helper, this falls back to the model-scoped cache from
        // ModelCacheContext.
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }

        // The parent is looked up by its fixed number in the change-type dimension. If the model
        // has no such member, every number is rejected.
        Member member = modelCacheHelper.getMember(SysDimensionEnum.ChangeType.getNumber(), "ActualChanges");
        if (member != null && CommonUtils.hasBusinessModel(modelId) && StringUtils.isNotEmpty(changeTypeMemberNumber)) {
            // Leaf numbers are collected again on every call. List.contains matches by exact,
            // case-sensitive string equality.
            List<String> leafMemberNumbers = member.getLeaf().stream().map(BaseCache::getNumber).collect(Collectors.toList());
            if (leafMemberNumbers.contains(changeTypeMemberNumber)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 只有一个维度不在页维度上时
     */
    private void oneDimInRowColView(FixSpreadLockContext styleControlContext, String rowColDimNumber) {
        // Tests exactly one dimension per area; the caller has already settled the other two. For
        // DATA_TYPE, a member other than "Actual" locks. For VERSION, a member other than "ACTUAL"
        // locks. For CHANGE_TYPE, an ActualChanges leaf locks only when
        // isNotActualDataTypeOrVersion holds for the two fields. A null context returns without
        // locking.
        if (styleControlContext == null) {
            return;
        }
        boolean isDataType = rowColDimNumber.equals(DATA_TYPE);
        boolean isVersion = rowColDimNumber.equals(VERSION);
        boolean isChangType = rowColDimNumber.equals(CHANGE_TYPE);
        // Any other dimension number returns without locking, since none of the three tests could
        // fire.
        if (!isDataType && !isVersion && !isChangType) {
            return;
        }
        IEbSpreadManager spreadManager = styleControlContext.getEbSpreadManager();
        boolean isInRow;
        boolean lock;

        // Areas are handled independently. In each area, either the area page view decides once,
        // or each header slot is scanned.
        for (MultiAreaManager multiAreaManager : styleControlContext.getEbSpreadManager().getMultiAreaManager()) {

            // The row partition is searched first and the column partition is used otherwise. If
            // the dimension is in neither, no header slot matches below, and only the area
            // page-view check can lock.
            isInRow = multiAreaManager.getRowpartitionDims().contains(rowColDimNumber);
            List<String> dimNumbers = isInRow ? multiAreaManager.getRowpartitionDims() : multiAreaManager.getColpartitionDims();
            //维度成员可能为多维
            List<List<CellDimMember>> rowColDimMems = isInRow
                    ? multiAreaManager.getRowpartitionDimMems() : multiAreaManager.getColpartitionDimMems();
            // Row slots are kept separately because the page-view branch locks the area row by
            // row, whichever side the dimension would sit on.
            List<List<CellDimMember>> rowdimmems = multiAreaManager.getRowpartitionDimMems();
            // Area-level page view. It is a separate map from the spread-level one that controlfix
            // reads.
            PageViewDimMember pageViewDimMember = multiAreaManager.getAreaPageViewDims().get(rowColDimNumber);
            lock = false;
            String dimMemberNumber = "";
            if (pageViewDimMember != null) {
                dimMemberNumber = pageViewDimMember.getNumber();
                // One member covers the whole area, so the test runs once. Example: with VERSION
                // and area page member "V1", the member is not "ACTUAL", lock becomes true and
                // every row of the area is locked.
                if ((isDataType && !"Actual".equals(dimMemberNumber)) || (isVersion && !"ACTUAL".equals(dimMemberNumber))) {
                    lock = true;
                }
                // For CHANGE_TYPE, the page member must be a leaf and the stored data type and
                // version must not both be actual.
                if (isChangType && checkMemberIsActualChangesLeaf(spreadManager, dimMemberNumber)
                        && isNotActualDataTypeOrVersion(dataTypeNumber, versionNumber)) {
                    lock = true;
                }

                if (lock) {
                    log.info("locked_by_FixActualChangesLeafCellLockController_oneDimInRowColView_pageViewDimMember_no_null:"
                            + dimMemberNumber + "_" + dataTypeNumber + "_" + versionNumber);
                    // Locking every row index with the row flag covers the whole area, without a
                    // pass over columns.
                    for (int row = 0; row < rowdimmems.size(); row++) {
                        //锁定整行整列
                        styleControlContext.lockRowCol(null, "#FFF8E1", row, multiAreaManager, true);
                    }
                }
                // The page-view member has decided this area, so the header scan below is skipped
                // whether or not anything was locked.
                continue;
            }
            // Each entry is one header slot, a row or a column, holding one member per partition
            // dimension. The loop pairs the members with dimNumbers by position.
            for (int rowcol = 0; rowcol < rowColDimMems.size(); rowcol++) {
                lock = false;
                List<CellDimMember> cellDimMembers = rowColDimMems.get(rowcol);
                // Null or empty slots are skipped and never locked.
                if (cellDimMembers == null || cellDimMembers.size() == 0) {
                    continue;
                }
                // The position in dimNumbers advances for every header slot, including null
                // members, so each member stays matched to its own dimension name.
                int i = 0;
                String dimNumber;
                for (CellDimMember cellDimMember : cellDimMembers) {
                    if (cellDimMember == null) {
                        i++;
                        continue;
                    }
                    // The dimension name at the same position as this member in the slot.
                    dimNumber = dimNumbers.get(i);
                    dimMemberNumber = cellDimMember.getDimMemberNumber();
                    i++;
                    // Only the member of the target dimension is tested, and break stops at the
                    // first hit because one hit locks the whole slot. Example: dims [Entity,
                    // Version], members [E1, V1] and rowColDimNumber VERSION. At i=0 nothing
                    // happens. At i=1 the member "V1" is not "ACTUAL", so the slot is locked.
                    if (rowColDimNumber.equals(dimNumber)) {
                        if ((isDataType && !"Actual".equals(dimMemberNumber)) || (isVersion && !"ACTUAL".equals(dimMemberNumber))) {
                            lock = true;
                            break;
                        }
                        // For CHANGE_TYPE, the fields set by controlfix case 4 supply the page
                        // data type and version.
                        if (isChangType && checkMemberIsActualChangesLeaf(spreadManager, dimMemberNumber)
                                && isNotActualDataTypeOrVersion(dataTypeNumber, versionNumber)) {
                            lock = true;
                            break;
                        }
                    }
                }
                // isInRow decides whether rowcol is locked as a row or a column, matching the side
                // the slot list came from.
                if (lock) {
                    log.info("locked_by_FixActualChangesLeafCellLockController_oneDimInRowColView_pageViewDimMember_null:"
                            + dimMemberNumber + "_" + dataTypeNumber + "_"
                            + versionNumber + "_rowcol=" + rowcol);
                    //锁定整行整列
                    styleControlContext.lockRowCol(null, "#FFF8E1", rowcol, multiAreaManager, isInRow);
                }
            }
        }
    }

    /**
     * 在数据类型和版本上过滤
     */
    private void twoDimInRowColViewByDataTypeAndVersion(FixSpreadLockContext styleControlContext) {
        // Called only from controlfix case 3, after the page change-type member proved to be an
        // ActualChanges leaf, so every test here concerns data type and version alone. Each area
        // is handled by where these two sit: both in rows, both in columns, on the area page view,
        // or split between rows and columns, where single cells are locked. A null context returns
        // without locking.
        if (styleControlContext == null) {
            return;
        }
        //数据类型和版本所在区域
        boolean isDataTypeInRow;
        boolean isDataTypeInCol;
        boolean isVersionInRow;
        boolean isVersionInCol;

        int dtIndex;
        int versionIndex;
        // Flags and indices are recomputed per area, because each area has its own partition
        // dimension lists.
        for (MultiAreaManager multiAreaManager : styleControlContext.getEbSpreadManager().getMultiAreaManager()) {
            //维度成员可能为多维,都是多维
            List<List<CellDimMember>> rowdimmems = multiAreaManager.getRowpartitionDimMems();
            List<List<CellDimMember>> coldimmems = multiAreaManager.getColpartitionDimMems();
            List<String> rowdimnums = multiAreaManager.getRowpartitionDims();
            List<String> coldimnums = multiAreaManager.getColpartitionDims();
            isDataTypeInRow = rowdimnums.contains(DATA_TYPE);
            isDataTypeInCol = coldimnums.contains(DATA_TYPE);
            isVersionInRow = rowdimnums.contains(VERSION);
            isVersionInCol = coldimnums.contains(VERSION);
            //数据类型或版本不可能同时在行列上
            dtIndex = isDataTypeInRow ? rowdimnums.indexOf(DATA_TYPE) : coldimnums.indexOf(DATA_TYPE);
            // Each index is the position within the partition list of the side that holds the
            // dimension, or -1 when neither side does. Slot member lists are read at that
            // position.
            versionIndex = isVersionInRow ? rowdimnums.indexOf(VERSION) : coldimnums.indexOf(VERSION);
            // Both members sit in the same row slot, so the whole row is locked when either one is
            // not actual.
            if (isDataTypeInRow && isVersionInRow) {
                //数据类型和版本都在行上
                for (int row = 0; row < rowdimmems.size(); row++) {
                    List<CellDimMember> cellDimMembers = rowdimmems.get(row);
                    if (cellDimMembers == null || cellDimMembers.size() == 0) {
                        continue;
                    }
                    CellDimMember dtMember = cellDimMembers.get(dtIndex);
                    CellDimMember versionMember = cellDimMembers.get(versionIndex);
                    // A null member on one side does not lock on its own. Example: data type
                    // "Actual" with version "V1" locks the row, but data type "Actual" with a null
                    // version member does not.
                    if ((dtMember != null && !"Actual".equals(dtMember.getDimMemberNumber()))
                            || (versionMember != null && !"ACTUAL".equals(versionMember.getDimMemberNumber()))) {
                        String dtMemNum = dtMember != null ? dtMember.getDimMemberNumber() : "";
                        String versionMemNum = versionMember != null ? versionMember.getDimMemberNumber() : "";
                        log.info("locked_by_FixActualChangesLeafCellLockController_twoDimInRowColViewByDataTypeAndVersion_isDataTypeInRow&&isVersionInRow:"
                                + dtMemNum + "_" + versionMemNum + "_row=" + row);
                        //锁定整行单元格
                        styleControlContext.lockRowCol(null, "#FFF8E1", row, multiAreaManager, true);
                    }
                }
            } else if (isDataTypeInCol && isVersionInCol) {
                //数据类型和版本都在列上
                for (int col = 0; col < coldimmems.size(); col++) {
                    List<CellDimMember> cellDimMembers = coldimmems.get(col);
                    if (cellDimMembers == null || cellDimMembers.size() == 0) {
                        continue;
                    }
                    // Same test as the row case, applied to each column slot and locked with the
                    // column flag.
                    CellDimMember dtMember = cellDimMembers.get(dtIndex);
                    CellDimMember versionMember = cellDimMembers.get(versionIndex);
                    if ((dtMember != null && !"Actual".equals(dtMember.getDimMemberNumber()))
                            || (versionMember != null && !"ACTUAL".equals(versionMember.getDimMemberNumber()))) {
                        String dtMemNum = dtMember != null ? dtMember.getDimMemberNumber() : "";
                        String versionMemNum = versionMember != null ? versionMember.getDimMemberNumber() : "";
                        log.info("locked_by_FixActualChangesLeafCellLockController_twoDimInRowColViewByDataTypeAndVersion_isDataTypeInCol&&isVersionInCol:"
                                + dtMemNum + "_" + versionMemNum + "_col=" + col);
                        //锁定整列单元格
                        styleControlContext.lockRowCol(null, "#FFF8E1", col, multiAreaManager, false);
                    }
                }
            } else {
                //数据类型和版本分别在行列上,或在页维度上
                PageViewDimMember dtPageMem = multiAreaManager.getAreaPageViewDims().get(DATA_TYPE);
                PageViewDimMember versionPageMem = multiAreaManager.getAreaPageViewDims().get(VERSION);
                if (dtPageMem != null && versionPageMem != null) {
                    //数据类型和版本都在页维度上时
                    if (isNotActualDataTypeOrVersion(dtPageMem.getNumber(), versionPageMem.getNumber())) {
                        log.info("locked_by_FixActualChangesLeafCellLockController_twoDimInRowColViewByDataTypeAndVersion_dtPageMem&&VersionPageMem_no_null:"
                                + dtPageMem.getNumber() + "_" + versionPageMem.getNumber());
                        //对所有行的单元格进行锁定
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            //锁定整行单元格
                            styleControlContext.lockRowCol(null, "#FFF8E1", row, multiAreaManager, true);
                        }
                    }
                } else if (dtPageMem != null) {
                    // A non-"Actual" data type locks the whole area whatever the version is. With
                    // "Actual", only the version headers are checked.
                    if (!"Actual".equals(dtPageMem.getNumber())) {
                        log.info("locked_by_FixActualChangesLeafCellLockController_twoDimInRowColViewByDataTypeAndVersion_dtPageMem_no_null:"
                                + dtPageMem.getNumber());
                        //对所有行列的单元格进行锁定
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            //锁定整行单元格
                            styleControlContext.lockRowCol(null, "#FFF8E1", row, multiAreaManager, true);
                        }
                    } else if (isVersionInRow) {//版本维度在行上
                        //数据类型在页维度上，版本在行维度上
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> cellDimMembers = rowdimmems.get(row);
                            if (cellDimMembers == null || cellDimMembers.size() == 0) {
                                continue;
                            }
                            CellDimMember versionMember = cellDimMembers.get(versionIndex);
                            // Version "ACTUAL" leaves the row open and any other number locks it.
                            // Null members are skipped.
                            if (versionMember != null && !"ACTUAL".equals(versionMember.getDimMemberNumber())) {
                                log.info("locked_by_FixActualChangesLeafCellLockController_twoDimInRowColViewByDataTypeAndVersion_isVersionInRow:"
                                        + versionMember.getDimMemberNumber() + "_row=" + row);
                                //锁定整行单元格
                                styleControlContext.lockRowCol(null, "#FFF8E1", row, multiAreaManager, true);
                            }
                        }
                    } else if (isVersionInCol) {//版本维度在列上
                        //数据类型在页维度上，版本在列维度上
                        for (int col = 0; col < coldimmems.size(); col++) {
                            List<CellDimMember> cellDimMembers = coldimmems.get(col);
                            if (cellDimMembers == null || cellDimMembers.size() == 0) {
                                continue;
                            }
                            CellDimMember versionMember = cellDimMembers.get(versionIndex);
                            if (versionMember != null && !"ACTUAL".equals(versionMember.getDimMemberNumber())) {
                                log.info("locked_by_FixActualChangesLeafCellLockController_twoDimInRowColViewByDataTypeAndVersion_isVersionInCol:"
                                        + versionMember.getDimMemberNumber() + "_col=" + col);
                                //锁定整列单元格
                                styleControlContext.lockRowCol(null, "#FFF8E1", col, multiAreaManager, false);
                            }
                        }
                    }
                } else if (versionPageMem != null) {
                    // Mirror of the data-type page case. A version other than "ACTUAL" locks the
                    // area; otherwise data-type headers are checked for members other than
                    // "Actual".
                    if (!"ACTUAL".equals(versionPageMem.getNumber())) {
                        log.info("locked_by_FixActualChangesLeafCellLockController_twoDimInRowColViewByDataTypeAndVersion_versionPageMem_no_null:"
                                + versionPageMem.getNumber());
                        //对所有行列的单元格进行锁定
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            //锁定整行单元格
                            styleControlContext.lockRowCol(null, "#FFF8E1", row, multiAreaManager, true);
                        }
                    } else if (isDataTypeInRow) {//数据类型维度在行上
                        //数据类型在行维度上，版本在页维度上
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> cellDimMembers = rowdimmems.get(row);
                            if (cellDimMembers == null || cellDimMembers.size() == 0) {
                                continue;
                            }
                            CellDimMember dtMember = cellDimMembers.get(dtIndex);
                            if (dtMember != null && !"Actual".equals(dtMember.getDimMemberNumber())) {
                                log.info("locked_by_FixActualChangesLeafCellLockController_twoDimInRowColViewByDataTypeAndVersion_isDataTypeInRow:"
                                        + dtMember.getDimMemberNumber() + "_row=" + row);
                                //锁定整行单元格
                                styleControlContext.lockRowCol(null, "#FFF8E1", row, multiAreaManager, true);
                            }
                        }
                    } else if (isDataTypeInCol) {//数据类型维度在列上
                        //数据类型在列维度上，版本在页维度上
                        for (int col = 0; col < coldimmems.size(); col++) {
                            List<CellDimMember> cellDimMembers = coldimmems.get(col);
                            if (cellDimMembers == null || cellDimMembers.size() == 0) {
                                continue;
                            }
                            CellDimMember dtMember = cellDimMembers.get(dtIndex);
                            if (dtMember != null && !"Actual".equals(dtMember.getDimMemberNumber())) {
                                log.info("locked_by_FixActualChangesLeafCellLockController_twoDimInRowColViewByDataTypeAndVersion_isDataTypeInCol:"
                                        + dtMember.getDimMemberNumber() + "_col=" + col);
                                //锁定整列单元格
                                styleControlContext.lockRowCol(null, "#FFF8E1", col, multiAreaManager, false);
                            }
                        }
                    }
                } else if (isDataTypeInRow) {
                    //数据类型维度在行上，版本维度在列上
                    for (int row = 0; row < rowdimmems.size(); row++) {
                        // Split placement: data type from each row slot and version from each
                        // column slot, so the pair is known only at the crossing cell.
                        List<CellDimMember> rowMembers = rowdimmems.get(row);
                        if (rowMembers == null || rowMembers.size() == 0) {
                            continue;
                        }
                        CellDimMember dtMember = rowMembers.get(dtIndex);
                        // A null data-type member leaves the whole row unlocked and skips its
                        // inner column loop.
                        if (dtMember == null) continue;
                        for (int col = 0; col < coldimmems.size(); col++) {
                            List<CellDimMember> colMembers = coldimmems.get(col);
                            if (colMembers == null || colMembers.size() == 0) {
                                continue;
                            }
                            // versionIndex is a position in the column partition list here,
                            // because the version is on the column side.
                            CellDimMember versionMember = colMembers.get(versionIndex);
                            // Example: row data type "Actual" and column version "V1" lock cell
                            // (row, col); "Actual" with "ACTUAL" leaves it open. The (row, col,
                            // area) form of lockRowCol targets one cell.
                            if (versionMember != null && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionMember.getDimMemberNumber())) {
                                //锁定单个单元格
                                styleControlContext.lockRowCol(null, "#FFF8E1", row, col, multiAreaManager);
                            }
                        }
                    }
                } else if (isDataTypeInCol) {
                    //数据类型维度在列上，版本维度在行上
                    for (int row = 0; row < rowdimmems.size(); row++) {
                        // Opposite split: version from rows and data type from columns, with the
                        // same cell-by-cell test.
                        List<CellDimMember> rowMembers = rowdimmems.get(row);
                        if (rowMembers == null || rowMembers.size() == 0) {
                            continue;
                        }
                        CellDimMember versionMember = rowMembers.get(versionIndex);
                        if (versionMember == null) continue;
                        for (int col = 0; col < coldimmems.size(); col++) {
                            List<CellDimMember> colMembers = coldimmems.get(col);
                            if (colMembers == null || colMembers.size() == 0) {
                                continue;
                            }
                            CellDimMember dtMember = colMembers.get(dtIndex);
                            if (dtMember != null && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionMember.getDimMemberNumber())) {
                                //锁定单个单元格
                                styleControlContext.lockRowCol(null, "#FFF8E1", row, col, multiAreaManager);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 在变动类型和数据类型/版本上过滤
     *
     * @param rowColDimNumber     数据类型或版本维度
     */
    private void twoDimInRowColViewByChangeTypeAndOther(FixSpreadLockContext styleControlContext, String rowColDimNumber) {
        // Used by controlfix cases 5 and 6, where one of data type or version is on the spread
        // page and its number is stored in a field. In each area, a row, column or cell is locked
        // only when the change type is an ActualChanges leaf and getActualChangesFlag holds for
        // the other dimension's member. The branches follow the same placement layout as
        // twoDimInRowColViewByDataTypeAndVersion. A null context returns without locking.
        if (styleControlContext == null) {
            return;
        }
        // If rowColDimNumber is neither dimension, both flags are false, getActualChangesFlag
        // returns false, and nothing is locked.
        boolean isDataType = rowColDimNumber.equals(DATA_TYPE);
        boolean isVersion = rowColDimNumber.equals(VERSION);

        IEbSpreadManager spreadManager = styleControlContext.getEbSpreadManager();

        //变动类型和数据类型/版本所在区域
        boolean isChangeTypeInRow;
        boolean isChangeTypeInCol;
        boolean isRowColDimInRow;
        boolean isRowColDimInCol;

        int ctIndex;
        int rowColDimIndex;

        for (MultiAreaManager multiAreaManager : styleControlContext.getEbSpreadManager().getMultiAreaManager()) {
            //维度成员可能为多维,都是多维
            List<List<CellDimMember>> rowdimmems = multiAreaManager.getRowpartitionDimMems();
            List<List<CellDimMember>> coldimmems = multiAreaManager.getColpartitionDimMems();
            List<String> rowdimnums = multiAreaManager.getRowpartitionDims();
            List<String> coldimnums = multiAreaManager.getColpartitionDims();
            isChangeTypeInRow = rowdimnums.contains(CHANGE_TYPE);
            isChangeTypeInCol = coldimnums.contains(CHANGE_TYPE);
            // rowColDimNumber is DATA_TYPE or VERSION here, and its flags are computed the same
            // way as the change type's.
            isRowColDimInRow = rowdimnums.contains(rowColDimNumber);
            isRowColDimInCol = coldimnums.contains(rowColDimNumber);
            // Indices follow the same side-of-partition rule as the other helpers, with the change
            // type in place of one of the pair.
            ctIndex = isChangeTypeInRow ? rowdimnums.indexOf(CHANGE_TYPE) : coldimnums.indexOf(CHANGE_TYPE);
            rowColDimIndex = isRowColDimInRow ? rowdimnums.indexOf(rowColDimNumber) : coldimnums.indexOf(rowColDimNumber);
            if (isChangeTypeInRow && isRowColDimInRow) {
                //变动类型和版本/数据类型都在行上
                for (int row = 0; row < rowdimmems.size(); row++) {
                    List<CellDimMember> cellDimMembers = rowdimmems.get(row);
                    if (cellDimMembers == null || cellDimMembers.size() == 0) {
                        continue;
                    }
                    CellDimMember ctMember = cellDimMembers.get(ctIndex);
                    CellDimMember rowColDimMember = cellDimMembers.get(rowColDimIndex);
                    // Both tests must pass on the same row slot. Example for case 5 with
                    // dataTypeNumber "Actual": a leaf change type and version "V1" lock the row,
                    // while version "ACTUAL" leaves it open.
                    if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())
                            && rowColDimMember != null && getActualChangesFlag(isDataType, isVersion, rowColDimMember.getDimMemberNumber())) {
                        log.info("locked_by_FixActualChangesLeafCellLockController_twoDimInRowColViewByChangeTypeAndOther_isChangeTypeInRow&&IsRowColDimInRow:"
                                + ctMember.getDimMemberNumber() + "_" + rowColDimMember.getDimMemberNumber() + "_row=" + row);
                        //锁定整行单元格
                        styleControlContext.lockRowCol(null, "#FFF8E1", row, multiAreaManager, true);
                    }
                }
            } else if (isChangeTypeInCol && isRowColDimInCol) {
                //变动类型和版本/数据类型都在列上
                for (int col = 0; col < coldimmems.size(); col++) {
                    List<CellDimMember> cellDimMembers = coldimmems.get(col);
                    if (cellDimMembers == null || cellDimMembers.size() == 0) {
                        continue;
                    }
                    CellDimMember ctMember = cellDimMembers.get(ctIndex);
                    CellDimMember rowColDimMember = cellDimMembers.get(rowColDimIndex);
                    // Column version of the same test, locked with the column flag.
                    if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())
                            && rowColDimMember != null && getActualChangesFlag(isDataType, isVersion, rowColDimMember.getDimMemberNumber())) {
                        log.info("locked_by_FixActualChangesLeafCellLockController_twoDimInRowColViewByChangeTypeAndOther_isChangeTypeInColAndIsRowColDimInCol:"
                                + ctMember.getDimMemberNumber() + "_" + rowColDimMember.getDimMemberNumber() + "_col=" + col);
                        //锁定整列单元格
                        styleControlContext.lockRowCol(null, "#FFF8E1", col, multiAreaManager, false);
                    }
                }
            } else {
                //变动类型和版本分别在行列上,或者都在页维度上
                PageViewDimMember ctPageMem = multiAreaManager.getAreaPageViewDims().get(CHANGE_TYPE);
                PageViewDimMember rowColPageMem = multiAreaManager.getAreaPageViewDims().get(rowColDimNumber);
                // Both on the area page view: one combined test locks all rows of the area or
                // none.
                if (ctPageMem != null && rowColPageMem != null) {
                    //变动类型和版本都在页维度上时
                    if (checkMemberIsActualChangesLeaf(spreadManager, ctPageMem.getNumber()) && getActualChangesFlag(isDataType, isVersion, rowColPageMem.getNumber())) {
                        log.info("locked_by_FixActualChangesLeafCellLockController_twoDimInRowColViewByChangeTypeAndOther_ctPageMemAndRowColPageMem_no_null:"
                                + ctPageMem.getNumber() + "_" + rowColPageMem.getNumber());
                        //对所有行的单元格进行锁定
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            //锁定整行单元格
                            styleControlContext.lockRowCol(null, "#FFF8E1", row, multiAreaManager, true);
                        }
                    }
                } else if (ctPageMem != null && checkMemberIsActualChangesLeaf(spreadManager, ctPageMem.getNumber())) {
                    // Reached only when the area page change type is a leaf, so only the other
                    // dimension is tested per header. A page member that is not a leaf goes on to
                    // the following else-if branches.
                    if (isRowColDimInRow) {//版本/数据类型维度在行上
                        //变动类型在页维度上，版本/数据类型在行维度上
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> cellDimMembers = rowdimmems.get(row);
                            if (cellDimMembers == null || cellDimMembers.size() == 0) {
                                continue;
                            }
                            CellDimMember rowColDimMember = cellDimMembers.get(rowColDimIndex);
                            // The leaf condition is already met for the whole area, so each slot
                            // needs only the flag for its data-type or version member.
                            if (rowColDimMember != null && getActualChangesFlag(isDataType, isVersion, rowColDimMember.getDimMemberNumber())) {
                                log.info("locked_by_FixActualChangesLeafCellLockController_twoDimInRowColViewByChangeTypeAndOther_ctPageMem_no_null_isRowColDimInRow:"
                                        + ctPageMem.getNumber() + "_" + rowColDimMember.getDimMemberNumber() + "_row=" + row);
                                //锁定整行单元格
                                styleControlContext.lockRowCol(null, "#FFF8E1", row, multiAreaManager, true);
                            }
                        }
                    } else if (isRowColDimInCol) {//版本维度在列上
                        //变动类型在页维度上，版本/数据类型在列维度上
                        for (int col = 0; col < coldimmems.size(); col++) {
                            List<CellDimMember> cellDimMembers = coldimmems.get(col);
                            if (cellDimMembers == null || cellDimMembers.size() == 0) {
                                continue;
                            }
                            CellDimMember rowColDimMember = cellDimMembers.get(rowColDimIndex);
                            if (rowColDimMember != null && getActualChangesFlag(isDataType, isVersion, rowColDimMember.getDimMemberNumber())) {
                                log.info("locked_by_FixActualChangesLeafCellLockController_twoDimInRowColViewByChangeTypeAndOther_ctPageMem_no_null_isRowColDimInCol:"
                                        + ctPageMem.getNumber() + "_" + rowColDimMember.getDimMemberNumber() + "_col=" + col);
                                //锁定整列单元格
                                styleControlContext.lockRowCol(null, "#FFF8E1", col, multiAreaManager, false);
                            }
                        }
                    }
                } else if (rowColPageMem != null) {
                    // The other dimension is fixed by the area page view, so getActualChangesFlag
                    // gets the page number, and only the change type varies per row or column.
                    if (isChangeTypeInRow) {//变动类型维度在行上
                        //版本/数据类型在页维度上，变动类型在行维度上
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> cellDimMembers = rowdimmems.get(row);
                            if (cellDimMembers == null || cellDimMembers.size() == 0) {
                                continue;
                            }
                            CellDimMember ctMember = cellDimMembers.get(ctIndex);
                            // The page-member flag gives the same result on every slot. Only the
                            // leaf test of the slot's change-type member changes the outcome
                            // between slots.
                            if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())
                                    && getActualChangesFlag(isDataType, isVersion, rowColPageMem.getNumber())) {
                                log.info("locked_by_FixActualChangesLeafCellLockController_twoDimInRowColViewByChangeTypeAndOther_rowColPageMem_no_null_isChangeTypeInRow:"
                                        + rowColPageMem.getNumber() + "_" + ctMember.getDimMemberNumber() + "_row=" + row);
                                //锁定整行单元格
                                styleControlContext.lockRowCol(null, "#FFF8E1", row, multiAreaManager, true);
                            }
                        }
                    } else if (isChangeTypeInCol) {//变动类型维度在列上
                        //版本/数据类型在页维度上，变动类型在列维度上
                        for (int col = 0; col < coldimmems.size(); col++) {
                            List<CellDimMember> cellDimMembers = coldimmems.get(col);
                            if (cellDimMembers == null || cellDimMembers.size() == 0) {
                                continue;
                            }
                            CellDimMember ctMember = cellDimMembers.get(ctIndex);
                            if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())
                                    && getActualChangesFlag(isDataType, isVersion, rowColPageMem.getNumber())) {
                                log.info("locked_by_FixActualChangesLeafCellLockController_twoDimInRowColViewByChangeTypeAndOther_rowColPageMem_no_null_isChangeTypeInCol:"
                                        + rowColPageMem.getNumber() + "_" + ctMember.getDimMemberNumber() + "_col=" + col);
                                //锁定整列单元格
                                styleControlContext.lockRowCol(null, "#FFF8E1", col, multiAreaManager, false);
                            }
                        }
                    }
                } else if (isChangeTypeInRow) {
                    //变动类型维度在行上，版本/数据类型在列上
                    for (int row = 0; row < rowdimmems.size(); row++) {
                        // Split: change type from row slots and the other dimension from column
                        // slots. A row whose change type is null or not a leaf is skipped before
                        // the column loop.
                        List<CellDimMember> rowMembers = rowdimmems.get(row);
                        if (rowMembers == null || rowMembers.size() == 0) {
                            continue;
                        }
                        CellDimMember ctMember = rowMembers.get(ctIndex);
                        if (ctMember == null || !checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())) {
                            continue;
                        }
                        for (int col = 0; col < coldimmems.size(); col++) {
                            List<CellDimMember> colMembers = coldimmems.get(col);
                            if (colMembers == null || colMembers.size() == 0) {
                                continue;
                            }
                            CellDimMember rowColDimMember = colMembers.get(rowColDimIndex);
                            // Example for case 6 with versionNumber "ACTUAL": a leaf row crossed
                            // with a column whose data type is "D1" gives a true flag, so that
                            // cell is locked.
                            if (rowColDimMember != null && getActualChangesFlag(isDataType, isVersion, rowColDimMember.getDimMemberNumber())) {
                                //锁定单个单元格
                                styleControlContext.lockRowCol(null, "#FFF8E1", row, col, multiAreaManager);
                            }
                        }
                    }
                } else if (isChangeTypeInCol) {
                    //变动类型维度在列上，版本/数据类型维度在行上
                    for (int row = 0; row < rowdimmems.size(); row++) {
                        List<CellDimMember> rowMembers = rowdimmems.get(row);
                        if (rowMembers == null || rowMembers.size() == 0) {
                            continue;
                        }
                        // Opposite split: the other dimension from rows, with the change type
                        // tested per column inside.
                        CellDimMember rowColDimMember = rowMembers.get(rowColDimIndex);
                        if (rowColDimMember == null) continue;
                        for (int col = 0; col < coldimmems.size(); col++) {
                            List<CellDimMember> colMembers = coldimmems.get(col);
                            if (colMembers == null || colMembers.size() == 0) {
                                continue;
                            }
                            CellDimMember ctMember = colMembers.get(ctIndex);
                            if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())
                                    && getActualChangesFlag(isDataType, isVersion, rowColDimMember.getDimMemberNumber())) {
                                //锁定单个单元格
                                styleControlContext.lockRowCol(null, "#FFF8E1", row, col, multiAreaManager);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Pairs one member with the field that holds the page number of the other dimension, then
     * applies the same rule as isNotActualDataTypeOrVersion. With isDataType, memberNumber is the
     * data type and versionNumber is the version. With isVersion, dataTypeNumber is the data type
     * and memberNumber is the version. With neither flag, the result is false. A null field counts
     * as not actual, so the flag is then true for every member.
     */
    private boolean getActualChangesFlag(boolean isDataType, boolean isVersion, String memberNumber) {
        boolean actualChangesFlag = false;
        if (isDataType) {
            // Example: memberNumber "Actual" with versionNumber "ACTUAL" gives false; memberNumber
            // "D1" gives true.
            actualChangesFlag = !"Actual".equals(memberNumber) || !"ACTUAL".equals(versionNumber);
        } else if (isVersion) {
            actualChangesFlag = !"Actual".equals(dataTypeNumber) || !"ACTUAL".equals(memberNumber);
        }
        return actualChangesFlag;
    }

    /**
     * 三个维度都不在页维度上时
     * TODO 还需考虑多维度的情况
     */
    private void threeDimInRowColView(FixSpreadLockContext styleControlContext) {
        // Used by controlfix case 7, where none of the three dimensions is on the spread page
        // view. Per area it tries, in order: all three in rows, all three in columns, then area
        // page-view combinations from three page members down to one, and finally six split
        // row/column placements that lock single cells. A placement that matches no branch locks
        // nothing in that area. A null context returns without locking.
        if (styleControlContext == null) {
            return;
        }

        IEbSpreadManager spreadManager = styleControlContext.getEbSpreadManager();
        //先确定每个维度所在区域
        boolean isChangeTypeInRow;
        boolean isChangeTypeInCol;
        boolean isDataTypeInRow;
        boolean isDataTypeInCol;
        boolean isVersionInRow;
        boolean isVersionInCol;

        int ctIndex;
        int dtIndex;
        int versionIndex;
        //TODO 当一个区域内多维度情况
        for (MultiAreaManager multiAreaManager : styleControlContext.getEbSpreadManager().getMultiAreaManager()) {
            //维度成员可能为多维
            List<List<CellDimMember>> rowdimmems = multiAreaManager.getRowpartitionDimMems();
            List<List<CellDimMember>> coldimmems = multiAreaManager.getColpartitionDimMems();
            List<String> rowdimnums = multiAreaManager.getRowpartitionDims();
            List<String> coldimnums = multiAreaManager.getColpartitionDims();
            isChangeTypeInRow = rowdimnums.contains(CHANGE_TYPE);
            isChangeTypeInCol = coldimnums.contains(CHANGE_TYPE);
            isDataTypeInRow = rowdimnums.contains(DATA_TYPE);
            isDataTypeInCol = coldimnums.contains(DATA_TYPE);
            isVersionInRow = rowdimnums.contains(VERSION);
            isVersionInCol = coldimnums.contains(VERSION);
            // Each index comes from the row list when the dimension is in the rows and from the
            // column list otherwise, giving -1 when it is in neither.
            ctIndex = isChangeTypeInRow ? rowdimnums.indexOf(CHANGE_TYPE) : coldimnums.indexOf(CHANGE_TYPE);
            dtIndex = isDataTypeInRow ? rowdimnums.indexOf(DATA_TYPE) : coldimnums.indexOf(DATA_TYPE);
            versionIndex = isVersionInRow ? rowdimnums.indexOf(VERSION) : coldimnums.indexOf(VERSION);

            // All three are read from the same row slot, so a match locks the whole row.
            if (isChangeTypeInRow && isDataTypeInRow && isVersionInRow) {
                //变动类型、数据类型、版本都在行上
                for (int row = 0; row < rowdimmems.size(); row++) {
                    List<CellDimMember> cellDimMembers = rowdimmems.get(row);
                    if (cellDimMembers == null || cellDimMembers.size() == 0) {
                        continue;
                    }
                    CellDimMember ctMember = cellDimMembers.get(ctIndex);
                    CellDimMember dtMember = cellDimMembers.get(dtIndex);
                    CellDimMember versionMember = cellDimMembers.get(versionIndex);
                    // Every member must be present. The row then locks only when the change type
                    // is a leaf and the pair is not "Actual"/"ACTUAL". Example: leaf, "Actual",
                    // "V1" locks; leaf, "Actual", "ACTUAL" does not.
                    if (ctMember != null && dtMember != null && versionMember != null
                            && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())
                            && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionMember.getDimMemberNumber())) {
                        log.info("locked_by_FixActualChangesLeafCellLockController_threeDimInRowColView_isChangeTypeInRow&&isDataTypeInRow&&isVersionInRow:"
                                + ctMember.getDimMemberNumber() + "_" + dtMember.getDimMemberNumber() + "_" + versionMember.getDimMemberNumber() + "_row=" + row);
                        //锁定整行单元格
                        styleControlContext.lockRowCol(null, "#FFF8E1", row, multiAreaManager, true);
                    }
                }
            } else if (isChangeTypeInCol && isDataTypeInCol && isVersionInCol) {
                //变动类型、数据类型、版本都在列上
                for (int col = 0; col < coldimmems.size(); col++) {
                    List<CellDimMember> cellDimMembers = coldimmems.get(col);
                    if (cellDimMembers == null || cellDimMembers.size() == 0) {
                        continue;
                    }
                    CellDimMember ctMember = cellDimMembers.get(ctIndex);
                    CellDimMember dtMember = cellDimMembers.get(dtIndex);
                    CellDimMember versionMember = cellDimMembers.get(versionIndex);
                    // Column version of the same three-member test.
                    if (ctMember != null && dtMember != null && versionMember != null
                            && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())
                            && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionMember.getDimMemberNumber())) {
                        log.info("locked_by_FixActualChangesLeafCellLockController_threeDimInRowColView_isChangeTypeInCol&&isDataTypeInCol&&isVersionInCol:"
                                + ctMember.getDimMemberNumber() + "_" + dtMember.getDimMemberNumber() + "_" + versionMember.getDimMemberNumber() + "_col=" + col);
                        //锁定整列单元格
                        styleControlContext.lockRowCol(null, "#FFF8E1", col, multiAreaManager, false);
                    }
                }
            } else {
                //变动类型、数据类型、版本不都在行或不都在列上
                PageViewDimMember ctPageMem = multiAreaManager.getAreaPageViewDims().get(CHANGE_TYPE);
                // These area page-view members are read independently of the spread page view,
                // which holds none of the three in this case.
                PageViewDimMember dtPageMem = multiAreaManager.getAreaPageViewDims().get(DATA_TYPE);
                PageViewDimMember versionPageMem = multiAreaManager.getAreaPageViewDims().get(VERSION);
                if (ctPageMem != null && dtPageMem != null && versionPageMem != null) {
                    // One test covers the whole area, and its rows are locked one by one to cover
                    // it.
                    if (checkMemberIsActualChangesLeaf(spreadManager, ctPageMem.getNumber()) && isNotActualDataTypeOrVersion(dtPageMem.getNumber(), versionPageMem.getNumber())) {
                        log.info("locked_by_FixActualChangesLeafCellLockController_threeDimInRowColView_ctPageMem&&dtPageMem&&versionPageMem_no_null:"
                                + ctPageMem.getNumber() + "_" + dtPageMem.getNumber() + "_" + versionPageMem.getNumber());
                        //对所有行的单元格进行锁定
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            //锁定整行单元格
                            styleControlContext.lockRowCol(null, "#FFF8E1", row, multiAreaManager, true);
                        }
                    }
                } else if (ctPageMem != null && dtPageMem != null) {
                    // A change type that is not a leaf locks nothing in this branch. A leaf with a
                    // non-"Actual" data type locks the whole area. A leaf with "Actual" goes on to
                    // the version header test.
                    if (checkMemberIsActualChangesLeaf(spreadManager, ctPageMem.getNumber())) {
                        if (!"Actual".equals(dtPageMem.getNumber())) {
                            log.info("locked_by_FixActualChangesLeafCellLockController_threeDimInRowColView_ctPageMem&&dtPageMem_no_null:"
                                    + ctPageMem.getNumber() + "_" + dtPageMem.getNumber());
                            //对所有行的单元格进行锁定
                            for (int row = 0; row < rowdimmems.size(); row++) {
                                //锁定整行单元格
                                styleControlContext.lockRowCol(null, "#FFF8E1", row, multiAreaManager, true);
                            }
                        } else if (isVersionInRow) {
                            //数据类型在页维度上，版本在行维度上
                            for (int row = 0; row < rowdimmems.size(); row++) {
                                List<CellDimMember> cellDimMembers = rowdimmems.get(row);
                                if (cellDimMembers == null || cellDimMembers.size() == 0) {
                                    continue;
                                }
                                CellDimMember versionMember = cellDimMembers.get(versionIndex);
                                // Only a non-null version other than "ACTUAL" locks, because the
                                // data type is already known to be "Actual".
                                if (versionMember != null && !"ACTUAL".equals(versionMember.getDimMemberNumber())) {
                                    log.info("locked_by_FixActualChangesLeafCellLockController_threeDimInRowColView_ctPageMem&&dtPageMem_no_null_isVersionInRow:"
                                            + ctPageMem.getNumber() + "_" + dtPageMem.getNumber() + "_" + versionMember.getDimMemberNumber() + "_row=" + row);
                                    //锁定整行单元格
                                    styleControlContext.lockRowCol(null, "#FFF8E1", row, multiAreaManager, true);
                                }
                            }
                        } else if (isVersionInCol) {
                            //数据类型在页维度上，版本在列维度上
                            for (int col = 0; col < coldimmems.size(); col++) {
                                List<CellDimMember> cellDimMembers = coldimmems.get(col);
                                if (cellDimMembers == null || cellDimMembers.size() == 0) {
                                    continue;
                                }
                                CellDimMember versionMember = cellDimMembers.get(versionIndex);
                                if (versionMember != null && !"ACTUAL".equals(versionMember.getDimMemberNumber())) {
                                    log.info("locked_by_FixActualChangesLeafCellLockController_threeDimInRowColView_ctPageMem&&dtPageMem_no_null_isVersionInCol:"
                                            + ctPageMem.getNumber() + "_" + dtPageMem.getNumber() + "_" + versionMember.getDimMemberNumber() + "_col=" + col);
                                    //锁定整列单元格
                                    styleControlContext.lockRowCol(null, "#FFF8E1", col, multiAreaManager, false);
                                }
                            }
                        }
                    }
                } else if (ctPageMem != null && versionPageMem != null) {
                    // Mirror of the previous branch with the version on the page. A version other
                    // than "ACTUAL" locks everything; otherwise data-type headers are tested
                    // against "Actual".
                    if (checkMemberIsActualChangesLeaf(spreadManager, ctPageMem.getNumber())) {
                        if (!"ACTUAL".equals(versionPageMem.getNumber())) {
                            log.info("locked_by_FixActualChangesLeafCellLockController_threeDimInRowColView_ctPageMem&&versionPageMem_no_null:"
                                    + ctPageMem.getNumber() + "_" + versionPageMem.getNumber());
                            //对所有行的单元格进行锁定
                            for (int row = 0; row < rowdimmems.size(); row++) {
                                //锁定整行单元格
                                styleControlContext.lockRowCol(null, "#FFF8E1", row, multiAreaManager, true);
                            }
                        } else if (isDataTypeInRow) {
                            //数据类型在行维度上，版本在页维度上
                            for (int row = 0; row < rowdimmems.size(); row++) {
                                List<CellDimMember> cellDimMembers = rowdimmems.get(row);
                                if (cellDimMembers == null || cellDimMembers.size() == 0) {
                                    continue;
                                }
                                CellDimMember dtMember = cellDimMembers.get(dtIndex);
                                if (dtMember != null && !"Actual".equals(dtMember.getDimMemberNumber())) {
                                    log.info("locked_by_FixActualChangesLeafCellLockController_threeDimInRowColView_ctPageMem&&versionPageMem_no_null_isDataTypeInRow:"
                                            + ctPageMem.getNumber() + "_" + versionPageMem.getNumber() + "_" + dtMember.getDimMemberNumber() + "_row=" + row);
                                    //锁定整行单元格
                                    styleControlContext.lockRowCol(null, "#FFF8E1", row, multiAreaManager, true);
                                }
                            }
                        } else if (isDataTypeInCol) {
                            //数据类型在列维度上，版本在页维度上
                            for (int col = 0; col < coldimmems.size(); col++) {
                                List<CellDimMember> cellDimMembers = coldimmems.get(col);
                                if (cellDimMembers == null || cellDimMembers.size() == 0) {
                                    continue;
                                }
                                CellDimMember dtMember = cellDimMembers.get(dtIndex);
                                if (dtMember != null && !"Actual".equals(dtMember.getDimMemberNumber())) {
                                    log.info("locked_by_FixActualChangesLeafCellLockController_threeDimInRowColView_ctPageMem&&versionPageMem_no_null_isDataTypeInCol:"
                                            + ctPageMem.getNumber() + "_" + versionPageMem.getNumber() + "_" + dtMember.getDimMemberNumber() + "_col=" + col);
                                    //锁定整列单元格
                                    styleControlContext.lockRowCol(null, "#FFF8E1", col, multiAreaManager, false);
                                }
                            }
                        }
                    }
                } else if (ctPageMem != null) {
                    // Only the change type is on the area page. Once it is a leaf, data type and
                    // version use the same four placements as in
                    // twoDimInRowColViewByDataTypeAndVersion.
                    if (checkMemberIsActualChangesLeaf(spreadManager, ctPageMem.getNumber())) {
                        if (isDataTypeInRow && isVersionInRow) {
                            //数据类型、版本都在行上
                            for (int row = 0; row < rowdimmems.size(); row++) {
                                List<CellDimMember> cellDimMembers = rowdimmems.get(row);
                                if (cellDimMembers == null || cellDimMembers.size() == 0) {
                                    continue;
                                }
                                CellDimMember dtMember = cellDimMembers.get(dtIndex);
                                CellDimMember versionMember = cellDimMembers.get(versionIndex);
                                // Unlike the two-dimension method, a null data-type or version
                                // member skips the slot. Example: "Actual" and "V1" lock; "D1" and
                                // "ACTUAL" lock; "Actual" and "ACTUAL" do not.
                                if (dtMember != null && versionMember != null
                                        && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionMember.getDimMemberNumber())) {
                                    log.info("locked_by_FixActualChangesLeafCellLockController_threeDimInRowColView_ctPageMem_no_null_isDataTypeInRow&&isVersionInRow:"
                                            + ctPageMem.getNumber() + "_" + dtMember.getDimMemberNumber() + "_" + versionMember.getDimMemberNumber() + "_row=" + row);
                                    //锁定整行单元格
                                    styleControlContext.lockRowCol(null, "#FFF8E1", row, multiAreaManager, true);
                                }
                            }
                        } else if (isDataTypeInCol && isVersionInCol) {
                            //数据类型、版本都在列上
                            for (int col = 0; col < coldimmems.size(); col++) {
                                List<CellDimMember> cellDimMembers = coldimmems.get(col);
                                if (cellDimMembers == null || cellDimMembers.size() == 0) {
                                    continue;
                                }
                                CellDimMember dtMember = cellDimMembers.get(dtIndex);
                                CellDimMember versionMember = cellDimMembers.get(versionIndex);
                                if (dtMember != null && versionMember != null
                                        && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionMember.getDimMemberNumber())) {
                                    log.info("locked_by_FixActualChangesLeafCellLockController_threeDimInRowColView_ctPageMem_no_null_isDataTypeInCol&&isVersionInCol:"
                                            + ctPageMem.getNumber() + "_" + dtMember.getDimMemberNumber() + "_" + versionMember.getDimMemberNumber() + "_col=" + col);
                                    //锁定整列单元格
                                    styleControlContext.lockRowCol(null, "#FFF8E1", col, multiAreaManager, false);
                                }
                            }
                        } else if (isDataTypeInRow) {
                            //数据类型在行上
                            for (int row = 0; row < rowdimmems.size(); row++) {
                                List<CellDimMember> rowMembers = rowdimmems.get(row);
                                if (rowMembers == null || rowMembers.size() == 0) {
                                    continue;
                                }
                                CellDimMember dtMember = rowMembers.get(dtIndex);
                                // A null data-type member skips every cell of the row.
                                if (dtMember == null) continue;
                                for (int col = 0; col < coldimmems.size(); col++) {
                                    List<CellDimMember> colMembers = coldimmems.get(col);
                                    if (colMembers == null || colMembers.size() == 0) {
                                        continue;
                                    }
                                    // The version for this cell comes from the column slot at
                                    // versionIndex.
                                    CellDimMember versionMember = colMembers.get(versionIndex);
                                    if (versionMember != null && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionMember.getDimMemberNumber())) {
                                        //锁定单个单元格
                                        styleControlContext.lockRowCol(null, "#FFF8E1", row, col, multiAreaManager);
                                    }
                                }
                            }
                        } else if (isDataTypeInCol) {
                            //数据类型在列上
                            for (int row = 0; row < rowdimmems.size(); row++) {
                                List<CellDimMember> rowMembers = rowdimmems.get(row);
                                if (rowMembers == null || rowMembers.size() == 0) {
                                    continue;
                                }
                                // Version from the row slot and data type from each column slot.
                                CellDimMember versionMember = rowMembers.get(versionIndex);
                                if (versionMember == null) continue;
                                for (int col = 0; col < coldimmems.size(); col++) {
                                    List<CellDimMember> colMembers = coldimmems.get(col);
                                    if (colMembers == null || colMembers.size() == 0) {
                                        continue;
                                    }
                                    CellDimMember dtMember = colMembers.get(dtIndex);
                                    if (dtMember != null && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionMember.getDimMemberNumber())) {
                                        //锁定单个单元格
                                        styleControlContext.lockRowCol(null, "#FFF8E1", row, col, multiAreaManager);
                                    }
                                }
                            }
                        }
                    }
                } else if (dtPageMem != null && versionPageMem != null) {
                    //变动类型不在页维度上
                    if (isChangeTypeInRow) {
                        //变动类型在行上
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> cellDimMembers = rowdimmems.get(row);
                            if (cellDimMembers == null || cellDimMembers.size() == 0) {
                                continue;
                            }
                            CellDimMember ctMember = cellDimMembers.get(ctIndex);
                            // Data type and version are fixed by the area page view, so only the
                            // change-type header varies. The page pair test gives the same result
                            // on every slot.
                            if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())
                                    && isNotActualDataTypeOrVersion(dtPageMem.getNumber(), versionPageMem.getNumber())) {
                                log.info("locked_by_FixActualChangesLeafCellLockController_threeDimInRowColView_dtPageMem&&versionPageMem_no_null_isChangeTypeInRow:"
                                        + dtPageMem.getNumber() + "_" + versionPageMem.getNumber() + "_" + ctMember.getDimMemberNumber() + "_row=" + row);
                                //锁定整行单元格
                                styleControlContext.lockRowCol(null, "#FFF8E1", row, multiAreaManager, true);
                            }
                        }
                    } else if (isChangeTypeInCol) {
                        //变动类型在列上
                        for (int col = 0; col < coldimmems.size(); col++) {
                            List<CellDimMember> cellDimMembers = coldimmems.get(col);
                            if (cellDimMembers == null || cellDimMembers.size() == 0) {
                                continue;
                            }
                            CellDimMember ctMember = cellDimMembers.get(ctIndex);
                            if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())
                                    && isNotActualDataTypeOrVersion(dtPageMem.getNumber(), versionPageMem.getNumber())) {
                                log.info("locked_by_FixActualChangesLeafCellLockController_threeDimInRowColView_dtPageMem&&versionPageMem_no_null_isChangeTypeInCol:"
                                        + dtPageMem.getNumber() + "_" + versionPageMem.getNumber() + "_" + ctMember.getDimMemberNumber() + "_col=" + col);
                                //锁定整列单元格
                                styleControlContext.lockRowCol(null, "#FFF8E1", col, multiAreaManager, false);
                            }
                        }
                    }
                } else if (dtPageMem != null) {
                    // With only the data type on the area page, the change-type and version
                    // headers decide, and the page data type is paired with each version member.
                    if (isChangeTypeInRow && isVersionInRow) {
                        //变动类型、版本都在行上
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> cellDimMembers = rowdimmems.get(row);
                            if (cellDimMembers == null || cellDimMembers.size() == 0) {
                                continue;
                            }
                            CellDimMember ctMember = cellDimMembers.get(ctIndex);
                            CellDimMember versionMember = cellDimMembers.get(versionIndex);
                            // Example with page data type "Actual": a leaf row with version "V1"
                            // locks, and with "ACTUAL" it stays open.
                            if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())
                                    && versionMember != null && isNotActualDataTypeOrVersion(dtPageMem.getNumber(), versionMember.getDimMemberNumber())) {
                                log.info("locked_by_FixActualChangesLeafCellLockController_threeDimInRowColView_dtPageMem_no_null_isChangeTypeInRow&&isVersionInRow:"
                                        + dtPageMem.getNumber() + "_" + ctMember.getDimMemberNumber() + "_" + versionMember.getDimMemberNumber() + "_row=" + row);
                                //锁定整行单元格
                                styleControlContext.lockRowCol(null, "#FFF8E1", row, multiAreaManager, true);
                            }
                        }
                    } else if (isChangeTypeInCol && isVersionInCol) {
                        //变动类型、版本都在列上
                        for (int col = 0; col < coldimmems.size(); col++) {
                            List<CellDimMember> cellDimMembers = coldimmems.get(col);
                            if (cellDimMembers == null || cellDimMembers.size() == 0) {
                                continue;
                            }
                            CellDimMember ctMember = cellDimMembers.get(ctIndex);
                            CellDimMember versionMember = cellDimMembers.get(versionIndex);
                            if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())
                                    && versionMember != null && isNotActualDataTypeOrVersion(dtPageMem.getNumber(), versionMember.getDimMemberNumber())) {
                                log.info("locked_by_FixActualChangesLeafCellLockController_threeDimInRowColView_dtPageMem_no_null_isChangeTypeInCol&&isVersionInCol:"
                                        + dtPageMem.getNumber() + "_" + ctMember.getDimMemberNumber() + "_" + versionMember.getDimMemberNumber() + "_col=" + col);
                                //锁定整列单元格
                                styleControlContext.lockRowCol(null, "#FFF8E1", col, multiAreaManager, false);
                            }
                        }
                    } else if (isChangeTypeInRow) {
                        //变动类型在行上
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> rowMembers = rowdimmems.get(row);
                            if (rowMembers == null || rowMembers.size() == 0) {
                                continue;
                            }
                            //dimension members in one row
                            CellDimMember ctMember = rowMembers.get(ctIndex);
                            // Rows whose change type is not a leaf are skipped, so the column loop
                            // runs only for leaf rows.
                            if (ctMember == null || !checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())) {
                                continue;
                            }
                            for (int col = 0; col < coldimmems.size(); col++) {
                                List<CellDimMember> colMembers = coldimmems.get(col);
                                if (colMembers == null || colMembers.size() == 0) {
                                    continue;
                                }
                                CellDimMember versionMember = colMembers.get(versionIndex);
                                // The version comes from the column slot, and the area page data
                                // type completes the pair.
                                if (versionMember != null && isNotActualDataTypeOrVersion(dtPageMem.getNumber(), versionMember.getDimMemberNumber())) {
                                    //锁定单个单元格
                                    styleControlContext.lockRowCol(null, "#FFF8E1", row, col, multiAreaManager);
                                }
                            }
                        }
                    } else if (isChangeTypeInCol) {
                        //变动类型在列上,数据类型在页维度上,版本在行上
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> rowMembers = rowdimmems.get(row);
                            if (rowMembers == null || rowMembers.size() == 0) {
                                continue;
                            }
                            // Version from rows and change type from columns, so here the leaf
                            // test runs once per cell.
                            CellDimMember versionMember = rowMembers.get(versionIndex);
                            if (versionMember == null) continue;
                            for (int col = 0; col < coldimmems.size(); col++) {
                                List<CellDimMember> colMembers = coldimmems.get(col);
                                if (colMembers == null || colMembers.size() == 0) {
                                    continue;
                                }
                                CellDimMember ctMember = colMembers.get(ctIndex);
                                if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())
                                        && isNotActualDataTypeOrVersion(dtPageMem.getNumber(), versionMember.getDimMemberNumber())) {
                                    //锁定单个单元格
                                    styleControlContext.lockRowCol(null, "#FFF8E1", row, col, multiAreaManager);
                                }
                            }
                        }
                    }
                } else if (versionPageMem != null) {
                    // With only the version on the area page, the change-type and data-type
                    // headers decide, each paired with the page version number.
                    if (isChangeTypeInRow && isDataTypeInRow) {
                        //变动类型、数据类型在行上
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> cellDimMembers = rowdimmems.get(row);
                            if (cellDimMembers == null || cellDimMembers.size() == 0) {
                                continue;
                            }
                            CellDimMember ctMember = cellDimMembers.get(ctIndex);
                            CellDimMember dtMember = cellDimMembers.get(dtIndex);
                            if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())
                                    && dtMember != null && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionPageMem.getNumber())) {
                                log.info("locked_by_FixActualChangesLeafCellLockController_threeDimInRowColView_versionPageMem_no_null_isChangeTypeInCol:"
                                        + versionPageMem.getNumber() + "_" + ctMember.getDimMemberNumber() + "_" + dtMember.getDimMemberNumber() + "_row=" + row);
                                //锁定整行单元格
                                styleControlContext.lockRowCol(null, "#FFF8E1", row, multiAreaManager, true);
                            }
                        }
                    } else if (isChangeTypeInCol && isDataTypeInCol) {
                        //变动类型、数据类型都在列上
                        for (int col = 0; col < coldimmems.size(); col++) {
                            List<CellDimMember> cellDimMembers = coldimmems.get(col);
                            if (cellDimMembers == null || cellDimMembers.size() == 0) {
                                continue;
                            }
                            CellDimMember ctMember = cellDimMembers.get(ctIndex);
                            CellDimMember dtMember = cellDimMembers.get(dtIndex);
                            if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())
                                    && dtMember != null && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionPageMem.getNumber())) {
                                log.info("locked_by_FixActualChangesLeafCellLockController_threeDimInRowColView_versionPageMem_no_null_isChangeTypeInCol&&isDataTypeInCol:"
                                        + versionPageMem.getNumber() + "_" + ctMember.getDimMemberNumber() + "_" + dtMember.getDimMemberNumber() + "_col=" + col);
                                //锁定整列单元格
                                styleControlContext.lockRowCol(null, "#FFF8E1", col, multiAreaManager, false);
                            }
                        }
                    } else if (isChangeTypeInRow) {
                        //变动类型在行上
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> rowMembers = rowdimmems.get(row);
                            if (rowMembers == null || rowMembers.size() == 0) {
                                continue;
                            }
                            CellDimMember ctMember = rowMembers.get(ctIndex);
                            if (ctMember == null || !checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())) {
                                continue;
                            }
                            for (int col = 0; col < coldimmems.size(); col++) {
                                List<CellDimMember> colMembers = coldimmems.get(col);
                                if (colMembers == null || colMembers.size() == 0) {
                                    continue;
                                }
                                CellDimMember dtMember = colMembers.get(dtIndex);
                                // Data type from the column slot, version from the area page.
                                if (dtMember != null && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionPageMem.getNumber())) {
                                    //锁定单个单元格
                                    styleControlContext.lockRowCol(null, "#FFF8E1", row, col, multiAreaManager);
                                }
                            }
                        }
                    } else if (isChangeTypeInCol) {//版本是页维度，则数据类型和变动类型分别在行列上
                        //变动类型在列上,数据类型在行上
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> rowMembers = rowdimmems.get(row);
                            if (rowMembers == null || rowMembers.size() == 0) {
                                continue;
                            }
                            // Data type from rows, with the change type checked per column cell.
                            CellDimMember dtMember = rowMembers.get(dtIndex);
                            if (dtMember == null) continue;
                            for (int col = 0; col < coldimmems.size(); col++) {
                                List<CellDimMember> colMembers = coldimmems.get(col);
                                if (colMembers == null || colMembers.size() == 0) {
                                    continue;
                                }
                                CellDimMember ctMember = colMembers.get(ctIndex);
                                if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())
                                        && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionPageMem.getNumber())) {
                                    //锁定单个单元格
                                    styleControlContext.lockRowCol(null, "#FFF8E1", row, col, multiAreaManager);
                                }
                            }
                        }
                    }
                } else {
                    //全不在页维度上
                    if (isChangeTypeInRow && isDataTypeInRow && isVersionInCol) {
                        //变动类型、数据类型在行上
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            // No dimension is on the area page here. The all-row and all-column
                            // placements were handled earlier, so each of the six branches reads
                            // every member from whichever header holds it and locks single cells.
                            List<CellDimMember> rowMembers = rowdimmems.get(row);
                            if (rowMembers == null || rowMembers.size() == 0) {
                                continue;
                            }
                            CellDimMember ctMember = rowMembers.get(ctIndex);
                            CellDimMember dtMember = rowMembers.get(dtIndex);
                            // The leaf and null checks on the row members run once per row, before
                            // the column loop.
                            if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())
                                    && dtMember != null) {
                                for (int col = 0; col < coldimmems.size(); col++) {
                                    List<CellDimMember> colMembers = coldimmems.get(col);
                                    if (colMembers == null || colMembers.size() == 0) {
                                        continue;
                                    }
                                    CellDimMember versionMember = colMembers.get(versionIndex);
                                    // The version from each column completes the pair with the
                                    // row's data type.
                                    if (versionMember != null && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionMember.getDimMemberNumber())) {
                                        //锁定单个单元格
                                        styleControlContext.lockRowCol(null, "#FFF8E1", row, col, multiAreaManager);
                                    }
                                }
                            }
                        }
                    } else if (isChangeTypeInRow && isDataTypeInCol && isVersionInRow) {
                        //变动类型、版本在行上
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> rowMembers = rowdimmems.get(row);
                            if (rowMembers == null || rowMembers.size() == 0) {
                                continue;
                            }
                            // Change type and version from the row, data type from each column.
                            CellDimMember ctMember = rowMembers.get(ctIndex);
                            CellDimMember versionMember = rowMembers.get(versionIndex);
                            if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())
                                    && versionMember != null) {
                                for (int col = 0; col < coldimmems.size(); col++) {
                                    List<CellDimMember> colMembers = coldimmems.get(col);
                                    if (colMembers == null || colMembers.size() == 0) {
                                        continue;
                                    }
                                    CellDimMember dtMember = colMembers.get(dtIndex);
                                    // Example: a leaf row with version "ACTUAL", crossed with a
                                    // column data type "D1", locks the cell.
                                    if (dtMember != null && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionMember.getDimMemberNumber())) {
                                        //锁定单个单元格
                                        styleControlContext.lockRowCol(null, "#FFF8E1", row, col, multiAreaManager);
                                    }
                                }
                            }
                        }
                    } else if (isChangeTypeInRow && isDataTypeInCol && isVersionInCol) {
                        //变动类型在行上
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> rowMembers = rowdimmems.get(row);
                            if (rowMembers == null || rowMembers.size() == 0) {
                                continue;
                            }
                            //dimension members in one row
                            CellDimMember ctMember = rowMembers.get(ctIndex);
                            // The change type alone is in the row. Data type and version both come
                            // from the same column slot.
                            if (ctMember == null || !checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())) {
                                continue;
                            }
                            for (int col = 0; col < coldimmems.size(); col++) {
                                List<CellDimMember> colMembers = coldimmems.get(col);
                                if (colMembers == null || colMembers.size() == 0) {
                                    continue;
                                }
                                CellDimMember dtMember = colMembers.get(dtIndex);
                                CellDimMember versionMember = colMembers.get(versionIndex);
                                // Both column members must be non-null before the pair is tested.
                                if (dtMember != null && versionMember != null && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionMember.getDimMemberNumber())) {
                                    //锁定单个单元格
                                    styleControlContext.lockRowCol(null, "#FFF8E1", row, col, multiAreaManager);
                                }
                            }
                        }
                    } else if (isChangeTypeInCol && isDataTypeInRow && isVersionInRow) {
                        //变动类型在列上
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> rowMembers = rowdimmems.get(row);
                            if (rowMembers == null || rowMembers.size() == 0) {
                                continue;
                            }
                            CellDimMember dtMember = rowMembers.get(dtIndex);
                            CellDimMember versionMember = rowMembers.get(versionIndex);
                            // Data type and version are fixed by the row. A null in either skips
                            // the row before any column is read.
                            if (dtMember == null || versionMember == null) continue;
                            for (int col = 0; col < coldimmems.size(); col++) {
                                List<CellDimMember> colMembers = coldimmems.get(col);
                                if (colMembers == null || colMembers.size() == 0) {
                                    continue;
                                }
                                CellDimMember ctMember = colMembers.get(ctIndex);
                                // The change type sits on the column side, so the leaf test runs
                                // per cell.
                                if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())
                                        && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionMember.getDimMemberNumber())) {
                                    //锁定单个单元格
                                    styleControlContext.lockRowCol(null, "#FFF8E1", row, col, multiAreaManager);
                                }
                            }
                        }
                    } else if (isChangeTypeInCol && isDataTypeInRow && isVersionInCol) {
                        //变动类型在列上,数据类型在行上
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> rowMembers = rowdimmems.get(row);
                            if (rowMembers == null || rowMembers.size() == 0) {
                                continue;
                            }
                            // Data type from the row; change type and version together from each
                            // column.
                            CellDimMember dtMember = rowMembers.get(dtIndex);
                            if (dtMember == null) continue;
                            for (int col = 0; col < coldimmems.size(); col++) {
                                List<CellDimMember> colMembers = coldimmems.get(col);
                                if (colMembers == null || colMembers.size() == 0) {
                                    continue;
                                }
                                CellDimMember ctMember = colMembers.get(ctIndex);
                                CellDimMember versionMember = colMembers.get(versionIndex);
                                if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())
                                        && versionMember != null && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionMember.getDimMemberNumber())) {
                                    //锁定单个单元格
                                    styleControlContext.lockRowCol(null, "#FFF8E1", row, col, multiAreaManager);
                                }
                            }
                        }
                    } else if (isChangeTypeInCol && isDataTypeInCol && isVersionInRow) {
                        //变动类型在列上,版本在行上
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> rowMembers = rowdimmems.get(row);
                            if (rowMembers == null || rowMembers.size() == 0) {
                                continue;
                            }
                            // Version from the row; change type and data type together from each
                            // column.
                            CellDimMember versionMember = rowMembers.get(versionIndex);
                            if (versionMember == null) continue;
                            for (int col = 0; col < coldimmems.size(); col++) {
                                List<CellDimMember> colMembers = coldimmems.get(col);
                                if (colMembers == null || colMembers.size() == 0) {
                                    continue;
                                }
                                CellDimMember ctMember = colMembers.get(ctIndex);
                                CellDimMember dtMember = colMembers.get(dtIndex);
                                if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())
                                        && dtMember != null && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionMember.getDimMemberNumber())) {
                                    //锁定单个单元格
                                    styleControlContext.lockRowCol(null, "#FFF8E1", row, col, multiAreaManager);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True unless the data type is exactly "Actual" and the version exactly "ACTUAL". The
     * comparisons are case-sensitive, and null counts as not actual. Examples: ("Actual",
     * "ACTUAL") gives false; ("Actual", "V1"), ("D1", "ACTUAL") and (null, "ACTUAL") give true.
     */
    private boolean isNotActualDataTypeOrVersion(String dtMemNumber, String versionMemNumber) {
        return !"Actual".equals(dtMemNumber) || !"ACTUAL".equals(versionMemNumber);
    }


}
