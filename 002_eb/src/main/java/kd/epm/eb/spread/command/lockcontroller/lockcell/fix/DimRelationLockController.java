/*
 * Locks report cells whose combination of page, row and column dimension members gets false from
 * DimensionRelationUtils.isInvalidMemberMap. There are two paths: one for a plain workbook and one
 * for multi-area fixed templates. Both load the process's relation definitions and member
 * relations through ReportHelper with the form view, and stop early when no relation exists. They
 * check the page members first, then each row with its row members merged in, then each cell with
 * its column members merged in. The sheet path styles StyleCells directly and hands each sheet's
 * list to the context; the fix path only adds locked style areas to the context.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.dimension.dimensionrelation.RelationMember;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;
import kd.epm.eb.spread.utils.ReportHelper;

/**
 * description: 维度关系关联单元格锁定控制器
 *
 */
public class DimRelationLockController implements ISpreadLockControl {
    private static final Log log = LogFactory.getLog(DimRelationLockController.class);

    /**
     * The view is used only as the argument to the ReportHelper lookups of relation definitions
     * and member relations for the report process.
     */
    public DimRelationLockController(IFormView view) {
        this.view = view;
    }

    /**
     * This plain-workbook path changes cells in the book itself and also records each sheet's lock
     * list in the context.
     */
    @Override
    public void control(SpreadLockContext styleControlContext) {
        lockVoidRelationMemberCell(styleControlContext);
    }

    /**
     * This multi-area path leaves cells untouched and adds locked style areas to the fix context
     * instead.
     */
    @Override
    public void controlfix(FixSpreadLockContext fixSpreadLockContext) {
        lockVoidRelationMemberCellFix(fixSpreadLockContext);
    }

