/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.field;

import java.util.List;

public class MulComboEdit extends ComboEdit {

    public void setComboItems(List comboItems) {
    }
}
