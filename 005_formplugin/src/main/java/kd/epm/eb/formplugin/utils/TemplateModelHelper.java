package kd.epm.eb.formplugin.utils;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;

public class TemplateModelHelper {

    public static Map<Long, List<PropertyObj>> getDimensionPropertys(Long modelId, List row, List rank) {
        // GAP: body to write
        return null;
    }

    public static void setMemProperty(DefaultDimMember dimMember, Map memEntitys, List propertyEntries) {
        // GAP: body to write
    }
}