    private void lockVoidRelationMemberCell(SpreadLockContext styleControlContext){
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        IModelCacheHelper modelCache = ebSpreadManager.getModelCacheHelper();
        Long processId = ebSpreadManager.getReportProcessId();
        // The keys of dimRelationMap are the dimensions taking part in a relation. When it is
        // empty, no cell can be locked, so the member relation map and the book are not even
        // loaded.
        Map<String, List<String>> dimRelationMap = ReportHelper.getDimRelationMap(view,processId);
        if (dimRelationMap.isEmpty()){
            return;
        }
        Map<String, Map<RelationMember, Set<RelationMember>>> relationMemberMap = ReportHelper.getDimMemRelationMap(view,processId);
        IEBook ebook = ebSpreadManager.getEbook();
        if (ebook == null) {
            return;
        }

        Map<String, Long> dimensionViews = ebSpreadManager.getDimemsionViews();
        // This defaults to true. When there are no page-view dimensions, the page level never
        // forces locking, and only the row and column checks can lock cells.
        boolean pageDimIsinvalid = true;
        Map<String, PageViewDimMember> pageViewDimMemberMap = ebSpreadManager.getPageViewDims();
        Map<String, String> pageDimMemberMap = new HashMap<>(16);
        if (pageViewDimMemberMap != null) {
            for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
                // Page members that are null or have no number are left out of the map, whereas
                // the fix path maps them to an empty string.
                if (entry.getValue() != null && entry.getValue().getNumber() != null) {
                    pageDimMemberMap.put(entry.getKey(), entry.getValue().getNumber());
                }
            }
            // A false result here switches every row to the branch at 155, which locks each cell
            // that has column members.
            pageDimIsinvalid = DimensionRelationUtils.isInvalidMemberMap(modelCache, pageDimMemberMap,
                    dimRelationMap, relationMemberMap, dimensionViews);
        }
        Iterator<ISheet> iterator = ebook.iterator();
        while (iterator.hasNext()) {
            List<Integer[]> lockIndex = new ArrayList<>(16);
            ISheet sheet = iterator.next();
            // Negative dimension starts are clamped to 0. The real max rows and columns are used
            // as exclusive ends.
            int rowStart = Math.max(sheet.getDimRowStart(),0);
            int rowEnd = sheet.getRealMaxRows();
            int colStart =  Math.max(sheet.getDimColStart(),0);
            int colEnd = sheet.getRealMaxCols();
            // The partition dimensions come from the spread manager rather than the sheet, so both
            // flags come out the same for every sheet.
            List<String> rowpartitionDims = ebSpreadManager.getRowpartitionDims();
            boolean rowDimInRelation = false;
            for (String dim : rowpartitionDims) {
                if (dimRelationMap.containsKey(dim)) {
                   rowDimInRelation = true;
                   break;
                }
            }
            List<String> colpartitionDims = ebSpreadManager.getColpartitionDims();
            boolean colDimInRelation = false;
            for (String dim : colpartitionDims) {
                if (dimRelationMap.containsKey(dim)) {
                    colDimInRelation = true;
                    break;
                }
            }
            // The page check gave true and neither row nor column dimensions are in a relation, so
            // no cell on this sheet can be locked; the whole sheet is skipped.
            if (pageDimIsinvalid && !rowDimInRelation && !colDimInRelation) {
                continue;
            }
            for (int i = rowStart; i < rowEnd; i++) {
                if (pageDimIsinvalid) {
                    // A fresh copy is made per row so that one row's members never reach the next
                    // row's check.
                    Map<String, String> dimMemberMap = new HashMap(pageDimMemberMap);
                    // This stays true when no row dimension is in a relation, which leaves the
                    // decision to the columns.
                    boolean rowDimIsInvalid = true;
                    if (rowDimInRelation) {
                        Map<String, CellDimMember> rowDims = ebSpreadManager.getRowpartitionDimMemsByRow(i);
                        // Rows with no row members, such as header rows, are skipped entirely.
                        if (rowDims == null || rowDims.size() == 0) {
                            continue;
                        }
                        Map<String, String> rowDimMemberMap = rowDims.entrySet().stream()
                                .collect(Collectors.toMap(Map.Entry::getKey, kv -> kv.getValue().getDimMemberNumber()));
                        dimMemberMap.putAll(rowDimMemberMap);
                        // For example, page {Entity: E1} plus row {Account: A1} is checked as one
                        // map. A false result locks every cell of the row through the else branch
                        // at 151.
                        rowDimIsInvalid = DimensionRelationUtils.isInvalidMemberMap(modelCache, dimMemberMap,
                                dimRelationMap, relationMemberMap, dimensionViews);
                    }
                    for (int j = colStart; j < colEnd; j++) {
                        if (rowDimIsInvalid) {
                            // If no column dimension is in a relation, a row that got true leaves
                            // all its cells unlocked.
                            if (colDimInRelation) {
                                Map<String, CellDimMember> colDims = ebSpreadManager.getColpartitionDimMemsByCol(j);
                                if (colDims == null || colDims.size() == 0) {
                                    continue;
                                }
                                ECell eCell1 = sheet.getECell(i, j);
                                if (eCell1 instanceof StyleCell) {
                                    StyleCell eCell = (StyleCell) sheet.getECell(i, j);
                                    // Cells already locked are skipped, so they are not listed or
                                    // restyled a second time.
                                    if (eCell.isLocked()) {
                                        continue;
                                    }
                                }
                                Map<String, String> colDimMemberMap = colDims.entrySet().stream()
                                        .collect(Collectors.toMap(Map.Entry::getKey, kv -> kv.getValue().getDimMemberNumber()));
                                // Column members are merged into a per-cell copy of the row map, so
                                // a dimension from one column does not carry over to the next.
                                Map<String, String> cellDimMemberMap = new HashMap<>(dimMemberMap);
                                cellDimMemberMap.putAll(colDimMemberMap);
                                if (!DimensionRelationUtils.isInvalidMemberMap(modelCache, cellDimMemberMap,
                                        dimRelationMap, relationMemberMap, dimensionViews)) {
                                    lockIndex.add(new Integer[]{i, j});
                                }
                            }
                        }else {
                            // The row's combination gave false, so each column is locked without
                            // looking at its members or its current lock state.
                            lockIndex.add(new Integer[]{i, j});
                        }
                    }
                } else {
                    // The page check gave false. Every cell whose column has members and is not
                    // already locked is locked.
                    for (int j = colStart; j < colEnd; j++) {
                        Map<String, CellDimMember> colDims = ebSpreadManager.getColpartitionDimMemsByCol(j);
                        if (colDims == null || colDims.size() == 0) {
                            continue;
                        }
                        ECell eCell1 = sheet.getECell(i, j);
                        if (eCell1 instanceof StyleCell) {
                            StyleCell eCell = (StyleCell) sheet.getECell(i, j);
                            if (eCell.isLocked()) {
                                continue;
                            }
                        }
                        lockIndex.add(new Integer[]{i, j});
                    }
                }
            }
            // Styling is applied first, then the context gets this sheet's list. This happens once
            // per sheet, in book order.
            lockSheetCell(sheet, lockIndex);
            styleControlContext.setLockCells(lockIndex);
        }
    }

    /**
     * Works per MultiAreaManager, using area-relative row and column lookups and inclusive area
     * bounds. It collects lock positions for each area separately and emits one style area per
     * area.
     */
    private void lockVoidRelationMemberCellFix(FixSpreadLockContext fixSpreadLockContext) {
        IEbSpreadManager ebSpreadManager = fixSpreadLockContext.getEbSpreadManager();
        if (ebSpreadManager == null) return;
        List<MultiAreaManager> multiAreaManager = ebSpreadManager.getMultiAreaManager();
        if (multiAreaManager == null || multiAreaManager.size() == 0) {
            return;
        }
        IModelCacheHelper modelCache = ebSpreadManager.getModelCacheHelper();
        Long processId = ebSpreadManager.getReportProcessId();
        Map<String, List<String>> dimRelationMap = ReportHelper.getDimRelationMap(view,processId);
        if (dimRelationMap.isEmpty()){
            return;
        }
        Map<String, Long> dimensionViews = ebSpreadManager.getDimemsionViews();
        Map<String, Map<RelationMember, Set<RelationMember>>> relationMemberMap = ReportHelper.getDimMemRelationMap(view,processId);

        boolean pageDimIsinvalid = true;
        Map<String, PageViewDimMember> pageViewDimMemberMap = ebSpreadManager.getPageViewDims();
        Map<String, String> pageDimMemberMap = new HashMap<>(16);
        if (pageViewDimMemberMap != null) {
            // Collectors.toMap throws on null values, so a missing member or number becomes an
            // empty string. The page check is made once on these global members, before any area's
            // own page members are added.
            pageDimMemberMap = pageViewDimMemberMap.entrySet().stream().filter(Objects::nonNull).collect(Collectors.toMap(Map.Entry::getKey, kv -> kv.getValue() != null && kv.getValue().getNumber() != null ? kv.getValue().getNumber() : "" ));
            pageDimIsinvalid = DimensionRelationUtils.isInvalidMemberMap(modelCache, pageDimMemberMap,
                    dimRelationMap, relationMemberMap, dimensionViews);
        }
        for(MultiAreaManager  areaManager: multiAreaManager){
            if (areaManager == null){
                continue;
            }
            // An area's page-view members override global page members with the same key. A null
            // member is stored as an empty string.
            Map<String, PageViewDimMember> hideMemberMap = areaManager.getAreaPageViewDims();
            // The area's own page-view members are written into a per-area copy of the page map,
            // so they do not carry over to later areas.
            Map<String, String> areaPageDimMemberMap = new HashMap<>(pageDimMemberMap);
            if (hideMemberMap != null) {
                for (Map.Entry<String, PageViewDimMember> entry : hideMemberMap.entrySet()) {
                    PageViewDimMember pageViewDimMember = entry.getValue();
                    areaPageDimMemberMap.put(entry.getKey(), pageViewDimMember != null ? pageViewDimMember.getNumber() : "");
                }
            }
            List<Integer[]> lockIndex = new ArrayList<>(16);
            // Areas lacking a range or a value-area start are skipped, and nothing is locked for
            // them.
            RangeModel areaRange = areaManager.getAreaRange();
            if (areaRange == null){
                continue;
            }
            MultiAreaManager.ValueArea areaStart = areaManager.getValueAreaStart();
            if (areaStart == null){
                continue;
            }
            // Both bounds are inclusive. For example, a row start of 5 and a YEnd of 9 cover rows
            // 5 to 9, which are looked up as offsets 0 to 4.
            int colStart = areaStart.getCol_start();
            int colEnd = areaRange.getXEnd();
            int rowStart = areaStart.getRow_start();
            int rowEnd = areaRange.getYEnd();
            List<String> rowpartitionDims = areaManager.getRowpartitionDims();
            List<String> colpartitionDims = areaManager.getColpartitionDims();
            boolean rowDimInRelation = false;
            boolean colDimInRelation = false;
            if(rowpartitionDims != null){
                for (String dim : rowpartitionDims) {
                    if (dimRelationMap.containsKey(dim)) {
                        rowDimInRelation = true;
                        break;
                    }
                }
            }

            if(colpartitionDims != null){
                for (String dim : colpartitionDims) {
                    if (dimRelationMap.containsKey(dim)) {
                        colDimInRelation = true;
                        break;
                    }
                }
            }

            if (pageDimIsinvalid && !rowDimInRelation && !colDimInRelation) {
                continue;
            }
            for (int i = rowStart; i <= rowEnd; i++) {
                Map<String, String> rowDims = getRowpartitionDimMemsByRow(areaManager, i - rowStart);
                // Unlike the sheet path, a row without row members is skipped even when the page
                // check gave false.
                if (rowDims == null || rowDims.size() == 0) {
                    continue;
                }
                boolean rowDimIsInvalid = true;
                Map<String, String> dimMemberMap = new HashMap(areaPageDimMemberMap);
                // The row check runs only when the page check gave true and a row dimension is in
                // a relation; otherwise rowDimIsInvalid stays true.
                if (pageDimIsinvalid && rowDimInRelation) {
                    dimMemberMap.putAll(rowDims);
                    rowDimIsInvalid = DimensionRelationUtils.isInvalidMemberMap(modelCache, dimMemberMap,
                            dimRelationMap, relationMemberMap, dimensionViews);
                }
                for (int j = colStart; j <= colEnd; j++) {
                    Map<String, String> colDims = getColpartitionDimMemsByCol(areaManager, j - colStart);
                    if (colDims == null || colDims.size() == 0) {
                        continue;
                    }
                    // If the page or row check gave false, every column with members is locked.
                    // Otherwise a cell is locked only when column dimensions are in a relation and
                    // the merged cell map gives false. Existing locks are not consulted here.
                    if (pageDimIsinvalid && rowDimIsInvalid) {
                        if (colDimInRelation) {
                            Map<String, String> cellDimMemberMap = new HashMap<>(dimMemberMap);
                            cellDimMemberMap.putAll(colDims);
                            if (!DimensionRelationUtils.isInvalidMemberMap(modelCache, cellDimMemberMap,
                                    dimRelationMap, relationMemberMap, dimensionViews)) {
                                lockIndex.add(new Integer[]{i, j});
                            }
                        }
                    } else {
                        lockIndex.add(new Integer[]{i, j});
                    }
                }
            }
            // isUserStyle decides whether the grey background is applied to this area's locked
            // cells.
            lockSheetCellFix(fixSpreadLockContext, lockIndex,areaManager.isUserStyle());
        }
    }
    /**
     * Turns the area's row members at the given offset into dimension-to-member-number pairs,
     * dropping null members. It returns null when the area has none, which callers treat like an
     * empty map.
     */
    private Map<String,String> getRowpartitionDimMemsByRow(MultiAreaManager areaManager, int row){
        Map<String, CellDimMember> rowDims = areaManager.getRowpartitionDimMemsByRow(row);
        if (rowDims != null) {
            return rowDims.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, kv -> kv.getValue().getDimMemberNumber()));
        }
        return null;
    }

    /**
     * Works the same way as the row helper, for a column offset within the area.
     */
    private Map<String,String> getColpartitionDimMemsByCol(MultiAreaManager areaManager, int col){
        Map<String,CellDimMember> colDims = areaManager.getColpartitionDimMemsByCol(col);
        if (colDims != null ){
            return colDims.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey,kv-> kv.getValue().getDimMemberNumber()));
        }
        return null;
    }
    /**
     * 将待锁定的单元格作为锁定样式区域加入上下文
     */
    private void lockSheetCellFix(FixSpreadLockContext fixSpreadLockContext, List<Integer[]> lockIndex, boolean userStyle) {
        // With nothing to lock, no style area is added to the context.
        if(lockIndex == null || lockIndex.size() == 0 ){
            return;
        }
        AreasStyle areasStyle = new AreasStyle();
        CellStyleInfo styleInfo = new CellStyleInfo();
        // The grey background is skipped for user-styled areas, but the locked flag is set either
        // way.
        if (!userStyle) {
            styleInfo.setBkc("#E6E8EE");
        }
        styleInfo.setL(true);
        int rowIndex = 0;
        int colIndex = 1;
        List<CellArea> range = new ArrayList<>(lockIndex.size()*2);
        for(Integer[] indexes : lockIndex){
            // Entries that are null or not row-column pairs are ignored.
            if(indexes == null || indexes.length != 2) continue;
            // Each position becomes its own CellArea, built from the row, the column and two 1s.
            // Adjacent cells are not merged.
            CellArea cellArea = new CellArea(indexes[rowIndex], indexes[colIndex], 1, 1);
            range.add(cellArea);
        }
        areasStyle.setStyle(styleInfo);
        areasStyle.setRange(range);
        // The area is appended to the context's list, so each MultiAreaManager with locks adds its
        // own entry.
        fixSpreadLockContext.getAreasStyles().add(areasStyle);
        log.info("locked by DimRelationLockController lockIndex="+lockIndex);
    }


    /**
     * Locks and greys the listed cells directly on the sheet.
     */
    private void lockSheetCell(ISheet sheet, List<Integer[]> lockIndex) {
        if (sheet == null || lockIndex == null || lockIndex.size() == 0) {
            return;
        }
        for (Integer[] arr : lockIndex) {
            if (arr == null || arr.length != 2) continue;
            int row = arr[0];
            int col = arr[1];
            ECell eCell = sheet.getECell(row, col);
            // Positions that are not StyleCells are passed over here, though they stay in the list
            // handed to the context.
            if (!(eCell instanceof StyleCell)) {
                continue;
            }
            StyleCell styleCell = (StyleCell) eCell;
            styleCell.setLocked(true);
            styleCell.setBackColor("#E6E8EE");

        }
    }

    /**
     * Set once in the constructor and read by both lock paths for the ReportHelper lookups.
     */
    private IFormView view;
}
