/*
 * Turns template models into JSON and back with Jackson, building a new ObjectMapper on every
 * call. read always yields a FixTemplateModel, while toJson accepts any ITemplateModel, so JSON
 * from another implementation reads back only if it fits FixTemplateModel. On an IOException both
 * methods log a fixed message and the exception, then throw KDBizException, so callers get a
 * business error instead of a checked exception.
 */
package kd.epm.eb.spread.template.afix.serializer;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;

public class FixtemplateSerializerUtil {

    public static ITemplateModel read(String serial) {
        ObjectMapper OBJECT_MAPPER = new ObjectMapper();
        try {
            ITemplateModel templateModel = OBJECT_MAPPER.readValue(serial, FixTemplateModel.class);
            return templateModel;
        } catch (IOException e) {
            Log log = LogFactory.getLog(FixtemplateSerializerUtil.class);
            log.error("FixTemplateModel反序列化失败。");
            log.error(e);
            // loadResFormat fills %1 with the exception text from ThrowableHelper, so the thrown
            // message carries the underlying cause.
            throw new KDBizException(ResManager.loadResFormat("FixTemplateModel反序列化失败。%1",
                    "FixtemplateSerializerUtil_0", "epm-eb-business", ThrowableHelper.toString(e)));
        }
    }

    public static String toJson(ITemplateModel templateModel) {
        ObjectMapper OBJECT_MAPPER = new ObjectMapper();
        try {
            String serial = OBJECT_MAPPER.writeValueAsString(templateModel);
            return serial;
        } catch (IOException e) {
            Log log = LogFactory.getLog(FixtemplateSerializerUtil.class);
            log.error("FixTemplateModel序列化失败。");
            log.error(e);
            throw new KDBizException(ResManager.loadResFormat("FixTemplateModel序列化失败。%1",
                    "FixtemplateSerializerUtil_1", "epm-eb-business", ThrowableHelper.toString(e)));
        }
    }
}
