/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.report;

public class CellStyle implements java.io.Serializable {

    public void setRow(int row) {
    }

    public void setForeColor(String foreColor) {
    }

    public void setFieldKey(String fieldKey) {
    }

    public void setBackColor(String backColor) {
    }
}
