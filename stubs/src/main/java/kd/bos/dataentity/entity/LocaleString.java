/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

/** Text by locale ("zh_CN", "en_US", ...); getLocaleValue() reads the current locale, else any text held. */
public class LocaleString extends HashMap<String, String> implements ILocaleString {

    /**
     * Fixed to zh_CN here, where the platform's LocaleString reads and writes the language of the
     * current user or request.
     */
    public static final String CURRENT_LOCALE = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(Object value) {
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
        } else if (value != null) {
            setLocaleValue(String.valueOf(value));
        }
    }

    public LocaleString(String locale, String value) {
        put(locale, value);
    }

    public LocaleString(Object locale, String value) {
        put(String.valueOf(locale), value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString ls = new LocaleString();
        if (map != null) {
            ls.putAll(map);
        }
        return ls;
    }

    @Override
    public String getLocaleValue() {
        String v = get(CURRENT_LOCALE);
        if (v == null && !isEmpty()) {
            v = values().iterator().next();
        }
        return v;
    }

    @Override
    public void setLocaleValue(String localeValue) {
        put(CURRENT_LOCALE, localeValue);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    public String getLocaleValue_en() {
        return get("en_US");
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
