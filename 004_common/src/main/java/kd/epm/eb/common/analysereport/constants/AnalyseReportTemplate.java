/*
 * Holds the base data of one analyse report template as a serializable bean. Its setters and
 * getters store and return each field unchanged, with no checks.
 */
package kd.epm.eb.common.analysereport.constants;

import java.io.Serializable;

/**
 * The base data of an analyse report template (entity eb_analysereporttemplate): id, number, name,
 * description, model, business model and whether it is enabled.
 */
public class AnalyseReportTemplate implements Serializable {

    /**
     * Fixed at 1 so the serialized form keeps the same stream version and is not given one
     * computed from the class shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long, so a template that is not saved yet can carry a null id.
     */
    private Long id;
    private String number;
    private String name;
    private String description;
    /**
     * Boxed like id, so the model and business model ids are null until set.
     */
    private Long modelid;
    private Long bizModelid;
    /**
     * Starts true, so a template built with the no-argument constructor is enabled until
     * setEnable(false) is called.
     */
    private boolean enable = true;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getModelid() {
        return modelid;
    }

    public void setModelid(Long modelid) {
        this.modelid = modelid;
    }

    public Long getBizModelid() {
        return bizModelid;
    }

    public void setBizModelid(Long bizModelid) {
        this.bizModelid = bizModelid;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
