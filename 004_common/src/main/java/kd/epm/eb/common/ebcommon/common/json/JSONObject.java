/*
 * Parses JSON text into this subclass, asking fastjson to keep keys in their source order so that
 * iteration follows the input text.
 */
package kd.epm.eb.common.ebcommon.common.json;

import java.util.Map;

public class JSONObject extends com.alibaba.fastjson.JSONObject {

    public JSONObject() {
    }

    private JSONObject(Map<String, Object> map) {
        super(map);
    }

    public static JSONObject parseObject(String str){

        Object obj = com.alibaba.fastjson.JSONObject.parseObject(str, com.alibaba.fastjson.parser.Feature.OrderedField);
        // fastjson gives its own JSONObject; this one wraps its ordered map.
        return obj == null ? null : new JSONObject(((com.alibaba.fastjson.JSONObject) obj).getInnerMap());
    }
}
