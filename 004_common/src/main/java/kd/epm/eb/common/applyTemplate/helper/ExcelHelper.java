/*
 * Builds a business-plan range import template as an Excel workbook with Apache POI and sends it
 * to the client for download. createImportTemplate turns dimension settings into a
 * DimRangeImportTemplate whose header maps hold a row, a column and a text. createExportXssfWork
 * draws that template as a merged title row, styled header cells and a status drop-down.
 * downloadExcel then stores the workbook through writeFile and adds a download action to the form
 * view. The get-or-create row and cell helpers let several steps write to the same position
 * without discarding each other's styles.
 */
package kd.epm.eb.common.applyTemplate.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.applyTemplate.constants.DimUseTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.StatusEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.dto.DimRangeImportTemplate;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelHelper {

    public static XSSFWorkbook createXssfWorkBook(){
        return new XSSFWorkbook();
    }

    public static XSSFSheet createXssfSheet(XSSFWorkbook xssfWorkbook){
        return xssfWorkbook.createSheet();
    }

    /**
     * Reuses an existing row when there is one, so cells styled earlier, such as the title cells,
     * are kept when later writes reach that row.
     */
    public static XSSFRow createXssfRow(XSSFSheet xssfSheet,int rowIndex){
        XSSFRow row = xssfSheet.getRow(rowIndex);
        if ( row == null){
            row =  xssfSheet.createRow(rowIndex);
        }
        return row;
    }

    public static XSSFCell createXssfCell(XSSFRow xssfRow,int colIndex){
        XSSFCell cell = xssfRow.getCell(colIndex);
        if ( cell == null){
            cell = xssfRow.createCell(colIndex);
        }
        return cell;
    }

    /**
     * Writes text into the cell at rowIndex and colIndex, creating the row and cell when needed. A
     * null style leaves any style already on the cell in place.
     */
    public static void setCellValue(XSSFSheet xssfSheet, XSSFCellStyle cellStyle, Integer rowIndex, Integer colIndex, String value){
        XSSFRow xssfRow = createXssfRow(xssfSheet ,rowIndex);
        //设置第一行高度
        if ( rowIndex == 0 && colIndex == 0){
            // Only the write to position 0,0, which is the title, raises the first row to 600
            // twips, which is 30 points.
            xssfRow.setHeight((short)600);
        }

        XSSFCell xssfCell = createXssfCell(xssfRow,colIndex);
        xssfCell.setCellValue(value);
        if ( cellStyle != null){
            xssfCell.setCellStyle(cellStyle);
        }

    }

    /**
     * Creates the row and cell when they are absent, so reading an empty position adds it to the
     * sheet and returns the empty string of a blank cell.
     */
    public static String getCellValue(XSSFSheet xssfSheet, Integer rowIndex, Integer colIndex){
        XSSFRow xssfRow = createXssfRow(xssfSheet ,rowIndex);
        XSSFCell xssfCell = createXssfCell(xssfRow,colIndex);
        return xssfCell.getStringCellValue();
    }

    public static XSSFCellStyle createCellStyle(XSSFWorkbook xssfWorkbook){
        return xssfWorkbook.createCellStyle();
    }


    /**
     * 将Excel写入临时文件缓存并返回下载地址
     * @param wb
     * @param fileName
     * @return
     * @throws IOException
     */
    public static String writeFile(XSSFWorkbook wb, String fileName) throws IOException {

        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;

        try {
            outStream = new ByteArrayOutputStream();
            // Serialises the whole workbook in memory and then copies the bytes into an input
            // stream for the temp file cache. Both streams are closed in finally, including when
            // write or saveAsUrl throws.
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            // The ".xlsx" suffix is appended here, so callers pass the file name without an
            // extension. The returned URL is what downloadExcel hands to the client.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", inStream, 10000);
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
    }

    /**
     * Only string, numeric and boolean cells produce text. Formula, blank, error and any other
     * cell types return null, as does a null cell.
     */
    public static String convertCellValueToString(Cell cell){
        if (null == cell) {
            return null;
        }
        String returnValue = null;
        switch (cell.getCellType()) {
            case STRING: // 字符串
                returnValue = cell.getStringCellValue();
                break;
            case NUMERIC:
                // 整数不带小数位输出
                double d = cell.getNumericCellValue();
                // Whole numbers are printed through DecimalFormat("0") so they carry no ".0" and
                // no exponent. For example, 3.0 gives "3" and 1.0E7 gives "10000000", while 2.5
                // goes through Double.toString and gives "2.5".
                boolean isInteger = isIntegerForDouble(d);
                if ( isInteger ){
                    DecimalFormat df = new DecimalFormat("0");
                    returnValue = df.format(d);
                }else{
                    returnValue = Double.toString(d);
                }
                break;
            case BOOLEAN: // Boolean
                boolean booleanCellValue = cell.getBooleanCellValue();
                returnValue = Boolean.toString(booleanCellValue);
                break;

            case FORMULA: // 公式
                cell.getCellFormula();
                break;
            case BLANK: // 空值
                break;
            case ERROR: // 故障
                break;
            default:
                break;
        }
        return returnValue;
    }

    /**
     * Treats a value as whole when it is less than 1e-10 above its floor. For example,
     * 4.00000000001 counts as whole and then formats as "4", while -2.5 minus its floor of -3 is
     * 0.5, so it does not. num must not be null, since it is unboxed.
     */
    public static boolean isIntegerForDouble(Double num) {
        double eqs=1e-10;
        return num-Math.floor(num)<eqs;
    }

    /**
     * Only settings whose use type is BUSINESS_PLAN contribute columns. Their dimensions are
     * loaded from the cache by id, and the columns follow the iteration order of the returned map.
     */
    public static DimRangeImportTemplate createImportTemplate(List<ApplyTemplateDimCfgEntity> dimCfgList){
        List<Long> dimIds = new ArrayList<>(16);
        for (ApplyTemplateDimCfgEntity applyTemplateDimCfgEntity : dimCfgList) {
            String useType = applyTemplateDimCfgEntity.getUsetype();
            if ( StringUtils.equals(useType, DimUseTypeEnum.BUSINESS_PLAN.getValue())){
                dimIds.add(applyTemplateDimCfgEntity.getDimid());
            }
        }
        Map<Object,DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache(dimIds.toArray(),"epm_dimension");
        List<Map<String,String>> headers = new ArrayList<>(16);
        String mustInHeaderTip = ResManager.loadKDString("红色*必填", "ExcelHelper_apply_01", "epm-eb-common", new Object[0]);
        int i=0;
        for (Map.Entry<Object, DynamicObject> entry : dimensionMap.entrySet()) {
            // The prefix builders are created anew for each dimension so that one dimension's code
            // and name do not carry over into the next header.
            StringBuilder numberPrefix = new StringBuilder(ResManager.loadKDString("*成员编码", "ExcelHelper_apply_02", "epm-eb-common", new Object[0]));
            StringBuilder namePrefix = new StringBuilder(ResManager.loadKDString("成员名称", "ExcelHelper_apply_03", "epm-eb-common", new Object[0]));
            DynamicObject value = entry.getValue();
            String number = value.getString("number");
            Long id = value.getLong("id");
            String headerNumber = numberPrefix.append("(").append(number).append(")").toString();
            Map<String,String> numberCell = new HashMap<>(16);
            // Each dimension takes two columns: its code header at the even index i and its name
            // header at i+1, both in row 2. A red required-field tip goes in row 1 above the code
            // column. Indices are stored as strings and parsed back in createExportXssfWork.
            numberCell.put("colIndex",i+"");
            numberCell.put("rowIndex","2");
            numberCell.put("number",number);
            numberCell.put("id",id+"");
            numberCell.put("value",headerNumber);
            Map<String,String> tipCell = new HashMap<>(16);
            tipCell.put("colIndex",i+"");
            tipCell.put("rowIndex","1");
            tipCell.put( "value",mustInHeaderTip);
            i++;
            String name = value.getString("name");
            String headerName = namePrefix.append("(").append(name).append(")").toString();
            Map<String,String> nameCell = new HashMap<>(16);
            nameCell.put("colIndex",i+"");
            nameCell.put("rowIndex","2");
            nameCell.put("value",headerName);
            headers.add(numberCell);
            headers.add(nameCell);
            headers.add(tipCell);
            i++;
        }
        // After the loop, i is the next free column, and it holds the status header. For example,
        // with two dimensions the codes are at columns 0 and 2, the names at 1 and 3, and the
        // status at column 4.
        String status = ResManager.loadKDString("*状态", "ExcelHelper_apply_04", "epm-eb-common", new Object[0]);
        Map<String,String> statusCell = new HashMap<>(16);
        statusCell.put("colIndex",i+"");
        statusCell.put("rowIndex","2");
        statusCell.put("value",status);
        headers.add(statusCell);
        DimRangeImportTemplate dimRangeImportTemplate = new DimRangeImportTemplate();
        dimRangeImportTemplate.setFileName(ResManager.loadKDString("关联业务计划模板", "ExcelHelper_apply_05", "epm-eb-common", new Object[0]));
        dimRangeImportTemplate.setSheetName("sheet1");
        dimRangeImportTemplate.setTitle(ResManager.loadKDString("关联业务计划范围模板", "ExcelHelper_apply_06", "epm-eb-common", new Object[0]));
        dimRangeImportTemplate.setHeaderMapList(headers);
        // maxCol is the index of the status column, not a column count.
        dimRangeImportTemplate.setMaxCol(i);
        return dimRangeImportTemplate;
    }

    public static XSSFWorkbook createExportXssfWork(DimRangeImportTemplate importTemplate){
        XSSFWorkbook xssfWorkBook = createXssfWorkBook();
        XSSFSheet xssfSheet = createXssfSheet(xssfWorkBook);
        xssfSheet.setDefaultColumnWidth(40);
        xssfWorkBook.setSheetName(0,importTemplate.getSheetName());

        //标题初始化
        CellRangeAddress cellAddresses = new CellRangeAddress(0, 0, 0,importTemplate.getMaxCol()); // 合并首行单元格
        xssfSheet.addMergedRegion(cellAddresses);
        XSSFCellStyle centerStyle = xssfWorkBook.createCellStyle();
        centerStyle.setAlignment(HorizontalAlignment.CENTER);
        XSSFFont font1 = xssfWorkBook.createFont();
        font1.setFontHeightInPoints((short)20);
        centerStyle.setFont(font1);
        // Pre-styles row 0 only up to maxCol minus one. setCellValue is then called with a null
        // style, so cell 0 keeps this centred 20-point style for the title text.
        for (int i = 0; i < importTemplate.getMaxCol(); i++) {
            XSSFCell xssfCell = createXssfCell(createXssfRow(xssfSheet, 0), i);
            xssfCell.setCellStyle(centerStyle);
        }
        setCellValue(xssfSheet, null, 0, 0, importTemplate.getTitle());

        //状态字典    导出状态下拉
        CellRangeAddressList cellRangeAddressList = new CellRangeAddressList(2, 2000, importTemplate.getMaxCol(), importTemplate.getMaxCol());
        StatusEnum[] values = StatusEnum.values();
        String[] desc = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            desc[i] = values[i].getDesc();
        }
        DataValidationHelper dataValidationHelper = xssfSheet.getDataValidationHelper();
        DataValidationConstraint constraint = dataValidationHelper.createExplicitListConstraint(desc);
        DataValidation validation = dataValidationHelper.createValidation(constraint, cellRangeAddressList);
        xssfSheet.addValidationData(validation);

        List<Map<String, String>> headerMapList = importTemplate.getHeaderMapList();
        if(CollectionUtils.isNotEmpty(headerMapList)){
            for (Map<String, String> map : headerMapList) {
                String rowIndexStr = map.get("rowIndex");
                String colIndexStr = map.get("colIndex");
                String value = map.get("value");
                int rowIndex = Integer.parseInt(rowIndexStr);
                int colIndex = Integer.parseInt(colIndexStr);

                // Each header cell gets its own new style, so styles written to the workbook grow
                // with the number of headers.
                XSSFCellStyle cellStyle = createCellStyle(xssfWorkBook);
                // Text is red in tip row 1 and in every even column, which holds the code headers.
                // Because i advances by two for each dimension, the status column is always even,
                // so its header is red too. Name headers in odd columns keep the default font
                // colour.
                if (rowIndex == 1 || colIndex % 2 == 0) {
                    XSSFFont font = xssfWorkBook.createFont();
                    font.setColor(IndexedColors.RED.getIndex());
                    cellStyle.setFont(font);
                }

                // Row 2 is the column header row and gets a solid 40 percent grey fill and centred
                // text.
                if ( rowIndex == 2 ){
                    cellStyle.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.getIndex());
                    cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                    cellStyle.setAlignment(HorizontalAlignment.CENTER);
                }

                setCellValue(xssfSheet, cellStyle, rowIndex, colIndex, value);
            }
        }
        return xssfWorkBook;
    }

    /**
     * Stores the workbook through writeFile. The client is asked to download the file only when a
     * non-empty URL comes back.
     */
    public static void downloadExcel(XSSFWorkbook xssfWorkBook, String fileName, IFormView formView) throws IOException {
        String url = ExcelHelper.writeFile(xssfWorkBook, fileName);
        if ( StringUtils.isNotEmpty(url)){
            formView.getService(IClientViewProxy.class).addAction("download",url);
        }
    }


}
