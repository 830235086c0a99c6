/*
 * Immutable, serializable description of a template bound to an entry key, carrying its id, number
 * and name.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;

public class TemplateObj implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entryKey;
    private Long templateId;
    private String templateNumber;
    private String templateName;

    public String getEntryKey() {
        return entryKey;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public String getTemplateName() {
        return templateName;
    }

    /**
     * Every field is set only here and there are no setters, so an instance never changes once
     * built.
     */
    public TemplateObj(String entryKey, Long templateId, String templateNumber, String templateName) {
        this.entryKey = entryKey;
        this.templateId = templateId;
        this.templateNumber = templateNumber;
        this.templateName = templateName;
    }

}
