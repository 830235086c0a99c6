/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {

    public void setKey(String controlKey) {
    }

    public void setFlatField(boolean flatField) {
    }

    public void setFieldKey(String controlKey) {
    }

    public void setSummary(int summary) {
    }

    public void setSensitiveInfo(boolean sensitiveInfo) {
    }

    public void setEntryKey(String entityNumber) {
    }

    public void setView(Object view) {
    }

    public void setModel(Object model) {
    }

    public void setMustInput(boolean mustInput) {
    }
}
