/*
 * Turns a budget template sheet into an importable Excel template and builds a second workbook of
 * lookup lists. handleExportTemplateWorkbook drives the flow in a fixed order. It first adds
 * drop-down validations to enum metric cells at their original positions. It then pushes all
 * content down by the header row count and right by one column, carrying merged regions, frozen
 * panes, pictures and validations along, and writes the header block into the freed rows. For
 * fixed templates it also writes float-area position markers into the new column 0 and lists the
 * allowed float members per dimension. The second workbook and the column counters persist on the
 * instance, so several sheets exported with one helper add their lists side by side.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.enums.DataTypeEnum;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.report.excel.POIDynamicReportProcess;
import kd.epm.eb.formplugin.report.excel.POIFixReportProcess;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.helper.POIHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Shape;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.PaneInformation;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Instances carry state between calls (the companion workbook, column counters and the enum column
 * map), so the order and number of calls on one instance shape the companion workbook.
 */
public class ExportTemplateHelper {

    private static final Log log = LogFactory.getLog(ExportTemplateHelper.class);

    /**
     * The container is handed to POIHelper.shiftRows whenever rows are moved down; the no-argument
     * constructor leaves it null.
     */
    public ExportTemplateHelper(POISpreadContainer poiSpreadContainer) {
        this.poiSpreadContainer = poiSpreadContainer;
    }

    public ExportTemplateHelper() {

    }

    private POISpreadContainer poiSpreadContainer = null;
    /**
     * Companion workbook holding the float member list sheet, the import notes sheet and the
     * hidden enum source sheet; it is created lazily unless one is set from outside.
     */
    private Workbook otherSheetWorkBook = null;

    /**
     * Creates an XSSF workbook on first use and returns the same one after that, so every
     * companion sheet of this helper lands in one workbook.
     */
    public Workbook getOtherSheetWorkBook() {
        if (otherSheetWorkBook == null) {
            otherSheetWorkBook = new XSSFWorkbook();
        }
        return otherSheetWorkBook;
    }

    /**
     * Replacing the workbook after sheets were added means later lookups by sheet name search only
     * the new workbook.
     */
    public void setOtherSheetWorkBook(Workbook otherSheetWorkBook) {
        this.otherSheetWorkBook = otherSheetWorkBook;
    }

    /**
     * Returns null when the companion workbook has no sheet of that name; callers use this to
     * create each companion sheet only once.
     */
    private Sheet getOtherWorkBookSheet(String sheetName) {
        Workbook otherWorkbook = getOtherSheetWorkBook();
        return otherWorkbook.getSheet(sheetName);
    }
    
    /**
     * Localized sheet names and the notes text are resolved once when the class is initialized and
     * then shared by every instance. This is the visible float member list sheet;
     * setFloatImportDescSheet adds its notes sheet only once this sheet exists.
     */
    public static final String dataValidSourceSheetName = getDataValidSourceSheetName();
    private static String getDataValidSourceSheetName() {
        return new MultiLangEnumBridge("浮动成员范围",
                "ExportTemplateHelper_002","epm-eb-formplugin").getDescription();
    }

    public static final String floatTemplateImportDescSheetName = getFloatTemplateImportDescSheetName();
    private static String getFloatTemplateImportDescSheetName() {
        return new MultiLangEnumBridge("浮动模板导入注意事项",
                "ExportTemplateHelper_003","epm-eb-formplugin").getDescription();
    }
    
    /**
     * Name of the hidden sheet holding enum item lists that the list validations in the exported
     * sheet point to.
     */
    public static final String hiddenDataValidDataSourceSheetName = getHiddenDataValidDataSourceSheetName();
    private static String getHiddenDataValidDataSourceSheetName() {
        return new MultiLangEnumBridge("数据有效性数据源",
                "ExportTemplateHelper_005","epm-eb-formplugin").getDescription();
    }
    
    /**
     * Multi-line text written into the single merged cell of the notes sheet; the line breaks show
     * because that cell wraps text.
     */
    public static final String floatTemplateImportDesc = getFloatTemplateImportDesc();
    private static String getFloatTemplateImportDesc() {
        return new MultiLangEnumBridge("1、插入行时，请不要在浮动区域的第一行之上去插行\n" +
                "2、插入行时，请在浮动区域的中间位置插行\n" +
                "3、粘贴维度成员时，请先插入足够的行，然后再粘贴\n" +
                "4、浮动区域插行时，整行插入，不允许区域插行\n" +
                "5、浮动区域行与行之间不要存在空行\n" +
                "6、当预算模板存在左右两个以上数据区域时，不允许导入\n" +
                "7、不允许插列导入", "ExportTemplateHelper_004", "epm-eb-formplugin").getDescription();
    }

    /**
     * Matches the one-column shift done in setExcelHeadCells, which frees column 0 for markers;
     * templatePageStartRow matches the first page dimension row, directly under the header row.
     */
    public final static int templateColOffset = 1; //开始列距离0列的偏移值 多出第0列
    public final static int templatePageStartRow = 1; // 开始行位置
    /**
     * Counts the rows reserved above the template: one header row plus one per page dimension,
     * less Entity, Version and DataType when the nopagemumber model parameter is on. Example: five
     * page dimensions including those three, with the parameter on, give 1 + 5 - 3 = 3 rows.
     * setExcelHeadCells skips the same dimensions, so the rows it writes fit the rows reserved
     * here.
     */
    public int getTemplateRowOffset(ITemplateModel templateModel, boolean isOpenReport) {
        int moveCount = 0;
        //Kingdee1  应用编号  应用名称  数据单位  数据单位名称
        moveCount++;

        //公共信息
        //获取过滤公共维度信息配置  nopagemumber
        Boolean nopagemumber = CommonUtils.getParamSetting(templateModel.getTemplateBaseInfo().getModelID(),
                Arrays.asList(
                        new Long[] { 20L, 23L }),
                "nopagemumber", () -> Boolean.FALSE);
        //处理页面维度信息
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        // Only counted while the parameter is on; with it off every page dimension keeps its row.
        int notNeedExportPageNumberCount = 0;


        for (IPageDimensionEntry entry : pagemembentry) {
            if (nopagemumber) {
                String number = entry.getDimension().getNumber();
                if (StringUtils.equalsAny(number,
                        SysDimensionEnum.Entity.getNumber(),
                        SysDimensionEnum.Version.getNumber(),
                        SysDimensionEnum.DataType.getNumber())) {
                    notNeedExportPageNumberCount++;
                }
            }
        }
        if (CollectionUtils.isNotEmpty(pagemembentry)) {
            moveCount = moveCount + pagemembentry.size();
        }
        return moveCount - notNeedExportPageNumberCount;
    }

    /**
     * 设置第一行：prompt
     */
    private int setExcelHeadCells(Sheet sheetAt, ITemplateModel templateModel,
            Map<String, String> defaultDimMemberMap,
            IModelCacheHelper modelCacheHelper, boolean isOpenReport) {
        // The returned shift lets later steps map template rows to sheet rows. Rows are shifted
        // first and columns second. Both moves carry merged regions, frozen panes, pictures and
        // validations along, so the enum validations added earlier land on their shifted cells.
        int moveCount = getTemplateRowOffset(templateModel, isOpenReport);
        //默认信息处理 0  1  2  3  4
        moveDownRow(sheetAt, 0, sheetAt.getLastRowNum(), moveCount);
        // After this shift column 0 is empty. The header row and the page dimension rows are then
        // written at fixed columns 0 to 4 inside the freed top rows.
        moveRightCol(sheetAt, 0, POIHelper.getLastFilledColumn(sheetAt), 1);

        Row row = getOrCreateRow(sheetAt, 0);
        Workbook workbook = sheetAt.getWorkbook();
        // One bold, light-blue, bordered style for the marker cell in the first column of the
        // header row.
        CellStyle cellStyle = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setBold(true); //粗体
        cellStyle.setFillForegroundColor(IndexedColors.LIGHT_BLUE.index); //背景色 淡蓝
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND); // 填充
        cellStyle.setFont(font);
        // 单元边框细线
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
        
