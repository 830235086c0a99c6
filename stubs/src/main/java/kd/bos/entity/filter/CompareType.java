/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.filter;

public class CompareType {

    public String getOperate() {
        return null;
    }

    public String getValue() {
        return null;
    }

    public String getClassName() {
        return null;
    }

    public String getId() {
        return null;
    }
}
