/*
 * Locks spreadsheet cells whose full dimension-member combination appears in the
 * adjustment-decomposition data for the current page. When the remote approveAdjust service
 * returns true, no cell is locked. control handles the regular spread: it walks each sheet, merges
 * page, row-partition and column-partition members per cell, and locks matching cells directly
 * with a grey background. controlfix handles multi-area templates: it does the same merge per
 * area, adding that area's own page members, and queues one locked style entry per area on the
 * context. Both fetch the adjust map once per call and return early when it is empty.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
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

/**
 * 审批流中的调整分解
 */
public class AdjustDecomposeCellLockController implements ISpreadLockControl {

    private static final Log log = LogFactory.getLog(AdjustDecomposeCellLockController.class);

    /**
     * Passed to the approveAdjust service on each call and not used otherwise.
     */
    private IFormView view;

    public AdjustDecomposeCellLockController(IFormView view) {
        this.view = view;
    }

    @Override
    public void control(SpreadLockContext styleControlContext) {
        try {
            IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
            Long modelId = ebSpreadManager.getModelobj().getId();
            // The remote ApproveUtils approveAdjust call receives the model id, report process id
            // and view, and its reply is cast to boolean.
            boolean approveAdjust = (boolean) DispatchServiceHelper.invokeBizService("epm", "eb",
                    "ApproveUtils", "approveAdjust",
                    new Object[]{modelId, ebSpreadManager.getReportProcessId(), view});


            dinCheckDimsLockAdjust(styleControlContext, approveAdjust);
        } catch (Exception e) {
            // Any failure from the remote call or the locking pass is rethrown as KDBizException
            // carrying only the original message.
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    public void controlfix(FixSpreadLockContext fixSpreadLockContext) {
        try {
            IEbSpreadManager ebSpreadManager = fixSpreadLockContext.getEbSpreadManager();
            Long modelId = ebSpreadManager.getModelobj().getId();
            boolean approveAdjust = (boolean) DispatchServiceHelper.invokeBizService("epm", "eb",
                    "ApproveUtils", "approveAdjust",
                    new Object[]{modelId, ebSpreadManager.getReportProcessId(), view});
            fixCheckDimsLockAdjust(fixSpreadLockContext, approveAdjust);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 获取调整分解的锁定数据
     * Map<Integer, Set<Map<String, String>>> 每个维度成员的hash和维度成员 锁定单元格集合
     *
     * @param allDimMap     维度编码-维度成员编码
     */
    public Map<Integer, Set<Map<String, String>>> getAdjustMemberMap(IEbSpreadManager spreadManager, Map<String, String> allDimMap) {
        IModelCacheHelper modelCacheHelper = spreadManager.getModelCacheHelper();

        // The result is keyed by the hashCode of each locked member map, and each set holds the
        // maps themselves, so callers look up by hash and then confirm by equality.
        return AdjustServiceHelper.getAdjustMemberMap(modelCacheHelper, spreadManager.getBusModelid(), spreadManager.getDatasetid(), allDimMap);
    }

    private void dinCheckDimsLockAdjust(SpreadLockContext styleControlContext, boolean approveAdjust) {
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        if (ebSpreadManager == null)
            return;
        IEBook ebook = ebSpreadManager.getEbook();
        if (ebook == null)
            return;
        //1. 获取每个单元格的维度成员。
        Map<String, String> pageDimMemberMap = new HashMap<>(16);
        Map<String, PageViewDimMember> pageViewDimMemberMap = ebSpreadManager.getPageViewDims();
        if (pageViewDimMemberMap != null) {
            // Null page members become empty strings, since Collectors.toMap rejects null values.
            pageDimMemberMap = pageViewDimMemberMap.entrySet().stream().filter(Objects::nonNull)
                    .collect(Collectors.toMap(Map.Entry::getKey, kv -> kv.getValue() != null ? kv.getValue().getNumber() : ""));
        }

        //Map<Integer, Set<Map<String, String>>> 每个维度成员的hash和 锁定单元格集合
        Map<Integer, Set<Map<String, String>>> adjustMemberMap = new HashMap<>(16);
        // When approveAdjust is true the map stays empty, so the scan below adds no cell and each
        // sheet gets an empty lock list.
        if (!approveAdjust) {
            adjustMemberMap = getAdjustMemberMap(ebSpreadManager, pageDimMemberMap);
            // 空集合则在锁定前跳过迭代。
            if (adjustMemberMap.isEmpty()) {
                return;
            }
        }

        Iterator<ISheet> iterator = ebook.iterator();
        while (iterator.hasNext()) {
            List<Integer[]> lockIndex = new ArrayList<>(16);
            ISheet sheet = iterator.next();
            // The scan starts at the first dimension row and column (negative starts clamp to 0)
            // and stops before the real maximum row and column counts.
            int rowStart = Math.max(sheet.getDimRowStart(), 0);
            int rowEnd = sheet.getRealMaxRows();

            int colStart = Math.max(sheet.getDimColStart(), 0);
            int colEnd = sheet.getRealMaxCols();

            for (int i = rowStart; i < rowEnd; i++) {
                // A fresh copy of the page members is made per row, so row members never leak into
                // the next row.
                Map<String, String> dimMemberMap = new HashMap<>(pageDimMemberMap);

                // Row and column members are looked up by absolute sheet index, and rows or
                // columns without partition members are skipped.
                Map<String, CellDimMember> rowDims = ebSpreadManager.getRowpartitionDimMemsByRow(i);
                if (rowDims == null || rowDims.size() == 0)
                    continue;
                Map<String, String> rowDimMemberMap = rowDims.entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, kv -> kv.getValue().getDimMemberNumber()));
                dimMemberMap.putAll(rowDimMemberMap);

                for (int j = colStart; j < colEnd; j++) {
                    Map<String, CellDimMember> colDims = ebSpreadManager.getColpartitionDimMemsByCol(j);
                    if (colDims == null || colDims.size() == 0)
                        continue;
                    ECell eCell1 = sheet.getECell(i, j);
                    if (eCell1 instanceof StyleCell) {
                        StyleCell styleCell = (StyleCell) sheet.getECell(i, j);
                        // Cells that are already locked are left as they are and not added to the
                        // list.
                        if (styleCell.isLocked()) {
                            continue;
                        }
                        Map<String, String> colDimMemberMap = colDims.entrySet().stream()
                                .collect(Collectors.toMap(Map.Entry::getKey, kv -> kv.getValue().getDimMemberNumber()));
                        // Column members are merged into a per-cell copy of the row map, so a
                        // dimension from one column does not carry over to the next.
                        Map<String, String> cellDimMemberMap = new HashMap<>(dimMemberMap);
                        cellDimMemberMap.putAll(colDimMemberMap);
                        if (!approveAdjust) {
                            // The hash lookup narrows the search to one bucket, and contains then
                            // requires an exact map match. Example: page {Entity=E1}, row
                            // {Account=A1} and column {Period=P1} give {Entity=E1, Account=A1,
                            // Period=P1}. That cell is locked only if this exact map is in the set
                            // for its hashCode, so a map with an extra or differing member does
                            // not match.
                            Set<Map<String, String>> adjustMemberSet = adjustMemberMap.get(cellDimMemberMap.hashCode());
                            if (adjustMemberSet != null && adjustMemberSet.contains(cellDimMemberMap)) {
                                lockIndex.add(new Integer[]{i, j});
                            }
                        }

                    }
                }

            }
            // Locking is applied to each sheet right after its scan, and the same list is then
            // handed to the context.
            lockSheetCell(sheet, lockIndex);
            styleControlContext.setLockCells(lockIndex);

        }

    }

    private void fixCheckDimsLockAdjust(FixSpreadLockContext fixSpreadLockContext, boolean approveAdjust) {
        IEbSpreadManager ebSpreadManager = fixSpreadLockContext.getEbSpreadManager();
        if (ebSpreadManager == null)
            return;
        List<MultiAreaManager> multiAreaManager = ebSpreadManager.getMultiAreaManager();
        // With no area managers there is nothing to scan.
        if (multiAreaManager == null || multiAreaManager.size() == 0)
            return;
        Map<String, PageViewDimMember> pageViewDimMemberMap = ebSpreadManager.getPageViewDims();
        Map<String, String> pageDimMemberMap = new HashMap<>(16);
        if (pageViewDimMemberMap != null) {
            pageDimMemberMap = pageViewDimMemberMap.entrySet().stream().filter(Objects::nonNull)
                    .collect(Collectors.toMap(Map.Entry::getKey, kv -> kv.getValue() != null ? kv.getValue().getNumber() : ""));
        }

        Map<Integer, Set<Map<String, String>>> adjustMemberMap = new HashMap<>(16);
        if (!approveAdjust) {
            adjustMemberMap = getAdjustMemberMap(ebSpreadManager, pageDimMemberMap);
            // 空集合则在锁定前跳过迭代。
            if (adjustMemberMap.isEmpty()) {
                return;
            }
        }

        for (MultiAreaManager areaManager : multiAreaManager) {
            if (areaManager == null) {
                continue;
            }

            // Area page members replace page dimensions that have the same code and add new ones,
            // for this area only.
            Map<String, PageViewDimMember> hideMemberMap = areaManager.getAreaPageViewDims();
            Map<String, String> areaPageDimMemberMap = new HashMap<>(pageDimMemberMap);
            if (hideMemberMap != null) {

                for (Map.Entry<String, PageViewDimMember> entry : hideMemberMap.entrySet()) {
                    PageViewDimMember pageViewDimMember = entry.getValue();
                    // Area page members are written into a per-area copy of the page members, so
                    // they do not carry over to later areas.
                    areaPageDimMemberMap.put(entry.getKey(), pageViewDimMember != null ? pageViewDimMember.getNumber() : "");
                }
            }
            List<Integer[]> lockIndex = new ArrayList<>(16);
            RangeModel areaRange = areaManager.getAreaRange();
            // Areas missing a range or a value-area start are skipped without locking.
            if (areaRange == null) {
                continue;
            }
            MultiAreaManager.ValueArea areaStart = areaManager.getValueAreaStart();
            if (areaStart == null) {
                continue;
            }

            // The value-area start gives the first data row and column, and the area range ends
            // are inclusive, as the <= loops show.
            int colStart = areaStart.getCol_start();
            int colEnd = areaRange.getXEnd();

            int rowStart = areaStart.getRow_start();
            int rowEnd = areaRange.getYEnd();

            for (int i = rowStart; i <= rowEnd; i++) {
                // Partition lookups use offsets from the value-area start, while the lock list
                // keeps absolute indexes. For example, with rowStart 5 and i 7, area row 2 is read
                // but row 7 is recorded.
                Map<String, String> rowDims = this.getRowpartitionDimMemsByRow(areaManager, i - rowStart);
                if (rowDims == null || rowDims.size() == 0)
                    continue;
                Map<String, String> dimMemberMap = new HashMap<>(areaPageDimMemberMap);
                dimMemberMap.putAll(rowDims);

                for (int j = colStart; j <= colEnd; j++) {
                    Map<String, String> colDims = this.getColpartitionDimMemsByCol(areaManager, j - colStart);

                    if (colDims == null || colDims.size() == 0){
                        continue;
                    }

                    Map<String, String> cellDimMemberMap = new HashMap<>(dimMemberMap);
                    cellDimMemberMap.putAll(colDims);
                    if (!approveAdjust) {

                        // This uses the same hash-then-equality match as the regular path, but
                        // cells here are not checked for an existing lock.
                        Set<Map<String, String>> adjustMemberSet = adjustMemberMap.get(cellDimMemberMap.hashCode());
                        if (adjustMemberSet != null && adjustMemberSet.contains(cellDimMemberMap)) {
                            lockIndex.add(new Integer[]{i, j});
                        }
                    }

                }

            }
            // One style entry is added per area, and the area's own userStyle flag decides whether
            // the grey background is applied.
            lockSheetCellFix(fixSpreadLockContext, lockIndex, areaManager.isUserStyle());
        }
    }

    /**
     * Converts the area's row members into a map from dimension code to member number, dropping
     * null members. A null result is treated like an empty one by the caller.
     */
    private Map<String, String> getRowpartitionDimMemsByRow(MultiAreaManager areaManager, int row) {
        Map<String, CellDimMember> rowDims = areaManager.getRowpartitionDimMemsByRow(row);
        if (rowDims != null)
            return rowDims.entrySet().stream().filter(e -> e.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, kv -> kv.getValue().getDimMemberNumber()));
        else
            return null;
    }

    /**
     * Column counterpart of the row helper, with the same null handling.
     */
    private Map<String, String> getColpartitionDimMemsByCol(MultiAreaManager areaManager, int col) {

        Map<String, CellDimMember> colDims = areaManager.getColpartitionDimMemsByCol(col);
        if (colDims != null)
            return colDims.entrySet().stream().filter(e -> e.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, kv -> kv.getValue().getDimMemberNumber()));
        else
            return null;
    }

