/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.lang;

import java.util.Locale;

/** The languages; the current one here is always zh_CN. */
public enum Lang {
    zh_CN(Locale.SIMPLIFIED_CHINESE), en_US(Locale.US), zh_TW(Locale.TRADITIONAL_CHINESE);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public static Lang get() {
        return zh_CN;
    }

    public static Lang defaultLang() {
        return zh_CN;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getLangTag() {
        return name().replace('_', '-');
    }
}
