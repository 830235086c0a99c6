/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.coderule.api;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    /** The next number of the entity's code rule ("bos_coderule": bizobject, prefix, serial), or null when the entity has none. */
    default String getNumber(String entityNameString, DynamicObject dynamicObject, Object value) {
        DynamicObject rule = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("bos_coderule", "id,prefix,serial",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("bizobject", "=", entityNameString)});
        if (rule == null) {
            return null;
        }
        rule.set("serial", rule.getLong("serial") + 1);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {rule});
        return rule.getString("prefix") + rule.getLong("serial");
    }

    /** The next numbers of the entity's code rule, one an object; null when the entity has none. */
    default List<String> getNumbers(String entityNameString, List dynamicObjectList) {
        List<String> numbers = new java.util.ArrayList<>();
        for (Object object : dynamicObjectList) {
            String number = getNumber(entityNameString, (DynamicObject) object, null);
            if (number == null) {
                return null;
            }
            numbers.add(number);
        }
        return numbers;
    }
}
