/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public abstract class AbstractBasedataController {

    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
    }
}
