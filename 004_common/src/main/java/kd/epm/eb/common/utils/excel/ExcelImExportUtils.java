/*
 * Reads uploaded Excel files into string rows, and writes string rows into a classpath Excel
 * template that it saves to the temp-file cache, returning a URL the client can download. On
 * import, read checks its inputs, getInportStreams resolves the JSON list of upload URLs into
 * cached file streams, getXSSFWorkbooks parses them, and readInputStream collects the columns
 * [firstCel, lastCel) of every sheet from firstRow on. On export, writeWithTemplate fills title,
 * tip, an optional error column, head rows, an optional status dropdown and data rows, then
 * serializes the workbook. Sheet describes the layout and ErrorMark pairs a row offset with a
 * message. Passing error marks moves the caller's Sheet firstCel one column to the right.
 */
package kd.epm.eb.common.utils.excel;

import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * excel导入导出通用工具类
 * 所有导入导出功能，建议使用此类
 * 调用方法详见【获取导入数据信息】【导出】中的描述
 * 若遇复杂导入导出，在便捷调用不满足情况下，建议通过apache-poi工具实现
 * 参考readInputStream，getInportStreams，getStringValue方法
 * 对于apache-poi有任何疑问，请参考：https://poi.apache.org/apidocs/4.1/index.html或github中的源代码：https://github.com/apache/poi
 *
 * 现版本正在使用的实现方式：
 * 1、导入
 * 获取前端上传的excel文档并读取数据
 * 2、导出（模板包括excel模板和基于数据包下载excel表格结构）
 *
 * @see kd.epm.eb.common.utils.excel.ExcelImExportUtils#read(java.lang.String, kd.epm.eb.common.utils.excel.ExcelImExportUtils.Sheet)
 * @see kd.epm.eb.common.utils.excel.ExcelImExportUtils#writeWithTemplate(java.lang.String,java.lang.String,java.util.List,kd.epm.eb.common.utils.excel.ExcelImExportUtils.Sheet)
 */
public class ExcelImExportUtils extends AbstractExcelUtils{
    private static final Log log = LogFactory.getLog(ExcelImExportUtils.class);
    /**
     * Single shared instance; the private constructor leaves getInstance as the only way for
     * callers to obtain it.
     */
    private static final ExcelImExportUtils instance = new ExcelImExportUtils();

    private Sheet initSheet = new Sheet(0,3,0,0);

    private ExcelImExportUtils(){}

    public static ExcelImExportUtils getInstance(){
        return instance;
    }

    /**
     * 通用的excel导入接口
     * @param fileURL 获取excel文件的标示 直接前端控件获取fileurl进行传递
     * @param sheet Sheet是指对本次读取的excel文件进行结构性的描述
     * @return 读取到的非空行数据
     */
    public List<String[]> read(String fileURL,Sheet sheet){
        // A null or empty fileURL fails here, before any cache lookup or stream is opened.
        if (StringUtils.isEmpty(fileURL)) {
            throw new KDBizException(ResManager.loadKDString("请先上传要导入的数据文件", "CustomPropertyImport_37", "epm-eb-formplugin"));
        }

        // lastCel is exclusive and sets the array width, so firstCel 2 with lastCel 5 reads
        // columns 2, 3 and 4 into 3-element arrays; a zero or reversed range is rejected.
        if(sheet == null || sheet.getLastCel()==0 || sheet.getFirstCel() >= sheet.getLastCel()){
            throw new KDBizException(ResManager.loadKDString("读取的尾列不能为0","ExcelImExportUtils_1","epm-eb-common"));
        }

        // Starts as null so the finally block can tell whether any streams were fetched.
        List<InputStream> inputStreams = null;
        List<String[]> reads = new ArrayList<String[]>(16);

        try {
            // Only URL parsing errors are caught here; parse failures of the workbook already
            // arrive as KDBizException from getXSSFWorkbooks.
            inputStreams = getInportStreams(fileURL);

            readInputStream(sheet, inputStreams, reads);

        } catch (MalformedURLException e) {
            log.error("excel文件读取失败, 失败原因：",e);
            throw new KDBizException(ResManager.loadResFormat("excel文件读取失败, 失败原因：%1","ExcelImExportUtils_2","epm-eb-common",fileURL));
        }finally {
            // Each fetched stream is closed whether reading succeeded or threw.
            if (inputStreams != null){
                for (InputStream inputStream: inputStreams){
                    close(inputStream);
                }
            }
        }

        return reads;
    }

