/*
 * Replays spreadsheet-control commands against an Apache POI XSSF workbook on the server, so a
 * report export can apply the same values, styles and layout edits that a browser spreadsheet
 * would receive. rebuildSpread takes the spreadsheet JSON, which may be Base64 of gzip data, and
 * loads it into a GrapeCity Workbook. That workbook is saved as xlsx bytes, and the bytes are read
 * back as the POI workbook the other methods edit. Those methods write cell values and styles,
 * insert, delete and hide rows and columns, freeze panes and add comments, all on one cached
 * working sheet from getSheet; each returns early when no sheet can be resolved. Combobox cells
 * are recorded in enumRowColMap and lookup data in currentCellEnumItems, and many interface
 * methods have empty bodies and do nothing here. exportLogId is handed to ExportExceptionHelper at
 * several points so a cancelled export stops part-way.
 */
package kd.epm.eb.spread.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.spread.command.rangedefined.ButtonCell;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.ComboboxCell;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.CustomFormula;
import kd.epm.eb.spread.command.rangedefined.FormulaCell;
import kd.epm.eb.spread.command.rangedefined.RedPointCell;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.command.rangedefined.Shortcut;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.rangedefined.WorkbookOptions;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.model.MenuItem;
import kd.epm.eb.spread.report.excel.helper.POIHelper;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.report.excel.util.FileUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.formula.FormulaParser;
import org.apache.poi.ss.formula.FormulaType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFEvaluationWorkbook;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Instances carry state across calls: the derived-style cache and the tab-visibility flag persist
 * for the object's life, while the sheet cache and the formula map are refreshed on every rebuild.
 */
public class POISpreadContainer implements ISpreadContainer {
    protected XSSFWorkbook workbook;
    protected String fileName;
    protected String sheetName;
    protected boolean isRebuild=true;
    /**
     * While true, rebuildSpread returns at once and leaves the current workbook untouched; within
     * this class only setHasRebuild changes it.
     */
    protected boolean hasRebuild=false; //默认未重建

    /**
     * Ordered map of the top-level spread JSON, filled during the first rebuild and cleared after
     * each conversion, so between calls it holds only what setBaseJsonMap put there or nothing.
     */
    protected LinkedHashMap<String, Object> baseJsonMap = null;
    protected LinkedHashMap<String, Object> operateMaps = new LinkedHashMap<String, Object>(16);

    protected static final Log log = LogFactory.getLog(POISpreadContainer.class);
    /**
     * Row and column deletion is delegated to this helper, and its styles are passed to copyRow
     * when rows are shifted during insertion.
     */
    protected final TemplateHelper templateHelper = new TemplateHelper();

    public Map<String, String> getFormulaCellsMap() {
        return formulaCellsMap;
    }

    /**
     * Keys are "row:col" with zero-based indexes, for example "2:1" for cell B3, and values are
     * the formula text as POI returns it; initSheetFormulaCells rebuilds it.
     */
    private Map<String, String> formulaCellsMap = new LinkedHashMap<String, String>(16);
    private Long exportLogId;

    public POISpreadContainer(){

    }

    public void setHasRebuild(boolean hasRebuild) {
        this.hasRebuild = hasRebuild;
    }

    /**
     * No workbook is set here, and sheetName stays null, so the workbook that rebuildSpread
     * produces later is used through its first sheet.
     */
    public POISpreadContainer(Long exportLogId, String fileName, boolean isRebuild){
        this.exportLogId=exportLogId;
        this.fileName=fileName;
        this.isRebuild=isRebuild;
    }

    public POISpreadContainer(XSSFWorkbook workbook){
        this.workbook=workbook;
    }

    /**
     * sheetName chooses the working sheet by name; if no sheet has that name, getSheet falls back
     * to the first sheet.
     */
    public POISpreadContainer(XSSFWorkbook workbook, String fileName, String sheetName, Long exportLogId){
        this.workbook = workbook;
        this.fileName=fileName;
        this.sheetName=sheetName;
        this.exportLogId=exportLogId;
    }

    public void setBaseJsonMap(LinkedHashMap<String, Object> baseJsonMap) {
        this.baseJsonMap = baseJsonMap;
    }

    public LinkedHashMap<String, Object> getOperateMaps() {
        return operateMaps;
    }

    @Override
    public void updateCellValue2(List<ECell> cells) {
        if(getSheet()==null){
            return;
        }
        if(CollectionUtils.isEmpty(cells)){
            return;
        }
        for(ECell c:cells){
            Cell cell = getCell(c.getRow(),c.getCol());
            if(cell==null){
                continue;
            }
            Object value=c.getValue();
            if(value==null){
                continue;
            }
            if (value instanceof BigDecimal) {
                // The BigDecimal is rebuilt from its string form and then narrowed to double, so
                // digits beyond double precision, roughly 17 significant digits, are lost.
                BigDecimal bigDecimal=new BigDecimal(String.valueOf(value));
                cell.setCellValue(bigDecimal.doubleValue());
            }else if (value instanceof Date) {
                cell.setCellValue((Date) value);
            }else if (value instanceof Number) {
                cell.setCellValue(((Number) value).doubleValue());
            }else{
                // Text such as "/OADate(45000)/" is written as a yyyy-MM-dd string; any other text
                // is written as its String.valueOf form.
                cell.setCellValue(getDateFromStr(value));
            }

        }
    }

