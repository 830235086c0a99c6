/** Stand-in for the host platform's class of this name: an item of a combo (its caption and value). */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/** An item of a combo: its caption and value. */
public class ComboItem implements java.io.Serializable {

    private LocaleString caption;
    private String value;

    public ComboItem() {
    }

    public ComboItem(LocaleString localeString, String value) {
        this.caption = localeString;
        this.value = value;
    }

    public ComboItem(LocaleString localeString, Object valueString) {
        this(localeString, valueString == null ? null : String.valueOf(valueString));
    }

    public String getValue() {
        return value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
