/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.report.events;

public class CellStyleRule {

    public void setFieldKey(String fieldKey) {
    }

    public void setForeColor(String foreColor) {
    }

    public void setCondition(String condition) {
    }
}
