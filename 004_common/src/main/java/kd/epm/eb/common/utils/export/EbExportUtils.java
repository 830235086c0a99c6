/*
 * Turns a list of string maps into a one-sheet .xlsx workbook and sends it to the client as a
 * download. exportToExcel writes the header map's values into row 0 and then one row per data map,
 * reading each map with the header keys, so column order follows the header map's iteration order.
 * getCellStyle supplies the two alignment styles. writeFile serializes the workbook into the
 * temporary file cache, and the URL it returns becomes a download action on the view.
 */
package kd.epm.eb.common.utils.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class EbExportUtils {


    /**
     * 导出excel文件
     */
    public static void exportToExcel(final IFormView view, Map<String, String> headers, List<Map<String, String> > datas, String fileName) {
        final int BYTESIZE = 256;

        // Null or empty data shows a tip on the view and returns without building a workbook or
        // sending any download.
        if (datas == null || datas.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("没有可导出的数据", "EbExportUtils_0", "epm-eb-common"));
            return;
        }

        XSSFWorkbook workBook = new XSSFWorkbook();
        XSSFSheet xssfSheet = workBook.createSheet();
        XSSFRow headerRow = xssfSheet.createRow(0);
        // One style object is made per workbook and shared by every header cell, rather than one
        // per cell.
        XSSFCellStyle headerStyle = getCellStyle(workBook, HorizontalAlignment.CENTER, VerticalAlignment.CENTER);

        // 第一行表头
        Iterator<String> itValue = headers.values().iterator();
        int indexHeader = 0;
        while (itValue.hasNext()) {
            XSSFCell cell = headerRow.createCell(indexHeader,  CellType.STRING);
            cell.setCellValue(itValue.next());
            cell.setCellStyle(headerStyle);

            // Width is the header's UTF-8 byte count times 256, since POI measures widths in 1/256
            // of a character. A four-letter ASCII header gives 4 × 256 = 1024, which is four
            // characters wide. Each Chinese character counts as three bytes, so CJK headers get
            // extra room. Data values never widen a column.
            xssfSheet.setColumnWidth(indexHeader, cell.getStringCellValue().getBytes(StandardCharsets.UTF_8).length*BYTESIZE);
            indexHeader++;
        }

        XSSFCellStyle dataStyle = getCellStyle(workBook, HorizontalAlignment.LEFT, VerticalAlignment.CENTER);

        // 数据行
        int dataSize = datas.size();
        for (int i = 0; i < dataSize; i++) {
            // Data row i goes to sheet row i + 1 because row 0 holds the headers.
            XSSFRow xssfRow = xssfSheet.createRow(i + 1);
            Map<String, String> dataRow = datas.get(i);
            int columnIndex = 0;
            // Iterating the same map's keys keeps each data column aligned with the header written
            // from its values. A key missing from a data map still gets a cell, and dataRow.get
            // returns null for it.
            for (String key : headers.keySet()) {
                XSSFCell cell = xssfRow.createCell(columnIndex,  CellType.STRING);
                cell.setCellValue(dataRow.get(key));
                cell.setCellStyle(dataStyle);
                columnIndex++;
            }
        }
        String url;
        try {
            /**写入为bos文件**/
            url = writeFile(workBook, fileName);
            // An empty URL from the cache means no download action is sent.
            if(org.apache.commons.lang3.StringUtils.isNotEmpty(url)){
                view.getService(IClientViewProxy.class).addAction("download", url);

            }
        } catch (IOException ex) {
            // I/O failures while writing are rethrown as an unchecked platform exception with the
            // system error code.
            throw new KDException(ex, BosErrorCode.systemError);
        }

    }

    /**
     * 获取单元格样式
     * @param workBook
     * @param horEnum
     * @param verEnum
     * @return
     */
    private static XSSFCellStyle getCellStyle(XSSFWorkbook workBook,HorizontalAlignment  horEnum,VerticalAlignment verEnum) {
        // Each call adds a new style to the workbook, so the result is reused for many cells
        // instead of being created per cell.
        XSSFCellStyle cellStyle = workBook.createCellStyle();
        cellStyle.setAlignment(horEnum);
        cellStyle.setVerticalAlignment(verEnum);
        return cellStyle;
    }
    /**
     * 写入文件
     *
     * @param wb
     * @return
     * @throws IOException
     */
    private static String writeFile(XSSFWorkbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;

        try {
            outStream = new ByteArrayOutputStream();
            // The whole workbook is buffered in memory and copied into an input stream, because
            // the cache reads from a stream. Both streams are closed in the finally block even
            // when saving fails.
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            // The name gets an .xlsx suffix here, so callers pass it without an extension. The
            // returned value is the download URL.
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
}
