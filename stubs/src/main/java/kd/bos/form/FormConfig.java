/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {

    public Object getPlugins() {
        return null;
    }

    public String getEntityTypeId() {
        return null;
    }

    public void setCaption(LocaleString caption) {
    }

    public Object getCaption() {
        return null;
    }

    public void setEntityTypeId(String formId) {
    }

    public String getF7ListFormId() {
        return null;
    }
}
