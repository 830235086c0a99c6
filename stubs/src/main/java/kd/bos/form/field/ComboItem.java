/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    public ComboItem() {
    }

    public ComboItem(LocaleString localeString, String value) {
    }

    public ComboItem(LocaleString localeString, Object valueString) {
    }

    public String getValue() {
        return null;
    }

    public LocaleString getCaption() {
        return null;
    }

    public void setCaption(LocaleString caption) {
    }

    public void setValue(String value) {
    }
}
