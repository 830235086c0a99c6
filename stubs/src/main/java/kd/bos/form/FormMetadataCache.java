/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form;

public class FormMetadataCache {

    public static String getFormAppId(Object formId) {
        return null;
    }

    public static FormConfig getFormConfig(String key) {
        return null;
    }
}
