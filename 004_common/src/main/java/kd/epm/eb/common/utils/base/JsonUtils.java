/*
 * Converts between objects and JSON through two shared Jackson mappers. Both ignore unknown
 * properties when reading, and the second also drops null properties when writing. Writes and
 * readValue wrap any failure in IllegalArgumentException, while readTree and deepClone wrap it in
 * RuntimeException. getMap and getMapString build ordered maps from alternating key and value
 * arguments.
 */
package kd.epm.eb.common.utils.base;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class JsonUtils {

    /**
     * Shared by every read and by writes that keep nulls; Jackson mappers may be shared across
     * threads once configured, as done here at class load.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /**
     * Used only for writes that leave null properties out.
     */
    private static final ObjectMapper withoutNullObjectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).setSerializationInclusion(JsonInclude.Include.NON_NULL);

    /**
     * 根据对象获得的未格式化的 Json 字符串
     *
     * @param object
     * @return
     */
    public static String getJsonString(Object object) {
        return getJsonString(object, false);
    }

    /**
     * 根据对象获得 Json 字符串
     *
     * @param object                   对象
     * @param prettyBoolean            是否格式化结果
     * @param withoutNullObjectBoolean 是否 null 对象不输出
     * @return
     */
    public static String getJsonString(Object object, boolean prettyBoolean, boolean withoutNullObjectBoolean) {
        try {
            // With nulls kept, this falls through to the two-argument overload, so both paths
            // format the same way.
            if (withoutNullObjectBoolean) {
                if (prettyBoolean) {
                    return withoutNullObjectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(object);
                }
                return withoutNullObjectMapper.writeValueAsString(object);
            }
            return getJsonString(object, prettyBoolean);
        } catch (Throwable t) {
            throw new IllegalArgumentException(t);
        }
    }

    /**
     * 根据对象获得 Json 字符串
     *
     * @param object        对象
     * @param prettyBoolean 是否格式化结果
     * @return
     */
    public static String getJsonString(Object object, boolean prettyBoolean) {
        try {
            if (prettyBoolean) {
                return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(object);
            }
            return objectMapper.writeValueAsString(object);
        } catch (Throwable t) {
            throw new IllegalArgumentException(t);
        }
    }

    /**
     * 根据 Json 字符串得到对象
     *
     * @param jsonString
     * @param clazz
     * @param <T>
     * @return
     */
    public static <T> T readValue(String jsonString, Class<T> clazz) {
        try {
            return objectMapper.readValue(jsonString, clazz);
        } catch (Throwable t) {
            throw new IllegalArgumentException(t);
        }
    }

    /**
     * 根据 Json 字符串得到对象
     *
     * @param jsonString
     * @param typeReference
     * @param <T>
     * @return
     */
    public static <T> T readValue(String jsonString, TypeReference<T> typeReference) {
        try {
            return objectMapper.readValue(jsonString, typeReference);
        } catch (Throwable t) {
            throw new IllegalArgumentException(t);
        }
    }

    /**
     * 根据 Json 串生成指定的对象
     *
     * @param jsonNode
     * @param clazz
     * @param <T>
     * @return
     */
    public static <T> T readValue(JsonNode jsonNode, Class<T> clazz) {
        try {
            // Returns null for a missing node, for JSON null, and for any node of size 0. That
            // covers {} and [] and every scalar value, since Jackson reports size 0 for those.
            // Other nodes are re-read from their text form.
            if (jsonNode == null || jsonNode.isNull() || jsonNode.size() == 0) {
                return null;
            }
            return objectMapper.readValue(jsonNode.toString(), clazz);
        } catch (Throwable t) {
            throw new IllegalArgumentException(t);
        }
    }

    public static JsonNode readTree(String jsonString) {
        try {
            return objectMapper.readTree(jsonString);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * 深度克隆对象
     *
     * @param obj 对象
     * @param <T> obj 的类型
     * @return 返回的新对象
     */
    public static <T> T deepClone(T obj) {
        try {
            // Clones through a JSON round trip into obj's runtime class, so only what the mapper
            // writes and reads survives. A null obj fails at getClass and surfaces as
            // RuntimeException.
            String jsonString = objectMapper.writeValueAsString(obj);
            return (T) objectMapper.readValue(jsonString, obj.getClass());
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * 深度克隆对象
     *
     * @param obj           对象
     * @param typeReference 克隆对象的类型信息
     * @param <T>           obj 的类型
     * @return 返回的新对象
     */
    public static <T> T deepClone(T obj, TypeReference<T> typeReference) {
        try {
            // The TypeReference supplies the target type, keeping generic element types that
            // obj.getClass() would lose.
            String jsonString = objectMapper.writeValueAsString(obj);
            return objectMapper.readValue(jsonString, typeReference);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * 新建一个空的 Json 节点
     *
     * @return
     */
    public static ObjectNode createObjectNode() {
        return objectMapper.createObjectNode();
    }

    /**
     * 新建一个空的 Json 数组节点
     *
     * @return
     */
    public static ArrayNode createArrayNode() {
        return objectMapper.createArrayNode();
    }

    /**
     * 创建一个指定的内容的 MAP
     *
     * @param stringObjectArray
     * @return
     */
    public static Map<String, Object> getMap(Object...stringObjectArray) {
        // Null, empty and odd-length arrays return null. ("a", 1, "b", 2) gives {a=1, b=2} in that
        // order, and a repeated key keeps its first position with the later value.
        if (stringObjectArray == null || stringObjectArray.length == 0 || stringObjectArray.length % 2 != 0) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>(stringObjectArray.length);
        for (int i = 0; i < stringObjectArray.length; i += 2) {
            Object keyObject = stringObjectArray[i];
            // A non-String key throws, and the message gives its 1-based position, so a bad first
            // key reports item 1.
            if (!(keyObject instanceof String)) {
                throw new RuntimeException(StrUtils.format("The {}th item of the array is not a string.", i + 1));
            }
            map.put((String) keyObject, stringObjectArray[i + 1]);
        }
        return map;
    }

    /**
     * 直接获得 Map 字符串
     *
     * @return
     */
    public static String getMapString(Object...stringObjectArray) {
        // When getMap returns null, Jackson writes the text null.
        return getJsonString(getMap(stringObjectArray));
    }

    /**
     * 获得不输出 null 属性的 Json 字符串
     *
     * @param object
     * @return
     */
    public static String getWithoutNullJsonString(Object object) {
        // Gives the same output as getJsonString(object, false, true).
        try {
            return withoutNullObjectMapper.writeValueAsString(object);
        } catch (Throwable t) {
            throw new IllegalArgumentException(t);
        }
    }

}
