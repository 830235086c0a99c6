/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.entity;

public class LocaleString {

    public LocaleString(Object value) {
    }

    public LocaleString(String name) {
    }

    public LocaleString(Object value, String key) {
    }

    public LocaleString() {
    }

    public void put(Object key, Object value) {
    }

    public String getLocaleValue() {
        return null;
    }
}