    /**
     * Appends to the caller's list instead of returning one, and applies the same layout to every
     * sheet of every workbook.
     */
    public void readInputStream(Sheet sheet, List<InputStream> inputStreams, List<String[]> reads) {
        //设置数组长度
        int objectSize = sheet.getLastCel() - sheet.getFirstCel();

        // All streams are parsed before any row is read, so one non-Excel file aborts the whole
        // import with nothing added.
        List<Workbook> wbs = getXSSFWorkbooks(inputStreams);

        for (Workbook wb : wbs){
            int sheetNum = wb.getNumberOfSheets();

            //遍历所有sheet
            for (int i=0; i<sheetNum; i++){
                // Iteration stops at the first missing sheet instead of skipping it.
                if (wb.getSheetAt(i) == null){break;}

                //从起始行遍历到最后一行
                for (int j = sheet.getFirstRow(); j <= wb.getSheetAt(i).getLastRowNum(); j++){
                    // firstRow is a 0-based index and getLastRowNum is inclusive, so firstRow 3
                    // with a last row of 10 visits rows 3 through 10.
                    Row row = wb.getSheetAt(i).getRow(j);
                    // Rows with no stored content in the file are skipped without producing an
                    // entry.
                    if (row == null){continue;}

                    //空行不加入结果
                    boolean isnullrow = true;

                    // k walks sheet columns while m walks the array, so column firstCel lands at
                    // position 0.
                    String[] object = new String[objectSize];

                    //读取起始列到尾列（不含）的单元格
                    for (int k = sheet.getFirstCel(), m=0; k < sheet.getLastCel(); k++, m++){
                        // Missing cells become "" through getStringValue, so the stored arrays
                        // never hold null.
                        Cell cell = row.getCell(k);
                        String value = getStringValue(cell);

                        object[m] = value;
                        // A row is kept once any cell gives non-empty text after trimming; a row
                        // whose string cells hold only spaces is dropped.
                        if (isnullrow && StringUtils.isNotEmpty(value)){
                            isnullrow = false;
                        }
                    }

                    if (!isnullrow){
                        reads.add(object);
                    }
                }
            }
        }
    }

    /**
     * Maps one cell to text by its stored type; formula, blank and error cells fall to the final
     * branch and yield "".
     */
    private String getStringValue(Cell cell){
        // Cells that were never created read as empty text.
        if (cell == null){
            return "";
        }

        if (CellType.STRING.equals(cell.getCellType())){
            return cell.getStringCellValue().trim();
        }else if (CellType.NUMERIC.equals(cell.getCellType())){
            // NumberToTextConverter renders the double as Excel displays it, so 3.0 becomes "3"
            // rather than "3.0".
            return NumberToTextConverter.toText(cell.getNumericCellValue()).trim();
        }else if (CellType.BOOLEAN.equals(cell.getCellType())){
            // Booleans become "true" or "false".
            return Boolean.toString(cell.getBooleanCellValue());
        }else{
            return "";
        }
    }

    /**
     * WorkbookFactory detects the format from the stream content, so any format it supports is
     * accepted here.
     */
    private List<Workbook> getXSSFWorkbooks(List<InputStream> inputStreams){
        List<Workbook> xssFWorkbooks = new ArrayList<Workbook>();

        try {
            for (InputStream inportStream: inputStreams){
                xssFWorkbooks.add(WorkbookFactory.create(inportStream));
            }

            return xssFWorkbooks;
        } catch (Exception e){
            // Every failure, including I/O errors, is reported as the same request to upload an
            // Excel document; the cause is not logged.
            throw new KDBizException(ResManager.loadKDString("请上传Excel文档","ExcelImExportUtils_3","epm-eb-common"));
        }
    }

