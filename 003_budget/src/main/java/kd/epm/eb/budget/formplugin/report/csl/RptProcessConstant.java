/*
 * Holds the process-type key name and the two source values it may take.
 */
package kd.epm.eb.budget.formplugin.report.csl;

public class RptProcessConstant {
    public static final String PROCESSTYPE = "processtype";

    /**
     * 报表主数据
     */
    public static final String FROMRPT = "rpt";

    /**
     * 来自表样主数据上层的来源，
     */
    public static final String FROMCSTE = "cste";
}
