/*
 * Holds shared names and defaults for report export: parameter keys for the export size, timeout
 * and float-row limits, with defaults of 3600 seconds, 2,000,000 and 100,000.
 */
package kd.epm.eb.common.report.excel.constants;

public class ExportExcelConstants {

    public final  static  String Kingdee="Kingdee";
    public final  static  String Kingdee_1="Kingdee_1";

    public static final String MAXEXPORTSIZE = "maxexportsize";

    public static final String EXPORTTIMOUT= "exporttimout";
    
    public static final String MAXEXPORTFLOATROWSIZE = "maxexportfloatrowsize";

    public static final int EXPORT_TIMEOUT = 60 * 60;// 1h超时

    public static final int MAX_EXPORT_SIZE = 2000000;

    public static final int MAX_EXPORT_FLOAT_ROW_SIZE = 100000;


}
