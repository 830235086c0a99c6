/*
 * Mutable holder that pairs an operation kind with a dataset id, a template id and a list of
 * template rule ids. Each setter returns the same instance, so a context can be built in one
 * chained expression.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import java.util.List;

public class BizRuleGroupListContext {

    /**
     * All fields start as null. Nothing here ties which id is filled to the chosen kind, so
     * callers must keep them consistent.
     */
    private BizRuleGroupEnum bizRuleGroupEnum;

    private Long datasetIdLong;

    private Long templateIdLong;

    private List<Long> templateRuleIdLongList;

    public BizRuleGroupEnum getBizRuleGroupEnum() {
        return bizRuleGroupEnum;
    }

    public BizRuleGroupListContext setBizRuleGroupEnum(BizRuleGroupEnum bizRuleGroupEnum) {
        this.bizRuleGroupEnum = bizRuleGroupEnum;
        return this;
    }

    public Long getDatasetIdLong() {
        return datasetIdLong;
    }

    public BizRuleGroupListContext setDatasetIdLong(Long datasetIdLong) {
        this.datasetIdLong = datasetIdLong;
        return this;
    }

    public Long getTemplateIdLong() {
        return templateIdLong;
    }

    public BizRuleGroupListContext setTemplateIdLong(Long templateIdLong) {
        this.templateIdLong = templateIdLong;
        return this;
    }

    public List<Long> getTemplateRuleIdLongList() {
        return templateRuleIdLongList;
    }

    /**
     * Stores the caller's list reference as given, so later changes to that list show through the
     * getter.
     */
    public BizRuleGroupListContext setTemplateRuleIdLongList(List<Long> templateRuleIdLongList) {
        this.templateRuleIdLongList = templateRuleIdLongList;
        return this;
    }
}
