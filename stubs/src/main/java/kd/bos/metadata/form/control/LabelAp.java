/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.metadata.form.Style;

/**
 * Keeps only the key and name here; the other setters drop their values, unlike the platform
 * class.
 */
public class LabelAp extends ControlAp<kd.bos.form.control.Label> {

    public void setKey(String key) {
        super.setKey(key);
    }

    private LocaleString name;
    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setFontSize(int fontSize) {
    }

    public void setForeColor(String foreColor) {
    }

    public void setBackColor(String backColor) {
    }

    public void setAutoTextWrap(boolean autoTextWrap) {
    }

    public void setCtlTips(Tips ctlTips) {
    }

    public void setClickable(boolean clickable) {
    }

    public void setOperationKey(String operationKey) {
    }

    public void setCustomeStyles(String customeStyles) {
    }

    public void setStyle(Style style) {
    }

    public String getKey() {
        return super.getKey();
    }

    public LocaleString getName() {
        return name;
    }
}
