/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.plugin;

import java.util.List;

public class PreparePropertysEventArgs {

    public List<String> getFieldKeys() {
        return null;
    }

    public void setFieldKeys(List fieldKeys) {
    }
}
