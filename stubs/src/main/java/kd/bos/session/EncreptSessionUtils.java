/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.session;

public class EncreptSessionUtils {

    /** The url carrying the session as its kdedcba parameter (the session id as it is: no cipher here). */
    public static String encryptSession(String tempUrl) {
        if (tempUrl == null) {
            return null;
        }
        return tempUrl + (tempUrl.contains("?") ? "&" : "?") + "kdedcba=" + kd.bos.context.RequestContext.get().getGlobalSessionId();
    }
}
