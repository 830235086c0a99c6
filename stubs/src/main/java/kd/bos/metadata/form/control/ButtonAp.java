/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Style;

/**
 * Keeps only the key here; the other setters drop their values, unlike the platform class, which
 * records them.
 */
public class ButtonAp extends ControlAp<kd.bos.form.control.Button> {

    public void setId(String key) {
    }

    public void setKey(String key) {
        super.setKey(key);
    }

    public void setName(LocaleString name) {
    }

    public void setStyle(Style style) {
    }

    public void setForeColor(String foreColor) {
    }

    public void setButtonStyle(int buttonStyle) {
    }

    public kd.bos.form.control.Control buildRuntimeControl() {
        kd.bos.form.control.Button button = new kd.bos.form.control.Button();
        button.setKey(getKey());
        return button;
    }
}
