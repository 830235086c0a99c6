/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

public class UrlUtil {

    /** The value of the url's query parameter of that name; null when it has none. */
    public static String getParam(String url, String value) {
        if (url == null || value == null || url.indexOf('?') < 0) {
            return null;
        }
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(value)) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }
}
