package kd.epm.eb.formplugin.report.excel.helper;

import java.util.Map;
import org.apache.poi.ss.usermodel.Workbook;

public class POISheetMergeHelper {

    public static void mergeWorkBook(Workbook baseWorkBook, Workbook workbook, String value, Map styleMap, Object value2) {
        // GAP: body to write
    }
}
