/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.coderule.api;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    default String getNumber(String entityNameString, DynamicObject dynamicObject, Object value) {
        return null;
    }

    default List<String> getNumbers(String entityNameString, List dynamicObjectList) {
        return null;
    }
}
