/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.field;

public class DateEdit extends DateTimeEdit {

    public void setKey(String controlKey) {
    }

    public void setFieldKey(String controlKey) {
    }

    public void setModel(Object model) {
    }

    public void setView(Object view) {
    }

    public void setEntryKey(String entityNumber) {
    }
}
