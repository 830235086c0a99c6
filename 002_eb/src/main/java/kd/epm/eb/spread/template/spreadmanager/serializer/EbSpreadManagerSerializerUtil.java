/*
 * Converts an IEbSpreadManager to and from its JSON string, using a new ObjectMapper for each
 * call. Any failure becomes a KDBizException whose localized message carries the text of the
 * cause.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

public class EbSpreadManagerSerializerUtil {

    public static IEbSpreadManager read(String serial) {
        ObjectMapper OBJECT_MAPPER = new ObjectMapper();
        try {
            // Reading targets the concrete EbSpreadManager class rather than the interface, and
            // the result is returned as the interface type.
            IEbSpreadManager ebSpreadManager = OBJECT_MAPPER.readValue(serial, EbSpreadManager.class);
            return ebSpreadManager;
        } catch (Exception e) {
            Log log = LogFactory.getLog(EbSpreadManagerSerializerUtil.class);
            log.error(e);
            // The input string is logged along with the exception so that the failing JSON can be
            // inspected.
            log.error("EbSpreadManager反序列化失败, serial = " + serial);
            throw new KDBizException(ResManager.loadResFormat("EbSpreadManager反序列化失败。%1",
                    "EbSpreadManagerSerializerUtil_0", "epm-eb-business", ThrowableHelper.toString(e)));
        }
    }

    public static String toJson(IEbSpreadManager ebSpreadManager) {
        ObjectMapper OBJECT_MAPPER = new ObjectMapper();
        try {
            String serial = OBJECT_MAPPER.writeValueAsString(ebSpreadManager);
            return serial;
        } catch (Exception e) {
            Log log = LogFactory.getLog(EbSpreadManagerSerializerUtil.class);
            // Unlike read, this logs only the exception, because there is no input string to
            // record.
            log.error(e);
            throw new KDBizException(ResManager.loadResFormat("EbSpreadManager序列化失败。%1",
                    "EbSpreadManagerSerializerUtil_1", "epm-eb-business", ThrowableHelper.toString(e)));
        }
    }
}
