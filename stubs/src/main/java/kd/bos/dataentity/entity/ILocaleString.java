/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.entity;

import java.util.Map;

/** Text by locale; the current locale is the default item. */
public interface ILocaleString extends Map<String, String> {

    String getLocaleValue();

    void setLocaleValue(String localeValue);

    default String getDefaultItem() {
        return getLocaleValue();
    }

    default void setDefaultItem(String value) {
        setLocaleValue(value);
    }
}
