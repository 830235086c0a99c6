package kd.epm.eb.formplugin.template.helper;

import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcess;

public class TemplateHelper {

    public static Set<Long> queryTemplateId(Long value, Long value2) {
        // GAP: body to write
        return null;
    }

    public static void handleOpenTemplateProcess(DynamicObject dynamicObject, Object view, FixTemplateProcess fixTemplateProcess) {
        // GAP: body to write
    }
}