    private List<InputStream> getInportStreams(String fileURL) throws MalformedURLException {
        // A null input yields no streams; read has already rejected null, so this guards direct
        // callers.
        if (fileURL == null){
            return Collections.emptyList();
        }

        // The common temp-file cache is cast to its downloadable form to obtain the stored
        // content.
        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable)CacheFactory.getCommonCacheFactory().getTempFileCache();

        // fileURL is a JSON array of URL strings, one per uploaded file.
        List<String> urls = SerializationUtils.fromJsonString(fileURL,List.class);
        List<InputStream> inputStreams = new ArrayList<InputStream>(urls.size());
        for (String url: urls){

            // new URL throws MalformedURLException for a malformed entry, which read turns into a
            // business exception; the query is split into key=value pairs.
            String[] reqParams = new URL(url).getQuery().split("&");
            Map<String,String> map = Maps.newHashMapWithExpectedSize(reqParams.length);
            for(String param:reqParams){
                // Each pair is split on "=", with the key taken from the first piece and the value
                // from the second; a query "configKey=k1&id=f9" gives {configKey=k1, id=f9}.
                String[] p = param.split("=");
                map.put(p[0],p[1]);
            }

            // The configKey and id query parameters together identify the uploaded file in the
            // temp-file cache.
            TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id")); // 获取上传文件流
            InputStream inputStream = content.getInputStream(); // 文件流
            inputStreams.add(inputStream);
        }

