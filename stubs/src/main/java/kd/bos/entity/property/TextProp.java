/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

/** A text field: empty text until it is set. */
public class TextProp extends FieldProp {

    public TextProp() {
        setDefaultValue("");
    }

    public int getMaxLenth() {
        return 0;
    }

    public Object getMinLenth() {
        return null;
    }
}
