package kd.epm.eb.common.decompose;

/**
 * 描述 指标映射字段处理结果
 */
public class TargetDimMapperCheckConstant {
    /**
     * Check results are stored as strings, not numbers.
     */
    public static final String RESULT_YES = "1";//成功
    public static final String RESULT_NO = "0";//失败
}
