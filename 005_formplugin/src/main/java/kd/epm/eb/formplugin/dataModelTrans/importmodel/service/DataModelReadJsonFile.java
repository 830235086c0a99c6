/*
 * Turns the transfer file into one JSONObject and caches it on the import parameter, so later
 * calls return that object without touching the file again. The content comes from the caller's
 * stream or, when none is given, from the temp file cache with the attachment file service as
 * fallback. Gzip is detected from the first two bytes, and the text is decoded as UTF-8.
 * getFormDatasFromJson then takes one form's tables out of that object, either by form id or by
 * table name across all forms.
 */
package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 读取模型传输文件(hdm)。
 * 文件内容为json（可以是gzip压缩的）：{表单标识: {表名(小写): [表头, 行1, 行2...]}}；
 * 表头为 {"fathertable": 主表名, "columns": [列名...]}，每行为 {列名(大写): 值}。
 */
public class DataModelReadJsonFile {

    private static final Log log = LogFactory.getLog(DataModelReadJsonFile.class);

    private static class InnerClass {
        private static DataModelReadJsonFile instance = new DataModelReadJsonFile();
    }

    public static DataModelReadJsonFile getInstance() {
        return InnerClass.instance;
    }

    private DataModelReadJsonFile() {
    }

    /**
     * 读取导入文件的json数据；已经读取过时直接返回。
     * @param in 文件流，为null时按导入参数的文件路径读取（先临时文件缓存，后附件文件服务）
     */
    public JSONObject readJsonFile(DataModelImportParam importParam, InputStream in) {
        if (importParam == null) {
            return null;
        }
        // Once JSON has been cached, any stream passed in is neither read nor closed.
        if (importParam.getJsonAllObject() != null) {
            return importParam.getJsonAllObject();
        }
        InputStream stream = in;
        try {
            if (stream == null) {
                // A stream opened here belongs to this method and is closed in finally; a caller's
                // stream is always left open.
                stream = openFile(importParam.getFileUrl());
            }
            if (stream == null) {
                // A missing file is only logged and gives null, and a blank file also gives null.
                // Neither case caches anything, so the next call tries again.
                DataModelUtil.doLog("readJsonFile: file not found " + importParam.getFileUrl(), log);
                return null;
            }
            String text = readText(stream);
            if (StringUtils.isBlank(text)) {
                return null;
            }
            JSONObject jsonAllObject = JSON.parseObject(text);
            importParam.setJsonAllObject(jsonAllObject);
            return jsonAllObject;
        } catch (IOException e) {
            // Only I/O failures become this business message; a parse exception thrown by
            // JSON.parseObject is not caught here.
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("读取导入文件失败，请检查文件格式。", "DataModelReadJsonFile_0", "epm-eb-formplugin"));
        } finally {
            // 自己打开的流自己关闭
            if (in == null && stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
        }
    }

    private InputStream openFile(String fileUrl) {
        if (StringUtils.isBlank(fileUrl)) {
            return null;
        }
        // The temp file cache is tried first; the attachment service is asked only when the cache
        // gives null.
        InputStream stream = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(fileUrl);
        if (stream == null) {
            stream = FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl);
        }
        return stream;
    }

    private String readText(InputStream stream) throws IOException {
        BufferedInputStream buffered = new BufferedInputStream(stream);
        // mark/read/reset peeks at the first two bytes without consuming them, so the raw or gzip
        // reader still sees the whole content.
        buffered.mark(2);
        int b1 = buffered.read();
        int b2 = buffered.read();
        buffered.reset();
        InputStream source = buffered;
        // gzip 压缩的文件
        if (b1 == 0x1f && b2 == 0x8b) {
            source = new GZIPInputStream(buffered);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies in 8 KB chunks; the whole decoded file is held in memory as one string.
        byte[] buffer = new byte[8192];
        int len;
        while ((len = source.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * 取一个表单的数据 {表名: [表头, 行...]}；传入的是表名（从表）时，返回包含这张表的数据；没有时返回空对象
     */
    public JSONObject getFormDatasFromJson(JSONObject jsonAllObject, String formIdOrTable) {
        // Returns an empty object rather than null when nothing matches, so callers can read from
        // it directly.
        JSONObject returns = new JSONObject();
        if (jsonAllObject == null || formIdOrTable == null) {
            return returns;
        }
        // An exact form id key wins, and the form's table map is returned directly.
        JSONObject formDatas = jsonAllObject.getJSONObject(formIdOrTable);
        if (formDatas != null) {
            return formDatas;
        }
        // Fallback that treats the argument as a table name, matched without regard to case across
        // every form, with non-object top-level values skipped. Example: "T_EB_X" finds key
        // "t_eb_x" under some form and returns {"t_eb_x": rows}. If two forms hold the same key,
        // the later one overwrites the earlier.
        for (Map.Entry<String, Object> entry : jsonAllObject.entrySet()) {
            if (!(entry.getValue() instanceof JSONObject)) {
                continue;
            }
            JSONObject forms = (JSONObject) entry.getValue();
            for (Map.Entry<String, Object> tableEntry : forms.entrySet()) {
                if (formIdOrTable.equalsIgnoreCase(tableEntry.getKey())) {
                    returns.put(tableEntry.getKey(), tableEntry.getValue());
                }
            }
        }
        return returns;
    }
}
