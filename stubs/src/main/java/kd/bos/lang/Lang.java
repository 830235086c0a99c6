/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.lang;

import java.util.TimeZone;

public class Lang {
    public static Lang zh_CN;
    public static Object en_US;
    public static Object zh_TW;

    public static Object get() {
        return null;
    }

    public TimeZone getLocale() {
        return null;
    }

    public Object name() {
        return null;
    }

    public static Object defaultLang() {
        return null;
    }

    public String getLangTag() {
        return null;
    }
}
