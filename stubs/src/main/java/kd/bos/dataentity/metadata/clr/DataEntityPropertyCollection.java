/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.metadata.clr;

import java.util.Iterator;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection implements Iterable<IDataEntityProperty> {

    public Iterator<IDataEntityProperty> iterator() {
        return null;
    }

    public IDataEntityProperty get(Object key) {
        return null;
    }

    public boolean containsKey(String key) {
        return false;
    }

    public Object stream() {
        return null;
    }

    public int size() {
        return 0;
    }
}
