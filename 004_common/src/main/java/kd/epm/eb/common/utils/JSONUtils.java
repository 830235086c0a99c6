/*
 * Converts objects to and from JSON through one shared Jackson ObjectMapper, which the static
 * block configures once to ignore unknown properties, allow empty beans and read floating-point
 * numbers as BigDecimal. Serializing and the Class or JavaType parses log failures and return
 * null. The date-format parse works on a copy of the shared mapper and throws KDBizException
 * instead. Every parse returns null for blank input without calling Jackson.
 */
package kd.epm.eb.common.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.text.DateFormat;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * JSON转换辅助类
 *
 */
public class JSONUtils {
    private static final Log log = LogFactory.getLog(JSONUtils.class);
    public static final ObjectMapper mapper = new ObjectMapper();
    public static ObjectMapper getMapper() {
        return mapper;
    }

    static {
        //允许JSON字符串中包含POJO不存在的字段
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        //如果没有字段，允许序列化空bean
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        //反序列化使用BigDecimal 处理浮点数
        mapper.configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true);
    }

    /**
     * Prebuilt JavaType for String, built from the shared mapper's type factory and usable with
     * parse(String, JavaType).
     */
    public static final JavaType strType = getMapper().getTypeFactory().constructType(String.class);



    /**
     * Catching Throwable means any failure, not only a Jackson error, yields null, so callers must
     * handle a null result.
     */
    public static String toString(Object object) {
        String jsonStr = null;
        try {
            jsonStr = mapper.writeValueAsString(object);
        } catch (Throwable ex) {
            log.error("toJSONString error:", ex);
        }
        return jsonStr;
    }

    public static String toJson(Object object, DateFormat format) {
        // A fresh mapper is used so the date format does not leak into the shared one. It lacks
        // the shared settings, so an empty bean fails here and returns null.
        ObjectMapper mapper = new ObjectMapper();
        mapper.setDateFormat(format);
        String jsonStr = null;
        try {
            jsonStr = mapper.writeValueAsString(object);
        } catch (Throwable ex) {
            log.error("toJSONString error:", ex);
        }
        return jsonStr;
    }

    public static <T> T parse(final String jsonStr, final Class<T> valueType) {
        // A whitespace-only string such as "  " is treated like null and returns null.
        if (jsonStr == null || jsonStr.trim().length() == 0) {
            return null;
        }
        try {
            return mapper.readValue(jsonStr, valueType);
        } catch (IOException ex) {
           log.error("parse JSONString error:", ex);
            return null;
        }
    }

    public static <T> T parse(final String jsonStr, final Class<T> valueType, final DateFormat format) {
        if (org.apache.commons.lang3.StringUtils.isBlank(jsonStr)) {
            return null;
        }
        // Applies the date format to a copy of the shared mapper, so it stays local to this call
        // while the shared settings are kept.
        ObjectMapper dateMapper = mapper.copy().setDateFormat(format);
        try {
            return dateMapper.readValue(jsonStr, valueType);
        } catch (Exception e) {
            log.error("parse JSONString error:", e);
            // Unlike the other parse methods, a failure here reaches the caller as a business
            // exception carrying Jackson's message.
            throw new KDBizException("Json parse error:" + e.getMessage());
        }
    }

    public static <T> T parse(final String jsonStr, final JavaType javaType) {
        // A null javaType also returns null instead of reaching Jackson.
        if (jsonStr == null || jsonStr.trim().length() == 0 || javaType == null) {
            return null;
        }
        try {
            // The cast is unchecked, so a T that does not match javaType fails only when the
            // caller uses the value.
            return (T) mapper.readValue(jsonStr, javaType);
        } catch (IOException ex) {
            log.error("parse JSONString error:", ex);
            return null;
        }
    }
}
