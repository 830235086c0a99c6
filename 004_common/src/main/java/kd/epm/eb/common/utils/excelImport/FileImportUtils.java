/*
 * Keeps the list of uploaded attachment entries for a form page in its page cache, and later
 * streams each cached file to a handler the caller supplies. uploadFileUrls and removeFileUrls
 * read the Base64-serialized List<Object[]> under FILE_UPLOAD_URLS, change it and write it back.
 * handleUpload reads that same cache entry. It calls the before hook once, opens every file's
 * content from the temp-file cache using the query parameters of its URL, and passes each stream
 * to IUploadHandle. It then calls the after hook once.
 */
package kd.epm.eb.common.utils.excelImport;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;

public class FileImportUtils {
    private static final Log log = LogFactory.getLog(FileImportUtils.class);
    /**
     * 页面缓存文件URL
     */
    public static final String FILE_UPLOAD_URLS = "file_upload_urls";
    /**
     * 页面缓存覆盖标识
     */
    public static final String FILE_UPLOAD_COVERAGE = "file_upload_coverage";
    /**
     * 附件uid
     */
    public static final String FILE_UID = "uid";
    /**
     * 附件大小
     */
    public static final String FILE_SIZE = "size";
    /**
     * 附件URL
     */
    public static final String FILE_URL = "url";

    /**
     * 注册监听器，获取附件
     * @param plugin
     * @param listener
     * @param uploadAp 附件控件
     */
    public static void registerUploadListener(AbstractFormPlugin plugin, UploadListener listener, String uploadAp){
        // Does nothing if any argument is null; otherwise the listener is attached to the
        // AttachmentPanel whose key is uploadAp.
        if(plugin==null||listener==null||uploadAp==null){
            return;
        }
        AttachmentPanel attach = plugin.getControl(uploadAp);
        attach.addUploadListener(listener);
    }

    /**
     * 上传获取的文件路径
     * @param view
     * @param urls
     */
    public static void uploadFileUrls(AbstractFormPlugin view, Object[] urls) {
        if (view == null || urls == null) {
            return;
        }
        // The cache value is a Base64 string of the serialized list; when it is absent there are
        // no uploads yet, so a fresh list is started.
        String cacheKey = view.getPageCache().get(FILE_UPLOAD_URLS);
        List<Object[]> fileUrls;
        if (cacheKey == null) {
            fileUrls = Lists.newArrayList();
        } else {
            fileUrls = (List<Object[]>)SerializationUtils.deSerializeFromBase64 (cacheKey);
        }
        // The whole urls array is appended as one entry with no duplicate check, and the full list
        // is written back to the page cache.
        fileUrls.add(urls);
        view.getPageCache().put(FILE_UPLOAD_URLS, SerializationUtils.serializeToBase64(fileUrls));
    }

    /**
     * 删除暂存区上传获取的文件路径
     * <p>
     * 根据参数 urls 中的文件 url 找到当前页面缓存对应的文件路径
     * @param view
     * @param urls
     */
    public static void removeFileUrls(AbstractFormPlugin view, Object[] urls) {
        if (view == null || urls == null) {
            return;
        }
        String cacheKey = view.getPageCache().get(FILE_UPLOAD_URLS);
        List<Object[]> fileUrls;
        if (cacheKey == null) {
            fileUrls = Lists.newArrayList();
        } else {
            fileUrls = (List<Object[]>)SerializationUtils.deSerializeFromBase64 (cacheKey);
        }
        Map<String, Object> urlMap = null;
        String fileId = null;
        String fileUrl = null;
        Integer fileSize = null;
        // Only the first element of urls describes the file to remove; if it is not a Map, nothing
        // is removed.
        if (urls[0] instanceof Map) {
            urlMap = (Map<String, Object>)urls[0];
            fileId = (String)urlMap.get(FILE_UID);
            fileUrl = (String)urlMap.get(FILE_URL);
            fileSize = (Integer)urlMap.get(FILE_SIZE);
        }
        // 如果文件路径不为空
        if (urlMap != null) {
            List<Object[]> removes = Lists.newArrayList();
            for (Object[] file : fileUrls) {
                // An entry matches only when uid, url and size are all non-null and equal to the
                // request's, so a request missing any of the three removes nothing; every matching
                // entry is removed, duplicates included.
                if (file[0] instanceof Map) {
                    Map<String, Object> fileMap = (Map<String, Object>)file[0];
                    String _fileId = (String)fileMap.get(FILE_UID);
                    String _fileUrl = (String)fileMap.get(FILE_URL);
                    Integer _fileSize = (Integer)fileMap.get(FILE_SIZE);
                    // 找到要删除的文件路径
                    if (fileId != null && fileId.equals(_fileId) &&
                            fileUrl != null && fileUrl.equals(_fileUrl) &&
                            fileSize != null && _fileSize != null && fileSize.compareTo(_fileSize) == 0) {
                        removes.add(file);
                    }
                }
            }

            // 如果找到，就把它删除
            if (! removes.isEmpty()) {
                // The cache is rewritten only when something was actually removed.
                fileUrls.removeAll(removes);
                view.getPageCache().put(FILE_UPLOAD_URLS, SerializationUtils.serializeToBase64(fileUrls));
            }
        }
    }


