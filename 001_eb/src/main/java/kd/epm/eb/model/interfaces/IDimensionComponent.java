package kd.epm.eb.model.interfaces;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A dimension, member or member tree node that is turned into an entity record.
 * <p>
 * The default conversion creates a record of {@link #getDynaEntityname()} and copies into each of
 * its properties the value of the component's getter of the same name ("getX" or "isX", case
 * ignored); properties without a getter or with a null value are left empty.
 */
public interface IDimensionComponent {

    /**
     * 实体标识
     * @return
     */
    String getDynaEntityname();

    /**
     * 转为实体记录
     * @return
     */
    default DynamicObject initToDyna() {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(getDynaEntityname());
        Map<String, Method> getters = new HashMap<>(32);
        for (Method method : getClass().getMethods()) {
            if (method.getParameterCount() != 0 || method.getDeclaringClass() == Object.class) {
                continue;
            }
            String name = method.getName();
            if (name.startsWith("get") && name.length() > 3) {
                getters.putIfAbsent(name.substring(3).toLowerCase(Locale.ROOT), method);
            } else if (name.startsWith("is") && name.length() > 2) {
                getters.putIfAbsent(name.substring(2).toLowerCase(Locale.ROOT), method);
            }
        }
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            Method getter = getters.get(property.getName().toLowerCase(Locale.ROOT));
            if (getter == null) {
                continue;
            }
            try {
                Object value = getter.invoke(this);
                if (value != null) {
                    object.set(property.getName(), value);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return object;
    }

    /**
     * 初始化预置的下级树
     */
    default void initSpecialTrees() {
    }

    /**
     * 保存维度、成员及成员树
     */
    default void actionSaveTreeMemAndOlap() {
    }
}
