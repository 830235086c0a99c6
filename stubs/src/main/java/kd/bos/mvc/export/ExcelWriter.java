/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.mvc.export;

import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;

public class ExcelWriter {

    public static SXSSFRow getRow(SXSSFSheet sheet, int value) {
        SXSSFRow row = sheet.getRow(value);
        return row != null ? row : sheet.createRow(value);
    }
}
