/*
 * Marks spreadsheet cells as locked and shaded when their dimension-member combination is
 * data-locked in the model's lock cache. control builds an array of controlled-dimension members
 * from the page view, taking each slot index from the BgmdDataLockUtils control map. It then picks
 * one strategy in order: lock the whole sheet, lock whole columns, lock whole rows, screen by one
 * axis then test cells, or test every row and column pair. Each strategy copies that base array,
 * fills slots from the row or column partition members, and asks the cache. Locked cells are
 * shaded and recorded in the context's lock-cell map through fillStyleCell.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockUtils;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

/**
 * The per-row, per-column and per-cell strategies all read and style sheet 0 of the spread's
 * workbook.
 */
public class DataLockCellLockController implements ISpreadLockControl {

    private final static Log log = LogFactory.getLog(DataLockCellLockController.class);

    /**
     * Chooses a strategy by how many controlled slots are already known. The branches are tried in
     * order, and only the first that fits runs.
     */
    @Override
    public void control(SpreadLockContext styleControlContext) {

        Long bizModel = styleControlContext.getTemplateModel().getTemplateBaseInfo().getBizModel();
        Long modelId = styleControlContext.getTemplateModel().getModelId();
        // Every lock lookup below goes to the cache for this model and business model.
        IBgmdDataLockCache dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(modelId, bizModel);
        // Maps each controlled dimension number to its slot in the members array, so the array
        // length equals the map size.
        Map<String, Integer> controlDimNumbers = BgmdDataLockUtils.getControlDimNumberMap();
        // 遍历 页面视图维度
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        String[] members = new String[controlDimNumbers.size()];
        // Page view dimensions absent from the map are ignored. A page view entry with no member
        // leaves its slot null, which later counts as not yet known.
        for(Map.Entry<String, PageViewDimMember> entry : ebSpreadManager.getPageViewDims().entrySet()) {
            String dimNumber = entry.getKey();
            String memNumber = entry.getValue() != null ? entry.getValue().getNumber() : null;
            if( controlDimNumbers.containsKey(dimNumber) ) {
                members[controlDimNumbers.get(dimNumber)] = memNumber;
            }
        }
        // 检查 页面视图是否全部锁定
        if( checkFull(members) ) {
            // With every slot known from the page view alone, one lookup decides the whole sheet.
            // If that lookup is not locked, nothing else is tried, because no row or column can
            // change the combination.
            if( dataLockCache.isDataLock(members) ) {
                // Whole-sheet locking uses its own shade, different from the one fillStyleCell
                // applies to single cells.
                styleControlContext.lockAllData(null, "#E6E8EE");
                log.info("locked by DataLockCellLockController");
            }
            return;
        }
        // 如果是非完整批量方案。
        List<String> colpartitionDims = styleControlContext.getEbSpreadManager().getColpartitionDims();
        List<String> rowpartitionDims = styleControlContext.getEbSpreadManager().getRowpartitionDims();
        List<List<CellDimMember>> colPartitionDimMems = ebSpreadManager.getColpartitionDimMems();
        List<List<CellDimMember>> rowPartitionDimMems = ebSpreadManager.getRowpartitionDimMems();
        // 策略七
        // 根据 页面视图维度 和 列维度 判断是否能 全部锁定列 （页面维度和列维度，组合不考虑单元格所在的行） 1次
        if( tryOnce(colpartitionDims, members, controlDimNumbers) ){
            genCellDataLockByOneAxis(styleControlContext, dataLockCache, colpartitionDims, colPartitionDimMems, members, controlDimNumbers, false);
        }
        // 策略八
        // 根据 页面视图维度 和 行维度 判断是否能 全部锁定行 （页面维度和行维度，组合不考虑单元格所在的列） 1次
        else if( tryOnce(rowpartitionDims, members, controlDimNumbers) ){
            genCellDataLockByOneAxis(styleControlContext, dataLockCache, rowpartitionDims, rowPartitionDimMems, members, controlDimNumbers, true);
        }
        // 策略九
        // 根据 页面视图维度 和 列维度 判断是否能 批量按行锁定 （页面维度和列维度，组合不考虑单元格所在的行） M次
        else if( tryAgain(colpartitionDims, members, controlDimNumbers) ) {
            // Here the column dimensions fill every slot except slot 4. Each column is first
            // screened with checkUnLockByHeadDimension, and only columns not ruled out have their
            // rows tested.
            genCellDataLockByTwoAxis(styleControlContext, dataLockCache, members, controlDimNumbers, true, false);
        }
        // 策略十
        // 根据 页面视图维度 和 行维度 判断是否能 批量按列锁定 （页面维度和行维度，组合不考虑单元格所在的列） M次
        else if( tryAgain(rowpartitionDims, members, controlDimNumbers) ) {
            genCellDataLockByTwoAxis(styleControlContext, dataLockCache, members, controlDimNumbers,true, true);
        }
        // 策略十一
        // 其他情况 单元格查找（逐个单元格判断） M N次
        else {
            // No axis is enough on its own, so every row is paired with every column and the
            // lookups grow as rows times columns.
            genCellDataLockByTwoAxis(styleControlContext, dataLockCache, members, controlDimNumbers, false, true);
        }
    }

