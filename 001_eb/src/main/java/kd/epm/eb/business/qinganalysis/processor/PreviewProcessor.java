/*
 * Renders a preview of a data set into a spread control. process rebuilds an empty workbook sized
 * to the batch, then writes a tip row (row 0) and a header row (row 1). It writes the data cells
 * one row lower and styles the field and value columns before auto-fitting every column.
 * buildTextFieldCell produces one page of text-field cells from the Cartesian product of each
 * dimension's members; it also fills caller-supplied collections with the row keys and the member
 * numbers seen per dimension. getQingAnalysisDS loads the data set entity on first use and keeps
 * it.
 */
package kd.epm.eb.business.qinganalysis.processor;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.qinganalysis.QingAnalysisDSService;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDS;
import kd.epm.eb.business.qinganalysis.model.DataCell;
import kd.epm.eb.business.qinganalysis.model.DimensionDto;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;
import kd.epm.eb.business.qinganalysis.model.ValueFieldConfigDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.ebSpread.util.GZIPUtils;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.HorizontalAlignEnum;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 预览处理器，处理spread显示
 */
public class PreviewProcessor implements IQingAnalysisDSProcessor {

    private final SpreadContainer spreadContainer;

    private final IModelCacheHelper modelCache;

    private final DsDataModel dataModel;

    private final Long qingDsId;

    private QingAnalysisDS qingAnalysisDS;

    /**
     * Border colour and style applied by both setCellStyle and setHeadTipsStyle.
     */
    private final static String BORDER_COLOR = "#4c4c4c";

    private final static String BORDER_STYLE = "thin";

    /**
     * Passed to setBkc for the header and tip rows; the tip text colour comes from TIPS_FONT_COLOR
     * through setFrc.
     */
    private final static String HEAD_FONT_COLOR = "#DEE6FC";

    private final static String TIPS_FONT_COLOR = "#FF5F1F";

    private final static String FIELD_FONT_COLOR = "#E6E8EE";

    private final static String VALUE_FONT_COLOR = "#FFF8E1";

    /**
     * Separator that joins dimension number, member number and display name into one string in
     * buildTextFieldCell, which later splits it back into three parts.
     */
    private static final String SPE_CHAR = "!";

    public PreviewProcessor(Long qingDsId, SpreadContainer spreadContainer, IModelCacheHelper modelCache, DsDataModel dataModel) {
        this.spreadContainer = spreadContainer;
        this.dataModel = dataModel;
        this.modelCache = modelCache;
        this.qingDsId = qingDsId;
    }

    @Override
    public void process(List<DataCell> dataCellList, int batchRow) {

        // Field columns come first, followed by value columns; both counts decide where value
        // styling starts.
        int fieldColSize = dataModel.getTextFields().size();

        int valueColSize = dataModel.getValueFieldConf().size();

        // Two extra rows hold the tip line and the header line above the data, e.g. batchRow 1000
        // gives 1002 rows.
        int totalRow = batchRow + 2;

        int totalCol = fieldColSize + valueColSize;

        // 初始化默认样式
        setDefaultStyle(totalRow, totalCol);

        // 写入表头
        writeHead();

        // 设置数据区域
        List<Map<String, Object>> cellList = transToCell(dataCellList);
        // Data rows land from row 2 onward, because transToCell adds one to rows that
        // buildTextFieldCell numbers from 1.
        spreadContainer.updateCellValue(cellList);

        int startRow = 2;

        // 设置字段格式
        setCellStyle(startRow, batchRow, 0, fieldColSize, false, false);

        // 设置值格式
        setCellStyle(startRow, batchRow, fieldColSize, valueColSize, false, true);

        List<Integer> colList = new ArrayList<>(totalCol);

        for (int i = 0; i < totalCol; i++) {
            colList.add(i);
        }

        spreadContainer.setColsAutoFit(colList);
    }

