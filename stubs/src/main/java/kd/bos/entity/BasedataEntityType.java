/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity;

import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataEntityType extends MainEntityType {

    public String getNumberProperty() {
        return "number";
    }

    public String getNameProperty() {
        return "name";
    }

}
