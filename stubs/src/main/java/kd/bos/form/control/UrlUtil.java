/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

public class UrlUtil {

    public static String getParam(String url, String value) {
        return null;
    }
}
