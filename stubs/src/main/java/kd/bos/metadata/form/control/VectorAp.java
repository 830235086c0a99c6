/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;

public class VectorAp extends ControlAp<kd.bos.form.control.Control> {

    public void setKey(String key) {
        super.setKey(key);
    }

    public void setfontClass(String value) {
    }

    public void setForeColor(String foreColor) {
    }

    public void setStyle(Style style) {
    }
}
