/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form;

import java.util.Map;

public class FormMetadataCache {

    public static String getFormAppId(Object formId) {
        return null;
    }

    public static FormConfig getFormConfig(String key) {
        return null;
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
