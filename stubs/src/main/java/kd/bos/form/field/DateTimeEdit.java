/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.field;

import java.util.Date;

public class DateTimeEdit extends FieldEdit {

    public void setKey(String controlKey) {
    }

    public void setModel(Object model) {
    }

    public void setView(Object view) {
    }

    public void setFieldKey(String controlKey) {
    }

    public void setEntryKey(String entityNumber) {
    }

    public void setMinDate(Date startTime) {
    }

    public void setMaxDate(Date endTime) {
    }
}
