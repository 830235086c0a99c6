/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.report;

public class FilterItemInfo {

    public String getCompareType() {
        return null;
    }

    public Object getValue() {
        return null;
    }

    public Object getPropName() {
        return null;
    }
}
