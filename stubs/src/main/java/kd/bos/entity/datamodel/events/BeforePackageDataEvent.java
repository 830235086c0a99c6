/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BeforePackageDataEvent {

    public Object getSource() {
        return null;
    }

    public DynamicObjectCollection getPageData() {
        return null;
    }
}
