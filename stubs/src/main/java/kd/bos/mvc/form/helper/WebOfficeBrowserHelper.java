/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.mvc.form.helper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class WebOfficeBrowserHelper {

    /** The url of the web office browser page of the form, its parameters (JSON) in the url. */
    public static Object buildUrl(WebOfficeBrowserParam webOfficeBrowserParam) {
        String params = kd.bos.dataentity.serialization.SerializationUtils.toJsonString(
                webOfficeBrowserParam.params == null ? new java.util.HashMap<>() : webOfficeBrowserParam.params);
        return "webofficebrowser.html?formId=" + webOfficeBrowserParam.formId + "&params=" + URLEncoder.encode(params, StandardCharsets.UTF_8);
    }
}
