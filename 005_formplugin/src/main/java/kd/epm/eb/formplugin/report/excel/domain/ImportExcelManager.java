/*
 * Checks one uploaded xlsx workbook and passes its sheets, one at a time, to ImportSheetManager
 * for import. The constructor copies the upload into memory and opens it twice. The first pass
 * counts and names the sheets, applies the per-file limit and adds to the run-wide total held by
 * ImportBaseManager. The second pass sets up a SAX parser whose content handler is
 * ExcelXlsxReader. execute() then checks the sheet layout for single-template imports, streams
 * each non-helper sheet through the parser, hands the rows to ImportSheetManager and finally calls
 * the error manager's error-workbook step for this file. Errors from building and from parsing a
 * sheet are recorded on the shared ImportBaseManager.
 */
package kd.epm.eb.formplugin.report.excel.domain;

import com.google.common.collect.Sets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.report.excel.entity.ImportExcelFileInfo;
import kd.epm.eb.formplugin.report.excel.helper.ExcelXlsxReader;
import kd.epm.eb.formplugin.report.excel.helper.ExportTemplateHelper;
import kd.epm.eb.formplugin.report.excel.helper.ImportStreamHelper;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.opc.OPCPackage;

import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * BgmReportImportDataTask中有n个excel文件，每个文件对应着唯一的ImportExcelFileInfo
 * 在ImportExcelFileInfo中读取excel信息，筛选出符合要求的excel进行后续处理
 * ImportExcelManager一个ImportExcelManager对应一个excel文件
 */
public class ImportExcelManager {

    private static final Log log = LogFactory.getLog(ImportExcelManager.class);

    /**
     * State shared by every file of the import run: limits, running sheet totals, workbook and
     * sheet indices, and error collection.
     */
    private final ImportBaseManager importBaseManager;

    /**
     * build positions this before the first sheet and doImport consumes it once; it stays null
     * when the upload was empty or could not be opened.
     */
    private XSSFReader.SheetIterator sheetIterator;

    /**
     * Counts every sheet in the workbook, helper sheets included; filled by readSheetInfo and used
     * by the single-template check.
     */
    private  int sheetCount = 0;

    private final List<String> sheetNames = new ArrayList<>(16);

    /**
     * One handler and one parser serve every sheet of the file, so their per-sheet state is reset
     * in doImport.
     */
    private ExcelXlsxReader excelXlsxReader;

    private XMLReader parser;

    private final ImportExcelFileInfo importExcelFileInfo;

    /**
     * Helper sheets written by the export template; doImport skips them, and the single-template
     * check allows them beside the one business sheet.
     */
    private static final Set<String> ignoreSheetNames = Sets.newHashSet(
            ExportTemplateHelper.dataValidSourceSheetName,
            ExportTemplateHelper.floatTemplateImportDescSheetName,
            ExportTemplateHelper.hiddenDataValidDataSourceSheetName
    );

    /**
     * All file reading happens here, so for an empty or unreadable file execute imports nothing
     * and only reports errors.
     */
    public ImportExcelManager(ImportExcelFileInfo importExcelFileInfo,ImportBaseManager importBaseManager){
        this.importBaseManager = importBaseManager;
        this.importExcelFileInfo = importExcelFileInfo;
        build();
    }

    /**
     *
     * @param inputStream  读取excel中的sheet页信息数量、名称等
     * @throws Exception
     */
    private void readSheetInfo(InputStream inputStream) throws Exception {
        //starts to deal with xlsx file.
        OPCPackage pkg = OPCPackage.open(inputStream);
        XSSFReader xssfReader = new XSSFReader(pkg);
        //获取并迭代sheet
        XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) xssfReader.getSheetsData();

        // Only the count and names are needed here, so each sheet stream is opened and closed
        // without being parsed.
        while (sheets.hasNext()) {
            //each sheet stream is closed right after it is counted
            try (InputStream sheetStream = sheets.next()) {
                sheetCount++;

                //add sheet name
                sheetNames.add(sheets.getSheetName());
            }
        }
        //检查sheet个数是否在限定范围
        if(sheetCount > importBaseManager.getMaxSheetCount()){
            // The message takes the limit, the file name and the actual count; the throw reaches
            // the catch in build, which keeps this text instead of the generic format error.
            String errorInfo = ResManager.loadResFormat(
                    "\u5355\u4e2aexcel\u6700\u5927\u53ea\u5141\u8bb8\u5bfc\u5165%1\u4e2asheet\u9875\u7b7e\uff0c\u3010%2\u3011\u5b58\u5728%3\u4e2asheet\u9875\u7b7e\u3002","ImportExcelManager_01",
                    "epm-eb-formplugin",importBaseManager.getMaxSheetCount(),
                    importExcelFileInfo.getFileName(),sheetCount);
            // 单个excel最大只允许导入%1个sheet页签，【%2】存在%3个sheet页签。
            throw new KDBizException(errorInfo);
        }

