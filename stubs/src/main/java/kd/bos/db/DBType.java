/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.db;

public class DBType {

    public Object name() {
        return null;
    }

    public Object getValue() {
        return null;
    }
}
