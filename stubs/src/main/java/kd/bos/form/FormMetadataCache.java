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

    public static FormConfig getListFormConfig(String key) {
        return null;
    }
}
