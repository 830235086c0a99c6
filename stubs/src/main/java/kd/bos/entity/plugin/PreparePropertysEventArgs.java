/** Stand-in for the host platform's class of this name: the event argument the host hands to an operation plug-in. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {

    private List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }

    public void setFieldKeys(List fieldKeys) {
        this.fieldKeys = fieldKeys;
    }
}
