/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The properties of a data entity type, in order, found also by name. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    public IDataEntityProperty get(String name) {
        if (name == null) {
            return null;
        }
        for (IDataEntityProperty p : this) {
            if (name.equals(p.getName())) {
                return p;
            }
        }
        return null;
    }

    public IDataEntityProperty get(Object name) {
        if (name instanceof Integer) {
            return get(((Integer) name).intValue());
        }
        return name == null ? null : get(String.valueOf(name));
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