        Cell kingDeeCell = getOrCreateCell(row,0);
        // Same model parameter as in getTemplateRowOffset. It also picks the marker text in the
        // first cell, so the two header layouts can be told apart.
        Boolean nopagemumber = CommonUtils.getParamSetting(templateModel.getTemplateBaseInfo().getModelID(),
                Arrays.asList(
                        new Long[] { 20L, 23L }),
                "nopagemumber", () -> false);
        //如果是第一列是否有为0 加示例区分
        if( nopagemumber ) {
            kingDeeCell.setCellValue("Kingdee_1");
        }else {
            kingDeeCell.setCellValue("Kingdee");
        }

        kingDeeCell.setCellStyle(cellStyle);
        // Grey-font style for the header values; created once here and shared by all value cells
        // of this sheet.
        CellStyle pageDimMemberCellStyle = createPageDimMemberCellStyle(sheetAt);

        // 模板信息
        Cell templateNumberCell = getOrCreateCell(row,1); 
        templateNumberCell.setCellValue(templateModel.getTemplateBaseInfo().getNumber());
        templateNumberCell.setCellStyle(pageDimMemberCellStyle);
        
        Cell templateNameCell = getOrCreateCell(row,2);
        templateNameCell.setCellValue(templateModel.getTemplateBaseInfo().getName());
        templateNameCell.setCellStyle(pageDimMemberCellStyle);

        Cell dataunitCell = getOrCreateCell(row,3);
        dataunitCell.setCellValue(templateModel.getTemplateBaseInfo().getDataunit());
        dataunitCell.setCellStyle(pageDimMemberCellStyle);

        Cell dataunitNameCell = getOrCreateCell(row,4);
        // The data unit is stored as text and parsed as an integer to look up its display name, so
        // a non-numeric value makes parseInt throw.
        dataunitNameCell.setCellValue(ReportHelper.getDataUnitName(Integer.parseInt(templateModel.getTemplateBaseInfo().getDataunit())));
        dataunitNameCell.setCellStyle(pageDimMemberCellStyle);

        CellStyle pageDimCellStyle = createPageDimCellStyle(sheetAt);
        // 公共维度处理
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        // With no page dimensions only the header row is written, and moveCount is 1.
        if (CollectionUtils.isEmpty(pagemembentry)) {
            return moveCount;
        }

        // Page dimension rows start right under the header row, at the row given by
        // templatePageStartRow.
        int index = 1;
        //公共信息  维度 次序 排页面维度的顺序 编码
        Map<String, String> map = ReportExportHelper.getInstance().sortPageDimMap(defaultDimMemberMap, pagemembentry);
        Set<Map.Entry<String, String>> entrySet = map.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            String dimensionNumber = entry.getKey();
            // Skipped dimensions write no row, which matches the rows left out in
            // getTemplateRowOffset.
            if (nopagemumber && StringUtils.equalsAny(dimensionNumber,
                    SysDimensionEnum.Entity.getNumber(),
                    SysDimensionEnum.Version.getNumber(),
                    SysDimensionEnum.DataType.getNumber())) {
                continue;
            }

            String defaultMemberNum = entry.getValue();
            //根据编码取成员信息
            Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
            String dimName = dimension.getName();
            Member member = modelCacheHelper.getMember(dimensionNumber, defaultMemberNum);

            // A default member missing from the model cache writes no row, so its reserved row
            // stays blank and the header block can end in empty rows.
            if (member == null) {
                continue;
            }
            