    /**
     * 需要更新的表格数据转为云表格式
     *
     * @param dataCellList 数据
     * @return 表格数据
     */
    private List<Map<String, Object>> transToCell(List<DataCell> dataCellList) {
        // Each DataCell row is moved down by one so that page row 1 becomes spread row 2, below
        // the tip and header rows. The parallel stream keeps encounter order when collecting.
        return dataCellList.parallelStream()
                .map(dataCell -> buildCell(dataCell.getRow() + 1, dataCell.getCol(), dataCell.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * 写入表头
     */
    private void writeHead() {

        // 第一行是提示信息
        int headRow = 0;

        int headCol = 0;

        List<Map<String, Object>> headCellList = new ArrayList<>(16);

        // 表头提示信息
        headCellList.add(buildCell(headRow, headCol, ResManager.loadKDString("预览最多展示1000行数据", "PreviewProcessor_1", "epm-eb-business", new Object[0])));

        headRow++;

        // 字段表头
        for (DimensionDto dimDto : dataModel.getTextFields()) {
            Dimension dimension = modelCache.getDimension(dimDto.getDimNumber());
            // headCol keeps increasing across both loops, so after them it equals the total column
            // count. That count is passed to the tip span and the header style.
            headCellList.add(buildCell(headRow, headCol++, dimension.getName()));
        }

        // 数值表头
        for (ValueFieldConfigDto configDto : dataModel.getValueFieldConf()) {
            headCellList.add(buildCell(headRow, headCol++, configDto.getName()));
        }

        spreadContainer.updateCellValue(headCellList);

        // 表头提示信息样式
        setHeadTipsStyle(headCol);

        // 设置表头字段和度量样式
        setCellStyle(1, 1, 0, headCol, true, false);
    }

    /**
     * 构造数据格式
     *
     * @param row   行
     * @param col   列
     * @param value 数值
     * @return 数据
     */
    private Map<String, Object> buildCell(int row, int col, Object value) {
        // Builds the map in the shape updateCellValue takes: row, column and value under the
        // SpreadProperties keys. String.valueOf turns a null value into the text "null".
        Map<String, Object> valMap = new HashMap<>(3);

        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), row);
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), col);
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), String.valueOf(value));
        return valMap;
    }

    /**
     * 默认样式
     *
     * @param totalRow 总行数
     * @param totalCol 总列数
     */
    private void setDefaultStyle(int totalRow, int totalCol) {
        // Builds a fresh single-sheet book that replaces whatever the spread showed before. It
        // must run before any cell values or styles are sent, or rebuildSpread would discard them.
        IEBook ieBook = new EBook(new String[]{"Sheet1"});
        ISheet sheet = ieBook.getSheet(0);

        sheet.setStyleCell(true);

        // Requests the bottom-right cell of the preview, e.g. (1001, totalCol-1); the returned
        // cell is not kept.
        sheet.getECell(totalRow - 1, totalCol - 1);

        Map<String, Object> defaultStyle = Maps.newHashMapWithExpectedSize(2);
        defaultStyle.put("borderColor", "#D3D3D3");
        defaultStyle.put("font", "13px Microsoft YaHei");
        sheet.setDefaultDataNodeStyle(defaultStyle);
        byte[] bb;
        try {
            // The sheet JSON is GZIP-compressed and Base64-encoded, and the result is given to
            // rebuildSpread behind a "base64" prefix. An IOException is rethrown as KDBizException
            // with the same message.
            String spreadJson = ieBook.toJsonWithRealRowCol();
            bb = Base64.getEncoder().encode(GZIPUtils.compress(spreadJson));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        spreadContainer.rebuildSpread("base64" + new String(bb));
        // 设置工具栏收起按钮不可见
        spreadContainer.setToolbarExpandBtnVisible(false);
    }

    /**
     * 设置单元格格式
     *
     * @param startRow 开始行
     * @param rowSize  影响行数
     * @param startCol 开始列
     * @param colSize  影响列
     * @param isHead   是否是表头
     * @param isValue  是否是数值
     */
    private void setCellStyle(int startRow, int rowSize, int startCol, int colSize, boolean isHead, boolean isValue) {
        // CellArea takes start row, start column, row count and column count. For example, process
        // styles rows 2 to batchRow+1 with startRow 2 and rowSize batchRow.
        CellArea cellArea = new CellArea(startRow, startCol, rowSize, colSize);

        CellStyleInfo cellStyleInfo = new CellStyleInfo();

        cellStyleInfo.setBlc(Collections.singletonList(BORDER_COLOR));
        cellStyleInfo.setBls(Collections.singletonList(BORDER_STYLE));

        cellStyleInfo.setL(true);

        // Header cells take only the head colour. Otherwise value columns get the value colour and
        // right alignment, and field columns get the field colour.
        if (isHead) {
            cellStyleInfo.setBkc(HEAD_FONT_COLOR);
        } else {
            if (isValue) {
                cellStyleInfo.setBkc(VALUE_FONT_COLOR);
                cellStyleInfo.setHa(HorizontalAlignEnum.RIGHT);
            } else {
                cellStyleInfo.setBkc(FIELD_FONT_COLOR);
            }
        }

        AreasStyle areasStyle = new AreasStyle();
        areasStyle.setRange(Collections.singletonList(cellArea));
        areasStyle.setStyle(cellStyleInfo);

        spreadContainer.setCellStyle(Collections.singletonList(areasStyle));
    }

    /**
     * 设置第一行文字的格式
     *
     * @param colSize 列数
     */
    private void setHeadTipsStyle(int colSize) {
        // Covers row 0 from column 0 across colSize columns; the same area is styled first and
        // then merged, so the tip reads as one cell over the table width.
        CellArea cellArea = new CellArea(0, 0, 1, colSize);

        CellStyleInfo cellStyleInfo = new CellStyleInfo();

        cellStyleInfo.setBlc(Collections.singletonList(BORDER_COLOR));
        cellStyleInfo.setBls(Collections.singletonList(BORDER_STYLE));

        cellStyleInfo.setL(true);

        cellStyleInfo.setBkc(HEAD_FONT_COLOR);

        cellStyleInfo.setFrc(TIPS_FONT_COLOR);

        AreasStyle areasStyle = new AreasStyle();
        areasStyle.setRange(Collections.singletonList(cellArea));
        areasStyle.setStyle(cellStyleInfo);

        spreadContainer.setCellStyle(Collections.singletonList(areasStyle));
        // 合并单元格
        spreadContainer.setSpan(Collections.singletonList(cellArea));
    }

    @Override
    public Pair<Integer, List<DataCell>> buildTextFieldCell(Map<String, List<Member>> memberMap,
                                                            List<String> pageMemRowKeyList,
                                                            Map<String, Set<String>> pageMemNumberMap,
                                                            int startRow, int limit) {

        // Product of the member counts per dimension, e.g. 2 and 3 members give 6; it is used only
        // as the initial capacity of cellList.
        AtomicInteger cartesianSize = new AtomicInteger(1);

        List<List<String>> nameList = new ArrayList<>(memberMap.size());

        memberMap.forEach((dimNumber, memberList) -> {
            // Encodes each member as dimension!number!name, falling back to the number when the
            // name is blank. Column order follows the iteration order of memberMap.
            List<String> list = memberList.stream()
                    .map(m -> dimNumber + SPE_CHAR + m.getNumber() + SPE_CHAR + (StringUtils.isNotBlank(m.getName()) ? m.getName() : m.getNumber()))
                    .collect(Collectors.toList());
            nameList.add(list);

            cartesianSize.set(cartesianSize.get() * list.size());
        });

        // 对展示的值进行笛卡尔积
        List<List<String>> nameCartesianList = Lists.cartesianProduct(nameList);

        // Pages through the combinations: with 6 combinations, startRow 4 and limit 5, endRow is
        // clamped from 9 to 6, so rows 4 and 5 are built. startRow must not exceed the combination
        // count, or subList throws.
        int endRow = startRow + limit;

        if (endRow > nameCartesianList.size()) {
            endRow = nameCartesianList.size();
        }

        List<List<String>> subList = nameCartesianList.subList(startRow, endRow);

        List<DataCell> cellList = new ArrayList<>(cartesianSize.get());

        AtomicInteger colCount = new AtomicInteger(0);

        // Rows are numbered from 1 within each call, so they are relative to the page, not to
        // startRow.
        AtomicInteger nameRow = new AtomicInteger(1);

        subList.forEach(list -> {

            AtomicInteger dataCol = new AtomicInteger(0);

            StringBuilder rowKey = new StringBuilder();

            list.forEach(col -> {
                String[] arr = col.split(SPE_CHAR);
                String dimNumber = arr[0];
                String memNumber = arr[1];
                String memName = arr[2];

                cellList.add(new DataCell(nameRow.get(), dataCol.getAndIncrement(), memName));

                // Collects, per dimension, the distinct member numbers that occur on this page, in
                // first-seen order, into the caller's map.
                Set<String> memList = pageMemNumberMap.computeIfAbsent(dimNumber, k -> new LinkedHashSet<>(16));
                memList.add(memNumber);

                // Row key is each member number followed by '!', e.g. "M1!N2!". One key is
                // appended to pageMemRowKeyList per row, in row order.
                rowKey.append(memNumber).append('!');
            });
            nameRow.incrementAndGet();

            // The column count is taken from the first row only; every combination has one entry
            // per dimension. An empty page returns 0.
            if (colCount.get() == 0) {
                colCount.set(dataCol.get());
            }

            pageMemRowKeyList.add(rowKey.toString());
        });

        return Pair.of(colCount.get(), cellList);
    }

    @Override
    public Long getQingDsId() {
        return this.qingDsId;
    }

    @Override
    public QingAnalysisDS getQingAnalysisDS() {
        // Cached after the first successful load; if load returns null, later calls load again.
        if (qingAnalysisDS == null) {
            qingAnalysisDS = QingAnalysisDSService.getInstance().load(this.qingDsId);
        }
        return qingAnalysisDS;
    }
}
