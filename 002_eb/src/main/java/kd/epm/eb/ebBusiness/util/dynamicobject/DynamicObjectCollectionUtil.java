/*
 * Turns platform dynamic-object containers into plain Java forms. It maps an object array to the
 * Long "id" of each element, and copies a DynamicObjectCollection into an ArrayList that holds the
 * same element references in iteration order.
 */
package kd.epm.eb.ebBusiness.util.dynamicobject;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * @description: 集合工具类
 */
public class DynamicObjectCollectionUtil {

    /**
     * 获取id数组
     *
     * @param doc 动态对象数组
     * @return Long类型数组
     */
    public static Long[] getPKArray(Object[] doc) {
        Long[] ids = new Long[doc.length];
        for (int i = 0; i < doc.length; i++) {
            // Each element must be a DynamicObject, or the cast throws ClassCastException.
            ids[i] = ((DynamicObject) doc[i]).getLong("id");
        }
        return ids;
    }

    public static List<DynamicObject> getDynamicObjects(DynamicObjectCollection doc) {
        List<DynamicObject> ls = Lists.newArrayList();
        for (DynamicObject dy : doc) {
            ls.add(dy);
        }
        return ls;

    }
}