    @Override
    public void updateCellValue(List<Map<String, Object>> parameters) {
        if(getSheet()==null){
            return;
        }
        if(CollectionUtils.isEmpty(parameters)){
            return;
        }
        for(Map<String, Object> map:parameters){
            if(map==null){
                continue;
            }
            Integer r = (Integer) map.get("r");
            Integer c = (Integer) map.get("c");
            Object value=map.get("v");
            if(r==null||c==null){
                continue;
            }
            // getCell creates the row and the cell when they are absent, so cell is null here only
            // when no working sheet could be resolved.
            Cell cell = getCell(r,c);
            if(cell==null){
                continue;
            }
            if(value==null){
                continue;
            }
            if (value instanceof BigDecimal) {
                BigDecimal bigDecimal=new BigDecimal(String.valueOf(value));
                cell.setCellValue(bigDecimal.doubleValue());
            }else if (value instanceof Number) {
                cell.setCellValue(((Number) value).doubleValue());
            }else{
                cell.setCellValue(getDateFromStr(value));
            }
        }
    }

    /**
     * Returns the OADate inside value as yyyy-MM-dd in the JVM default time zone. When value has
     * no "/OADate(...)/" part, getOADate yields null and the BigDecimal constructor throws, as it
     * also does for non-numeric content; the catch then returns the plain text.
     */
    private String getDateFromStr(Object value) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").format(oaDateToDate(String.valueOf(value)));
        }catch (Exception exception){
            return String.valueOf(value);
        }
    }

    /**
     * Treats the extracted text as a day count, multiplies it by 86,400,000 ms and adds a fixed
     * offset. For example, "/OADate(1)/" gives 86,400,000 − 2,209,190,400,000 = −2,209,104,000,000
     * ms. Fractional days survive until longValue drops any sub-millisecond part. A null input
     * returns null, and text without an OADate part throws.
     */
    public static Date oaDateToDate(String date) {
        if (date == null){
            return null;
        }
        String oaData = getOADate(date);
        BigDecimal time = new BigDecimal(oaData);
        time = time.multiply(new BigDecimal(24).multiply(new BigDecimal(60)).multiply(new BigDecimal(60))
                .multiply(new BigDecimal(1000)));
        time = time.add(new BigDecimal(-2209190400000L));
        return new Date(time.longValue());
    }

    /**
     * 获取字符串中OaDate节点值
     */
    public static String getOADate(String date) {
        if(date == null){
            return null;
        }
        // The lookbehind and lookahead keep only what lies between "/OADate(" and the next ")/",
        // and the lazy quantifier stops at the first close. Only the first match is returned, so
        // "/OADate(45000.5)/" yields "45000.5".
        String rgex = "(?<=\\/OADate\\().*?(?=\\)/)";
        Pattern pattern = Pattern.compile(rgex);
        Matcher matcher = pattern.matcher(date);
        String time = null;
        if (matcher.find()) {
            time = matcher.group();
        }
        return time;
    }
    @Override
    public void deleteRowCol(List<Integer> rowindexs, List<Integer> colindexs) {
        XSSFSheet sheet =getSheet();
        if(sheet==null){
            return;
        }
        templateHelper.deleteRowCol(sheet, rowindexs, colindexs);
    }
    @Override
    public void deleteRowCol(int index, int count, boolean isRow){
        List<Integer> rowindexs = null;
        List<Integer> colindexs = null;
        if(isRow){
            rowindexs = new ArrayList<>(16);
            for(int i = count;i > 0;i--){
                rowindexs.add(index+i);
            }
        }else{
            colindexs = new ArrayList<>(16);
            for(int i = count;i > 0;i--){
                colindexs.add(index+i);
            }
        }
        deleteRowCol(rowindexs,colindexs);
    }
    @Override
    public void callbackAction(String plugin_methodname){

    }
    @Override
    public void rebuildSpread(String json){
        if(hasRebuild){
            return;
        }
        ExportExceptionHelper.getInstance().judgeExportCancel(exportLogId);
        rebuildSpreadV1(json);

    }

    /**
     * Set after the first JSON has been parsed and patched. Later rebuilds skip both steps and
     * pass their JSON to the converter as given, without forcing tabStripVisible or refilling
     * baseJsonMap.
     */
    private boolean hasSetTabVisible=false;

    //先导入gc spreadjson 再导出excel
    private void rebuildSpreadV1(String json) {
        String jsonObj=json;
        if(json!=null){
            // A "base64" prefix marks a payload that is Base64 of gzip-compressed UTF-8 JSON; the
            // six prefix characters are dropped before decoding.
            if(json.startsWith("base64")){
                jsonObj=json.substring(6);
                jsonObj= new String(GZIPUtils.uncompress(Base64.getDecoder().decode(jsonObj)), StandardCharsets.UTF_8);
            }
            if(hasSetTabVisible){
                //已经设置过tab显示
            }else{
                // Feature.OrderedField with a LinkedHashMap keeps the top-level keys in their JSON
                // order, and the ordered JSONObject below keeps that order when the map is
                // serialised again.
                baseJsonMap = JSON.parseObject(jsonObj, LinkedHashMap.class,Feature.OrderedField);
                if(baseJsonMap==null){
                    return;
                }
                //gc到excel tab页不可见问题
                if (baseJsonMap.containsKey("tabStripVisible")) {
                    // The flag is overwritten only when the key is present, so JSON without
                    // tabStripVisible is passed on unchanged.
                    baseJsonMap.put("tabStripVisible",true);
                }
                JSONObject result = new JSONObject(true);
                result.putAll(baseJsonMap);
                ExportExceptionHelper.getInstance().judgeExportCancel(exportLogId);
                jsonObj= result.toJSONString();
                hasSetTabVisible=true;
            }
            doGCExcelParseJsonToWorkBook(jsonObj);
            // The parsed copy is emptied after conversion; later calls do not read it.
            if(baseJsonMap!=null){
                baseJsonMap.clear();
            }

        }
    }
    /**
     * Rebuilds formulaCellsMap from every formula cell of the working sheet. POI first parses each
     * formula against the workbook as if on sheet index 0. A formula that fails to parse is
     * logged, removed from its cell (POI keeps its cached result as a plain value) and left out of
     * the map, so the sheet keeps no formula POI could not parse.
     */
    public void initSheetFormulaCells() {
        formulaCellsMap.clear();
        XSSFSheet sheet=getSheet();
        if(sheet==null){
            return;
        }
        XSSFEvaluationWorkbook fpb = POIHelper.getFpb(sheet.getWorkbook());
        for (Row row : sheet) {
            if (row==null){
                continue;
            }
            for (Cell cell : row) {
                if (cell!=null && cell.getCellType() == CellType.FORMULA) {
                    if (StringUtils.isNotEmpty(cell.getCellFormula())) {
                        try {
                            FormulaParser.parse(cell.getCellFormula(), fpb, FormulaType.CELL, 0, cell.getRowIndex());
                        }catch (Exception e){
                            log.error(e);
                            cell.removeFormula();
                            continue;
                        }
                        formulaCellsMap.put(cell.getRowIndex()+":"+cell.getColumnIndex(),cell.getCellFormula());
                    }
                }
            }
        }
    }
    /**
     * Round-trips the JSON through the GrapeCity Workbook: fromJson, save as xlsx into memory,
     * then read those bytes with POI as an XSSFWorkbook that replaces the workbook field. The cast
     * relies on the saved format being xlsx. Afterwards formula cells are indexed again and the
     * first sheet is renamed from sheetName, with special characters replaced by "-". Cancellation
     * is checked after saving and after loading, and an IOException while loading becomes a
     * KDBizException.
     */
    private void doGCExcelParseJsonToWorkBook(String json) {
        log.info("reportExport begin doGCExcelParseJsonToWorkBook.");
        ByteArrayOutputStream out = null;
        try {
            Workbook workbook_gc = new Workbook();
            workbook_gc.fromJson(json);
            out = new ByteArrayOutputStream();
            workbook_gc.save(out, SaveFileFormat.Xlsx);
            ExportExceptionHelper.getInstance().judgeExportCancel(exportLogId);
            try (InputStream inputStream = new ByteArrayInputStream(out.toByteArray())) {
                // This replaces the workbook field, and the sheet cached by getSheet is cleared so
                // it is resolved again from the new workbook.
                workbook = (XSSFWorkbook)WorkbookFactory.create(inputStream);
                sheet = null;
                log.info("reportExport doGCExcelParseJsonToWorkBook workbook sheetsize:"+workbook.getNumberOfSheets());
                initSheetFormulaCells();
                // Renaming comes after initSheetFormulaCells has already cached the working sheet;
                // the cached object is the renamed sheet, so later getSheet calls still return it.
                workbook.setSheetName(0, FileUtil.filterSpecialCharacter(sheetName, "-"));
            } catch (IOException e) {
                log.error(e);
                throw new KDBizException(e.getMessage());
            }
            ExportExceptionHelper.getInstance().judgeExportCancel(exportLogId);
        } finally {
            try {
                if (null != out) {
                    out.close();
                }
            } catch (IOException e) {
                log.error(e);
            }
        }
    }

    @Override
    public void appendRowCols(int rows, int cols) {

    }

    @Override
    public void insertRowCol(List<Integer> rowindexs, List<Integer> colindexs) {

    }

    @Override
    public void insertRowCol(List<Integer> rowindexs, List<Integer> colindexs,boolean copyStyle) {

    }

    @Override
    public void setColumnsWidth(List<Integer> colindexs, int width) {
        XSSFSheet sheet =getSheet();
        if(sheet==null){
            return;
        }
        for(Integer colindex:colindexs){
            sheet.setColumnWidth(colindex,(2+width/8)*256);
        }
    }

    @Override
    public void setRowsHeight(List<Integer> rowindexs, int height) {
        XSSFSheet sheet=getSheet();
        if(sheet==null){
            return;
        }
        for(Integer rowindex:rowindexs){
            XSSFRow row = sheet.getRow(rowindex);
            if(row==null){
                continue;
            }
            row.setHeight((short)height);
        }
    }

    @Override
    public void lockCells(List<CellArea> paras) {

    }

    @Override
    public void lockECells(List<ECell> paras) {

    }

    @Override
    public void unlockCells(List<CellArea> paras) {

    }

    @Override
    public void lockSheets(List<String> sheetnames) {

    }

    @Override
    public void unlockSheets(List<String> sheetnames) {

    }

    @Override
    public void setSpan(List<CellArea> areas) {

    }

    /**
     * Applies onto cellStyle only the CellStyleInfo fields that are set: hex font colour, hex
     * solid background fill, a number format registered in the workbook, indentation and wrap. A
     * font colour creates a new default font that carries just that colour, so bold, size or face
     * from the cloned style's font is replaced.
     */
    private void setStyle(CellStyleInfo style, XSSFCellStyle cellStyle) {
        String frc = style.getFrc();
        if(StringUtils.isNotBlank(frc)){
            int[] rgbColor = POIHelper.hexToRgb(frc);
            XSSFFont font = workbook.createFont();
            font.setColor(new XSSFColor(new Color(rgbColor[0], rgbColor[1], rgbColor[2]),new DefaultIndexedColorMap()));
            cellStyle.setFont(font);
        }
        String bkc = style.getBkc();
        if(StringUtils.isNotBlank(bkc)){
            int[] rgbColor = POIHelper.hexToRgb(bkc);
            cellStyle.setFillForegroundColor(new XSSFColor(new Color(rgbColor[0],rgbColor[1],rgbColor[2]),new DefaultIndexedColorMap()));
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        String fm = style.getFm();
        if(StringUtils.isNotBlank(fm)){
            DataFormat dataFormat= workbook.createDataFormat();
            short format = dataFormat.getFormat(fm);
            cellStyle.setDataFormat(format);
        }
        Integer ti = style.getTi();
        if(ti!=null){
            cellStyle.setIndention(ti.shortValue());
        }
        if(style.isWw()!=null){
            cellStyle.setWrapText(style.isWw());
        }
    }

    /**
     * Cache of derived styles keyed by "styleHash:fontHash:styleInfoHash". Cells with the same
     * base style and the same requested change reuse one style instead of each adding a new style
     * to the workbook. It is shared across setCellStyle calls, can be swapped through
     * setNewCellStyleMap, and is not cleared when the workbook is replaced.
     */
    private Map<String, XSSFCellStyle> newCellStyleMap = new HashMap<>(16);

    public void setNewCellStyleMap(Map<String, XSSFCellStyle> newCellStyleMap) {
        this.newCellStyleMap = newCellStyleMap;
    }

    @Override
    public void setCellStyle(List<AreasStyle> areasStyles) {
        if(getSheet()==null){
            return;
        }
        if(CollectionUtils.isEmpty(areasStyles)){
            return;
        }

        for(AreasStyle areasStyle:areasStyles){
            List<CellArea> range = areasStyle.getRange();
            CellStyleInfo cellStyleInfo = areasStyle.getStyle();
            if(cellStyleInfo==null){
                continue;
            }
            for(CellArea cellArea:range){
                int rc = cellArea.getRc();
                int r = cellArea.getR();
                int c = cellArea.getC();
                int cc = cellArea.getCc();
                for (int rowIndex = r; rowIndex < r + rc; ++rowIndex) {
                    XSSFRow row = getSheet().getRow(rowIndex);
                    if (row == null) {
                        // sheet is the cached field filled by the getSheet() call above, so it is
                        // set here.
                        row = sheet.createRow(rowIndex);
                    }
                    for (int colIndex = c; colIndex < c + cc; ++colIndex) {
                        XSSFCell cell = row.getCell(colIndex);
                        if (cell == null) {
                            cell = row.createCell(colIndex);
                        }
                        XSSFCellStyle style = cell.getCellStyle();
                        if(style==null){
                            style = getWorkbook().createCellStyle();
                        }
                        int fontHashCode=style.getFont()==null?0:style.getFont().hashCode();
                        String key=style.hashCode()+":"+fontHashCode+":"+cellStyleInfo.hashCode();
                        XSSFCellStyle cellStyle = newCellStyleMap.get(key);
                        if(cellStyle==null){
                            cellStyle = getWorkbook().createCellStyle();
                            // The current look is copied first, so setStyle overrides only the
                            // requested attributes.
                            cellStyle.cloneStyleFrom(style);
                            setStyle(cellStyleInfo,cellStyle);
                            newCellStyleMap.put(key,cellStyle);
                        }
                        cell.setCellStyle(cellStyle);

                    }
                }
            }
        }
    }

    private POIHelper poiHelper;
    /**
     * Created on first use; fieldDeleteRowCol hands the same instance to templateHelper.
     */
    public POIHelper getPoiHelper(){
        if(poiHelper==null){
            poiHelper=new POIHelper();
        }
        return poiHelper;
    }

    public void setPoiHelper(POIHelper poiHelper) {
        this.poiHelper = poiHelper;
    }
    @Override
    public void fieldInsertRowCol(CellArea range, int index, int count, int styleIndex, boolean isrow, boolean allowSize){
        if(getSheet()==null){
            return;
        }
        int startCol = range.getC();
        int colCount = range.getCc();
        int startRow = range.getR();
        int rowCount = range.getRc();
        if(isrow){
            XSSFRow styleRow = getSheet().getRow(styleIndex);
            // Copies from the bottom of the range upward, so each source row is read before a copy
            // writes over it. For example, range rows 3–6 with index 4 and count 2 copies 6→8,
            // 5→7, then 4→6.
            for(int i = startRow+rowCount-1;i >= index;i--){
                XSSFRow oldRow = getSheet().getRow(i);
                XSSFRow toRow = getSheet().getRow(i + count);
                if(oldRow!=null){
                    if (toRow == null) {
                        getSheet().createRow(i + count);
                    }
                    getPoiHelper().copyRow(getSheet(), i, i+count, startCol, colCount,templateHelper.getStyles());
                }
            }
            // The freed rows index through index + count − 1 take styleRow's cell styles across
            // the range columns; the whole-row style is copied only when allowSize is true.
            for(int i = index; i < index + count; i++){
                XSSFRow newRow = getSheet().getRow(i);
                if (newRow == null) {
                    newRow = getSheet().createRow(i);
                }
                if(allowSize && styleRow!=null){
                    CellStyle rowStyle=styleRow.getRowStyle();
                    newRow.setRowStyle(rowStyle);
                }
                for(int j = startCol; j < startCol + colCount; j++){
                    XSSFCell cell = newRow.getCell(j);
                    if (cell == null) {
                        cell = newRow.createCell(j);
                    }
                    if(styleRow!=null){
                        XSSFCell cell1 = styleRow.getCell(j);
                        if(cell1!=null){
                            cell.setCellStyle(cell1.getCellStyle());
                        }
                    }
                }
            }
        } else {
            // Column mode: within each existing row of the range, cells move right by count,
            // starting from the range's last column so nothing is overwritten before it is copied.
            // Rows that do not exist are skipped.
            for(int i = startRow; i < startRow + rowCount; i++){
                XSSFRow row = getSheet().getRow(i);
                if(row!=null){
                    for(int j = startCol+colCount-1;j >= index;j--){
                        XSSFCell fromCell = row.getCell(j);
                        if(fromCell!=null){
                            XSSFCell toCell = row.getCell(j+count);
                            POIHelper.copyCell(getWorkbook(),fromCell,toCell);
                        }
                    }
                    // New cells at index through index + count − 1 take the style of the cell at
                    // styleIndex only when allowSize is true. In row mode, by contrast, allowSize
                    // governs only the row style.
                    for(int j = index; j < index + count; j++){
                        XSSFCell cell = row.getCell(j);
                        if (cell == null) {
                            cell = row.createCell(j);
                        }
                        XSSFCell cell1 = row.getCell(styleIndex);
                        if(allowSize){
                            if(cell1!=null){
                                cell.setCellStyle(cell1.getCellStyle());
                            }
                        }
                    }
                }
            }
        }

    }

    @Override
    public void fieldInsertRowCol(CellArea range, int index, int count, int styleIndex, boolean isrow){
        // allowSize is true here, so inserted rows also take styleRow's row style and inserted
        // columns take the styleIndex cell style.
        fieldInsertRowCol(range,index,count,styleIndex,isrow,true);
    }
    @Override
    public void fieldDeleteRowCol(CellArea range, int index, int count, boolean isrow){
        XSSFSheet sheet =getSheet();
        if(sheet==null){
            return;
        }
        // Both helpers then use the same POIHelper instance for the deletion.
        templateHelper.setPoiHelper(getPoiHelper());
        templateHelper.fieldDeleteRowCol(sheet,range,index,count,isrow);
    }

    @Override
    public void setFListCells(List<ECell> cells, boolean fuzzyQuery, boolean combobox) {
        setFListCells(cells, fuzzyQuery, combobox, false);
    }
    /**
     * Combobox cells, stored as column index → set of row indexes; the setFList methods replace it
     * when combobox is true.
     */
    private Map<Integer,Set<Integer>>enumRowColMap=null;

    public Map<Integer, Set<Integer>> getEnumRowColMap() {
        return enumRowColMap;
    }

    public void setEnumRowColMap(Map<Integer, Set<Integer>> enumRowColMap) {
        this.enumRowColMap = enumRowColMap;
    }

    public void setCurrentCellEnumItems(List<Object> currentCellEnumItems) {
        this.currentCellEnumItems = currentCellEnumItems;
    }

    @Override
    public void setFListCells(List<ECell> cells, boolean fuzzyQuery, boolean combobox, boolean quickAddNew) {
        //设置下拉
        if(combobox){
            enumRowColMap=new HashMap<>(16);
            for(ECell cell:cells){
                Set<Integer> rows = enumRowColMap.computeIfAbsent(cell.getCol(), t -> new HashSet<>(16));
                rows.add(cell.getRow());
            }
        }
    }

    @Override
    public void setFListCellArea(List<CellArea> cellAreas, boolean fuzzyQuery, boolean combobox) {
        // Both extra flags are passed as false.
        setFListCellArea(cellAreas, fuzzyQuery, combobox, false, false);
    }

    @Override
    public void setComboCell(List<ComboboxCell> comboboxCells) {

    }

    @Override
    public void setBtnCell(List<ButtonCell> buttonCells) {
    }

    @Override
    public void setCustomBtnCell(List<ButtonCell> buttonCells) {

    }

    @Override
    public void setCellTag(List<RedPointCell> redPointCells) {
    }

    @Override
    public void clearRowCellTags3(int rowIndex, int count, int startCol, int endCol) {
    }

    @Override
    public void clearColCellTags3(int colIndex, int count, int startRow, int endRow) {
    }

    @Override
    public void resetCell(List<CellArea> areas) {
    }

    @Override
    public void getSpreadJson(String callBack_MethodName) {

    }

    @Override
    public void getRangeStyles(List<Object> area, String si, String callBack_MethodName) {
    }

    @Override
    public void getLockedCells(boolean compression, String si, String callBack_MethodName) {
    }

    private List<Object> currentCellEnumItems = new ArrayList<>(16);

    public List<Object> getCurrentCellEnumItems() {
        return currentCellEnumItems;
    }

    @Override
    public void setLookupData(ECell cell, Object data) {
        if (data != null) {
            currentCellEnumItems = (List) data;
        }
    }

    @Override
    public void setCustomFormulaCell(List<ECell> cells) {

    }
    @Override
    public void setAllCustomFormulaCell() {

    }

    @Override
    public void registerCustomFormula(List<CustomFormula> customFormulas) {

    }

    @Override
    public void setFormula(List<FormulaCell> formulaCells) {

    }


    @Override
    public void setSelections(CellArea cellArea, boolean triggerSel) {

    }

    @Override
    public void setSelections(CellArea cellArea) {

    }
    @Override
    public void exportExcelFile(String fileName){

    }
    @Override
    public void lockToolbarItems(List<ToolBarItemsEnum> lockItems, List<ToolBarItemsEnum> unlockItems){

    }
    @Override
    public void hideContextMenuItems(List<ContextMenuItemsEnum> hideItems, List<ContextMenuItemsEnum> showItems){

    }

    @Override
    public void hideContextMenuItemsByKey(List<String> hideItems, List<String> showItems) {

    }

    @Override
    public void addContextMenuItems(String callBackMethod, String title, ContextMenuWorkArea contextMenuWorkArea) {

    }

    @Override
    public void deleteContextMenuItems(String[] name) {

    }

    @Override
    public void setDisplayLeftText(String text) {

    }
    @Override
    public void setDisplayCenterText(String text){

    }
    @Override
    public void clearCellsStyle(List<CellArea> cellAreas){

    }
    @Override
    public void controlToolbarItems(List<ToolBarItemsEnum> needControl, List<ToolBarItemsEnum> notneedControl){

    }
    @Override
    public void closeToolbar(){

    }
    @Override
    public void closeToolbar(Boolean showExpandBtnVisible){

    }
    @Override
    public void setToolbarExpandBtnVisible(Boolean visible){

    }
    @Override
    public void frozenSheet(SheetFrozenInfo frozenInfo){
        XSSFSheet sheet=getSheet();
        if(sheet==null){
            return;
        }
        Integer r = frozenInfo.getR();
        Integer c = frozenInfo.getC();
        Integer tr = frozenInfo.getTr();
        Integer tc = frozenInfo.getTc();
        if(tr!=null&&tc!=null){
            sheet.createFreezePane(c,r,tr,tc);
        }else{
            sheet.createFreezePane(c,r);
        }
    }

    @Override
    public void setRowsAutoFit(List<Integer> rows) {

    }

    @Override
    public void setColsAutoFit(List<Integer> cols) {
        XSSFSheet sheet=getSheet();
        if(sheet==null){
            return;
        }
    }

    @Override
    public void setShortcutKey(Shortcut shortcut){

    }
    @Override
    public void setWorkbookOptions(WorkbookOptions workbookOptions){

    }

    @Override
    public void setDisplayContent(String status, String cellMsg, String convertStatus){

    }

    @Override
    public void setDisplayContent(String attachement, String status, String cellMsg, String convertStatus){

    }

    @Override
    public void getColumnsWidth(Integer[] cols, String callBackMethodName) {
    }

    @Override
    public void getColumnsWidth(List<Integer> cols, String callBackMethodName) {

    }
    @Override
    public void getRowsHeight(Integer[] rows, String callBackMethodName) {

    }
    @Override
    public void getRowsHeight(List<Integer> rows, String callBackMethodName) {

    }

    @Override
    public void setOutlineColumn(int col, Boolean showCheckBox, Integer maxLevel, boolean default_collapsed) {
    }
    @Override
    public void setOutlineColumn(int col, Boolean showCheckBox, Integer maxLevel, Map<Integer, Boolean> collapsedFlags) {
    }
    @Override
    public void getOutlineColumnNode(int si, String callbackMethod) {
    }
    @Override
    public void setVirtualMode(String callbackMethod, boolean isopen) {
    }
    @Override
    public void setVirtualMode(String callbackMethod, boolean isopen, Integer delay) {
    }
    @Override
    public void addSheets(int index, String name, int rc, int cc) {
    }
    @Override
    public void updateCellValueAddSheet(List<Map<String, Object>> parameters, int si) {
    }
    @Override
    public void setColumnsWidthAddSheet(Map<String, Object> parasmap) {
    }
    @Override
    public void appendRowColsAddSheet(int rows, int cols, int si) {
    }
    @Override
    public void setCol0rRowGroupbyOnesheet(int count, int index, int si, boolean isRow) {
    }
    @Override
    public void expandRowOrColOutlines(int maxlevels, boolean expand, int si, boolean isRow) {
    }
    @Override
    public void insertRowColAddSheet(List<Integer> rowindexs, List<Integer> colindexs, int si) {
    }
    @Override
    public void setCellStyleAddSheet(List<AreasStyle> areasStyles, int si) {
    }
    @Override
    public void setCellTags(List<Map<String, Object>> cellTags) {
    }
    @Override
    public void setComment(List<Map<String, Object>> data, int si) {
        XSSFSheet sheet=getSheet();
        if(sheet==null){
            return;
        }
        XSSFDrawing drawingPatriarch = sheet.createDrawingPatriarch();
        XSSFClientAnchor xssfClientAnchor=new XSSFClientAnchor(si,si,si,si,0,0,0,0);
        for(Map<String, Object> datum:data){
            int r = Integer.parseInt(datum.get("r")+"");
            int c =Integer.parseInt(datum.get("c")+"");
            String v =datum.get("v")+"";
            XSSFRow row = sheet.getRow(r);
            if(row!=null){
                XSSFCell cell = row.getCell(c);
                if(cell!=null){
                    xssfClientAnchor.setCol1(c);
                    xssfClientAnchor.setRow1(r);
                    xssfClientAnchor.setCol2(c+5);
                    xssfClientAnchor.setRow2(r+5);
                    XSSFComment cellComment = drawingPatriarch.createCellComment(xssfClientAnchor);
                    cellComment.setString(v);
                    cell.setCellComment(cellComment);
                }
            }
        }
    }

    @Override
    public void addContextMenuItems(String callBackMethod, String title, List<Map<String, Object>> subMenus, ContextMenuWorkArea contextMenuWorkArea) {

    }

    @Override
    public void addContextMenuItems(List<MenuItem> menuItems, ContextMenuWorkArea contextMenuWorkArea) {

    }

    @Override
    public void hideShowContextMenuItems(List<MenuItem> hideItems, List<MenuItem> showItems) {

    }

    @Override
    public void insertRowsBelow(List<Integer> rowindexs, boolean copyStyle) {
        if(getSheet()==null){
            return;
        }
        if(CollectionUtils.isEmpty(rowindexs)){
            return;
        }
        // The row count and a 100,000 limit go to ExportExceptionHelper before any change is made.
        ExportExceptionHelper.getInstance().judgeMaxExportFloatRowSize(rowindexs.size(),100000);
        Sheet sheet=getSheet();
        int startShiftRowIndex=rowindexs.get(0)+1;
        int styleRowIndex = startShiftRowIndex-1;//样式行
        int lastRowNo=sheet.getLastRowNum();// 最后一行的行号
        if(lastRowNo<startShiftRowIndex){
            lastRowNo=startShiftRowIndex+1;//后续增加行时，才能插入行
        }
        // Formulas are stripped from the rows at each index plus one before those rows are
        // shifted.
        for (Integer rowIndex : rowindexs) {
            POIHelper.removeRowFormula(sheet, rowIndex + 1);
        }
        POIHelper.shiftRows(startShiftRowIndex, lastRowNo, rowindexs.size(), sheet, this, Boolean.TRUE);
        Row styleRow = sheet.getRow(styleRowIndex);
        int i=0;
        for (Integer rowIndex : rowindexs) {
            // Cancellation is polled once every 1000 rows, at iterations 0, 1000, 2000 and so on.
            if(i++%1000==0){
                ExportExceptionHelper.getInstance().judgeExportCancel(exportLogId);
            }
            Row row = sheet.createRow(rowIndex + 1);
            if(copyStyle && styleRow!=null){
                POIHelper.copyRowStyle(row, styleRow);
            }
        }
    }
    @Override
    public void insertRowsBelow(int rowIndex, int count, boolean copyStyle) {
        Sheet sheet=getSheet();
        if(sheet==null){
            return;
        }
        ExportExceptionHelper.getInstance().judgeMaxExportFloatRowSize(count,100000);
        for (int i=0; i<count; i++) {
            POIHelper.removeRowFormula(sheet, rowIndex++);
        }
        Row styleRow = sheet.getRow(rowIndex-1);
        int lastRowNo=sheet.getLastRowNum();// 最后一行的行号
        //新增行，后边的行移动
        if(getSheet().getRow(rowIndex) != null){
            POIHelper.shiftRows(rowIndex, lastRowNo, count,sheet,this,Boolean.TRUE);
        }
        for (int i=0; i<count; i++) {
            if(i%1000==0){
                ExportExceptionHelper.getInstance().judgeExportCancel(exportLogId);
            }
            Row row = sheet.createRow(rowIndex++);
            if(copyStyle && styleRow!=null){
                POIHelper.copyRowStyle(row, styleRow);
            }
        }
    }

    @Override
    public void insertColsAfter(int colIndex, int count, boolean copyStyle) {
    }

    /**
     * 隐藏行
     */
    @Override
    public void setRowsVisible(List<Integer> rowindexs, boolean isVisible) {
        XSSFSheet sheet = getSheet();
        if(sheet==null){
            return;
        }
        if(!isVisible){
            for(Integer rowindex:rowindexs){
                XSSFRow row = sheet.getRow(rowindex);
                if(row==null){
                    continue;
                }
                // getLastCellNum is one past the last cell, so the final index finds no cell. A
                // row with no cells reports −1 as its first index, and the i >= 0 check skips it.
                for(int i = row.getFirstCellNum(); i <= row.getLastCellNum(); i++) {
                    if(i >= 0){
                        //将每个单元格设置为空文本
                        XSSFCell cell = row.getCell(i);
                        if(cell != null){
                            // createCell on an occupied column resets that cell, so its value and
                            // formula are dropped while the type and style are carried over from
                            // the old cell.
                            XSSFCell emptyCell = row.createCell(cell.getColumnIndex());
                            emptyCell.setCellType(cell.getCellType());
                            emptyCell.setCellStyle(cell.getCellStyle());
                        }
                    }
                }
                row.setHeightInPoints(0);
            }
        }
    }

    @Override
    public void setColumnsVisible(List<Integer> colindexs, boolean isVisible) {
        XSSFSheet sheet = getSheet();
        if(sheet==null){
            return;
        }
        if(!isVisible){
            for(Integer colindex:colindexs){
                sheet.setColumnHidden(colindex,true);
            }
            for(int i = sheet.getFirstRowNum(); i <= sheet.getLastRowNum(); i++) {
                XSSFRow row = sheet.getRow(i);
                if(row!=null){
                    for(Integer colindex:colindexs){
                        if(colindex<0){
                            continue;
                        }
                        XSSFCell cell = row.getCell(colindex);
                        if(cell==null){
                            continue;
                        }
                        row.removeCell(cell);
                    }
                }
            }
        }
    }

    @Override
    public void setFListCells(List<ECell> cells, boolean fuzzyQuery, boolean combobox, boolean showAddBtnWhenNoData, boolean lockClickable) {
        // showAddBtnWhenNoData and lockClickable are ignored, and quickAddNew is passed as false.
        setFListCells(cells, fuzzyQuery, combobox, false);
    }

    @Override
    public void setFListCellArea(List<CellArea> cellAreas, boolean fuzzyQuery, boolean combobox, boolean showAddBtnWhenNoData, boolean lockClickable) {
        //设置下拉
        if(combobox){
            if(CollectionUtils.isNotEmpty(cellAreas)){
                enumRowColMap=new HashMap<>(16);
                for (CellArea cellArea:cellAreas){
                    int c = cellArea.getC();
                    int cc = cellArea.getCc();
                    int r = cellArea.getR();
                    int rc = cellArea.getRc();
                    for(int i=r;i<r+rc;i++){
                        for(int j=c;j<c + cc;j++){
                            Set<Integer> rows = enumRowColMap.computeIfAbsent(j, t -> new HashSet<>(16));
                            rows.add(i);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setGroupColNode(Collection<CellGroupNodeInfo> cellGroupNodeInfos) {

    }

    protected Cell getCell(int row,int col){
        return getCell(row, col, true);
    }
    /**
     * Returns null when no working sheet exists or, with createIfNotExist false, when the row or
     * cell is absent. Otherwise missing rows and cells are created and become part of the saved
     * file.
     */
    protected Cell getCell(int row,int col,boolean createIfNotExist){
        Cell cell = null;
        XSSFSheet xssfSheet = getSheet();
        if(xssfSheet==null){
            return cell;
        }
        XSSFRow row1 = xssfSheet.getRow(row);
        if(row1==null&&createIfNotExist){
            row1 = xssfSheet.createRow(row);
        }
        if(row1!=null){
            cell = row1.getCell(col);
            if(cell==null&&createIfNotExist){
                cell = row1.createCell(col);
            }
        }
        return cell;
    }

    /**
     * Working-sheet cache shared by every editing method; null means unresolved, and
     * doGCExcelParseJsonToWorkBook resets it whenever the workbook is replaced.
     */
    private XSSFSheet sheet = null;

    /**
     * Resolves once and caches the result: by sheetName when it is set, falling back to the first
     * sheet when the name is empty or unknown. getWorkbook creates an empty workbook on demand, so
     * a container with no workbook ends up with a sheetless one, and this returns null; every
     * editing method treats that as nothing to do.
     */
    public XSSFSheet getSheet() {
        if(sheet==null){
            if(StringUtils.isNotEmpty(sheetName)){
                sheet = getSheet(sheetName);
            }
            if(sheet==null){
                sheet = getSheet(0);
            }
        }
        return sheet;
    }

    /**
     * Both helpers assign only while the cache is empty, so they never override a sheet already
     * chosen.
     */
    private XSSFSheet getSheet(int index) {
        if(sheet==null){
            if(getWorkbook()==null||getWorkbook().getNumberOfSheets()==0){
                return sheet;
            }
            sheet=getWorkbook().getSheetAt(index);
        }
        return sheet;
    }
    private XSSFSheet getSheet(String sheetName) {
        if(sheet==null){
            sheet=getWorkbook().getSheet(sheetName);
        }
        return sheet;
    }

    /**
     * Switches the working sheet unconditionally. An unknown name stores null, so the next
     * getSheet tries that name again and then falls back to the first sheet.
     */
    public void setCurrentSheet(String sheetName) {
        sheet=getWorkbook().getSheet(sheetName);
        this.sheetName=sheetName;
    }

    public XSSFWorkbook getWorkbook() {
        return getWorkbook(true);
    }

    public void setWorkbook(XSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    /**
     * Creates and keeps an empty XSSFWorkbook when none is set and createIfNotExist is true; with
     * false it returns null in that case.
     */
    public XSSFWorkbook getWorkbook(boolean createIfNotExist) {
        if(workbook==null&&createIfNotExist){
            workbook = new XSSFWorkbook();
        }
        return workbook;
    }
}
