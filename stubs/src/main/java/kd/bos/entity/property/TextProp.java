/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

/** A text field: empty text until it is set. */
public class TextProp extends FieldProp {

    public TextProp() {
        setDefaultValue("");
    }


    private int maxLenth;

    /** The longest text the field holds, as its metadata declares it (the host's default, 50, where its metadata declares none). */
    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }

    public Object getMinLenth() {
        return null;
    }
}