    /**
     *
     * @param isrow true 为行，false 为列
     */
    private void genCellDataLockByOneAxis(SpreadLockContext styleControlContext,
                                        IBgmdDataLockCache dataLockCache,
                                        List<String> rowColpartitionDims,
                                        List<List<CellDimMember>> rowColPartitionDimMems,
                                        String[] members,
                                        Map<String, Integer> controlDimNumbers,
                                        boolean isrow) {
        // Each pair maps a position in the axis's partition dimension list to a members slot. The
        // index into the outer list is used directly as the sheet row or column.
        List<Pair<Integer, Integer>> pairs = genPairs(controlDimNumbers, rowColpartitionDims);
        ISheet sheet = styleControlContext.getEbSpreadManager().getEbook().getSheet(0);
        for( int rowcol = 0; rowcol < rowColPartitionDimMems.size(); rowcol ++ ){
            List<CellDimMember> cellDimMembers = rowColPartitionDimMems.get(rowcol);
            if(cellDimMembers == null)
                continue;
            // 拼装组合
            String[] currentMembers = copyMembers(members);
            // Working on a copy keeps the page-view array unchanged between iterations; only the
            // slots owned by this axis are overwritten.
            for(Pair<Integer, Integer> pair : pairs ){
                currentMembers[pair.p2] = cellDimMembers.get(pair.p1).getDimMemberNumber();
            }
            // 判断是否锁定
            if( !dataLockCache.isDataLock(currentMembers) )
                continue;
            // A hit locks the entire row or column from the start of the value area onward, not
            // only the cells that hold data.
            doLockSheetByOneAxis(isrow, sheet, rowcol, styleControlContext);
            log.info("locked by DataLockCellLockController " + Arrays.toString(currentMembers) + (isrow ?" row=":" col=") + rowcol);
        }
    }

    /**
     * byRow picks which axis drives the outer loop. oneAxisForPre adds a screening call on the
     * outer combination alone before the inner loop runs. Cells are always addressed as (row,
     * column), whichever axis is outer.
     */
    private void genCellDataLockByTwoAxis(SpreadLockContext styleControlContext,
                                                   IBgmdDataLockCache dataLockCache,
                                                   String[] members,
                                                   Map<String, Integer> controlDimNumbers,
                                                   boolean oneAxisForPre,
                                                   boolean byRow) {
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);

