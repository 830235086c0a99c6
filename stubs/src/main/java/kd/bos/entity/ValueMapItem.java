/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {

    public ValueMapItem() {
    }

    public ValueMapItem(Object value, String value2, LocaleString localeString) {
    }

    public String getValue() {
        return null;
    }

    public LocaleString getName() {
        return null;
    }

    public void setName(LocaleString name) {
    }
}
