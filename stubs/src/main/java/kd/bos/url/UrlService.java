/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.url;

public class UrlService {

    /** The context url of the host, without the closing slash. */
    public static String getDomainContextUrl() {
        String url = kd.bos.context.RequestContext.get().getClientFullContextPath();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** The download url of an attachment by its (encoded) path. */
    public static String getAttachmentFullUrl(String key) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + key;
    }
}
