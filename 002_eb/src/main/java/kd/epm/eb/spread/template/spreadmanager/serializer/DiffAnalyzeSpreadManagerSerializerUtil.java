/*
 * Converts a difference-analysis spread manager to and from a JSON string, using a new Jackson
 * ObjectMapper on each call. Both directions catch any exception and rethrow it as a
 * KDBizException whose localized message carries the exception text.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.spread.template.spreadmanager.DiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

public class DiffAnalyzeSpreadManagerSerializerUtil {

	/**
	 * 反序列化
	 */
	public static IDiffAnalyzeSpreadManager read(String serial) {
		ObjectMapper OBJECT_MAPPER = new ObjectMapper();
		try {
			// The target type is the concrete DiffAnalyzeSpreadManager, so the result is always
			// that class, returned through the interface.
			IDiffAnalyzeSpreadManager spreadManager = OBJECT_MAPPER.readValue(serial, DiffAnalyzeSpreadManager.class);
			return spreadManager;
		} catch (Exception e) {
			throw new KDBizException(ResManager.loadResFormat("DiffAnalyzeSpreadManager反序列化失败：%1", "DiffAnalyzeSpreadManagerSerializerUtil_0", "epm-eb-spread",ThrowableHelper.toString(e)));
		}
	}

	/**
	 * 序列化
	 */
	public static String toJson(IDiffAnalyzeSpreadManager spreadManager) {
		ObjectMapper OBJECT_MAPPER = new ObjectMapper();
		try {
			String serial = OBJECT_MAPPER.writeValueAsString(spreadManager);
			return serial;
		} catch (Exception e) {
			throw new KDBizException(ResManager.loadResFormat("DiffAnalyzeSpreadManager序列化失败：%1", "DiffAnalyzeSpreadManagerSerializerUtil_1", "epm-eb-spread",ThrowableHelper.toString(e)));
		}
	}

}
