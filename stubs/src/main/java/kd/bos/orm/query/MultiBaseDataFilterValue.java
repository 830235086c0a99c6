/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.orm.query;

public class MultiBaseDataFilterValue {

    public Object getValue() {
        return null;
    }
}
