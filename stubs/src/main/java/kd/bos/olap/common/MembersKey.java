/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.common;

public class MembersKey {

    public String getKey(Integer value) {
        return null;
    }

    public int getCount() {
        return 0;
    }
}
