/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.mvc.form.helper;

public class WebOfficeBrowserHelper {

    public static Object buildUrl(WebOfficeBrowserParam webOfficeBrowserParam) {
        return null;
    }
}