    /**
     * Locks and greys each listed {row, column} cell directly on the sheet. Entries whose cell is
     * not a StyleCell are skipped silently.
     */
    public void lockSheetCell(ISheet sheet, List<Integer[]> lockIndex) {
        for (Integer[] arr : lockIndex) {
            int row = arr[0];
            int col = arr[1];

            ECell eCell = sheet.getECell(row, col);
            if (eCell instanceof StyleCell) {
                StyleCell styleCell = (StyleCell) eCell;
                styleCell.setLocked(true);

                styleCell.setBackColor("#E6E8EE");

            }
        }

        // Logs only when at least one cell was listed.
        if (lockIndex.size() > 0) {
            log.info("locked by AdjustDecomposeCellLockController lockIndex=" + lockIndex);
        }
    }

    private void lockSheetCellFix(FixSpreadLockContext fixSpreadLockContext, List<Integer[]> lockIndex, boolean userStyle) {


        // No style entry is added when nothing matched.
        if (lockIndex == null || lockIndex.size() == 0) {
            return;
        }

        AreasStyle areasStyle = new AreasStyle();
        CellStyleInfo styleInfo = new CellStyleInfo();
        // Areas with a user style keep their own background, and only the lock flag is set.
        if (!userStyle) {
            styleInfo.setBkc("#E6E8EE");
        }

        styleInfo.setL(true);

        // These are the positions of the row and the column inside each {row, column} pair.
        int rowIndex = 0;
        int colIndex = 1;

        List<CellArea> range = new ArrayList<>(lockIndex.size() * 2);
        for (Integer[] indexes : lockIndex) {
            // Each locked cell becomes its own 1 by 1 area at its absolute row and column.
            CellArea cellArea = new CellArea(indexes[rowIndex], indexes[colIndex], 1, 1);
            range.add(cellArea);
        }

        areasStyle.setStyle(styleInfo);

        areasStyle.setRange(range);
        // The style is appended to the context's style list rather than applied to cells here.
        fixSpreadLockContext.getAreasStyles().add(areasStyle);

        if (lockIndex.size() > 0) {
            log.info("locked by AdjustDecomposeCellLockController lockIndex=" + lockIndex);
        }
    }
}
