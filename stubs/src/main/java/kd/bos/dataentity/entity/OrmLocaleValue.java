/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.entity;

import java.util.Set;

public class OrmLocaleValue {

    public Object getLocaleValue() {
        return null;
    }

    public boolean isEmpty() {
        return false;
    }

    public int size() {
        return 0;
    }

    public Set<String> keySet() {
        return null;
    }

    public String get(String s) {
        return null;
    }
}
