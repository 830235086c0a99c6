/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.common;

import java.util.LinkedHashMap;

/** Named string values. */
public class PropertyBag extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public void set(String key, String value) {
        put(key, value);
    }
}
