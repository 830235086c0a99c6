/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.property;

import java.util.List;
import kd.bos.entity.ValueMapItem;

public class MulComboProp extends ComboProp {

    public Object getDefValue() {
        return getDefaultValue();
    }
}
