/*
 * Parses JSON text with fastjson's OrderedField feature, so keys keep their input order, and casts
 * the result to this type.
 */
package kd.epm.eb.common.ebcommon.common.json;

public class JSONObject extends com.alibaba.fastjson.JSONObject {

    public static JSONObject parseObject(String str){

        Object obj = com.alibaba.fastjson.JSONObject.parseObject(str, com.alibaba.fastjson.parser.Feature.OrderedField);
        return (JSONObject) obj;
    }
}
