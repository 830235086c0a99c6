/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.plugin;

import kd.bos.dataentity.entity.DynamicObject;

public class AddValidatorsEventArgs {

    public DynamicObject[] getDataEntities() {
        return null;
    }

    public void addValidator(Object value) {
    }
}
