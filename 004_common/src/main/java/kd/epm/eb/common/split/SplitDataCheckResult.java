package kd.epm.eb.common.split;

/**
 * Tells how much of a split bill must be processed again on save.
 */
public enum SplitDataCheckResult {
    //不变
    NOCHANGE,
    //只有一行/多行预算数据新增引起的并行链表变化 预算/月份数据无变化 现在选择拆分类型的只有一个，保存时不会发生变化
    OLNYNEWROWCHANGE,
    //其他变化 拆分表的拆分format变化/预算数/分摊规则等等 需要对单据所有数据进行处理
    /**
     * 用户修改了拆分策略信息 如拆分类型，由拆分比例改为拆分系数，这是对拆分单的拆分数据，会造成某些数据的丢失或者是拆分错误问题
     * 所以对单据当前拆分模版--拆分模型--下的所有数据更新
     */
    NONEWROWCHANGE;
}
