/*
 * Queries template records with a caller's filter and returns them keyed by id, reading
 * eb_templateentity_bg when isNewEb is true and eb_templateentity otherwise.
 */
package kd.epm.eb.business.template;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;

public class TemplateUtils {

    /**
     * 查询模板基础属性
     */
    public static Map<Long, DynamicObject> queryTemplate(boolean isNewEb, QFBuilder builder) {
        // Default fields are id, name, number and templatetype.
        return queryTemplate(isNewEb, builder, "id,name,number,templatetype");
    }
    public static Map<Long, DynamicObject> queryTemplate(boolean isNewEb, QFBuilder builder, String fields) {
        // A null builder, or one with no filters, returns an immutable empty map without running
        // any query.
        if (builder == null || builder.getFilters().isEmpty()) {
            return Collections.emptyMap();
        }
        final DynamicObjectCollection templates ;
        if (isNewEb) {
             templates = QueryServiceHelper.query("eb_templateentity_bg", fields, builder.toArray());
        } else {
             templates = QueryServiceHelper.query("eb_templateentity", fields, builder.toArray());
        }
        // Collectors.toMap throws if two rows share an id.
        return templates.stream().collect(Collectors.toMap(template -> template.getLong("id"), template -> template));
    }
}
