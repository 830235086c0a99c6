/*
 * Holds one member combination taken from an examine formula: the template it comes from, by id
 * and name, and the dimension members as a DynamicInfoCollection. The template id stays null when
 * the data is not fetched through a template, so readers must check for null before using it.
 */
package kd.epm.eb.common.pojo.examine;

import java.io.Serializable;
import kd.epm.eb.common.model.DynamicInfoCollection;

/**
 * 勾稽公式中的一个成员组合：所属模板与各维度成员信息。
 */
public class ExamineFormulaInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 模板id，非模板取数时为空
     */
    private Long templateId;
    private String templateName;
    /**
     * 维度成员信息
     */
    private DynamicInfoCollection dynamicInfoCollection;

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public DynamicInfoCollection getDynamicInfoCollection() {
        return dynamicInfoCollection;
    }

    /**
     * Stores the collection reference as given. Changes made to it later show through the getter.
     */
    public void setDynamicInfoCollection(DynamicInfoCollection dynamicInfoCollection) {
        this.dynamicInfoCollection = dynamicInfoCollection;
    }
}
