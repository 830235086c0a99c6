/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.metadata;

import java.util.List;

public interface IDataEntityType {

    default Object getDisplayName() {
        return null;
    }

    default IDataEntityType getParent() {
        return null;
    }

    default List<IDataEntityProperty> getProperties() {
        return null;
    }

    default String getName() {
        return null;
    }

    default String getAlias() {
        return null;
    }
}
