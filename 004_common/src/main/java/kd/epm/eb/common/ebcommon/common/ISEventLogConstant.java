/*
 * Field names for interface-service event log records, plus one date pattern.
 */
package kd.epm.eb.common.ebcommon.common;

/**
 * 接口服务 logtype
 */
public class ISEventLogConstant {
    public final static String tracecode ="tracecode";
    public final static String name ="name";    //操作
    public final static String source ="source"; //来源
    public final static String details ="details";
    public final static String result ="result";
    public final static String starttime ="starttime";
    public final static String endtime ="endtime";
    /**
     * A date pattern, not a field name. Read by SimpleDateFormat, "SS" prints milliseconds with at
     * least two digits: 5 ms prints as 05 and 123 ms as 123.
     */
    public final static String sdf ="yyyy-MM-dd HH:mm:ss.SS";


}
