/*
 * Gathers shared string keys, a shared logger and a BigDecimal constant used across
 * analysis-report code; every member is a public static final field with no behavior.
 */
package kd.epm.eb.common.analysereport.constants;

import java.math.BigDecimal;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @description: 分析报告标准常量
 */
public class ConstantKeys {


    //提供给页面调用
    public static final String function_cache_key = "function_cache_key";
    //公示参数 影响的维度成员信息
    public static final String refparamdimnums_field = "refparamdimnums";
    //公式函数 影响的维度成员信息
    public static final String reffunctiondimnums_field = "reffunctiondimnums";
    //条件内，影响的维度组的信息
    public static final String conditionRefDimGroupIds = "conditionRefDimGroupIds";
    public static final String LogSignGroupKey = "AnalyseExec";

    /**
     * Built from the string "100.00", so it carries scale 2; BigDecimal.equals treats it as
     * unequal to a scale-0 hundred, while compareTo reports them equal.
     */
    public static final BigDecimal HUNDRED = new BigDecimal("100.00");

    public static final String copy_id = "copyId";

    public static final String SettingStepInfo = "SettingStepInfo";

    public static final Log commonLog = LogFactory.getLog("AnalyzeCommonLog");
    public static final String varValEntryEntity = "varentryentity";

}
