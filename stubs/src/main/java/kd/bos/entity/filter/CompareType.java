/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.filter;

public class CompareType {

    public Object getOperate() {
        return null;
    }

    public Object getValue() {
        return null;
    }

    public Object getClassName() {
        return null;
    }

    public Object getId() {
        return null;
    }
}
