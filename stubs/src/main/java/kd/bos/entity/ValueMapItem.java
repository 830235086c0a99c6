/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {

    public ValueMapItem() {
    }

    private String value;
    private LocaleString name;
    public ValueMapItem(Object value, String value2, LocaleString localeString) {
        this.value = value2;
        this.name = localeString;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
