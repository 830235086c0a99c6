/*
 * Declares shared string key constants, each equal to its own name in lower case, so callers use a
 * single spelling for these keys.
 */
package kd.epm.eb.ebSpread.common;

public class CellConstant {

    public static final String NOTUPDATA = "notupdata";

    public static final String ENTITY = "entity";

    public static final String FLOATMEMBER = "floatmember";// 支持浮动名称

    public static final String FLOATMD = "floatmd";// 支持浮动日期

    public static final String NEEDSEQ = "needseq";// 需要计算行次

    public static final String SEQOBJECT = "seqobject";// 行次内容
}
