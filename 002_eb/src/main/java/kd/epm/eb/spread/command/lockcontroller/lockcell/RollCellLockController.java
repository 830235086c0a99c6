/*
 * Locks spreadsheet data cells whose budget period begins before the rolling start date of the
 * data type member they are paired with. control first fills the two instance maps with the start
 * dates of the rolling data type members and period members the template uses. It then picks a
 * strategy by where the two dimensions sit. If both are in the page view, the whole sheet is
 * locked and the stop flag is set. If one is in the page view, its date is compared against the
 * other dimension's row or column members. If neither is, row and column members are compared with
 * each other.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

/**
 * Description 控制当模板维中行列维度包含期间成员和数据类型成员时，
 * 如果选择了期间成员早于年度滚动的起始期间，则锁定单元格；
 *
 */
public class RollCellLockController implements ISpreadLockControl {

    /**
     * Background for the whole-sheet lock when both dimensions are fixed in the page view; the
     * partial locks below use #FFF8E1 instead.
     */
    public static final String DARKCOLOR = "#E6E8EE";

    /**
     * Maps a data type member number to its roll start date. Only members whose long number lies
     * under the rolling budget branch are put here; an empty map means nothing is locked.
     */
    private Map<String, Date> rollStartDates = new HashMap<>(16);

    /**
     * Maps a budget period member number to that period's start date; it is loaded only when at
     * least one rolling data type member was found.
     */
    private Map<String, Date> periodStartDates = new HashMap<>(16);

    /**
     * Dimension numbers used as keys into the page view map, the partition dimension lists and the
     * all-members map.
     */
    private static final String DATATYPE = SysDimensionEnum.DataType.getNumber();
    private static final String BUDGETPERIOD = SysDimensionEnum.BudgetPeriod.getNumber();

    private static final Log log = LogFactory.getLog(RollCellLockController.class);

    @Override
    public void control(SpreadLockContext styleControlContext) {
        // Must run first, because every branch below reads the two date maps it fills. If the
        // template uses no rolling data type member, rollStartDates stays empty and control
        // returns without locking anything.
        initRollDateStart(styleControlContext);
        if (rollStartDates == null || rollStartDates.size() <= 0) {
            return;
        }
        Map<String, PageViewDimMember> pvDimMems = styleControlContext.getEbSpreadManager().getPageViewDims();
        PageViewDimMember pvDim_dataType = pvDimMems.get(DATATYPE);
        PageViewDimMember pvDim_bPeriod = pvDimMems.get(BUDGETPERIOD);

        Date pStartDate = null;
        Date rStartDate = null;
        // Both dimensions are fixed on the page, so the whole sheet shares one period and one data
        // type and a single comparison decides. If either date is missing, for example for a
        // non-rolling data type, nothing is locked.
        if (pvDim_bPeriod != null && pvDim_dataType != null) {
            pStartDate = periodStartDates.get(pvDim_bPeriod.getNumber());
            rStartDate = rollStartDates.get(pvDim_dataType.getNumber());
            if (pStartDate != null && rStartDate != null && pStartDate.before(rStartDate)) {
                //锁定当前sheet的所有单元格
                styleControlContext.lockAllData(null, DARKCOLOR);
                // Sets the context's stop flag only after the full-sheet lock; the other branches
                // leave it unset.
                styleControlContext.setStopcommand(true);
                log.info("locked by RollCellLockController");
            }
        } else if (pvDim_dataType != null) {
            oneDimInPageView(styleControlContext, rollStartDates.get(pvDim_dataType.getNumber()),
                BUDGETPERIOD);
        } else if (pvDim_bPeriod != null) {
            oneDimInPageView(styleControlContext, periodStartDates.get(pvDim_bPeriod.getNumber()), DATATYPE);
        } else {
            // Neither dimension is on the page, so both dates must come from row and column
            // members.
            checkRowColsLock(styleControlContext);
        }
    }