        return inputStreams;
    }

    /**
     * 通过模板进行 excel全流程导出工具
     * @param template 模板路径
     * @param filename 前端filename
     * @param exportData 导出数据
     * @param sheet 导出的Sheet
     * @return 临时url地址（使用方法详见：@link download）
     */
    public String writeWithTemplate(String template, String filename, List<String[]> exportData, Sheet sheet){
        // Delegates without head rows, so data starts directly at the Sheet's firstRow.
        return writeWithTemplate(template, filename, null,exportData, sheet);
    }

    public String writeWithTemplate(String template, String filename, List<String[]> exportHeadData,List<String[]> exportData, Sheet sheet){
        // Passes no error marks and statusValid false, so neither the error column nor the
        // dropdown is added.
        return writeWithTemplate(template, filename, exportHeadData, exportData, sheet,null,false);
    }

    /**
     * @param template - 模板路径
     * @param filename - 前端filename
     * @param exportHeadData - 导出表头数据
     * @param exportData - 导出数据
     * @param sheet - 导出的Sheet
     * @param errorMarkList - 错误标记
     * @param statusValid - 是否为状态列添加下拉校验
     * @return 临时url地址
     */
    public String writeWithTemplateWithError(String template, String filename, List<String[]> exportHeadData, List<String[]> exportData, Sheet sheet, List<ErrorMark> errorMarkList, Boolean statusValid){
        // Same behaviour as the full writeWithTemplate, exposed under a name that signals error
        // output.
        return writeWithTemplate(template, filename, exportHeadData, exportData, sheet, errorMarkList, statusValid);
    }

    /**
     * @param template - 模板路径
     * @param filename - 前端filename
     * @param exportHeadData - 导出表头数据
     * @param exportData - 导出数据
     * @param sheet - 导出的Sheet
     * @param errorMarkList - 错误标记
     * @param statusValid - 是否为状态列添加下拉校验
     * @return 临时url地址
     */
    public String writeWithTemplate(String template, String filename, List<String[]> exportHeadData, List<String[]> exportData, Sheet sheet, List<ErrorMark> errorMarkList, Boolean statusValid){
        // A missing template path or filename returns null instead of throwing, so callers must
        // check before passing the result to download.
        if (StringUtils.isEmpty(template) || StringUtils.isEmpty(filename)) {
            return null;
        }

        ByteArrayOutputStream outStream = null;
        InputStream tempInStream = null;
        InputStream inStream = null;

        // 状态下拉校验作用的行范围
        int startRowIndex = 0;
        // The status dropdown covers rows from one below firstRow up to row index 99999.
        int endRowIndex = 99999;

        XSSFWorkbook workbook = null;
        try
        {
            // The template is looked up through the class loader, so the path is relative to the
            // resource root; an absent resource returns null.
            tempInStream = ExcelImExportUtils.class.getClassLoader().getResourceAsStream(template);
            if (tempInStream == null)
                return null;

            workbook = new XSSFWorkbook(tempInStream);

            // sheetNum picks a 0-based sheet of the template.
            XSSFSheet xssfsheet = workbook.getSheetAt(sheet.getSheetNum());
            if (xssfsheet == null){
                xssfsheet = workbook.createSheet();
            }

            // The title is written only when set, into a row and cell that must already exist in
            // the template at titleRow and titleCel.
            if (StringUtils.isNotEmpty(sheet.getTitle())){
                XSSFRow row1 = xssfsheet.getRow(sheet.getTitleRow());
                XSSFCell cell1 = row1.getCell(sheet.getTitleCel());
                cell1.setCellValue(sheet.getTitle());
            }

            // The tip follows the same rule, at tipRow and tipCel.
            if (!StringUtils.isEmpty(sheet.getTip())){
                XSSFRow row2 = xssfsheet.getRow(sheet.getTipRow());
                XSSFCell cell1 = row2.getCell(sheet.getTipCel());
                cell1.setCellValue(sheet.getTip());
            }

            // With neither head nor data rows, the template is saved with only its title and tip
            // filled.
            if ((exportHeadData != null && !exportHeadData.isEmpty()) || (exportData != null && !exportData.isEmpty())){
                // headRow is the number of head rows, which pushes data below them: firstRow 3
                // with 2 head rows starts data at row 5.
                int headRow = 0;
                if (exportHeadData != null){
                    headRow = exportHeadData.size();
                }
                if (errorMarkList != null && !errorMarkList.isEmpty()){
                    // Keyed by index, so duplicate indices keep the message of the last mark.
                    Map<Integer, String> errorMarkMap = new HashMap<Integer, String>(16);
                    for (ErrorMark errorMark: errorMarkList){
                        errorMarkMap.put(errorMark.getIndex(), errorMark.getErrormsg());
                    }
                    int firstRow = sheet.getFirstRow();
                    // The "错误详情" heading goes into row firstRow at column firstCel, and that row
                    // must already exist in the template.
                    XSSFCell cell = xssfsheet.getRow(firstRow).createCell(sheet.getFirstCel());
                    cell.setCellType(CellType.STRING);
                    cell.setCellValue(ResManager.loadKDString("错误详情", "FileImportUtils_0", "epm-eb-common"));

                    // One error style is created and shared by the heading and every message cell.
                    CellStyle style = createErrorStype(workbook);

                    cell.setCellStyle(style);
                    for (Map.Entry<Integer, String> entry: errorMarkMap.entrySet()){
                        // Each message sits beside its data row: firstRow 3, one head row and
                        // index 0 give row 4, the first data row. createRow replaces any row
                        // already there, and the later data pass reuses the row through getRow, so
                        // the message cell stays.
                        XSSFRow row = xssfsheet.createRow(firstRow + headRow + entry.getKey());
                        XSSFCell errorCel = row.createCell(sheet.getFirstCel());
                        errorCel.setCellType(CellType.STRING);
                        errorCel.setCellValue(entry.getValue());
                        errorCel.setCellStyle(style);
                    }

                    // Changes the caller's Sheet so head and data start one column right of the
                    // error column; reusing the same Sheet for another export shifts it again.
                    sheet.setFirstCel(sheet.getFirstCel() + 1);
                }

                if (exportHeadData != null && exportHeadData.size() > 0){
                    headRow = exportHeadData.size();
                    // Head rows start at firstRow, using firstCel after any shift for the error
                    // column.
                    setHeadDataToBook(xssfsheet, exportHeadData, sheet.getFirstRow(), sheet.getFirstCel(), workbook, sheet);
                    // 设置状态下拉
                    if (statusValid) {
                        // Only the first head row is searched, and the last header containing
                        // "status" wins; head ["code","status"] with firstCel 1 gives statusCol 2.
                        String[] head = exportHeadData.get(0);
                        int statusCol = -1;
                        for (int i = 0; i < head.length; i++) {
                            if (head[i].contains("status")) {
                                statusCol = i + sheet.getFirstCel();
                            }
                        }
                        // Without a matching header no validation is added.
                        if (statusCol > -1) {
                            // 添加数据校验
                            // 创建校验辅助器
                            DataValidationHelper dvHelper = xssfsheet.getDataValidationHelper();
                            // 验证值
                            String[] valids = {ResManager.loadKDString("启用", "ExcelImExportUtils_4", "epm-eb-common"), ResManager.loadKDString("禁用", "ExcelImExportUtils_5", "epm-eb-common")};
                            // 验证值输入规则
                            DataValidationConstraint dvConstraint = dvHelper.createExplicitListConstraint(valids);

                            // 设置校验作用域 .. 因为前台模板 从 sheet.getFirstRow()行开始套用
                            CellRangeAddressList addressList = new CellRangeAddressList(startRowIndex + sheet.getFirstRow() + 1, endRowIndex, statusCol, statusCol);
                            // 创建校验实例
                            DataValidation validation = dvHelper.createValidation(dvConstraint, addressList);
                            // 校验适配不同excel版本
                            if (validation instanceof XSSFDataValidation) {
                                // For XSSF validations POI inverts this flag, so true makes the
                                // dropdown arrow appear; the error box rejects values outside the
                                // two-item list.
                                validation.setSuppressDropDownArrow(true);
                                validation.setShowErrorBox(true);
                            } else {
                                // Non-XSSF validations take the flag as named.
                                validation.setSuppressDropDownArrow(false);
                            }
                            // 应用校验
                            xssfsheet.addValidationData(validation);
                        }
                    }
                }

                // Data rows start below the head rows, in columns from the possibly shifted
                // firstCel.
                if (exportData != null) {
                    setDataToBook(xssfsheet, exportData, sheet.getFirstRow() + headRow, sheet.getFirstCel());
                }
            }

            // The workbook is written to memory and wrapped as an input stream because the cache
            // takes a stream.
            outStream = new ByteArrayOutputStream();
            workbook.write(outStream);
            outStream.flush();

            inStream = new ByteArrayInputStream(outStream.toByteArray());

            // Stored as filename plus ".xlsx", with the third cache argument 10000 as given; the
            // returned URL is what download hands to the client.
            return CacheFactory.getCommonCacheFactory()
                    .getTempFileCache()
                    .saveAsUrl(filename + ".xlsx", inStream, 10000);
        } catch (Exception e) {
            log.error("excel文件导出失败, 失败原因：",e);
            // Any failure becomes a business exception carrying only the message; the stack trace
            // is logged just above.
            throw new KDBizException(e.getMessage());
        } finally {
            // Streams are closed in finally, and a workbook close error is only logged, so it
            // neither hides the original exception nor replaces the returned URL.
            close(tempInStream);
            close(outStream);
            close(inStream);
            try {
                if (workbook != null){
                    workbook.close();
                }
            } catch (IOException e) {
                log.error("excel文件导出失败, 失败原因：",e);
            }
        }
    }

    /**
     * Writes data rows into a template with error messages in column 0 beside the marked rows; no
     * head rows, title or tip are written.
     */
    public String writeWithError(String template, String filename, List<String[]> exportData, Sheet sheet, List<ErrorMark> errorMarkList){
        if (StringUtils.isEmpty(template) || StringUtils.isEmpty(filename) || exportData == null || exportData.isEmpty()){
            return null;
        }

        // Without error marks nothing is produced and null is returned, so a clean import yields
        // no file.
        if (errorMarkList == null || errorMarkList.isEmpty()){
            return null;
        }

        ByteArrayOutputStream outStream = null;
        InputStream tempInStream = null;
        InputStream inStream = null;
        XSSFWorkbook workbook = null;
        try {
            tempInStream = ExcelImExportUtils.class.getClassLoader().getResourceAsStream(template);
            if (tempInStream == null)
                return null;

            workbook = new XSSFWorkbook(tempInStream);

            CellStyle errorStype = createErrorStype(workbook);

            // sheetNum picks a 0-based template sheet, as in writeWithTemplate.
            XSSFSheet xssfsheet = workbook.getSheetAt(sheet.getSheetNum());
            if (xssfsheet == null){
                xssfsheet = workbook.createSheet();
            }

            // Data starts at firstRow, and each mark index counts from that first data row.
            setDataToBook(xssfsheet, exportData, sheet.getFirstRow(), sheet.getFirstCel(), errorMarkList,errorStype);

            outStream = new ByteArrayOutputStream();
            workbook.write(outStream);
            outStream.flush();

            inStream = new ByteArrayInputStream(outStream.toByteArray());

            return CacheFactory.getCommonCacheFactory()
                    .getTempFileCache()
                    .saveAsUrl(filename + ".xlsx", inStream, 10000);
        } catch (Exception e) {
            log.error("excel文件导出失败, 失败原因：",e);
            throw new KDBizException(e.getMessage());
        } finally {
            close(tempInStream);
            close(workbook);
            close(outStream);
            close(inStream);
        }
    }

    /**
     *
     * @param xssfsheet 要写入数据的sheet页
     * @param returnDatas 要写入的数据
     * @param rowindex 写入的起始行
     * @param firstCel 要写入的列数
     * @param errorMarkList 行错误标记（@see ErrorMark）
     * @param errorStyle 错误的样式
     */
    private void setDataToBook(XSSFSheet xssfsheet, List<String[]> returnDatas,int rowindex, int firstCel, List<ErrorMark> errorMarkList,CellStyle errorStyle) {
        // index points at the next mark to fetch; the first mark is read unconditionally, which
        // relies on writeWithError rejecting an empty list.
        int index = 0;
        // firstIndex keeps the starting row so mark indices stay relative to it: starting row 3
        // with mark index 2 targets row 5.
        int firstIndex = rowindex;
        ErrorMark errorMark = errorMarkList.get(index++);
        for(String[] exportDatum: returnDatas){
            // createRow replaces any template row at that position, so its existing cells are
            // discarded.
            XSSFRow row = xssfsheet.createRow(rowindex);

            // Marks are consumed strictly in list order and only on an exact row match, so they
            // need ascending, distinct indices within the data range for each one to be written.
            if (errorMark != null && errorMark.getIndex() + firstIndex == rowindex){
                // The message is written to absolute column 0, whatever firstCel is.
                XSSFCell cell = row.createCell(0);
                cell.setCellStyle(errorStyle);
                cell.setCellType(CellType.STRING);
                cell.setCellValue(errorMark.getErrormsg());

                // Moves to the next mark, or to null once all marks have been used.
                errorMark = errorMarkList.size() <= index ? null : errorMarkList.get(index++);
            }

            for (int j = 0; j < exportDatum.length; j++){
                // Every value is written as a string cell, offset by firstCel.
                XSSFCell cell = row.createCell(j + firstCel);
                cell.setCellType(CellType.STRING);
                cell.setCellValue(exportDatum[j]);
            }

            rowindex++;
        }
    }

    /**
     * Builds a style whose font uses colour index 10 as given; each call adds a new style and font
     * to the workbook.
     */
    private CellStyle createErrorStype(XSSFWorkbook errorBook) {
        CellStyle style = errorBook.createCellStyle();
        XSSFFont font = errorBook.createFont();
        font.setColor((short) 10);
        style.setFont(font);
        return style;
    }

    /**
     * Writes data rows, reusing rows already in the template so that their other cells, such as
     * the error column, survive.
     */
    private void setDataToBook(XSSFSheet firstSheet, List<String[]> exportData, int rowindex, int firstCel) {
        for(String[] exportDatum: exportData){
            XSSFRow row = firstSheet.getRow(rowindex);
            if (row == null) {
                row = firstSheet.createRow(rowindex);
            }

            for (int j = 0; j < exportDatum.length; j++){
                // createCell replaces any existing cell at that column, so template styling in the
                // written columns is not kept.
                XSSFCell cell = row.createCell(j + firstCel);
                cell.setCellType(CellType.STRING);
                cell.setCellValue(exportDatum[j]);
            }

            rowindex++;
        }
    }

    /**
     * Writes head rows, reusing template rows and cells where present, and restyles every written
     * cell through setFontColor.
     */
    private void setHeadDataToBook(XSSFSheet firstSheet, List<String[]> exportHeadData, int rowindex, int firstCel, XSSFWorkbook workbook, Sheet sheet) {
        // The template's row range is read once, before new rows are created, and decides whether
        // a lookup is attempted.
        int firstRow = firstSheet.getFirstRowNum();
        int lastRow = firstSheet.getLastRowNum();
        int firstCell = 0;
        int lastCell = 0;
        for(String[] exportDatum: exportHeadData){

            XSSFRow row = null;
            // Rows outside the template's original range are created instead of looked up.
            if (firstRow <= rowindex && rowindex <= lastRow) {
                row= firstSheet.getRow(rowindex);
            }

            if (row == null) {
                row = firstSheet.createRow(rowindex);
            }

            // getFirstCellNum is -1 for a row with no cells, and getLastCellNum is one past the
            // last cell.
            firstCell = row.getFirstCellNum();
            lastCell = row.getLastCellNum();
            for (int j = 0; j < exportDatum.length; j++){
                XSSFCell cell = null;
                // The existing cell is reused only when j lies within the row's cell range;
                // otherwise, or when it is absent, a new cell is created at j + firstCel.
                if (firstCell <= j && j <= lastCell){
                    cell = row.getCell(j + firstCel);
                }

                if (cell == null) {
                    cell = row.createCell(j + firstCel);
                }

                cell.setCellType(CellType.STRING);
                cell.setCellValue(exportDatum[j]);

                // The cell's style is replaced after the value is set, according to the Sheet's
                // fontCoror.
                setFontColor(workbook, sheet, cell);
            }

            rowindex++;
        }
    }

    /**
     * Sends the URL returned by writeWithTemplate to the client as a "download" action; a null
     * view, or a null or empty name, does nothing.
     */
    public void download(IFormView view, String excelName) {
        if (view == null || excelName == null) {
            return;
        }
        if (StringUtils.isNotEmpty(excelName)) {
            IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", excelName);
        }
    }

    /**
     * With fontCoror set, cells containing "*" get that colour and others the default colour, each
     * through a new plain style that replaces the template's style; with fontCoror null the cell
     * is left alone.
     */
    private void setFontColor(XSSFWorkbook workbook, Sheet sheet, XSSFCell cell){
        CellStyle style = workbook.createCellStyle();
        if (null != sheet.getFontCoror() && cell.getStringCellValue().contains("*")) {
            XSSFFont font = workbook.createFont();
            font.setColor(sheet.getFontCoror());
            style.setFont(font);
            cell.setCellStyle(style);
        } else {
            if (null != sheet.getFontCoror()) {
                XSSFFont font = workbook.createFont();
                font.setColor(XSSFFont.DEFAULT_FONT_COLOR);
                style.setFont(font);
                cell.setCellStyle(style);
            }
        }
    }

    /**
     * 此处用于描述excel文档的下表结构
     */
    public static class Sheet{
        //Sheet编号
        private int sheetNum;
        //读取开始行
        private int firstRow;
        //读取的开头列
        private int firstCel;
        //读取的尾部列（不包含该列）
        private int lastCel;
        //表头中含*单元格的字体颜色
        private Short fontCoror;
        //标题，默认在第一行第一列
        private String title;
        //提示，默认在第二行第一列
        private String tip;
        /**
         * Title defaults to row 0, cell 0 and tip to row 1, cell 0; whichever positions are used
         * must exist in the template.
         */
        private int titleRow = 0;
        private int titleCel = 0;
        private int tipRow = 1;
        private int tipCel = 0;

        /**
         * Leaves lastCel at 0, which serves for export but is rejected by read.
         */
        public Sheet(int sheetNum, int firstRow, int firstCel){
            this.sheetNum = sheetNum;
            this.firstRow = firstRow;
            this.firstCel = firstCel;
        }

        public Sheet(int sheetNum, int firstRow, int firstCel, int lastCel){
            this.sheetNum = sheetNum;
            this.firstRow = firstRow;
            this.firstCel = firstCel;
            this.lastCel = lastCel;
        }

        /**
         * A null fontCoror turns off the header colouring in setFontColor.
         */
        public Sheet(int sheetNum, int firstRow, int firstCel, int lastCel, Short fontCoror){
            this.sheetNum = sheetNum;
            this.firstRow = firstRow;
            this.firstCel = firstCel;
            this.lastCel = lastCel;
            this.fontCoror = fontCoror;
        }

        /**
         * Sets both title coordinates in one call; they are 0-based row and cell indices.
         */
        public void setTitlePosition(int titleRow, int titleCel){
            this.titleRow = titleRow;
            this.titleCel =titleCel;
        }

        public void setTipPosition(int tipRow, int tipCel){
            this.tipRow = tipRow;
            this.tipCel =tipCel;
        }

        public int getSheetNum() {
            return sheetNum;
        }

        public void setSheetNum(int sheetNum) {
            this.sheetNum = sheetNum;
        }

        public int getFirstRow() {
            return firstRow;
        }

        public void setFirstRow(int firstRow) {
            this.firstRow = firstRow;
        }

        public int getFirstCel() {
            return firstCel;
        }

        /**
         * Also called by writeWithTemplate when error marks are given, moving the layout one
         * column to the right.
         */
        public void setFirstCel(int firstCel) {
            this.firstCel = firstCel;
        }

        public int getLastCel() {
            return lastCel;
        }

        public void setLastCel(int lastCel) {
            this.lastCel = lastCel;
        }

        public Short getFontCoror() {
            return fontCoror;
        }

        public void setFontCoror(Short fontCoror) {
            this.fontCoror = fontCoror;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTip() {
            return tip;
        }

        public void setTip(String tip) {
            this.tip = tip;
        }

        public int getTitleRow() {
            return titleRow;
        }

        public void setTitleRow(int titleRow) {
            this.titleRow = titleRow;
        }

        public int getTitleCel() {
            return titleCel;
        }

        public void setTitleCel(int titleCel) {
            this.titleCel = titleCel;
        }

        public int getTipRow() {
            return tipRow;
        }

        public void setTipRow(int tipRow) {
            this.tipRow = tipRow;
        }

        public int getTipCel() {
            return tipCel;
        }

        public void setTipCel(int tipCel) {
            this.tipCel = tipCel;
        }
    }

    /**
     * 错误类
     */
    public static class ErrorMark{
        /**
         * 0-based offset of the marked data row: from firstRow in writeWithError, and from
         * firstRow plus the head rows in writeWithTemplate.
         */
        private int index;
        /**
         * Text written into the error cell of that row.
         */
        private String errormsg;

        public ErrorMark(int index, String errormsg){
            this.index = index;
            this.errormsg = errormsg;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public String getErrormsg() {
            return errormsg;
        }

        public void setErrormsg(String errormsg) {
            this.errormsg = errormsg;
        }
    }

}
