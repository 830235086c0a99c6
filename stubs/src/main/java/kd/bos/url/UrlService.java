/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return null;
    }

    public static String getAttachmentFullUrl(String key) {
        return null;
    }
}