        List<String> colpartitionDims = styleControlContext.getEbSpreadManager().getColpartitionDims();
        List<String> rowpartitionDims = styleControlContext.getEbSpreadManager().getRowpartitionDims();
        List<List<CellDimMember>> colPartitionDimMems = ebSpreadManager.getColpartitionDimMems();
        List<List<CellDimMember>> rowPartitionDimMems = ebSpreadManager.getRowpartitionDimMems();

        // M * N
        List<Pair<Integer, Integer>> rowPairs = genPairs(controlDimNumbers, rowpartitionDims);
        List<Pair<Integer, Integer>> colPairs = genPairs(controlDimNumbers, colpartitionDims);

        // Example: with byRow false the outer loop walks columns and the inner loop walks rows, so
        // a hit at outer index 5 and inner index 2 styles the cell at row 2, column 5.
        List<List<CellDimMember>> firstPartitionDimMems = byRow ? rowPartitionDimMems : colPartitionDimMems;
        List<Pair<Integer, Integer>> firstPairs = byRow ? rowPairs : colPairs;
        List<List<CellDimMember>> secondPartitionDimMems = byRow ? colPartitionDimMems : rowPartitionDimMems;
        List<Pair<Integer, Integer>> secondPairs = byRow ? colPairs : rowPairs;

