/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;
import kd.bos.dataentity.entity.LocaleString;

public class ImageAp extends ControlAp<kd.bos.form.control.Image> {

    public void setKey(String key) {
        super.setKey(key);
    }

    public void setWidth(LocaleString width) {
    }

    public void setHeight(LocaleString height) {
    }

    public void setGrow(int grow) {
    }

    public void setShrink(int shrink) {
    }

    public void setImageKey(String imageKey) {
    }

    public void setRadius(String radius) {
    }
}
