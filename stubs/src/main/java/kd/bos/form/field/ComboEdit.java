/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.field;

import java.util.List;
import kd.bos.dataentity.entity.LocaleString;

public class ComboEdit extends FieldEdit {

    public void setKey(String controlKey) {
        super.setKey(controlKey);
    }

    public void setFieldKey(String controlKey) {
    }

    public void setComboItems(List comboItems) {
    }

    public void setModel(Object model) {
    }

    public void setView(Object view) {
    }

    public void setEntryKey(String entityNumber) {
    }

    public void setCaption(LocaleString caption) {
    }

    public void setMustInput(boolean mustInput) {
    }

    public void setComboInputable(boolean comboInputable) {
    }
}
