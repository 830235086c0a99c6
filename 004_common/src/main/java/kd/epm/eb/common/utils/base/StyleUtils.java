/*
 * Turns a StylePojo into inline "key: value;" text. It serializes the pojo to JSON without null
 * properties through JsonUtils, reads that back as a tree and walks its fields in order.
 */
package kd.epm.eb.common.utils.base;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;
import java.util.Map;

import kd.epm.eb.common.pojo.StylePojo;

/**
 * 
 * <p>类描述：样式工具类
 *
 */

public class StyleUtils {
    
    /**
    * <p> 方法描述:(将样式转换成 "key: value;" 形式的字符串)
    * 
    * @param stylePojo 样式
    * @return String
    */
    public static String getString(final StylePojo stylePojo) {
        if ( stylePojo == null) {
            return null;
        }
        
        final String stylePojoJsonString = JsonUtils.getWithoutNullJsonString(stylePojo);
        final JsonNode stylePojoJsonNode = JsonUtils.readTree(stylePojoJsonString);

        // When every property is null, the JSON has no fields, and null is returned rather than an
        // empty string.
        if (stylePojoJsonNode.size() == 0) {
            return null;
        }
        
        final Iterator<Map.Entry<String, JsonNode>> entryIterator = stylePojoJsonNode.fields();
        final StringBuilder stringBuilder = new StringBuilder();
        entryIterator.forEachRemaining(entry -> {
            stringBuilder.append(entry.getKey());
            stringBuilder.append(": ");
            // Pairs are joined with no separator between them, e.g. fields a = "x" and b = 1 give
            // "a: x;b: 1;".
            stringBuilder.append(entry.getValue().asText());
            stringBuilder.append(";");
        });

        return stringBuilder.toString();
    }
}