        // Reached only when the per-file limit passed; for example, a running total of 5 and a
        // file with 3 sheets leaves 8.
        int totalSheetCount = importBaseManager.getTotalSheetCount();
        totalSheetCount += sheetCount;
        importBaseManager.setTotalSheetCount(totalSheetCount);
    }

    private void build(){
        // The upload stream can be read only once, so it is cached in memory and reopened as a
        // fresh stream for each of the two passes below.
        try (ByteArrayOutputStream outputStream = ImportStreamHelper.cacheInputStream(importExcelFileInfo.getInputStream())) {
            // Empty or missing content leaves parser, sheetIterator and excelXlsxReader null, and
            // no error is recorded.
            if(outputStream == null || outputStream.size() == 0){
                return;
            }
            //sheet info
            try (InputStream inputStream = ImportStreamHelper.getInputStream(outputStream)) {
                readSheetInfo(inputStream);
            }

            //parser
            try (InputStream inputStream = ImportStreamHelper.getInputStream(outputStream)) {
                //构造OPC包
                OPCPackage pkg = OPCPackage.open(inputStream);
                // A second package is needed because the sheet iterator used in readSheetInfo is
                // already exhausted.
                XSSFReader xssfReader = new XSSFReader(pkg);

                ExcelXlsxReader excelXlsxReader = new ExcelXlsxReader();
                // Sheet XML in xlsx refers to styles and shared strings by index, so the handler
                // gets both tables before any sheet is parsed.
                excelXlsxReader.setStylesTable(xssfReader.getStylesTable());
                excelXlsxReader.setSst(xssfReader.getSharedStringsTable());

                //获取并迭代sheet
                XSSFReader.SheetIterator sheetIterator = (XSSFReader.SheetIterator)xssfReader.getSheetsData();

                XMLReader parser = XMLReaderFactory.createXMLReader();
                parser.setContentHandler(excelXlsxReader);

                // The fields are assigned only after every step above succeeded, so any failure
                // leaves all three null.
                this.parser = parser;
                this.sheetIterator = sheetIterator;
                this.excelXlsxReader = excelXlsxReader;
            }
        } catch (Exception e) {
            log.error("build ImportExcelManager error.");
            log.error(e);
            // Other failures, such as a non-xlsx upload, get the generic file-format message; a
            // KDBizException, such as the sheet-limit error, keeps its own text.
            String errorInfo = ResManager.loadKDString("\u4e0a\u4f20\u7684\u6587\u4ef6\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u8bf7\u4e0a\u4f20excel\u6587\u4ef6\u3002",
                    "BgmReportImportDataPlugin_51", "epm-eb-formplugin", new Object[0]);
            // 上传的文件格式不正确，请上传excel文件。
            if(e instanceof KDBizException){
                errorInfo = e.getMessage();
            }
            importBaseManager.getImportErrorManager().addErrorInfo(errorInfo);
        }

    }


    //检查导入的Excel数据模板是否满足要求
    private boolean checkByImportType(){
        //如果是导入单个模板类型
        if(importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_SINGLE){
            // flag marks the helper-parameter sheet, and hasEnumDataValidSheet marks the hidden
            // enumeration sheet.
            boolean flag = false;
            boolean hasEnumDataValidSheet = false;
            // First rejects more names than one business sheet plus all three helper sheets, that
            // is, more than four.
            if(sheetNames.size() > 1 + ignoreSheetNames.size()){
                //导入模板中有多个页签，无法导入。
                String errorInfo = ResManager.loadKDString("\u5bfc\u5165\u6a21\u677f\u4e2d\u6709\u591a\u4e2a\u9875\u7b7e\uff0c\u65e0\u6cd5\u5bfc\u5165\u3002",
                        "BgmReportImportDataPlugin_06", "epm-eb-formplugin", new Object[0]);
                importBaseManager.getImportErrorManager().addErrorInfo(errorInfo);
                return false;
            }
            for(String sheetName : sheetNames){
                if(StringUtils.equals(sheetName,ExportTemplateHelper.dataValidSourceSheetName))
                    flag = true;

                if(ExportTemplateHelper.hiddenDataValidDataSourceSheetName.equals(sheetName))
                    hasEnumDataValidSheet = true;
            }

            // The limit is 1 for a plain template, 2 with only the enumeration sheet, 3 with the
            // helper-parameter sheet and 4 with both. For example, a business sheet plus a
            // helper-parameter sheet gives 2 against 3 and passes, while two business sheets give
            // 2 against 1 and fail.
            int maxSheetSize = 1;		//Excel Sheet 页签

            //如果有辅助参数页签，其大小不能超过3，另有枚举页签时不能超过4
            if(flag){
                if(hasEnumDataValidSheet)
                    maxSheetSize = 4;	//业务Sheet和枚举Sheet、辅助参数Sheet
                else
                    maxSheetSize = 3;	//业务Sheet和辅助参数Sheet
                if(sheetCount > maxSheetSize){
                    //导入模板中有多个页签，无法导入。
                    String errorInfo = ResManager.loadKDString("\u5bfc\u5165\u6a21\u677f\u4e2d\u6709\u591a\u4e2a\u9875\u7b7e\uff0c\u65e0\u6cd5\u5bfc\u5165\u3002",
                            "BgmReportImportDataPlugin_06", "epm-eb-formplugin", new Object[0]);
                    importBaseManager.getImportErrorManager().addErrorInfo(errorInfo);
                    return false;
                }
            }else{
                if(hasEnumDataValidSheet)
                    maxSheetSize = 2;	//业务Sheet和枚举Sheet

                if(sheetCount > maxSheetSize){
                    //导入模板中有多个页签，无法导入。
                    String errorInfo = ResManager.loadKDString("\u5bfc\u5165\u6a21\u677f\u4e2d\u6709\u591a\u4e2a\u9875\u7b7e\uff0c\u65e0\u6cd5\u5bfc\u5165\u3002",
                            "BgmReportImportDataPlugin_07", "epm-eb-formplugin", new Object[0]);
                    importBaseManager.getImportErrorManager().addErrorInfo(errorInfo);
                    return false;
                }
            }
        }

        // Other import types skip these checks.
        return true;
    }



    private boolean beforeImport(){
        boolean checkPass = checkByImportType();
        if(!checkPass)
            return false;

        return true;
    }



    /**
     * The import runs only if the check passed, but the error-workbook step always runs, so a
     * rejected file still gets its errors reported.
     */
    public void execute(){
        //导入前的检查，
        boolean checkPass = beforeImport();
        if(checkPass){
            doImport();
        }
        afterImport();
    }

    private boolean ignoreSheet(String sheetName){
        return ignoreSheetNames.contains(sheetName);
    }

    /**
     * 导入data，对应excel中的sheet
     * <p> {@link #execute()} </p>
     */
    private void doImport(){
        //build failed or the file was empty: nothing to parse
        if(this.sheetIterator == null)
            return;
        //per sheet
        try {
            while (this.sheetIterator.hasNext()) {
                InputStream sheetInStream = this.sheetIterator.next();
                String sheetName = this.sheetIterator.getSheetName();

                //忽略sheet
                if(ignoreSheet(sheetName))
                    continue;

                // The handler is reused, so its position, text flag and cell counter restart for
                // each sheet; the cell limit is therefore applied per sheet.
                excelXlsxReader.setCurCol(0);

                //文件行目前所 reader 到哪一行
                excelXlsxReader.setCurRow(0);

                excelXlsxReader.setTElement(false);

                excelXlsxReader.setTotalCellSize(0);
                excelXlsxReader.setMaxReadCellCount(importBaseManager.getMaxCellCount());

                InputSource sheetSource = new InputSource(sheetInStream);

                // Refuses sheet XML that carries a DOCTYPE declaration.
                parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
                // A parse failure, including a KDBizException from the handler, is recorded for
                // this sheet and workbook, and the rows read before it are still handed on below.
                try {
                    parser.parse(sheetSource);
                } catch (KDBizException | SAXException e) {
                    importBaseManager.getImportErrorManager().addSheetErrorInfo(
                            importBaseManager.getCurrentWorkBookIndex(),
                            e.getMessage(), sheetName);
                }

                //解析一个 sheet
                ImportSheetManager importSheetManager = new ImportSheetManager(sheetName,excelXlsxReader.getCurrentSheetTableData(),importBaseManager);
                // ImportSheetManager must consume the handler's table within execute, because the
                // table is cleared right after.
                importSheetManager.setFileName(importExcelFileInfo.getFileName());
                importSheetManager.execute();
                //explicitly clear table data manually for GC.
                excelXlsxReader.getCurrentSheetTableData().clear();

                sheetInStream.close();

                // Counts imported sheets across all files; ignored helper sheets do not advance
                // it.
                int globalSheetIndex = importBaseManager.getGlobalSheetIndex();
                importBaseManager.setGlobalSheetIndex(++globalSheetIndex);
            }

        } catch (IOException | SAXException e) {
            // An IOException or SAXException from iterating the package or setting the parser
            // feature ends this file's loop and is only logged.
            log.error(e);
        }

    }

    private void afterImport(){
        // Passes this file's name and the current workbook index to the error manager, after
        // whatever errors the steps above recorded.
        importBaseManager.getImportErrorManager().buildErrorWorkBook(importExcelFileInfo.getFileName(),
                importBaseManager.getCurrentWorkBookIndex());
    }

}
