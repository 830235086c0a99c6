/*
 * Collects the URLs of files dropped on an attachment panel and turns them into Excel workbooks
 * for subclasses to parse. upload and afterRemove keep a JSON list of URLs in the page cache, so
 * the list lasts across requests of the same page. getXSSFWorkbooks reads that list back and
 * fetches each file from the temp file cache. A subclass built with importOnOk true gets the OK
 * button and the panel wired here and puts its parsing in importFile; with false it must register
 * them itself, as the account import page does. returnData then either shows the row errors or
 * hands the result to the parent.
 */
package kd.epm.eb.formplugin.dataUpload.importandexport;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * Base of the Excel import dialogs: keeps the URLs of the uploaded files in the page cache and
 * reads them back as workbooks.
 */
public abstract class BaseImportPlugin extends AbstractFormPlugin implements UploadListener {

    private static final Log log = LogFactory.getLog(BaseImportPlugin.class);

    /**
     * Page cache key of the JSON array of uploaded file URLs, shared by upload, afterRemove and
     * getUploadUrls.
     */
    private static final String FILE_URL = "file_url";

    /**
     * 确定时读入上传的文件（importFile）的页面，由本类注册确定按钮与附件面板.
     */
    private final boolean importOnOk;

    protected BaseImportPlugin() {
        this(false);
    }

    /**
     * registerListener reads importOnOk to decide whether to attach the OK button and panel
     * listeners; the no-argument constructor passes false.
     */
    protected BaseImportPlugin(boolean importOnOk) {
        this.importOnOk = importOnOk;
    }

    @Override
    public void upload(UploadEvent evt) {
        List<String> urls = getUploadUrls();
        // Each event entry is either a map whose url key holds the address or a value used by its
        // string form, so both kinds end up as plain URL strings in upload order.
        for (Object url : evt.getUrls()) {
            urls.add(url instanceof Map ? (String) ((Map<?, ?>) url).get("url") : String.valueOf(url));
        }
        // The whole list is written back as one JSON string, replacing the previous value, because
        // getUploadUrls rebuilds the list from it on every read.
        this.getPageCache().put(FILE_URL, SerializationUtils.toJsonString(urls));
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        List<String> urls = getUploadUrls();
        for (Object url : evt.getUrls()) {
            // List.remove drops only the first equal URL, and a URL not in the list is ignored.
            urls.remove(url instanceof Map ? (String) ((Map<?, ?>) url).get("url") : String.valueOf(url));
        }
        this.getPageCache().put(FILE_URL, SerializationUtils.toJsonString(urls));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        if (importOnOk) {
            this.addClickListeners("btnok");
            ((AttachmentPanel) this.getControl("attachmentpanelap")).addUploadListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Any OK click reaches importFile, which does nothing unless a subclass overrides it.
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            this.importFile();
        }
    }

    /**
     * 确定时读入上传的文件；默认不读.
     */
    protected void importFile() {
    }

    /**
     * 有错误时提示错误，否则把导入的数据交回上级页面并关闭.
     */
    protected void returnData(List<String> errors, Object data) {
        // With errors the page stays open and shows them one per line, so the user can replace the
        // file and press OK again.
        if (!errors.isEmpty()) {
            this.getView().showErrorNotification(String.join("\n", errors));
            return;
        }
        this.getView().returnDataToParent(data);
        this.getView().close();
    }

    private List<String> getUploadUrls() {
        String fileUrl = this.getPageCache().get(FILE_URL);
        // Nothing uploaded yet gives a new empty list rather than null.
        if (StringUtils.isEmpty(fileUrl)) {
            return new ArrayList<>(4);
        }
        // Wrapped in a new ArrayList so upload and afterRemove can add and remove before writing
        // it back.
        return new ArrayList<>(SerializationUtils.fromJsonStringToList(fileUrl, String.class));
    }

    /**
     * 上传的文件；没有上传文件时提示并中止.
     */
    public List<XSSFWorkbook> getXSSFWorkbooks() {
        List<String> urls = getUploadUrls();
        if (urls.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请上传文件。", "BaseImportPlugin_0", "epm-eb-formplugin"));
        }
        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        List<XSSFWorkbook> workbooks = new ArrayList<>(urls.size());
        for (String url : urls) {
            try {
                Map<String, String> params = new HashMap<>(4);
                // Only the query string is used: it names the temp cache entry, e.g. a URL ending
                // in ?configKey=k&id=7 gives configKey k and id 7.
                String query = new URL(url).getQuery();
                if (query != null) {
                    for (String param : query.split("&")) {
                        // Splitting at the first '=' only keeps a value that itself contains '='
                        // whole; a parameter without '=' maps to an empty string.
                        String[] pair = param.split("=", 2);
                        params.put(pair[0], pair.length > 1 ? pair[1] : "");
                    }
                }
                TempFileCacheDownloadable.Content content = fileCache.get(params.get("configKey"), params.get("id"));
                // A file no longer in the temp cache is skipped instead of failing the whole
                // import.
                if (content == null) {
                    continue;
                }
                // try-with-resources closes the stream once POI has read the workbook, also when
                // parsing throws.
                try (InputStream inputStream = content.getInputStream()) {
                    workbooks.add(new XSSFWorkbook(inputStream));
                }
            } catch (MalformedURLException e) {
                log.error(e);
            } catch (Exception e) {
                log.error(e);
                throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "BaseImportPlugin_1", "epm-eb-formplugin"));
            }
        }
        // Reached when every URL was skipped, so a caller that gets a list always gets at least
        // one workbook.
        if (workbooks.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请上传文件。", "BaseImportPlugin_0", "epm-eb-formplugin"));
        }
        return workbooks;
    }
}
