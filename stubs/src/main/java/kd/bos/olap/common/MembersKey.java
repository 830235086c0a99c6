/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.common;

import java.util.Arrays;

/** The members of a cell, one per dimension in the CellSet's dimension order. */
public class MembersKey {

    private final String[] keys;

    public MembersKey(String[] keys) {
        this.keys = keys;
    }

    public String getKey(Integer index) {
        return keys[index];
    }

    public int getCount() {
        return keys.length;
    }

    public String[] getKeys() {
        return keys;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MembersKey && Arrays.equals(keys, ((MembersKey) o).keys);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }

    @Override
    public String toString() {
        return Arrays.toString(keys);
    }
}
