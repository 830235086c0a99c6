/*
 * Serializable holder for one template configuration entry: key, title, three enum settings for
 * type, view option and form, and an aggregation flag. Every field is set through its setter, and
 * nothing is derived.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;

public class TemplateConfig implements Serializable {

    private String key;
    private String title;
    /**
     * The enum fields stay null until set; Java serialization writes enum constants by name.
     */
    private TemplateConfigTypeEnum typeEnum;
    private TemplateConfigViewOptionEnum viewOptionEnum;
    private TemplateConfigFormEnum formEnum;
    private boolean isaggregation;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public TemplateConfigTypeEnum getTypeEnum() {
        return typeEnum;
    }

    public void setTypeEnum(TemplateConfigTypeEnum typeEnum) {
        this.typeEnum = typeEnum;
    }

    public TemplateConfigViewOptionEnum getViewOptionEnum() {
        return viewOptionEnum;
    }

    public void setViewOptionEnum(TemplateConfigViewOptionEnum viewOptionEnum) {
        this.viewOptionEnum = viewOptionEnum;
    }

    public TemplateConfigFormEnum getFormEnum() {
        return formEnum;
    }

    public void setFormEnum(TemplateConfigFormEnum formEnum) {
        this.formEnum = formEnum;
    }

    /**
     * Must be called by its exact name; unlike setIsaggregation, it does not follow the getX or
     * isX bean naming pattern.
     */
    public boolean Isaggregation() {
        return isaggregation;
    }

    public void setIsaggregation(boolean isaggregation) {
        this.isaggregation = isaggregation;
    }
}
