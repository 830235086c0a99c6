/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataEntityProperty {

    default String getName() {
        return null;
    }

    default Object getPropertyType() {
        return null;
    }

    default IDataEntityType getParent() {
        return null;
    }

    default String getAlias() {
        return null;
    }

    default Object getDisplayName() {
        return null;
    }

    default void setValueFast(DynamicObject dataEntity, Object value) {
    }

    default Object getOrdinal() {
        return null;
    }
}
