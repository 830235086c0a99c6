/*
 * Builds Excel import templates from the `ImportEntity` held in `importEntity` and reads uploaded
 * sheets back against the same description. `createImportSheetIndex` lays out a title in row 0,
 * red notes in row 1 and the header row in row 2, then adds dropdown lists. It can also reserve
 * columns 0 (and 1) for error text. On import, `checkTemplate`, `isNullRow` and `getRealCount`
 * inspect the sheet, and `createErrorRowByTemplate` plus `writeErrorTip` copy failing rows into an
 * error workbook shifted one column right. `saveFileAsUrl` and `downloadErrorFile` hand the result
 * to the temp file cache. Methods that read `importEntity` need the constructor that takes one,
 * because the no-argument constructor leaves it null.
 */
package kd.epm.eb.common.utils.fileImport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excel.AbstractExcelUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFDataValidationHelper;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class FileImportUtils extends AbstractExcelUtils {

    /**
     * Shared template description read by the template, check, blank-row and error-row methods; it
     * stays null when built through the no-argument constructor.
     */
    private ImportEntity importEntity;

    public static FileImportUtils getInstance(ImportEntity importEntity){
        return new FileImportUtils(importEntity);
    }

    public static FileImportUtils getInstance(){
        return new FileImportUtils();
    }

    public FileImportUtils(ImportEntity importEntity) {
        this.importEntity = importEntity;
    }
    public FileImportUtils() {
    }

    public XSSFWorkbook createImportTemplate(){
        XSSFWorkbook excelBook = new XSSFWorkbook();
        // Start column 0 leaves no column reserved for error details, so the headers begin in
        // column A.
        createImportSheetIndex(excelBook , 0);
        return excelBook;
    }

    /**
     * 创建导入模板,定位到Sheet页
     * @param excelBook
     * @param startColumn
     */
    public void createImportSheetIndex(Workbook excelBook,int startColumn){
        Sheet sheetIndex = null;
        String sheetName = importEntity.getSheetName();
        // With an empty name the sheet gets POI's default generated name.
        if (StringUtils.isEmpty(sheetName)){
            sheetIndex = excelBook.createSheet();
        }else{
            sheetIndex = excelBook.createSheet(sheetName);
        }
        //创建标题行
        Row titleRow = this.getRow(sheetIndex, 0);
        Cell titleCell = this.getCell(titleRow, startColumn);
        this.setCellStringValue(titleCell,importEntity.getSheetTitle());
        //创建注释行
        Row noteRow = this.getRow(sheetIndex, 1);
        Cell noteCell = this.getCell(noteRow, startColumn);
        this.setCellStringValue(noteCell,importEntity.getSheetNotes());
        // Each styling call creates a fresh style and font in the workbook, and the new style
        // replaces any style the cell already had.
        this.setFontColor(this.createCellstyle(noteCell), this.createXSSFFont(noteCell), IndexedColors.RED);
        //创建列头行
        Row headRow = this.getRow(sheetIndex, 2);
        Cell headCell = null;
        //加入列头行（必录列为红色）
        Map<String, Header> sheetHeaderMap = importEntity.getSheetHeaderMap();
        // Headers are placed from `startColumn` in the map's iteration order, not by their keys.
        // `checkTemplate` reads each header at the column its key names, so a generated template
        // passes that check only when iteration order puts each header at its key's column.
        int i = startColumn;
        for (Map.Entry<String,Header> entry : sheetHeaderMap.entrySet()){
            Header value = entry.getValue();
            headCell = this.getCell(headRow, i);
            String headName = value.getHeader();
            this.setCellStringValue(headCell, headName);
            CellStyle cellstyle = this.createCellstyle(headCell);
            // A leading "*" marks a required column and turns its font red; a null header skips
            // this and keeps the default font.
            if(headName!= null && headName.startsWith("*")) {
                this.setFontColor(cellstyle, this.createXSSFFont(headCell), IndexedColors.RED);
            }
            // Fill and font share one style object; the width of 5120 is in 1/256-character units,
            // i.e. 20 characters.
            this.setBackgroundColor(cellstyle, IndexedColors.GREY_25_PERCENT);
            sheetIndex.setColumnWidth(headCell.getColumnIndex(), 5120);
            this.setCellTips(headCell,  value.getTips());
            i++;
        }
        //创建下拉框数据（来自sheetIndex第4行开始）
        Map<Integer, String[]> comboBoxList = importEntity.getComboBoxList();
        // Keys are column offsets from the first header column, so key 0 with `startColumn` 2 puts
        // the dropdown in column 2 (C).
        for (Map.Entry<Integer, String[]> entry : comboBoxList.entrySet()) {
            setColumnFormatAsCombo(sheetIndex , entry.getKey() + startColumn, entry.getValue());
        }
        //创建错误提示列
        if (startColumn >= 1) {
            String errorHeader = ResManager.loadKDString("错误详情", "FileImportUtils_0", "epm-eb-common");
            Cell cell = this.getCell(headRow, 0);
            this.setCellStringValue(cell, errorHeader);
            this.setFontColor(this.createCellstyle(cell), this.createXSSFFont(cell), IndexedColors.BLUE);
            sheetIndex.setColumnWidth(0, 10240);
            if(startColumn == 2) {
                cell = this.getCell(headRow, 1);
                errorHeader = ResManager.loadKDString("错误行","FileImportUtils_1", "epm-eb-common");
                this.setCellStringValue(cell, errorHeader);
                this.setFontColor(this.createCellstyle(cell), this.createXSSFFont(cell), IndexedColors.BLUE);
                sheetIndex.setColumnWidth(0, 10240);
            }
        }
    }

    /**
     * 返回excel的一行
     * @param sheet
     * @param rownum
     * @return
     */
    public XSSFRow getRow(XSSFSheet sheet, int rownum)
    {
        // Create-if-absent lookup, so the result is never null; the overload keeps the concrete
        // XSSF type for callers that need it.
        XSSFRow row = sheet.getRow(rownum);
        if (row == null) {
            row = sheet.createRow(rownum);
        }
        return row;
    }

    public Row getRow(Sheet sheet, int rownum)
    {
        Row row = sheet.getRow(rownum);
        if (row == null) {
            row = sheet.createRow(rownum);
        }
        return row;
    }

    /**
     * 返回excel的一个单元格
     * @param row
     * @param columnIndex
     * @return
     */
    public XSSFCell getCell(XSSFRow row, int columnIndex)
    {
        XSSFCell cell = row.getCell(columnIndex);
        if (cell == null) {
            cell = row.createCell(columnIndex);
        }
        return cell;
    }

    /**
     * Same create-if-absent rule as `getRow`, which means reading through this method also adds
     * empty cells to the sheet.
     */
    public Cell getCell(Row row, int columnIndex)
    {
        Cell cell = row.getCell(columnIndex);
        if (cell == null) {
            cell = row.createCell(columnIndex);
        }
        return cell;
    }

    /**
     * 为单元格设置值
     * @param cell
     * @param value
     */
    public void setCellStringValue(Cell cell, String value) {
        // 32767 is Excel's cell text limit, so a 40000-character value keeps only its first 32767
        // characters; shorter values and null pass through unchanged.
        cell.setCellType(CellType.STRING);
        if(value!=null && value.length() > 32767)
            value = value.substring(0, 32767);
        cell.setCellValue(value);
    }

    public void setCellObjValue(Cell cell, Object value) {
        // Only these four numeric types become numeric cells, converted through their string form
        // and then to double. Other numbers such as `Long` fall to the text branch, and null is
        // written as the text "null" by `String.valueOf`.
        if(value instanceof BigDecimal || value instanceof Double || value instanceof Integer || value instanceof  Float) {
            BigDecimal numberValue = new BigDecimal(String.valueOf(value));
            cell.setCellType(CellType.NUMERIC);
            cell.setCellValue(numberValue.doubleValue());
        } else {
            this.setCellStringValue(cell, String.valueOf(value));
        }
    }

    public String getCellStringValue(XSSFCell cell) {
        // Null cells give "". Text is trimmed and numbers are rendered as Excel would show them,
        // so 3.0 becomes "3". Formula, boolean, blank and error cells all give "".
        if(cell == null)
            return "";
        if (CellType.STRING.equals(cell.getCellType()))
            return cell.getStringCellValue().trim();
        if (CellType.NUMERIC.equals(cell.getCellType())) {
            return NumberToTextConverter.toText(cell.getNumericCellValue()).trim();
        }
        return "";
    }

    /**
     * Same rules as the XSSF overload; callers such as `isNullRow` and `getRealCount` therefore
     * treat formula cells as empty.
     */
    public String getCellStringValue(Cell cell) {
        if(cell == null)
            return "";
        if (CellType.STRING.equals(cell.getCellType()))
            return cell.getStringCellValue().trim();
        if (CellType.NUMERIC.equals(cell.getCellType()))
            return NumberToTextConverter.toText(cell.getNumericCellValue()).trim();
        return "";
    }

    /**
     * Extends `getCellStringValue` by evaluating formula cells; for string and numeric cells it
     * behaves the same.
     */
    public String getCellValue(XSSFFormulaEvaluator evaluator, Cell cell) {
        if (cell == null) {
            return "";
        }
        // 单元格 String 类型，直接返回字符内容
        if (CellType.STRING.equals(cell.getCellType())) {
            return cell.getStringCellValue().trim();
        }
        // 单元格 数字类型，转为文本返回
        if (CellType.NUMERIC.equals(cell.getCellType())) {
            return NumberToTextConverter.toText(cell.getNumericCellValue()).trim();
        }
        // 单元格 公式类型，返回计算结果
        if (CellType.FORMULA.equals(cell.getCellType())) {
            // Formula results come from the evaluator; a null evaluator throws here. Text results
            // are returned without Excel's quoting, and all results are trimmed.
            CellValue evaluate = evaluator.evaluate(cell);
            if (CellType.STRING.equals(evaluate.getCellType())) {
                return evaluate.getStringValue().trim();
            }
            return evaluate.formatAsString().trim();
        }
        return "";
    }

    /**
     * 为单元格创建单元格样式
     * @param cell
     * @return
     */
    public CellStyle createCellstyle(Cell cell) {
        // The new style replaces the cell's previous style, including any number format it
        // carried.
        CellStyle cellStyle =cell.getRow().getSheet().getWorkbook().createCellStyle();
        cell.setCellStyle(cellStyle);
        return cellStyle;
    }

    /**
     * 为单元格创建字体样式
     * @param cell
     * @return
     */
    public Font createXSSFFont(Cell cell) {
        return cell.getRow().getSheet().getWorkbook().createFont();
    }

    /**
     * 根据IndexedColors中的颜色设置字体颜色
     * @param cellStyle
     * @param font
     * @param color
     */
    public void setFontColor(CellStyle cellStyle, Font font, IndexedColors color) {
        // The font is otherwise left at workbook defaults; it only takes effect once attached to
        // the style here.
        font.setColor(color.index);
        cellStyle.setFont(font);
    }

    /**
     * 根据IndexedColors中的颜色设置单元格背景色
     * @param cellStyle
     * @param color
     */
    public void setBackgroundColor(CellStyle cellStyle, IndexedColors color) {

        // The solid foreground pattern is what makes the foreground colour visible as the cell
        // background.
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setFillForegroundColor(color.index);
    }

    /**
     * 为单元格设置注释
     * @param cell
     * @param tips
     */
    public void setCellTips(Cell cell, String tips) {
        Sheet sheet = cell.getRow().getSheet();
        // The comment uses a default anchor; cells that are neither XSSF nor HSSF, such as
        // streaming cells, get no comment at all.
        Drawing draw = sheet.createDrawingPatriarch();
        if(cell instanceof XSSFCell) {
            ClientAnchor clientAnchor = new XSSFClientAnchor();
            Comment comment = draw.createCellComment(clientAnchor);
            RichTextString rtf = new XSSFRichTextString(tips);
            comment.setString(rtf);
            cell.setCellComment(comment);
        } else if (cell instanceof HSSFCell) {
            ClientAnchor clientAnchor = new HSSFClientAnchor();
            Comment comment = draw.createCellComment(clientAnchor);
            RichTextString rtf = new HSSFRichTextString(tips);
            comment.setString(rtf);
            cell.setCellComment(comment);
        }
    }

    /**
     * 将文本列表设置为单元格列下拉框
     * @param sheet
     * @param columnNum
     * @param textList
     */
    public void setColumnFormatAsCombo(Sheet sheet, int columnNum, String[] textList) {
        DataValidationHelper validationHelper = null;
        // Sheets of any other kind leave the helper null, and no dropdown is added.
        if(sheet instanceof XSSFSheet) {
            validationHelper = new XSSFDataValidationHelper((XSSFSheet) sheet);
        } else if (sheet instanceof HSSFSheet) {
            validationHelper = new HSSFDataValidationHelper((HSSFSheet) sheet);
        }
        if(validationHelper != null) {
            DataValidationConstraint dvConstraint = validationHelper.createExplicitListConstraint(textList);
            // The range is zero-based, so rows 3 to 50000 are Excel rows 4 to 50001, skipping the
            // title, notes and header rows.
            CellRangeAddressList addressList = new CellRangeAddressList(3,50000,columnNum,columnNum);
            // The validation is handled through the common interface, so both .xlsx and .xls
            // sheets get the dropdown.
            DataValidation validation = validationHelper.createValidation(dvConstraint, addressList);
            sheet.addValidationData(validation);
        }
    }

    public void resetCellMaxTextLength() {
        // 空实现
    }

    /**
     * Writes the workbook into memory, appends ".xlsx" to the name and stores it in the temp file
     * cache with a timeout of 1000*10. It returns the cache URL, wraps an `IOException` in
     * `KDBizException` with the original as cause, and passes both streams to the inherited close
     * in every case.
     */
    public String saveFileAsUrl(XSSFWorkbook excelBook, String fileName) {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            excelBook.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", inStream, 1000*10);
        } catch (IOException e) {
            KDBizException kdBizException = new KDBizException(e.getMessage());
            kdBizException.initCause(e);
            throw kdBizException;
        } finally {
            close(outStream);
            close(inStream);
        }
    }

    /**
     * 判断上传模板是否是正确的模板
     * @param sheet
     * @return
     */
    public boolean checkTemplate(Sheet sheet){
        // Header keys must be decimal column indexes, since `Integer.parseInt` throws on anything
        // else. Each header must equal the trimmed cell text exactly, the first mismatch returns
        // false, and an empty header map returns true. Missing rows and cells are created in the
        // uploaded sheet as it is read.
        Row row = this.getRow(sheet, 2);
        Map<String, Header> headerMap = importEntity.getSheetHeaderMap();
        for (Map.Entry<String,Header> entry : headerMap.entrySet() ){
            Cell cell = this.getCell(row, Integer.parseInt(entry.getKey()));
            if(!entry.getValue().getHeader().equals(this.getCellStringValue(cell)))
                return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 空行标识符 ~
     * @param row
     * @return
     */
    public boolean isNullRow(Row row){
        // Columns whose header starts with "~" are ignored. The row counts as blank only when
        // every other header column reads as empty text, so a row with data only in "~" columns,
        // or only formulas, is blank. Missing cells are created while checking.
        Cell cell = null;
        Map<String, Header> headerMap = importEntity.getSheetHeaderMap();
        for (Map.Entry<String,Header> entry : headerMap.entrySet()){
            cell = this.getCell(row, Integer.parseInt(entry.getKey()));
            /*空行标识符校验*/
            if(entry.getValue().getHeader().startsWith("~"))
                continue;
            else {
                String cellStringValue = this.getCellStringValue(cell);
                if(StringUtils.isNotEmpty(cellStringValue))
                    return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }


    /**
     * Copies source columns 0..n-1 into columns 1..n of the row with the same number in the error
     * workbook's first sheet, where n is the header count. This leaves column 0 for
     * `writeErrorTip`, matching a template built with start column 1. Values are copied as text,
     * so 12.5 becomes the string "12.5".
     */
    public Row createErrorRowByTemplate(Workbook errorBook,Row row){
        Sheet sheet = errorBook.getSheetAt(0);
        Row errorRow = this.getRow(sheet, row.getRowNum());
        //写入数据
        for (int i = 0; i < importEntity.getSheetHeaderMap().size(); i++) {
            this.setCellStringValue(this.getCell(errorRow, i+1),this.getCellStringValue(this.getCell(row, i)));
        }
        return errorRow;
    }
    /**
     * 写入错误信息
     * @param errorRow
     * @param tip
     */
    public void writeErrorTip(Row errorRow,String tip){
        // Overwrites whatever is in column 0 and colours the message red.
        Cell cell = this.getCell(errorRow, 0);
        this.setCellStringValue(cell, tip);
        this.setFontColor(this.createCellstyle(cell), this.createXSSFFont(cell), IndexedColors.RED);
    }
    /**
     * 从末行向上查找，返回最后一个有数据的行号，没有则返回0
     * @param sheet
     * @param endValidRowIndex
     * @param endValidCellIndex
     * @return
     */

    public int getRealCount(Sheet sheet,int endValidRowIndex,int endValidCellIndex){
        // Scans from the last row down to `endValidRowIndex`+1, checking columns 0 through
        // `endValidCellIndex` inclusive. For example, with last row 10, rows 9 and 10 empty and
        // text in column 2 of row 8 (end cell index 3), it returns 8. When no row qualifies,
        // including when `endValidRowIndex` is at or past the last row, it returns 0.
        int lastRowNum = sheet.getLastRowNum();
        int realLastRowNum =0;
        for (int i = lastRowNum; i > endValidRowIndex; i--) {
            Row row = sheet.getRow(i);
            if (row != null) {
                boolean isEmpty = true;
                for (int j = 0; j <= endValidCellIndex; j++) {
                    Cell cell = row.getCell(j);
                    if (cell != null) {
                        String cellStringValue = this.getCellStringValue(cell);//仅需查看是否有数据
                        if (org.apache.commons.lang3.StringUtils.isNotEmpty(cellStringValue)) {
                            isEmpty = false;
                            break;
                        }
                    }
                }
                if (!isEmpty) {
                    realLastRowNum =i;
                    break;
                }
            }
        }
        return realLastRowNum;
    }

    public void downloadErrorFile(InputStream inputStream,IFormView formView,String fileName){
        // The file name is used as given, with no extension appended as in `saveFileAsUrl`. The
        // client download action is sent only when the cache returns a non-empty URL, and the
        // stream is closed afterwards either way.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inputStream, 1000 * 10);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(url)) {
            formView.getService(IClientViewProxy.class).addAction("download", url);
        }
        if(inputStream!=null){
            try {
                inputStream.close();
            } catch (IOException e) {
                // A failure to close the stream is rethrown as a system-error `KDException`.
                throw new KDException(e, BosErrorCode.systemError);
            }
        }
    }
}
