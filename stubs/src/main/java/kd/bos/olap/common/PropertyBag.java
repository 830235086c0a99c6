/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.common;

public class PropertyBag {

    public void set(String key, String value) {
    }

    public String get(String key) {
        return null;
    }
}
