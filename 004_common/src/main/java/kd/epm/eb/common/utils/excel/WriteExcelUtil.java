/*
 * Builds Excel workbooks and sends them to the client as downloads, and offers helpers for editing
 * a sheet before export. writeExcel and downFile both go through writeFile, which stores the
 * workbook bytes in the platform temp-file cache and returns a URL. They then push that URL to the
 * view as a "download" action. moveColumns, getOrCreateRow and createCellStype change a workbook
 * in memory, so their changes reach the download only if they are made before writeFile runs.
 */
package kd.epm.eb.common.utils.excel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/***   
* @Description: 输出Excel及相关方法   
*/      
public class WriteExcelUtil{
    private static final String EXCEL_XLS = "xls";
    private static final String EXCEL_XLSX = "xlsx";
    
    /**
     * 按文件扩展名生成Excel并下发下载
     */
    public static void writeExcel(IFormView view,List<List<String>> dataList,String name)
    {
        try {
            Workbook wb=null;
            // Only the text after the last dot picks the format, compared case-sensitively:
            // "plan.xls" gives HSSFWorkbook and "plan.xlsx" gives XSSFWorkbook, while "plan.XLSX"
            // or "plan.csv" leaves wb null.
            if(StringUtils.substringAfterLast(name,".").equals(EXCEL_XLS)){
                wb=new HSSFWorkbook();
            }
            if(StringUtils.substringAfterLast(name,".").equals(EXCEL_XLSX)){
                wb=new XSSFWorkbook();
            }
            // With no recognised extension, nothing is built and no download is sent, and no error
            // is raised.
            if(wb==null)
            {
                return ;
            }
            else
            {
                wb.createSheet();
                wb.setSheetName(0, "Sheet1");
                Sheet sheet1= wb.getSheetAt(0);
                // Row j mirrors dataList.get(j) and cell k mirrors its k-th string; a null entry
                // still creates the cell but leaves it blank.
                for (int j=0;j<dataList.size();j++){
                    Row row = sheet1.createRow(j);
                    List<String> data = dataList.get(j);
                    for (int k=0;k<data.size();k++){
                        Cell cell = row.createCell(k);
                        if(null != data.get(k))
                            cell.setCellValue(data.get(k));
                    }
                }
                String url=writeFile(wb,name);
                IClientViewProxy iClientViewProxy = view.getService(IClientViewProxy.class);
                iClientViewProxy.addAction("download", url);
            }
        }catch (Exception e){
            // Any failure, including in writing or caching the file, is rethrown as KDBizException
            // carrying only the message.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 生成文件下载链接
     */
    public static void downFile(IFormView formView, Workbook wb, String fileName) {
        // The extension is made to match the workbook's real format, so an XSSF workbook named
        // "a.xls" is served as "a.xlsx", and an HSSF one named "a.xlsx" as "a.xls".
        if (fileName != null){
            if((wb instanceof XSSFWorkbook) && fileName.endsWith("xls")){
                fileName = fileName.replace("xls", "xlsx");
            } else if((wb instanceof HSSFWorkbook) && fileName.endsWith("xlsx")){
                fileName = fileName.replace("xlsx", "xls");
            }
        }
        String fileUrl = WriteExcelUtil.writeFile(wb,fileName);
        IClientViewProxy iClientViewProxy = formView.getService(IClientViewProxy.class);
        iClientViewProxy.addAction("download", fileUrl);
    }


    /**
     * The whole workbook is written to memory and stored under fileName in the common temp-file
     * cache, and the URL the cache returns is passed back; an IOException becomes an unchecked
     * RuntimeException.
     */
    public static String writeFile(Workbook wb,String fileName){
        try(ByteArrayOutputStream os = new ByteArrayOutputStream();){
            wb.write(os);
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl (fileName,os.toByteArray() , 10000);
        } catch (IOException e) {
            throw  new RuntimeException(e);
        }
    }
    
    /** 
    * @Description: 列移位（导出Excel时） 
    * @Param:  sheet:工作表; beginColIndex:移位开始列; size：步长; 
    */  
    public static void moveColumns(Sheet sheet, int beginColIndex, int size){
        if(null == sheet || beginColIndex < 0)
            return ;
        // Every merged region is removed before shifting and none is added back, so callers that
        // need merges must recreate them afterwards.
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
        if(mergedRegions.size() > 0){
            List<Integer> regionsIndexs = new ArrayList<>(mergedRegions.size());
            for (int i = 0; i < mergedRegions.size(); i++) {
                regionsIndexs.add(i);
            }
            sheet.removeMergedRegions(regionsIndexs);
        }
        int maxCol = 0;
        Iterator<Row> iterator = sheet.iterator();
        while (iterator.hasNext()){
            Row row = iterator.next();
            Iterator<Cell> iter = row.cellIterator();
            while (iter.hasNext()) {
                Cell cell = iter.next();
                // Formula cells are reduced to their plain values so that the shift moves only
                // values.
                if(cell.getCellType() == CellType.FORMULA){
                    cell.removeFormula();
                }
            }
            // getLastCellNum is one past the last cell index, so maxCol ends as the widest row's
            // cell count, e.g. 6 when the longest row fills columns 0 to 5.
            int colCount = row.getLastCellNum();
            if(maxCol<colCount){
                maxCol = colCount;
            }

        }
        sheet.shiftColumns(beginColIndex, maxCol, size);
        // Going from the highest column down reads each width before it is overwritten: with begin
        // 2 and size 1, column 6's width goes to 7 first, then 5's goes to 6.
        for (int colIndex = maxCol; colIndex >= beginColIndex; colIndex--) {
            //将列宽复制到移位后的列
            int columnWidth = sheet.getColumnWidth(colIndex);
            sheet.setColumnWidth(colIndex + size, columnWidth);
        }
    }
    /** 
    * @Description: 获取行 
    * @Param:  sheet:工作表; rowIndex:行节点
    * @return: org.apache.poi.ss.usermodel.Row 
    */
    public static Row getOrCreateRow(int rowIndex, Sheet sheet) {
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        return row;
    }
    /**
     * @Description:  创建样式
     */
    public static CellStyle createCellStype(Workbook workbook,short backColor,short fontColor){
        // Each call adds a new style and a new font to the workbook; the background colour shows
        // only because the fill pattern is solid foreground.
        CellStyle cellStyle = workbook.createCellStyle();
        cellStyle.setFillForegroundColor(backColor);
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        Font font = workbook.createFont();
        font.setColor(fontColor);
        cellStyle.setFont(font);
        return cellStyle;
    }
}
