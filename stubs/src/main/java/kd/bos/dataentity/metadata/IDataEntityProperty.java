/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    @Override
    String getName();

    default Class<?> getPropertyType() {
        return Object.class;
    }

    default IDataEntityType getParent() {
        return null;
    }

    default String getAlias() {
        return getName();
    }

    default LocaleString getDisplayName() {
        return new LocaleString(getName());
    }

    /**
     * Gives 0 for any property that does not override it, where the platform's properties report
     * their position in their type.
     */
    default int getOrdinal() {
        return 0;
    }

    default Object getValue(Object dataEntity) {
        return dataEntity instanceof DynamicObject ? ((DynamicObject) dataEntity).get(getName()) : null;
    }

    default void setValue(Object dataEntity, Object value) {
        if (dataEntity instanceof DynamicObject) {
            ((DynamicObject) dataEntity).set(getName(), value);
        }
    }

    default Object getValueFast(Object dataEntity) {
        return getValue(dataEntity);
    }

    default void setValueFast(Object dataEntity, Object value) {
        setValue(dataEntity, value);
    }

    default boolean isDbIgnore() {
        return false;
    }
}
