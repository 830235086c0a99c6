/*
 * Converts a FixSpreadManager to JSON text and back, creating a new Jackson ObjectMapper on each
 * call. read always builds a FixSpreadManager from the text, while toJson writes whatever manager
 * it is given. Any failure is logged and rethrown as KDBizException, with a localized message that
 * carries the cause text.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer.afix;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerSerializerUtil;

/**
 * FixSpreadManager序列化和反序列化入口
 */
public class FixSpreadManagerSerializerUtil {

	/**
	 * On failure, the whole input text is logged along with the exception.
	 */
	public static IEbSpreadManager read(String serial) {
		ObjectMapper OBJECT_MAPPER = new ObjectMapper();
		try {
			IEbSpreadManager ebSpreadManager = OBJECT_MAPPER.readValue(serial, FixSpreadManager.class);
			return ebSpreadManager;
		} catch (Exception e) {
			// The logger is obtained for EbSpreadManagerSerializerUtil, so entries appear under
			// that class name.
			Log log = LogFactory.getLog(EbSpreadManagerSerializerUtil.class);
			log.error(e);
			log.error("FixSpreadManager反序列化失败, serial = " + serial);
			throw new KDBizException(ResManager.loadResFormat("FixSpreadManager反序列化失败。%1", "FixSpreadManagerSerializerUtil_0", "epm-eb-spread", ThrowableHelper.toString(e)));
		}
	}

	/**
	 * Jackson picks the serializer from the runtime type of the argument.
	 */
	public static String toJson(IEbSpreadManager ebSpreadManager) {
		ObjectMapper OBJECT_MAPPER = new ObjectMapper();
		try {
			String serial = OBJECT_MAPPER.writeValueAsString(ebSpreadManager);
			return serial;
		} catch (Exception e) {
			Log log = LogFactory.getLog(EbSpreadManagerSerializerUtil.class);
			log.error(e);
			throw new KDBizException(ResManager.loadResFormat("FixSpreadManager序列化失败。%1", "FixSpreadManagerSerializerUtil_1", "epm-eb-spread", ThrowableHelper.toString(e)));
		}
	}
}
