/*
 * Serializable carrier of three values: a begin period and an end period as strings, and a
 * template catalog. The setters store and the getters return the values with no checks or
 * conversion, so any field never set stays null.
 */
package kd.epm.eb.budget.formplugin.template.model;

import java.io.Serializable;

import kd.epm.eb.ebBusiness.template.model.TemplateCatalog;

/**
 * 复制并修改模板时回传给模板列表的参数：开始期间、结束期间（年/期间编码）和模板分类。
 */
public class TemplateCopyUpdateDomain implements Serializable {

    /**
     * The fixed version id keeps serialized instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String beginTime;
    private String endTime;
    private TemplateCatalog templateCatalog;

    public void setBeginTime(String begintime) {
        this.beginTime = begintime;
    }

    public void setEndTime(String endtime) {
        this.endTime = endtime;
    }

    public void setTemplateCatalog(TemplateCatalog templateCatalog) {
        this.templateCatalog = templateCatalog;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public TemplateCatalog getTemplateCatalog() {
        return templateCatalog;
    }
}
