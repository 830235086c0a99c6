/*
 * Two kinds of operation target: a dataset or a template.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

/**
 * 操作类型
 */
public enum BizRuleGroupEnum {

    /**
     * 数据集
     */
    DATASET,


    /**
     * 模板
     */
    TEMPLATE,

    ;
}
