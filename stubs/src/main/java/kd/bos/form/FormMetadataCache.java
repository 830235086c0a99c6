/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form;

import java.util.Map;

public class FormMetadataCache {

    public static String getFormAppId(Object formId) {
        return null;
    }

    /** The config of a form whose metadata the host holds: the entity it shows (its "entity" line, else the form's own id). */
    public static FormConfig getFormConfig(String key) {
        java.util.List<String[]> lines = kd.bos.metadata.dao.MetadataDao.lines(key);
        if (lines.isEmpty()) {
            return null;
        }
        FormConfig config = new FormConfig();
        config.setEntityTypeId(key);
        for (String[] line : lines) {
            if ("entity".equals(line[0]) && line.length > 1) {
                config.setEntityTypeId(line[1]);
            }
        }
        return config;
    }

    public static Map<String, Object> getListMeta(String billFormId) {
        return null;
    }

    /** The list form of an entity whose metadata the host holds: picked from with the host's standard F7 list. */
    public static FormConfig getListFormConfig(String key) {
        if (kd.bos.metadata.dao.MetadataDao.lines(key).isEmpty()) {
            return null;
        }
        FormConfig config = new FormConfig();
        config.f7ListFormId = "bos_listf7";
        return config;
    }
}
