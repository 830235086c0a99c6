/*
 * Exports templates by loading the formId entities for the given primary keys and converting each
 * one into a TemplateModel. It serializes the whole array with ObjectSerialUtil, writes the string
 * as UTF-8 bytes to the temp file cache under a date-stamped .json name, and returns the URL from
 * saveAsUrl. The export method runs these steps in that order.
 */
package kd.epm.eb.budget.formplugin.template.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.time.LocalDate;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;

public class TemplateExportPlugin {


    private static Log log = LogFactory.getLog(TemplateExportPlugin.class);


    public String export(String formId, long modelId, Object[] pkids, String filename) throws IOException {
        // Creates a new object only to obtain the entity type that load needs.
        DynamicObjectType type = BusinessDataServiceHelper.newDynamicObject(formId).getDynamicObjectType();
        TemplateModel[] tempalteModels = loadTemplatesById(pkids, type);
        String jsonString = ObjectSerialUtil.toByteSerialized(tempalteModels);
        //文件名
        String fileName = getFileName(filename);
        String url = createJsonFile(jsonString, fileName);
        return url;
    }

    private TemplateModel[] loadTemplatesById(Object[] templateIds,DynamicObjectType type) {
        //需要导出的模板实体
        DynamicObject[] templates = BusinessDataServiceHelper.load(templateIds, type);
        // The array is sized by the requested ids but filled by the loaded count, so if fewer
        // entities load, the trailing slots stay null.
        TemplateModel[] tempalteModels = new TemplateModel[templateIds.length];
        for (int i=0;i<templates.length;i++) {
            TemplateModel template = new TemplateModel();
            template.loadDynaObj2Model(templates[i]);
            tempalteModels[i] = template;
        }
        return tempalteModels;
    }

    //获取json字符串并返回下载地址
    public String createJsonFile(String jsonString, String fileName) throws IOException {
        ByteArrayInputStream inStream = null;
        try {
            inStream = new ByteArrayInputStream(
                    jsonString.getBytes(Charset.forName("UTF-8")));
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
        } finally {
            // The stream is closed after saveAsUrl returns; a close failure is logged and does not
            // replace the URL being returned.
            if (inStream != null)
                try {
                    inStream.close();
                } catch (IOException e) {
                    log.error(e);
                }
        }
    }

    private String getFileName(String filename) {
        String fileName = filename;

        LocalDate now = LocalDate.now();
        // Appends an underscore, a two-digit month, a two-digit day and ".json"; for example,
        // "tpl" with month 3 and day 5 becomes "tpl_0305.json".
        fileName += String.format("_%02d%02d", now.getMonthValue(), now.getDayOfMonth()) + ".json";
        return fileName;
    }

}