        for( int rowcol = 0; rowcol < firstPartitionDimMems.size(); rowcol ++){
            List<CellDimMember> cellDimMembers = firstPartitionDimMems.get(rowcol);
            if(cellDimMembers == null)
                continue;
            // 拼装组合
            String[] currentMembers = copyMembers(members);
            for(Pair<Integer, Integer> firstPair : firstPairs ){
                currentMembers[firstPair.p2] = cellDimMembers.get(firstPair.p1).getDimMemberNumber();
            }
            // 判断是否锁定
            if( oneAxisForPre ) {
                // 行列为 单独判定 后续只要判定 另外一个维度即可
                // 部分维度是否锁定
                if( dataLockCache.checkUnLockByHeadDimension(currentMembers) )
                    continue;
            }
            // 如果部分未锁定
            secondLoop:
            for(int rowcol2 = 0; rowcol2 < secondPartitionDimMems.size(); rowcol2++){
                List<CellDimMember> cellDimMembers2 = secondPartitionDimMems.get(rowcol2);
                if(cellDimMembers2 == null) {
                    continue;
                }
                // The outer combination is copied again for each inner entry. Otherwise a skip
                // partway through the fill below would leave slots from an earlier row or column
                // in place.
                String[] currentMembers2 = copyMembers(currentMembers);
                for(Pair<Integer, Integer> secondPair : secondPairs ){
                    CellDimMember cellDimMember = cellDimMembers2.get(secondPair.p1);
                    // A missing member in any controlled dimension skips that cell entirely rather
                    // than testing a partial combination.
                    if( cellDimMember == null )
                        continue secondLoop;
                    currentMembers2[secondPair.p2] = cellDimMember.getDimMemberNumber();
                }
                // 判断是否锁定
                if( !dataLockCache.isDataLock(currentMembers2) )
                    continue;
                StyleCell styleCell;
                if( byRow ) {
                    styleCell = (StyleCell) sheet.getECell(rowcol, rowcol2);
                }
                else {
                    styleCell = (StyleCell) sheet.getECell(rowcol2, rowcol);
                }
                // 填充锁定
                fillStyleCell(styleCell, styleControlContext);
            }
        }
    }

    /**
     * Example: partition dims [A, B, C] with the map {B=2, C=0} give pairs (1,2) and (2,0).
     * Dimensions that are not controlled are skipped, and an empty result means the axis fills no
     * slot.
     */
    private List<Pair<Integer, Integer>> genPairs(Map<String, Integer> controlDimNumbers, List<String> colpartitionDims) {
        List<Pair<Integer, Integer>> colPairs = new ArrayList<>(10);
        for( int i = 0; i < colpartitionDims.size(); i ++ ){
            String dimNumber = colpartitionDims.get(i);
            if(controlDimNumbers.containsKey(dimNumber)){
                colPairs.add(new Pair<>(i, controlDimNumbers.get(dimNumber)));
            }
        }
        return colPairs;
    }

    /**
     * Each range runs from the value-area start up to the sheet's real maximum, exclusive, so
     * cells before the value area are not styled here.
     */
    private void doLockSheetByOneAxis(boolean isrow, ISheet sheet, int rowcol, SpreadLockContext styleControlContext) {
        if( isrow ) {
            for( int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col ++) {
                StyleCell styleCell = (StyleCell) sheet.getECell(rowcol,col);
                fillStyleCell(styleCell, styleControlContext);
            }
        }
        else {
            for( int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows(); row ++) {
                StyleCell styleCell = (StyleCell) sheet.getECell(row,rowcol);
                fillStyleCell(styleCell, styleControlContext);
            }
        }
    }

    /**
     * Sets the lock state, the shade and the context's row-to-columns record together.
     * computeIfAbsent creates a row's set the first time that row is seen, so a repeat call for
     * the same cell adds nothing new to the record.
     */
    private void fillStyleCell(StyleCell styleCell, SpreadLockContext styleControlContext) {
        styleCell.setLocked(true);
        styleCell.setBackColor("#FFF8E1");
        // 标记被锁定的单元格。
        Set<Integer> cols = styleControlContext.getLockCells().computeIfAbsent(styleCell.getRow(), t-> new HashSet<>(16));
        cols.add(styleCell.getCol());
    }

    // 填入行或列维度后 所有维度 不为 null
    private  boolean tryOnce(List<String> colpartitionDims,String[] members, Map<String, Integer> controlDimNumbers) {
        // Example: with three slots, where the page view gave slots 0 and 1 and a column dimension
        // owns slot 2, the filled array has no null, so the single-axis strategy applies.
        String[] currentMembers = fillCurrentMembers(colpartitionDims, members, controlDimNumbers);
        return checkFull(currentMembers);
    }
    /**
     * Fills the array the same way as tryOnce, but passes when slot 4 alone is still null.
     */
    private boolean tryAgain(List<String> colpartitionDims, String[] members, Map<String, Integer> controlDimNumbers) {
        String[] currentMembers = fillCurrentMembers(colpartitionDims, members, controlDimNumbers);
        return checkPre(currentMembers);
    }

    /**
     * Slots owned by the axis get a fixed non-null string, so the result only shows whether the
     * axis covers the missing slots. This array reaches only checkFull and checkPre, never the
     * cache.
     */
    private String[] fillCurrentMembers(List<String> colpartitionDims, String[] members, Map<String, Integer> controlDimNumbers) {
        String[] currentMembers = copyMembers(members);
        for( int i = 0; i < colpartitionDims.size(); i++) {
            String dimNumber = colpartitionDims.get(i);
            if( controlDimNumbers.containsKey(dimNumber) ){
                Integer index = controlDimNumbers.get(dimNumber);
                currentMembers[index] = "xxx";
            }
        }
        return currentMembers;
    }

    private String[] copyMembers(String[] members) {
        String[] currentMembers  = new String[members.length];
        // A shallow copy is enough because strings are immutable and callers only reassign slots.
        System.arraycopy(members, 0, currentMembers, 0, members.length);
        return currentMembers;
    }

    // 除下标 4 的维度外 其他维度 不为 null
    private boolean checkPre(String[] members) {
        // Slot 4 is exempt from the check. With fewer than five slots this gives the same answer
        // as checkFull.
        for( int i = 0; i < members.length; i++ ){
            if( i == 4 ) continue;
            String member = members[i];
            if( member == null )
                return false;
        }
        return true;
    }

    // 所有维度 不为 null
    private  boolean checkFull(String[] members) {
        // An empty array counts as full.
        for( String member : members ){
            if( member == null )
                return false;
        }
        return true;
    }


}