    /**
     * 页面维度中只有一个数据类型或期间维
     *
     * @param styleControlContext
     * @param startDateInPageView
     * @param rowColDimNumber     不在页面维度中的另一个维度
     */
    private void oneDimInPageView(SpreadLockContext styleControlContext, Date startDateInPageView,
                                  String rowColDimNumber) {
        // A null page date means the page member has no rolling start date or period start date,
        // so no row or column can be locked.
        if (styleControlContext == null || startDateInPageView == null) {
            return;
        }

        // For both callers in control exactly one of these flags is true. It tells which date
        // comes from the cell member and which from the page.
        boolean isDataType = rowColDimNumber.equals(SysDimensionEnum.DataType.getNumber());
        boolean isPeriod = rowColDimNumber.equals(SysDimensionEnum.BudgetPeriod.getNumber());
        if (!isDataType && !isPeriod) {
            return;
        }
        IEbSpreadManager spreadManager = styleControlContext.getEbSpreadManager();
        // The dimension is looked up in the rows first; if it is not there, the column partition
        // is used instead.
        boolean isInRow = spreadManager.getRowpartitionDims().contains(rowColDimNumber);
        List<String> dimnumbers =
            isInRow ? spreadManager.getRowpartitionDims() : spreadManager.getColpartitionDims();
        List<List<CellDimMember>> rowcoldimmems =
            isInRow ? spreadManager.getRowpartitionDimMems() : spreadManager.getColpartitionDimMems();
        ISheet sheet = spreadManager.getEbook().getSheet(0);

        // rowcol indexes the partition member list and is also used directly as the sheet row
        // index in the row case, or the column index in the column case.
        for (int rowcol = 0; rowcol < rowcoldimmems.size(); rowcol++) {
            List<CellDimMember> cellDimMembers = rowcoldimmems.get(rowcol);
            if (cellDimMembers == null || cellDimMembers.size() == 0) {
                continue;
            }
            boolean lock = false;
            int i = 0;
            // Members are aligned by position with dimnumbers. With dims [Entity, BudgetPeriod]
            // and members [E1, P1], i reaches 1 for P1, the only member compared.
            for (CellDimMember cellDimMember : cellDimMembers) {
                String dimnumber = dimnumbers.get(i);
                i++;
                if (!rowColDimNumber.equals(dimnumber)) {
                    continue;
                }
                Date periodStartDate =
                    isPeriod ? periodStartDates.get(cellDimMember.getDimMemberNumber()) : startDateInPageView;
                Date rollStartDate =
                    isDataType ? rollStartDates.get(cellDimMember.getDimMemberNumber()) : startDateInPageView;
                // Locks when the period starts strictly before the roll start; equal dates leave
                // the line editable.
                if (periodStartDate != null && rollStartDate != null && periodStartDate.before(rollStartDate)) {
                    lock = true;
                    break;
                }
            }
            if (lock) {
                if (isInRow) {
                    // Locks the row across the value area only, from the first value column up to
                    // the sheet's real column count. Each cell is also recorded under its row in
                    // the context's lockCells map.
                    for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                        StyleCell styleCell = (StyleCell) sheet.getECell(rowcol, col);
                        styleCell.setLocked(true);
                        styleCell.setBackColor("#FFF8E1");
                        Set<Integer> cols =
                            styleControlContext.getLockCells().computeIfAbsent(rowcol, t -> new HashSet<>(16));
                        cols.add(col);
                    }
                } else {
                    // Column case: the same lock is applied to every value row of this column, and
                    // lockCells is still keyed by row with this column added to its set.
                    for (int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows(); row++) {
                        StyleCell styleCell = (StyleCell) sheet.getECell(row, rowcol);
                        styleCell.setLocked(true);
                        styleCell.setBackColor("#FFF8E1");
                        Set<Integer> cols =
                            styleControlContext.getLockCells().computeIfAbsent(row, t -> new HashSet<>(16));
                        cols.add(rowcol);
                    }
                }
            }
        }


    }

    private void initRollDateStart(SpreadLockContext styleControlContext) {
        // Without a context there is nothing to load, so both maps stay as they are.
        if (styleControlContext == null) {
            return;
        }
        // Member numbers of each dimension used in the template; either set may be null when that
        // dimension is not present.
        Set<String> dataTypeMems = styleControlContext.getEbSpreadManager().getAlldimensionWithMembers()
            .get(DATATYPE);
        Set<String> periodMems = styleControlContext.getEbSpreadManager().getAlldimensionWithMembers()
            .get(BUDGETPERIOD);

        Map<Object, DynamicObject> dataTypeMemsMap;
        if (dataTypeMems != null) {
            // Loads the data type members of the current model, limited to the template's member
            // numbers, reading long number and start date.
            dataTypeMemsMap = BusinessDataServiceHelper.loadFromCache("epm_datatypemembertree",
                "number,longnumber,datestart",
                new QFilter[] {
                    new QFilter("model", "=",
                        styleControlContext.getEbSpreadManager().getModelobj().getId()),
                    new QFilter("number", "in", dataTypeMems)});
            if (dataTypeMemsMap != null && dataTypeMemsMap.size() > 0) {
                // Only members whose long number starts with this prefix count as rolling, and
                // their datestart becomes the roll start. A member with a null long number is
                // skipped.
                String rollPrefix = "DataType!RollBudget";
                for (DynamicObject dynamicObject : dataTypeMemsMap.values()) {
                    if (dynamicObject.getString("longnumber") != null
                        && dynamicObject.getString("longnumber").startsWith(rollPrefix)) {
                        rollStartDates.put(dynamicObject.getString("number"), dynamicObject.getDate("datestart"));
                    }

                }
            }

        }

        // Skips the period query when no rolling data type was found, since control then returns
        // early, or when the template has no period members.
        if (rollStartDates.size() <= 0 || periodMems == null) {
            return;
        }
        //加载期间维成员的开始日期
        Map<Object, DynamicObject> periodMemsMap = BusinessDataServiceHelper.loadFromCache("epm_bperiodmembertree",
            "number,startdate",
            new QFilter[] {
                new QFilter("model", "=",
                    styleControlContext.getEbSpreadManager().getModelobj().getId()),
                new QFilter("number", "in", periodMems)});
        if (periodMemsMap != null && periodMemsMap.size() > 0) {
            for (DynamicObject dynamicObject : periodMemsMap.values()) {
                // A period member without a start date is stored as null, and every comparison
                // later treats it as not earlier than the roll start, so it never locks.
                periodStartDates.put(dynamicObject.getString("number"), dynamicObject.getDate("startdate"));
            }
        }

    }

    /**
     * Handles templates where neither dimension is on the page. Cases are tried in order: both on
     * rows, both on columns, data type on rows, data type on columns. If the data type is on
     * neither axis, nothing is locked.
     */
    private void checkRowColsLock(SpreadLockContext styleControlContext) {
        IEbSpreadManager spreadManager = styleControlContext.getEbSpreadManager();
        ISheet sheet = spreadManager.getEbook().getSheet(0);

        boolean isPeriodInRow = spreadManager.getRowpartitionDims().contains(SysDimensionEnum.BudgetPeriod.getNumber());
        boolean isPeriodInCol = spreadManager.getColpartitionDims().contains(SysDimensionEnum.BudgetPeriod.getNumber());
        boolean isDataTypeInRow = spreadManager.getRowpartitionDims().contains(SysDimensionEnum.DataType.getNumber());
        boolean isDataTypeInCol = spreadManager.getColpartitionDims().contains(SysDimensionEnum.DataType.getNumber());

        // Both dimensions are on the row axis, so each row carries its own period and data type
        // and whole rows are locked.
        if (isDataTypeInRow && isPeriodInRow) {
            for (int row = 0; row < spreadManager.getRowpartitionDimMems().size(); row++) {
                List<CellDimMember> cellDimMembers = spreadManager.getRowpartitionDimMems().get(row);
                if (cellDimMembers == null || cellDimMembers.size() == 0) {
                    continue;
                }
                boolean lock = false;
                int i = 0;
                Date periodStartDate = null;
                Date rollStartDate = null;
                // The two dates are gathered during the walk and checked after each member, so the
                // row locks as soon as both have been seen, in either order along the dims.
                for (CellDimMember cellDimMember : cellDimMembers) {
                    String dimnumber = spreadManager.getRowpartitionDims().get(i);
                    i++;
                    if (BUDGETPERIOD.equals(dimnumber)) {
                        periodStartDate = periodStartDates.get(cellDimMember.getDimMemberNumber());
                    } else if (DATATYPE.equals(dimnumber)) {
                        rollStartDate = rollStartDates.get(cellDimMember.getDimMemberNumber());
                    }

                    if (periodStartDate != null && rollStartDate != null && periodStartDate.before(rollStartDate)) {
                        lock = true;
                        break;
                    }
                }
                if (lock) {
                    //锁定本行
                    for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                        StyleCell styleCell = (StyleCell) sheet.getECell(row, col);
                        styleCell.setLocked(true);
                        styleCell.setBackColor("#FFF8E1");
                    }
                }


            }
        } else if (isDataTypeInCol && isPeriodInCol) {
            // Mirror of the row case on the column axis, locking each matching column over the
            // value rows.
            for (int col = 0; col < spreadManager.getColpartitionDimMems().size(); col++) {
                List<CellDimMember> cellDimMembers = spreadManager.getColpartitionDimMems().get(col);
                if (cellDimMembers == null || cellDimMembers.size() == 0) {
                    continue;
                }
                boolean lock = false;
                int i = 0;
                Date periodStartDate = null;
                Date rollStartDate = null;
                for (CellDimMember cellDimMember : cellDimMembers) {
                    String dimnumber = spreadManager.getColpartitionDims().get(i);
                    i++;
                    if (BUDGETPERIOD.equals(dimnumber)) {
                        periodStartDate = periodStartDates.get(cellDimMember.getDimMemberNumber());
                    } else if (DATATYPE.equals(dimnumber)) {
                        rollStartDate = rollStartDates.get(cellDimMember.getDimMemberNumber());
                    }

                    if (periodStartDate != null && rollStartDate != null && periodStartDate.before(rollStartDate)) {
                        lock = true;
                        break;
                    }
                }
                if (lock) {
                    //锁定本列
                    for (int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows(); row++) {
                        StyleCell styleCell = (StyleCell) sheet.getECell(row, col);
                        styleCell.setLocked(true);
                        styleCell.setBackColor("#FFF8E1");
                    }
                }
            }
        } else if (isDataTypeInRow) {
            // Position of each dimension within its axis's partition dims, used to pick that
            // dimension's member from every row or column member list.
            int dtIndex = spreadManager.getRowpartitionDims().indexOf(DATATYPE);
            int periodIndex = spreadManager.getColpartitionDims().indexOf(BUDGETPERIOD);
            for (int row = 0; row < spreadManager.getRowpartitionDimMems().size(); row++) {
                List<CellDimMember> rowCellDimMembers = spreadManager.getRowpartitionDimMems().get(row);
                if (rowCellDimMembers == null || rowCellDimMembers.size() < dtIndex) {
                    continue;
                }
                CellDimMember dtCellDimMember = rowCellDimMembers.get(dtIndex);
                Date rollStartDate = null;
                Date periodStartDate = null;
                // Only rows whose data type is rolling go on to the column loop. For other rows
                // rollStartDate stays null and nothing is locked.
                if (dtCellDimMember != null && (rollStartDate = rollStartDates.get(dtCellDimMember.getDimMemberNumber())) != null) {
                    for (int col = 0; col < spreadManager.getColpartitionDimMems().size(); col++) {
                        List<CellDimMember> colCellDimMembers = spreadManager.getColpartitionDimMems().get(col);
                        if (colCellDimMembers == null || colCellDimMembers.size() < periodIndex) {
                            continue;
                        }
                        CellDimMember periodCellDimMem = colCellDimMembers.get(periodIndex);
                        if (periodCellDimMem != null ) {
                            periodStartDate = periodStartDates.get(periodCellDimMem.getDimMemberNumber());

                            if (periodStartDate != null && periodStartDate.before(rollStartDate)) {
                                // The row and column partition indexes are passed straight to
                                // getECell as the cell's coordinates.
                                StyleCell styleCell = (StyleCell) sheet.getECell(row, col);
                                styleCell.setLocked(true);
                                styleCell.setBackColor("#FFF8E1");
                            }

                        }
                    }
                }

            }


        } else if (isDataTypeInCol) {
            int dtIndex = spreadManager.getColpartitionDims().indexOf(DATATYPE);
            int periodIndex = spreadManager.getRowpartitionDims().indexOf(BUDGETPERIOD);
            for (int col = 0; col < spreadManager.getColpartitionDimMems().size(); col++) {
                List<CellDimMember> colCellDimMembers = spreadManager.getColpartitionDimMems().get(col);
                if (colCellDimMembers == null || colCellDimMembers.size() < dtIndex) {
                    continue;
                }
                CellDimMember dtCellDimMember = colCellDimMembers.get(dtIndex);
                Date rollStartDate = null;
                Date periodStartDate = null;
                if (dtCellDimMember != null && (rollStartDate = rollStartDates.get(dtCellDimMember.getDimMemberNumber())) != null) {
                    for (int row = 0; row < spreadManager.getRowpartitionDimMems().size(); row++) {
                        List<CellDimMember> rowCellDimMembers = spreadManager.getRowpartitionDimMems().get(row);
                        if (rowCellDimMembers == null || rowCellDimMembers.size() < periodIndex) {
                            continue;
                        }
                        CellDimMember periodCellDimMem = rowCellDimMembers.get(periodIndex);
                        if (periodCellDimMem != null ) {
                            periodStartDate = periodStartDates.get(periodCellDimMem.getDimMemberNumber());

                            if (periodStartDate != null && periodStartDate.before(rollStartDate)) {
                                StyleCell styleCell = (StyleCell) sheet.getECell(row, col);
                                styleCell.setLocked(true);
                                styleCell.setBackColor("#FFF8E1");
                            }

                        }
                    }
                }

            }

        }


    }
}
