/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import java.util.Collection;

public class AttachmentServiceHelper {

    /** The attachments of the bill's panel: none, upload keeps none here. */
    public static List<Map<String, Object>> getAttachments(String key, String weaveId, String attachKey) {
        return new java.util.ArrayList<>();
    }

    /** Moves the temporary file at the url to the file server (app/form/pk/name) and answers its path there; null if there is no such file. */
    public static String saveTempToFileService(String url, String appId, String formId, Object pk, String name) {
        try (java.io.InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            return in == null ? null : kd.bos.fileservice.FileService.put("/" + appId + "/" + formId + "/" + pk + "/" + name, in.readAllBytes());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public static void remove(String targetBillNo, Object targetPkid) {
    }

    public static DynamicObject getAttCreatorByUID(String key) {
        return null;
    }

    public static AttachmentDto getAttachmentInfoByAttPk(Object pkValue) {
        return null;
    }

    public static void upload(String targetBillNo, Object targetPkid, String attachKey, List attachments) {
    }

    public static List<Map<String, Object>> getAttachments(String key, Object notefoId, String attachKey) {
        return new java.util.ArrayList<>();
    }

    /** The attachments uploaded on the page and not saved yet: none here. */
    public static List<Map<String, Object>> getTempAttachments(String key, String pageId, String attachKey) {
        return new java.util.ArrayList<>();
    }
}