    public static void handleUpload(IPageCache pageCache, IUploadBefore before, IUploadHandle handle, IUploadAfter after){
        if (pageCache == null || handle == null) {
            return;
        }
        // The list is deserialized here only to reject an empty upload with a message; the raw
        // string is then passed on and deserialized again by the other overload.
        String uploadCache = pageCache.get(FILE_UPLOAD_URLS);
        List<Object[]> fileUrls = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(uploadCache)) {
            fileUrls = (List<Object[]>) SerializationUtils.deSerializeFromBase64 (uploadCache);
        }
        if(CollectionUtils.isEmpty(fileUrls)){
            throw new KDBizException(ResManager.loadKDString( "引入文件为空，请先上传文件", "DimMappingImportPlugin_69", "epm-eb-formplugin" ));
        }
        handleUpload(uploadCache, before, handle, after);
    }

    /**
     * A null cache string or handler returns quietly, while a string that deserializes to null
     * raises the "upload first" error before the before hook runs.
     */
    public static void handleUpload(String uploadCache, IUploadBefore before, IUploadHandle handle, IUploadAfter after){
        if (uploadCache == null || handle == null) {
            return;
        }
        Map<String, String> configMap = Maps.newLinkedHashMap();
        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        List<Object[]> file_urls = (List<Object[]>) SerializationUtils.deSerializeFromBase64(uploadCache);
        if(file_urls==null){
            throw new KDBizException(ResManager.loadKDString( "请先上传导入数据", "DimMappingImportPlugin_0", "epm-eb-formplugin"));
        }
        if (before != null) {
            before.before();
        }
        // Each element of each cached entry is treated as a file map, and null elements are
        // skipped.
        for(Object[] file:file_urls) {
            for (Object actFile:file) {
                Map<String,Object> fileMap = (Map<String,Object>) actFile;
                if(fileMap!=null){
                    String _url = (String)fileMap.get(FILE_URL);
                    try {
                        // The URL query is split into name=value pairs, e.g. "?configKey=k1&id=42"
                        // gives configKey k1 and id 42, and these two values locate the content in
                        // the temp-file cache; clearing configMap first keeps pairs from the
                        // previous file out of this lookup.
                        String[] reqParams = new URL(_url).getQuery().split("&");
                        configMap.clear();
                        for(String reqParam:reqParams){
                            String[] _param = reqParam.split("=");
                            configMap.put(_param[0],_param[1]);
                        }
                        TempFileCacheDownloadable.Content content =  fileCache.get(configMap.get("configKey"), configMap.get("id"));
                        // A file no longer in the cache is skipped silently.
                        if(null != content){
                            InputStream inputStream = null;
                            try{
                                inputStream = content.getInputStream();
                                // The stream is closed in finally even if the handler throws; an
                                // exception from the handler ends the loop, so the after hook is
                                // not called.
                                handle.handle(inputStream);
                            }finally {
                                if(inputStream !=null) {
                                    try {
                                        inputStream.close();
                                    } catch (IOException ex) {
                                        // 关闭流失败时忽略
                                    }
                                }
                            }
                        }
                    } catch (MalformedURLException e) {
                        // A malformed URL aborts the whole import, and its message is logged and
                        // rethrown.
                        log.error(e.getMessage());
                        throw new KDBizException(e.getMessage());
                    }
                }
            }
        }
        // The after hook runs once, only after every file has been handled.
        if(after!=null){
            after.after();
        }
    }

}
