/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.field;

public class IntegerEdit extends FieldEdit {

    public void setKey(String controlKey) {
    }

    public void setView(Object view) {
    }

    public void setEntryKey(String entityNumber) {
    }
}
