/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {

    private final java.util.List<kd.bos.entity.plugin.Plugin> plugins = new java.util.ArrayList<>();

    public java.util.List<kd.bos.entity.plugin.Plugin> getPlugins() {
        return plugins;
    }

    public String getBizAppNumber() {
        return null;
    }

    private String entityTypeId;

    public String getEntityTypeId() {
        return entityTypeId;
    }

    private LocaleString caption;

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setEntityTypeId(String formId) {
        this.entityTypeId = formId;
    }

    /** The F7 list form of a list form's entity. */
    String f7ListFormId;

    public String getF7ListFormId() {
        return f7ListFormId;
    }
}
