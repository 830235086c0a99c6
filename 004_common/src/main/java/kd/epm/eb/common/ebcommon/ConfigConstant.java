/*
 * Holds setting codes, each string equal to its constant name (CM01, CM001 and so on, up to P001),
 * plus two member-count limits. Nothing here reads these values; they are only names for callers
 * to pass or compare.
 */
package kd.epm.eb.common.ebcommon;

public class ConfigConstant {

	public static final String CM01 = "CM01";//------------是否启用多GAAP

    public static final String CM02 = "CM02";//--------------是否启用穿透审计
    public static final String CM001 = "CM001";//---------验证公式中的语法错误
    public static final String CM002 = "CM002";//---------公式中成员编码长度
    public static final String CM003 = "CM003";//---------公式中取数函数字段
    public static final String CM005 = "CM005";//---------同一行、列只允许一个Elim记录1,同一行、列只允许一个Elim，禁止数据提交
    public static final String CM004 = "CM004";//---------父的分录也要更新*(乘号)设置

    public static final String CM006 = "CM006";//---------叶子报告任务流程流转后允许父任务编辑
    public static final String CM007 = "CM007";//---------按实体授权
    public static final String CM008 = "CM008";//---------上报时，记录数不能为0
    public static final String CM009 = "CM009";//---------上报时判断表单被锁定则DIFF也不能上报
    public static final String CM010 = "CM010";//---------公式中排除子维度太细时（子成员操作 "@"）
    public static final String CM011 = "CM011";//---------非ALL的变化类型不允许更新下级成员
    public static final String CM012 = "CM012";//---------交易对下多版本时按照版本过滤交易对的科目

    public static final String CM014 = "CM014";//---------按字段（实体）授权
    public static final String CM015 = "CM015";//---------数据范围控制
    public static final String CM016 = "CM016";//---------级联控制
    /*是否启用叶子参数设置*/
    public static final String P001 = "P001";//---------是启用叶子参数设置
    public static final int MAX_NUMBER_COUNT = 56;
    /**
     * Derived from the limit above as 56 - 10 = 46, so changing MAX_NUMBER_COUNT moves this limit
     * by the same amount.
     */
    public static final int MAX_NUMBER_COUNT2 = MAX_NUMBER_COUNT - 10;


}
