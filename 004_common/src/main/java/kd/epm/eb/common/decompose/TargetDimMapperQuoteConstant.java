package kd.epm.eb.common.decompose;

/**
 * 描述 指标映射是否被引用
 */
public class TargetDimMapperQuoteConstant {
    /**
     * Key under which NO_QUOTE or QUOTE is stored.
     */
    public static final String QUOTE_FLAG = "quoteFlag";//标识位
    public static final String NO_QUOTE = "0";//未被引用
    public static final String QUOTE = "1";//被引用
}