            //公共维度 样式处理 显示处理
            Row pageDimRow = getOrCreateRow(sheetAt, index++);
            Cell dimNameCell = getOrCreateCell(pageDimRow, 1);
            Cell dimMemberNumberCell = getOrCreateCell(pageDimRow,2);
            Cell dimMemberNameCell = getOrCreateCell(pageDimRow, 3);
            dimNameCell.setCellValue(dimName);
            dimNameCell.setCellStyle(pageDimCellStyle);
            dimMemberNumberCell.setCellValue(member.getNumber());
            dimMemberNameCell.setCellValue(member.getName());
            dimMemberNumberCell.setCellStyle(pageDimMemberCellStyle);
            dimMemberNameCell.setCellStyle(pageDimMemberCellStyle);
        }
        
        return moveCount;
    }

    /**
     * 一般模板导出
     */
    public void handleExportTemplateWorkbook(Sheet sheetAt, ITemplateModel templateModel,
            IEbSpreadManager noRefreshDataSpreadManager,
            AbstractReportPlugin abstractReportPlugin,  
            IModelCacheHelper modelCacheHelper,
            ReportExportDataRequest request) {
        /**
         * 处理枚举类型指标
         */
        Map<String, String[]> enumMetricDataValid = setEnumMetricDataValid(abstractReportPlugin, sheetAt);
        
        // Enum validations were added just before this, at the cells' unshifted coordinates. The
        // row and column moves inside setExcelHeadCells then carry them to their final cells, so
        // this order must be kept.
        int rowOffset = setExcelHeadCells(sheetAt, templateModel, request.getDefaultDimMemberMap(),
                modelCacheHelper, request.isOpenReport());

        // Float markers and member lists are made only for fixed templates. The member list sheet
        // must exist before setFloatImportDescSheet runs, because that method adds the notes sheet
        // only when the member list sheet is present.
        if (templateModel instanceof FixTemplateModel) {
            setFloatTemplateAreaFlag(abstractReportPlugin, noRefreshDataSpreadManager, sheetAt,
                    rowOffset);
            setFloatAreaDataValidItems(abstractReportPlugin,enumMetricDataValid);
            setFloatImportDescSheet();
        }
        // Groups and collapses the header rows and the marker column, so the sheet opens showing
        // the template with its extra rows and column folded away.
        sheetAt.groupRow(0, rowOffset - 1);
        sheetAt.setRowGroupCollapsed(0, true);
        sheetAt.groupColumn(0, 0);
        sheetAt.setColumnGroupCollapsed(0, true);
    }

    /**
     * Maps the hash of an enum item list to its column in the hidden source sheet. It lives on the
     * instance, so later sheets reuse columns that were already written.
     */
    private Map<Integer, Integer> dataSourceColIndexMap = new HashMap<>(16);
    /**
     * Column of the hidden sheet chosen for the current enum cell; it stays -1 until the first
     * list is placed.
     */
    private Integer colIndex = -1;
    /**
     * Adds a list validation to each enum metric cell of the sheet and returns a map from metric
     * name to enum texts. For each cell in the container's enumRowColMap, it triggers an F7 lookup
     * with an empty value, which fills the container with that cell's enum items and sets the
     * process's current metric member. Element 2 of each item list is the text. Cells without
     * items get no validation. For any plugin other than a fixed or dynamic report process, for a
     * missing container or when there are no enum cells, the map is empty.
     */
    private Map<String,String[]> setEnumMetricDataValid(AbstractReportPlugin abstractReportPlugin,Sheet sheet) {
        POISpreadContainer spreadContainer = null;
        POIFixReportProcess poiFixReportProcess = null;
        POIDynamicReportProcess poiDynamicReportProcess = null;
        
        if(abstractReportPlugin instanceof POIFixReportProcess) {
            poiFixReportProcess = (POIFixReportProcess) abstractReportPlugin;
            spreadContainer = (POISpreadContainer) poiFixReportProcess.getspreadContainer();
        } else if (abstractReportPlugin instanceof POIDynamicReportProcess) {
            poiDynamicReportProcess = (POIDynamicReportProcess) abstractReportPlugin;
            spreadContainer = (POISpreadContainer) poiDynamicReportProcess.getspreadContainer();
        }
        
        Map<String, String[]> metricValueMap = new HashMap<>(16);
        if(spreadContainer == null) {
            return metricValueMap;
        }
        // Keys are columns and values the rows in that column, in the sheet's coordinates before
        // the header shift.
        Map<Integer, Set<Integer>> enumRowColMap = spreadContainer.getEnumRowColMap();
        if (enumRowColMap == null || enumRowColMap.size() == 0) {
            return metricValueMap;
        }
        
        Member currentMetricMember = null;
        for(Map.Entry<Integer, Set<Integer>> entry: enumRowColMap.entrySet()) {
            Integer col = entry.getKey();
            Set<Integer> rows = entry.getValue();
            if(CollectionUtils.isEmpty(rows)) continue;
            
            for (Integer row : rows) {
                // The lookup is what fills the enum items and metric member read just below for
                // this row and column.
                LookUpDataArgs lookUpDataArgs = new LookUpDataArgs();
                lookUpDataArgs.setC(col);
                lookUpDataArgs.setR(row);
                lookUpDataArgs.setValue("");
                if(poiFixReportProcess != null) {
                    poiFixReportProcess.spreadF7LookUpData(lookUpDataArgs);
                    currentMetricMember = poiFixReportProcess.getCurrentCellMetricMember();
                } else if(poiDynamicReportProcess != null) {
                    poiDynamicReportProcess.spreadF7LookUpData(lookUpDataArgs);
                    currentMetricMember = poiDynamicReportProcess.getCurrentCellMetricMember();
                }
                
                List<Object> currentCellEnumItems = spreadContainer.getCurrentCellEnumItems();
                if (CollectionUtils.isNotEmpty(currentCellEnumItems)) {
                    //获取下一个可用colIndex
                    Sheet dataSourceSheet = addHiddenDataValidDataSourceSheet();
                    List<String> textList = new ArrayList<>(16);
                    for (Object currentCellEnumItem : currentCellEnumItems) {
                        @SuppressWarnings("unchecked")
                        List<String> items = (List<String>) currentCellEnumItem;
                        textList.add(items.get(2));
                    }
                    
                    // Enum item lists with equal content share one column of the hidden source
                    // sheet. The key is the list's hashCode, so two different lists with the same
                    // hash would also share a column. The first new list gets column 0, the next
                    // new one column 1, and so on.
                    colIndex = dataSourceColIndexMap.computeIfAbsent(textList.hashCode(), k -> { 
                        return dataSourceColIndexMap.size(); 
                    });
                    
                    // Writes the items down the chosen column from row 0; a reused column gets the
                    // same texts written again.
                    addDataSourceList(dataSourceSheet,colIndex,textList);
                    
                    String[] strings = textList.toArray(new String[0]);
                    // When several cells belong to metrics with the same name, the last list seen
                    // is kept.
                    if(currentMetricMember != null) {
                        metricValueMap.put(currentMetricMember.getName(), strings);
                    }
                    // 下拉列表集合数据 生成下拉列表
                    String strFormula = dataSourceSheet.getSheetName()+"!$" + ExcelUtils.int2pos(colIndex) + "$1:$"+ ExcelUtils.int2pos(colIndex) + "$" + textList.size(); // 下拉数据来源于隐藏数据源sheet的对应列，如 $A$1：$A$3
                    DataValidationConstraint explicitListConstraint = new XSSFDataValidationConstraint(
                            DataValidationConstraint.ValidationType.LIST, strFormula);
                    // Each validation covers exactly one cell, at the row and column taken from
                    // enumRowColMap.
                    CellRangeAddressList cellRangeAddressList = new CellRangeAddressList(row, row, col, col);
                    DataValidation validation = sheet.getDataValidationHelper().createValidation(explicitListConstraint,
                            cellRangeAddressList);
                    sheet.addValidationData(validation);
                }
            }
        }
        
        return metricValueMap;
    }

    /**
     * Writes items top-down into one column starting at row 0, creating rows and cells as needed;
     * other columns of those rows are left as they are. An empty list writes nothing.
     */
    private void addDataSourceList(Sheet dataSourceSheet,int colIndex,List<String> items) {
        int rowIndex = 0;
        for (String item : items) {
            Row row = dataSourceSheet.getRow(rowIndex);
            if (row == null) {
                row = dataSourceSheet.createRow(rowIndex);
            }
            Cell cell = row.getCell(colIndex);
            if (cell == null) {
                cell = row.createCell(colIndex);
            }
            cell.setCellValue(item);
            rowIndex++;
        }
    }
    /**
     * Adds the import notes sheet once per companion workbook, and only when the float member list
     * sheet exists, so templates without float areas get no notes. The text sits in A1, merged
     * over rows 1 to 4 and columns A to K. Row height is set in twentieths of a point, so 75*20
     * gives 75 points; column width is in 1/256 of a character.
     */
    private void setFloatImportDescSheet() {
        if (getOtherWorkBookSheet(dataValidSourceSheetName) == null) {
            return;
        }
        Sheet sheet = getOtherWorkBookSheet(floatTemplateImportDescSheetName);
        if (sheet == null) {
            Workbook workbook = getOtherSheetWorkBook();
            sheet = workbook.createSheet(floatTemplateImportDescSheetName);
            Row row = sheet.createRow(0);
            Cell cell = row.createCell(0);
            cell.setCellValue(floatTemplateImportDesc);
            sheet.setColumnWidth(0, 1000);
            row.setHeight((short) (75*20)); 
            CellRangeAddress cellAddresses = new CellRangeAddress(0, 3, 0, 10);
            sheet.addMergedRegion(cellAddresses);
            // Both branches build a red, wrapped, top-left aligned style; the first branch also
            // copies the cell's current style before changing it.
            CellStyle originalStyle = cell.getCellStyle();
            if(originalStyle != null) {
                CellStyle cellStyle = workbook.createCellStyle();
                cellStyle.cloneStyleFrom(originalStyle);
                Font font = workbook.createFont();
                font.setColor(IndexedColors.RED.index);
                cellStyle.setWrapText(true);
                cellStyle.setFont(font);
                cellStyle.setAlignment(HorizontalAlignment.LEFT);
                cellStyle.setVerticalAlignment(VerticalAlignment.TOP);
                cell.setCellStyle(cellStyle);
            } else {
                CellStyle cellStyle = workbook.createCellStyle();
                Font font = workbook.createFont();
                font.setColor(IndexedColors.RED.index);
                cellStyle.setWrapText(true);
                cellStyle.setFont(font);
                cellStyle.setAlignment(HorizontalAlignment.LEFT);
                cellStyle.setVerticalAlignment(VerticalAlignment.TOP);
                cell.setCellStyle(cellStyle);
            }
        }
    }

    /**
     * For a fixed report with float areas, lists the members the user may choose for each float
     * dimension column in the member list sheet, then adds one column per enum metric with its
     * enum names. Row 0 holds the template name merged over this template's columns, row 1 holds
     * the dimension or metric name, and rows 2 onward hold the values. Columns start at
     * dataValidColIndex, which persists, so each exported template adds its block to the right of
     * the previous one.
     */
    private void setFloatAreaDataValidItems(AbstractReportPlugin abstractReportPlugin,Map<String,String[]> enumMetricDataValid) {
        if(!(abstractReportPlugin instanceof POIFixReportProcess)) return;
        Sheet dataValidSourceSheet = getOtherWorkBookSheet(dataValidSourceSheetName);
        IEbSpreadManager spreadManager = abstractReportPlugin.getSpreadManager();
        ITemplateModel templateModel = abstractReportPlugin.getTemplateModel();
        POIFixReportProcess poiFixReportProcess = (POIFixReportProcess) abstractReportPlugin;
        // This return comes before the member list sheet is created, so templates without float
        // areas leave no such sheet and therefore get no notes sheet.
        boolean hasFloat = spreadManager.isHasFloat();
        if (!hasFloat) {
            return;
        }
        Workbook workbook = getOtherSheetWorkBook();
        Row templateNameRow;
        Row dimNameRow;
        // The first template creates rows 0 and 1; later templates reuse them, so all blocks share
        // the same two header rows.
        if (dataValidSourceSheet == null) {
            dataValidSourceSheet = workbook.createSheet(dataValidSourceSheetName);
            templateNameRow = dataValidSourceSheet.createRow(0);
            dimNameRow = dataValidSourceSheet.createRow(1);
        } else {
            templateNameRow = dataValidSourceSheet.getRow(0);
            dimNameRow = dataValidSourceSheet.getRow(1);
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
        List<MultiAreaManager> multiAreaManagerList = spreadManager.getMultiAreaManager();
        CellStyle cellStyleCommon = workbook.createCellStyle();
        Font font1 = workbook.createFont();
        font1.setBold(true);
        cellStyleCommon.setFont(font1);
        cellStyleCommon.setAlignment(HorizontalAlignment.CENTER);

        /** 该值用于模板名称主动生成相应的值 */
        int dimColSize = 0;
        List<String> enumFloatMemberNumbers = null;
        // Every data area is visited. Its data_row_start and col_start turn the area-relative cell
        // positions into spread coordinates for the F7 click below.
        for (MultiAreaManager multiAreaManager : multiAreaManagerList) {
            MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
            int data_row_start = valueAreaStart.getData_row_start();
            int col_start = valueAreaStart.getCol_start();
            // 获取到浮动区的不同区域信息
            Map<String, List<ECell>> floatAreaCellsList = getFloatAreaCellsList(multiAreaManager);
            Map<String, List<ECell>> floatAreaScopeMap = getFloatAreaScopeMap(floatAreaCellsList);
            for (Map.Entry<String, List<ECell>> floatAreaEntry : floatAreaScopeMap.entrySet()) {
                List<ECell> cells = floatAreaEntry.getValue();
                for (ECell eCell : cells) {
                    // 根据列的维度去获取单元上的维度成员
                    Object scope = eCell.getUserObject("scope");
                    // Cells come in column-then-row order. The first cell without a row/column
                    // dimension scope ends this float area, so cells after it are not listed.
                    if (!(scope instanceof DefaultRowColDimensionEntry)) {
                        break;
                    }
                    DefaultRowColDimensionEntry rowColDimensionEntry = (DefaultRowColDimensionEntry) scope;
                    rowColDimensionEntry.getMembers();
                    IDimension dimension = rowColDimensionEntry.getDimension();
                    String dimensionNumber = dimension.getNumber();
                    // 维度名称写入第二行
                    Cell cell = dimNameRow.createCell(dataValidColIndex);
                    Dimension floatDimension = modelCacheHelper.getDimension(dimension.getNumber());
                    if (floatDimension == null) {
                        continue;
                    }
                    cell.setCellValue(floatDimension.getName());
                    cell.setCellStyle(cellStyleCommon);
                    dimColSize++;

                    // 获取到用户在维度上的权限
                    Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(dimensionNumber,
                            modelCacheHelper.getModelobj().getId(), spreadManager.getBusModelid(), DimMembPermType.WRITE,
                            true);
                    // An empty permission set yields a column holding only its dimension name. A
                    // null set goes on to the F7 scope just like a non-empty one, since the set is
                    // not used beyond this check.
                    if(CollectionUtils.isEmpty(permMembIds) && permMembIds != null) {
                        dataValidColIndex++;
                        continue;
                    }
                    
                    // ECell positions are relative to the data area. Adding the area start gives
                    // the spread cell, which the selector and the F7 click need so that the
                    // container reports that cell's scope.
                    int rowIndex = eCell.getRow() + data_row_start;
                    int colIndex = eCell.getCol() + col_start;
                    SpreadSelector spreadSelector = new SpreadSelector(rowIndex, colIndex, rowIndex, colIndex);
                    poiFixReportProcess.setSpreadSelector(spreadSelector);
                    // 单元格赛选下
                    poiFixReportProcess.spreadF7Click(rowIndex, colIndex);
                    POISpreadContainer spreadContainer = (POISpreadContainer) poiFixReportProcess.getspreadContainer();
                    LinkedHashMap<String, Object> operateMaps = spreadContainer.getOperateMaps();
                    // When the click yields no operation data or no backFloatF7Scopes, the column
                    // keeps only its dimension name and the next dimension moves on to the next
                    // column.
                    if(operateMaps == null || operateMaps.size() == 0) {
                        dataValidColIndex++;
                        continue;
                    }
                    @SuppressWarnings("unchecked")
                    List<String> backFloatF7Scopes = (List<String>) operateMaps.get("backFloatF7Scopes");
                    if (CollectionUtils.isEmpty(backFloatF7Scopes)) {
                        dataValidColIndex++;
                        continue;
                    }
                    // Members are keyed by id so one returned twice is listed once, then they are
                    // ordered by seq.
                    Map<Long, Member> memberMap = new LinkedHashMap<>(16);
                    List<Member> floatMembers = modelCacheHelper.getMembers(dimensionNumber, 0L, backFloatF7Scopes);
                    if(CollectionUtils.isNotEmpty(floatMembers)) {
                        for (Member floatMember : floatMembers) {
                            memberMap.put(floatMember.getId(), floatMember);
                        }
                    }

                    int i = 2;
                    List<Member> sortedMems = memberMap.values().stream().sorted(Comparator.comparingInt(BaseCache::getSeq)).collect(Collectors.toList());
                    // A Metric float column starts a new list of enum metric numbers, replacing
                    // the list from any earlier Metric column.
                    if(SysDimensionEnum.Metric.getNumber().equals(floatDimension.getNumber())) {
                        enumFloatMemberNumbers = new ArrayList<>(16);
                    }
                    for (Member member : sortedMems) {
                        // Each member is written as number@name, one per row starting at row 2.
                        String textValue = member.getNumber() + "@" + member.getName();
                        
                        Row row = getOrCreateRow(dataValidSourceSheet, i++);
                        Cell excelCell = getOrCreateCell(row,dataValidColIndex);
                        excelCell.setCellValue(textValue);
                        // 收集枚举类型指标的编码
                        if(enumMetricDataValid != null && enumMetricDataValid.size() != 0) {
                            continue;
                        }
                        if(enumFloatMemberNumbers == null) {
                            continue;
                        }
                        if(!DataTypeEnum.ENUMTP.getOIndex().equals(member.getDatatype())) {
                            continue;
                        }
                        enumFloatMemberNumbers.add(member.getNumber());
                    }

                    // Width is in 1/256 of a character, so 12984 is about 50 characters.
                    dataValidSourceSheet.setColumnWidth(dataValidColIndex,12984);
                    dataValidColIndex++;
                }
            }
        }

        // Loads enum names for the gathered metric numbers from epm_metricmembertree for this
        // model. The query returns one row per enum entry, so each metric name collects its names
        // in row order; rows with a null metric name are dropped.
        if(CollectionUtils.isNotEmpty(enumFloatMemberNumbers)) {
            if(enumMetricDataValid == null) {
                enumMetricDataValid = new HashMap<>(16);
            }
            QFilter qFilter = new QFilter("model", "=", modelCacheHelper.getModelobj().getId());
            qFilter.and("number", "in", enumFloatMemberNumbers);
            DynamicObjectCollection query = QueryServiceHelper.query("epm_metricmembertree",
                    "name, enumentryentity.enumname", new QFilter[] { qFilter });

            if(CollectionUtils.isNotEmpty(query)) {
                Map<String, List<String>> enumValueNames = new LinkedHashMap<>(16);
                // The enum names of every row are gathered under the metric name of that row.
                for(DynamicObject dynamicObject : query) {
                    enumValueNames.computeIfAbsent(dynamicObject.getString("name"), k -> new ArrayList<>(16))
                            .add(dynamicObject.getString("enumentryentity.enumname"));
                }
                for (Map.Entry<String, List<String>> nameEntry : enumValueNames.entrySet()) {
                    if(nameEntry.getKey() != null){
                        enumMetricDataValid.put(nameEntry.getKey(), nameEntry.getValue().toArray(new String[] {}));
                    }
                }
            }
        }


        // Each metric with at least one value gets its own column after the dimension columns,
        // with its name in row 1 and its values from row 2. Metrics whose value list is empty take
        // no column.
        if(enumMetricDataValid != null) {
            String metricMemberName;
            String[] valueList;
            for(Map.Entry<String, String[]> entry: enumMetricDataValid.entrySet()) {
                metricMemberName = entry.getKey();
                valueList = entry.getValue();
                
                if(valueList == null || valueList.length == 0) {
                    continue;
                }
                
                if(dimNameRow != null) {
                    Cell cell = dimNameRow.createCell(dataValidColIndex);
                    cell.setCellValue(metricMemberName);
                    cell.setCellStyle(cellStyleCommon);
                    dimColSize++;
                }
                
                int index = 2;
                for(String textValue: valueList) {
                    Row row = getOrCreateRow(dataValidSourceSheet, index++);
                    Cell excelCell = getOrCreateCell(row,dataValidColIndex);
                    excelCell.setCellValue(textValue);
                }
                dataValidSourceSheet.setColumnWidth(dataValidColIndex,12984);
                dataValidColIndex++;
            }
        }


        // The template name goes into the first column of this template's block,
        // beginDataValidCol.
        if (templateNameRow != null) {
            Cell cell = templateNameRow.getCell(beginDataValidCol);
            if (cell == null) {
                cell = templateNameRow.createCell(beginDataValidCol);
            }
            cell.setCellValue(templateModel.getTemplateBaseInfo().getName());
            cell.setCellStyle(cellStyleCommon);
        }

        // Row 0 is merged over the block only when the block spans two or more columns, since POI
        // refuses a merged region of a single cell. Example: beginDataValidCol 0 and dimColSize 3
        // merge columns 0 to 2, and the next template starts at column 3.
        if (beginDataValidCol < beginDataValidCol + dimColSize - 1) {
            CellRangeAddress cellAddresses = new CellRangeAddress(0, 0, beginDataValidCol,
                    beginDataValidCol + dimColSize - 1);
            dataValidSourceSheet.addMergedRegion(cellAddresses);
        }
        // Moves the block start past this template's columns so the next call writes its name
        // further right.
        beginDataValidCol = beginDataValidCol + dimColSize;
        
    }

    /**
     * 获取后面要导出的模板行列位置信息 生成的格式：startRow:startCol:endRow:endCol
     */
    public Map<String, List<ECell>> getFloatAreaScopeMap(Map<String, List<ECell>> floatAreaCellsList) {
        // Keys each float area by the bounding box firstRow:firstCol:lastRow:lastCol of its cells.
        // Example: cells at rows 2, 3 and 4 of column 1 give 2:1:4:1. An empty list keeps the -1
        // start values, and two areas with the same box share one key, with the later one kept.
        Map<String, List<ECell>> result = new LinkedHashMap<>(16);
        for (Map.Entry<String, List<ECell>> entry : floatAreaCellsList.entrySet()) {
            List<ECell> cells = entry.getValue();
            int firstRow = -1;
            int firstCol = -1;
            int lastRow = -1;
            int lastCol = -1;
            for (ECell cell : cells) {
                int row = cell.getRow();
                int col = cell.getCol();

                if (firstRow == -1) {
                    firstRow = row;
                }
                if (firstCol == -1) {
                    firstCol = col;
                }

                if (firstRow > row) {
                    firstRow = row;
                }

                if (firstCol > col) {
                    firstCol = col;
                }

                if (lastCol < col) {
                    lastCol = col;
                }

                if (lastRow < row) {
                    lastRow = row;
                }
            }
            String str = firstRow + ":" + firstCol + ":" + lastRow + ":" + lastCol;
            result.put(str, cells);
        }
        return result;
    }

    /**
     * 返回列所在的维度
     *
     * key:列 value: 维度编码
     */
    public Map<Integer, String> getFloatColDimMap(MultiAreaManager multiAreaManager) {
        // Maps each column of the float areas to a dimension number. A row/column dimension scope
        // wins over a plain dimnumber value, and when several cells share a column the last one
        // visited sets the entry.
        Map<Integer, String> result = new HashMap<>(16);
        Map<String, List<ECell>> floatAreaCellsList = getFloatAreaCellsList(multiAreaManager);
        for (Map.Entry<String, List<ECell>> entry : floatAreaCellsList.entrySet()) {
            List<ECell> cells = entry.getValue();
            for (ECell cell : cells) {
                if (cell == null) {
                    continue;
                }
                Object scope = cell.getUserObject("scope");
                // 维度
                Object dimnumber = cell.getUserObject("dimnumber");
                if (scope instanceof DefaultRowColDimensionEntry) {
                    DefaultRowColDimensionEntry rowColDimensionEntry = (DefaultRowColDimensionEntry) scope;
                    result.put(cell.getCol(), rowColDimensionEntry.getDimension().getNumber());
                    continue;
                }
                if (dimnumber != null) {
                    result.put(cell.getCol(), dimnumber.toString());
                }
            }
        }
        return result;
    }

    /**
     * 获取浮动区域的单元格信息
     */
    public Map<String, List<ECell>> getFloatAreaCellsList(MultiAreaManager multiAreaManager) {
        // Splits one area's data sheet into float areas, each a list of cells keyed by the row:col
        // of its first cell. Cells are first gathered column by column, skipping null cells, cells
        // without user data and property rows. Each kept cell's row and column are overwritten
        // with its index in the table, so later getRow and getCol calls return table indexes.
        ISheet dataSheet = multiAreaManager.getData().getDataSheet();
        // 表格二维信息
        List<List<ECell>> table = dataSheet.getTable();
        Map<String, List<ECell>> result = new LinkedHashMap<>(16);

        // 判断是否向下浮动 不支持跨列浮动
        // 如果是向下浮动 那么单元格都是相同的列  如果相同的列
        // 转置table 去行 再将列放入到value list中
        Map<Integer, List<ECell>> tableColListMap = new LinkedHashMap<>(16);
        int rowIndex = -1;
        for (List<ECell> cells : table) {
            rowIndex++;
            if (CollectionUtils.isEmpty(cells)) {
                continue;
            }
            int colIndex = -1;
            for (ECell cell : cells) {
                colIndex++;
                // 过滤掉属性信息，屏蔽无维度信息
                if (cell == null) {
                    continue;
                }
                // key 列 value 单元格列表
                if (cell.getUserObject() == null || cell.getUserObject().size() == 0) {
                    continue;
                }
                // 跳过属性单元行
                Object isproperty = cell.getUserObject("isproperty");
                if (isproperty != null && "1".equals(isproperty.toString())) {
                    continue;
                }
                // The LinkedHashMap keeps columns in the order first met, so the groups below are
                // built column by column, top to bottom.
                List<ECell> eCellList = tableColListMap.computeIfAbsent(colIndex, t -> new ArrayList<>(16));
                cell.setRow(rowIndex);
                cell.setCol(colIndex);
                eCellList.add(cell);
            }
        }

        List<ECell> eCellList = new ArrayList<>(16);
        boolean firstFixMember = false;
        for (Map.Entry<Integer, List<ECell>> entry : tableColListMap.entrySet()) {
            List<ECell> value = entry.getValue();
            for (ECell cell : value) {
                // 如果单元格上有scope 说明是浮动
                Object scope = cell.getUserObject("scope");
                if (scope != null) {
                    eCellList = result.computeIfAbsent(cell.getRow() + ":" + cell.getCol(), t -> new ArrayList<>(16));
                    eCellList.add(cell);
                    continue;
                }
                if (cell.isFloatCell() && CollectionUtils.isNotEmpty(eCellList)) {
                    eCellList.add(cell);
                    continue;
                }
                Object fixMember = cell.getUserObject("fixMember");
                if (fixMember != null && Boolean.parseBoolean(fixMember.toString())) {
                    if (!firstFixMember) {
                        eCellList = result.computeIfAbsent(cell.getRow() + ":" + cell.getCol(),
                                t -> new ArrayList<>(16));
                        eCellList.add(cell);
                        firstFixMember = true;
                        continue;
                    }
                    eCellList.add(cell);
                    continue;
                }
                firstFixMember = false;
            }
        }
        return result;
    }

    /**
     * 模板是否需要填充浮动标识
     *
     * 当模板表格为空 或者 不存在浮动区域時直接 return false
     */
    public boolean templateIsNeedSetFloatAreaFlag(IEbSpreadManager spreadManager) {
        // Float markers are needed only when the spread has areas and reports a float.
        List<MultiAreaManager> multiAreaManager = spreadManager.getMultiAreaManager();
        if (CollectionUtils.isEmpty(multiAreaManager)) {
            return false;
        }
        return spreadManager.isHasFloat();
    }

    /**
     * 浮动区域填充标记：模板有效性校验用
     */
    private void setFloatTemplateAreaFlag(AbstractReportPlugin abstractReportPlugin,
            IEbSpreadManager noRefreshDataSpreadManager, Sheet sheetAt, int rowMoveCount) {

        // Writes marker text into column 0 for later template checks. Each area gets its range at
        // its first row, and each float area gets its first and last cell positions at its first
        // and last rows. The texts come from the no-refresh spread, while the rows come from the
        // refreshed spread plus rowMoveCount, so both managers must list the same areas in the
        // same order.
        IEbSpreadManager spreadManager = abstractReportPlugin.getSpreadManager();
        boolean flag = templateIsNeedSetFloatAreaFlag(spreadManager);
        if (!flag) {
            return;
        }
        List<MultiAreaManager> multiAreaManager = spreadManager.getMultiAreaManager();
        List<MultiAreaManager> noRefreshDataSpreadManagerMultiAreaManager = noRefreshDataSpreadManager
                .getMultiAreaManager();

        Workbook workbook = sheetAt.getWorkbook();
        // Grey font marks the texts as auxiliary; column 0 is later collapsed by
        // handleExportTemplateWorkbook.
        CellStyle cellStyle = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setColor(IndexedColors.GREY_50_PERCENT.index); // 灰色
        cellStyle.setFont(font);

        for (int i = 0; i < noRefreshDataSpreadManagerMultiAreaManager.size(); i++) {
            MultiAreaManager noRefreshAreaManager = noRefreshDataSpreadManagerMultiAreaManager.get(i);
            MultiAreaManager refreshDataAreaManager = multiAreaManager.get(i);
            
            RangeModel areaRange1 = refreshDataAreaManager.getAreaRange();
            // 获取数据区域范围 填写到准确的位置 这个范围的具体的起始和结束行不需要具体的值
            RangeModel areaRange = noRefreshAreaManager.getAreaRange();
            // 标记具体的页码范围
            int y_start = areaRange1.getY_start();
            Row row = getOrCreateRow(sheetAt,y_start + rowMoveCount);
            Cell cell = getOrCreateCell(row,0);
            String value = cell.getStringCellValue();
            // A row that already holds a marker keeps both texts, joined by a semicolon. A set is
            // used here, so equal texts are written once and the order of the two parts is not
            // fixed.
            if(StringUtils.isNotBlank(value)) {
                Set<String> temp =  new HashSet<>(16);
                temp.add(value);
                temp.add(areaRange.toString());
                cell.setCellValue(String.join(";",temp));
            }else {
                cell.setCellValue(areaRange.toString());
            }
            cell.setCellStyle(cellStyle);
            // An area whose getFloatonWhere is -1 gets only its range marker.
            if (noRefreshAreaManager.getFloatonWhere() == -1) {
                continue;
            }
            // 标记其中各浮动区域的起止位置
            Map<String, List<ECell>> floatAreaMapCells = getFloatAreaCellsList(refreshDataAreaManager);
            Map<String, List<ECell>> noRefreshDataFloatAreaMapCells = getFloatAreaCellsList(noRefreshAreaManager);
            
            int floatAreaIndex = 0;
            // Float areas of the two spreads are paired by their position in iteration order; a
            // refreshed area without a partner is skipped.
            for(Map.Entry<String, List<ECell>> entry: floatAreaMapCells.entrySet()) {
                List<ECell> eCellList = entry.getValue();
                List<ECell> noRefreshDataCellList = null;
                int noRefreshIndex = 0;
                for(Map.Entry<String, List<ECell>> stringListEntry: noRefreshDataFloatAreaMapCells.entrySet()) {
                    if(floatAreaIndex == noRefreshIndex) {
                        noRefreshDataCellList  = stringListEntry.getValue();
                        break;
                    }
                    noRefreshIndex++;
                }
                
                if(CollectionUtils.isEmpty(noRefreshDataCellList)) {
                    continue;
                }
                
                Integer floatAreaFirstPosRow = getFloatAreaFirstPosRow(eCellList,refreshDataAreaManager.getValueAreaStart());
                String floatAreaFirstPos = getFloatAreaFirstPos(noRefreshDataCellList,noRefreshAreaManager.getValueAreaStart());
                Integer floatAreaLastPosRow = getFloatAreaLastPosRow(eCellList,refreshDataAreaManager.getValueAreaStart());
                String floatAreaLastPos = getFloatAreaLastPos(noRefreshDataCellList,noRefreshAreaManager.getValueAreaStart());
                //只处理明细浮动
                ECell eCell = eCellList.get(0);
                Object rangeType = eCell.getUserObject("rangeType");
                // For a detail float (rangeType 0), equal first and last positions mean the area
                // is a single row, and the export stops with an error naming the sheet.
                if(rangeType != null && StringUtils.equals(rangeType.toString(),"0")) {
                    if(StringUtils.equals(floatAreaFirstPos,floatAreaLastPos)) {
                        throw new KDBizException(ResManager.loadResFormat("浮动模板【%1】的每个明细浮动区域范围至少有两行才允许导出，请修改模板后导出。",
                            "ExportTemplateHelper_001", "epm-eb-formplugin", sheetAt.getSheetName()));
                    }
                }
                // The sheet row is the cell's table row plus the area's row_start plus the header
                // shift. Example: first row 0, row_start 5 and rowMoveCount 3 give sheet row 8,
                // and last row 2 gives row 10. Here a list joins the texts, so order and
                // duplicates are kept.
                row = getOrCreateRow(sheetAt,floatAreaFirstPosRow + rowMoveCount + refreshDataAreaManager.getValueAreaStart().getRow_start());
                cell = getOrCreateCell(row,0);
                value = cell.getStringCellValue();
                if (StringUtils.isNotBlank(value)) {
                    List<String> temp = new ArrayList<>(16);
                    temp.add(value);
                    temp.add(floatAreaFirstPos);
                    cell.setCellValue(String.join(";", temp));
                }else {
                    cell.setCellValue(floatAreaFirstPos);
                }
                cell.setCellStyle(cellStyle);
                row = getOrCreateRow(sheetAt,floatAreaLastPosRow + rowMoveCount + refreshDataAreaManager.getValueAreaStart().getRow_start());
                cell = getOrCreateCell(row,0);
                value = cell.getStringCellValue();
                if (StringUtils.isNotBlank(value)) {
                    List<String> temp = new ArrayList<>(16);
                    temp.add(value);
                    temp.add(floatAreaLastPos);
                    cell.setCellValue(String.join(";", temp));
                }else {
                    cell.setCellValue(floatAreaLastPos);
                }
                cell.setCellStyle(cellStyle);
                floatAreaIndex++;
            }
        }
    }

    /**
     * 浮动区域开始的行
     */
    public Integer getFloatAreaFirstPosRow(List<ECell> eCellList, MultiAreaManager.ValueArea valueArea) {
        // Returns the first cell's table row; the caller adds the area start. An empty list makes
        // get(0) throw.
        ECell firstFloatRow = eCellList.get(0);
        return firstFloatRow.getRow();
    }

    /**
     * 浮动区域结束的行
     */
    public Integer getFloatAreaLastPosRow(List<ECell> eCellList, MultiAreaManager.ValueArea valueArea) {
        // Returns the last cell's row; since cells are added top-down, this is the area's lowest
        // row.
        ECell lastFloatRow = eCellList.get(eCellList.size() - 1);
        return lastFloatRow.getRow();
    }

    /**
     * 获取浮动区域的第一个单元格
     */
    public String getFloatAreaFirstPos(List<ECell> eCellList, MultiAreaManager.ValueArea valueArea) {
        // Adds the value area's start to the cell's table position and converts the result with
        // ExcelUtils.xy2Pos, with x as the column and y as the row. Example: column 1 with
        // col_start 2 and row 0 with row_start 5 gives xy2Pos(3, 5). A negative coordinate is
        // logged and yields an empty string.
        ECell firstFloatRow = eCellList.get(0);
        int x = firstFloatRow.getCol() + valueArea.getCol_start();
        int y = firstFloatRow.getRow() + valueArea.getRow_start();
        if (x < 0 || y < 0) {
            log.info("x = " + x + ";y = " + y);
            return "";
        }
        return ExcelUtils.xy2Pos(x, y);
    }

    /**
     * 获取浮动区域的最后一个单元格
     */
    public String getFloatAreaLastPos(List<ECell> eCellList, MultiAreaManager.ValueArea valueArea) {
        // Same as getFloatAreaFirstPos, but for the last cell of the list.
        ECell lastFloatRow = eCellList.get(eCellList.size() - 1);
        int x = lastFloatRow.getCol() + valueArea.getCol_start();
        int y = lastFloatRow.getRow() + valueArea.getRow_start();
        if (x < 0 || y < 0) {
            log.info("x = " + x + ";y = " + y);
            return "";
        }
        return ExcelUtils.xy2Pos(x, y);
    }

    /**
     * 获取浮动区域位置信息
     */
    public Map<String, String> getFloatAreaPos(Map<String, List<ECell>> floatAreaCellsList,
            MultiAreaManager.ValueArea valueArea) {
        // Maps first position to last position per float area; areas with the same first position
        // share one key, and the later one is kept.
        Map<String, String> result = new LinkedHashMap<>(16);
        for (Map.Entry<String, List<ECell>> entry : floatAreaCellsList.entrySet()) {
            List<ECell> eCellList = entry.getValue();
            result.put(getFloatAreaFirstPos(eCellList, valueArea), getFloatAreaLastPos(eCellList, valueArea));
        }
        return result;
    }

    /**
     * Each call adds a new style and font to the workbook, so callers create it once per sheet and
     * share it.
     */
    private CellStyle createPageDimMemberCellStyle(Sheet sheetAt) {
        Workbook workbook = sheetAt.getWorkbook();
        CellStyle cellStyle = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setColor(IndexedColors.GREY_50_PERCENT.index); // 灰色
        cellStyle.setFont(font);
        return cellStyle;
    }

    /**
     * Bold, light-yellow, bordered style for page dimension names.
     */
    private CellStyle createPageDimCellStyle(Sheet sheetAt) {
        Workbook workbook = sheetAt.getWorkbook();
        CellStyle cellStyle = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setBold(true); // 粗体
        cellStyle.setFillForegroundColor(IndexedColors.LIGHT_YELLOW.index); // 背景色
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND); // 填充
        cellStyle.setFont(font);
        // 单元边框细线
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
        return cellStyle;
    }

    /**
     * Every access sets the row height to 15 points (300 twentieths), even for rows that already
     * existed, so every row touched by the header and markers gets the same height.
     */
    private Row getOrCreateRow(Sheet sheet, int rowIndex) {
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        row.setHeight((short) (15*20)); //行高 磅重新设置
        return row;
    }

    private Cell getOrCreateCell(Row row,int col) {
        Cell cell = row.getCell(col);
        if (cell == null) {
            cell = row.createCell(col);
        }
        // The alignment is set on the style object the cell already has. Styles are shared in POI,
        // so every cell using that style becomes left aligned.
        CellStyle cellStyle = cell.getCellStyle();
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        return cell;
    }
    
    /**
     * Shifts columns startCol to endCol right by moveCount and moves merged regions, hidden flags
     * and widths, the frozen pane, picture anchors and data validations with them. Column 0 then
     * gets a fixed width for the marker text. Data validations are handled only on XSSF sheets.
     */
    public void moveRightCol(Sheet sheet, int startCol,int endCol, int moveCount) {
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
        // [[0,0,0,1], [1,1,0,1],[1,1,5,6]]
        List<CellRangeAddress> newMergedRegions = new ArrayList<>(16);
        Set<Integer> deleteIndex = new HashSet<>(16);
        // All merged regions are removed before the shift, and only those spanning more than one
        // cell are shifted and added back, so single-cell regions are dropped. Example with
        // moveCount 1: region [0,0,0,1] becomes [0,0,1,2].
        for (int i = 0; i < mergedRegions.size(); i++) {
            deleteIndex.add(i);
            CellRangeAddress cellAddresses = mergedRegions.get(i);
            // 跳过只有单个单元格的合并区域
            if (cellAddresses.getFirstColumn() == cellAddresses.getLastColumn()
                    && cellAddresses.getFirstRow() == cellAddresses.getLastRow()) {
                continue;
            }
            cellAddresses.setFirstColumn(cellAddresses.getFirstColumn() + moveCount);
            cellAddresses.setLastColumn(cellAddresses.getLastColumn() + moveCount);
            newMergedRegions.add(cellAddresses);
        }

        // 移动之前删除合并单元格 移动列 然后再添加合并单元格
        sheet.removeMergedRegions(deleteIndex);
        sheet.shiftColumns(startCol, endCol, moveCount);
        for (CellRangeAddress mergedRegion : newMergedRegions) {
            sheet.addMergedRegion(mergedRegion);
        }

        int lastFilledColumn = POIHelper.getLastFilledColumn(sheet);
        // Walks right to left so each width is copied before its source changes. A hidden column
        // is unhidden and the flag is set moveCount columns to the right; otherwise width i takes
        // width i-1, which matches a shift of one. Example: after a shift of one, a hidden column
        // 1 is shown and column 2 is hidden.
        for (int i = lastFilledColumn; i > 0; i--) {
            if (sheet.isColumnHidden(i - 1)) {
                sheet.setColumnHidden(i - 1, false);
                sheet.setColumnHidden(i - 1 + moveCount, true);
            } else {
                sheet.setColumnWidth(i, sheet.getColumnWidth(i - 1));
            }
        }
        //0列
        sheet.setColumnWidth(0,25784);
        
        // A frozen pane is recreated with its split and left column moved right by moveCount; a
        // split pane that is not frozen is left as it is.
        PaneInformation paneInformation = sheet.getPaneInformation();
        if (paneInformation != null) {
            short horizontalSplitPosition = paneInformation.getHorizontalSplitPosition();
            short verticalSplitPosition = paneInformation.getVerticalSplitPosition();
            boolean freezePane = paneInformation.isFreezePane();
            if (freezePane) {
                sheet.createFreezePane(verticalSplitPosition + moveCount, horizontalSplitPosition,
                        paneInformation.getVerticalSplitLeftColumn() + moveCount,
                        paneInformation.getHorizontalSplitTopRow());
            }
        }
        // Only XSSF pictures are re-anchored; other shapes keep their columns.
        Drawing<?> pictureDrawing = sheet.getDrawingPatriarch();
        if (pictureDrawing != null) {
            for (Shape shape : pictureDrawing) {
                if (shape instanceof XSSFPicture) {
                    XSSFPicture xssfPicture = (XSSFPicture) shape;
                    XSSFClientAnchor clientAnchor = xssfPicture.getClientAnchor();
                    clientAnchor.setCol1(clientAnchor.getCol1() + moveCount);
                    clientAnchor.setCol2(clientAnchor.getCol2() + moveCount);
                }
            }
        }

        // The validations are read before they are unset, so the loop still has them. Their
        // regions are shifted in place, and each is added back with its old constraint.
        List<? extends DataValidation> dataValidations = sheet.getDataValidations();
        if (CollectionUtils.isNotEmpty(dataValidations)) {
            XSSFSheet xssfsheet = (XSSFSheet) sheet;
            // 清空后按偏移重新添加数据有效性
            xssfsheet.getCTWorksheet().unsetDataValidations();
            for (final DataValidation dataValidation : dataValidations) {
                final CellRangeAddressList regions = dataValidation.getRegions();
                if (regions != null) {
                    CellRangeAddress[] cellRangeAddresses = regions.getCellRangeAddresses();
                    if (cellRangeAddresses != null) {
                        for (CellRangeAddress cellRangeAddress : cellRangeAddresses) {
                            cellRangeAddress.setFirstColumn(cellRangeAddress.getFirstColumn() + moveCount);
                            cellRangeAddress.setLastColumn(cellRangeAddress.getLastColumn() + moveCount);
                        }
                    }
                }
                final DataValidation validation = sheet.getDataValidationHelper().createValidation(
                        dataValidation.getValidationConstraint(), regions);
                sheet.addValidationData(validation);
            }
        }
    }
    

    /**
     * Row counterpart of moveRightCol. It shifts rows startRow to endRow down by moveCount through
     * POIHelper.shiftRows, using this helper's container, and moves merged regions, the frozen
     * pane, picture anchors and data validations with them. Column widths and hidden flags are not
     * touched.
     */
    public void moveDownRow(Sheet sheet, int startRow,int endRow, int moveCount) {
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
        // [[0,0,0,1], [1,1,0,1],[1,1,5,6]]
        List<CellRangeAddress> newMergedRegions = new ArrayList<>(16);
        Set<Integer> deleteIndex = new HashSet<>(16);
        // As in moveRightCol, every region is removed and only multi-cell ones come back, shifted.
        // Example with moveCount 3: [1,1,5,6] becomes [4,4,5,6].
        for (int i = 0; i < mergedRegions.size(); i++) {
            deleteIndex.add(i);
            CellRangeAddress cellAddresses = mergedRegions.get(i);
            // 跳过只有单个单元格的合并区域
            if (cellAddresses.getFirstColumn() == cellAddresses.getLastColumn()
                    && cellAddresses.getFirstRow() == cellAddresses.getLastRow()) {
                continue;
            }
            cellAddresses.setFirstRow(cellAddresses.getFirstRow() + moveCount);
            cellAddresses.setLastRow(cellAddresses.getLastRow() + moveCount);
            newMergedRegions.add(cellAddresses);
        }

        // 移动之前删除合并单元格 移动行 然后再添加合并单元格
        sheet.removeMergedRegions(deleteIndex);
        POIHelper.shiftRows(startRow, endRow, moveCount,sheet,poiSpreadContainer, Boolean.FALSE);

        for (CellRangeAddress mergedRegion : newMergedRegions) {
            sheet.addMergedRegion(mergedRegion);
        }

        // The top split and top row move down by moveCount, so the frozen area stays above the
        // same template rows.
        PaneInformation paneInformation = sheet.getPaneInformation();
        if (paneInformation != null) {
            short horizontalSplitPosition = paneInformation.getHorizontalSplitPosition();
            short verticalSplitPosition = paneInformation.getVerticalSplitPosition();
            boolean freezePane = paneInformation.isFreezePane();
            if (freezePane) {
                sheet.createFreezePane(verticalSplitPosition,horizontalSplitPosition + moveCount,paneInformation.getVerticalSplitLeftColumn(), paneInformation.getHorizontalSplitTopRow()+ moveCount);
            }
        }
        
        Drawing<?> pictureDrawing = sheet.getDrawingPatriarch();
        if (pictureDrawing != null) {
            for (Shape shape : pictureDrawing) {
                if (shape instanceof XSSFPicture) {
                    XSSFPicture xssfPicture = (XSSFPicture) shape;
                    XSSFClientAnchor clientAnchor = xssfPicture.getClientAnchor();
                    clientAnchor.setRow1(clientAnchor.getRow1() +moveCount);
                    clientAnchor.setRow2(clientAnchor.getRow2() +moveCount);
                }
            }
        }

        // Same read, unset and re-add step as in moveRightCol, applied to rows; a sheet with
        // validations that is not an XSSFSheet makes the cast throw.
        List<? extends DataValidation> dataValidations = sheet.getDataValidations();
        if (CollectionUtils.isNotEmpty(dataValidations)) {
            XSSFSheet xssfsheet = (XSSFSheet) sheet;
            // 清空后按偏移重新添加数据有效性
            xssfsheet.getCTWorksheet().unsetDataValidations();
            for (final DataValidation dataValidation : dataValidations) {
                final CellRangeAddressList regions = dataValidation.getRegions();
                if (regions != null) {
                    CellRangeAddress[] cellRangeAddresses = regions.getCellRangeAddresses();
                    if (cellRangeAddresses != null) {
                        for (CellRangeAddress cellRangeAddress : cellRangeAddresses) {
                            cellRangeAddress.setFirstRow(cellRangeAddress.getFirstRow() + moveCount);
                            cellRangeAddress.setLastRow(cellRangeAddress.getLastRow() + moveCount);
                        }
                    }
                }
                final DataValidation validation = sheet.getDataValidationHelper().createValidation(
                        dataValidation.getValidationConstraint(), regions);
                sheet.addValidationData(validation);
            }
        }

    }
    
    
    /**
     * Creates the enum source sheet once in the companion workbook and hides it, so drop-downs can
     * point at its lists while the sheet itself stays out of view.
     */
    private Sheet addHiddenDataValidDataSourceSheet() {
        Workbook workbook = getOtherSheetWorkBook();
        Sheet sheet = getOtherWorkBookSheet(hiddenDataValidDataSourceSheetName);
        if(sheet == null) {
            sheet = workbook.createSheet(hiddenDataValidDataSourceSheetName);
            workbook.setSheetHidden(workbook.getSheetIndex(sheet), true);
        } 
        return sheet;
    }

    /**
     * Next free column of the member list sheet; it keeps growing across calls on this instance.
     */
    private int dataValidColIndex = 0;
    /**
     * First column of the current template's block in that sheet, used for the template name in
     * row 0 and its merge.
     */
    private Integer beginDataValidCol = 0;
    
}
