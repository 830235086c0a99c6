/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.property;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterField;

public interface IFieldHandle {

    default List<FilterField> createFilterFields(MainEntityType entityType) {
        return null;
    }

    default Object getFilterControlType() {
        return null;
    }

    default void setFieldValue(IDataModel dataModel, DynamicObject dataEntity, Object value) {
    }
}
