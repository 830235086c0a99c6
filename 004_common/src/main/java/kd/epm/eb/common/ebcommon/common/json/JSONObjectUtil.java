/*
 * Parses JSON text into a fastjson object whose keys keep the order they had in the text, using
 * the OrderedField feature.
 */
package kd.epm.eb.common.ebcommon.common.json;

public class JSONObjectUtil {

    /**
     * 有序解析为jsonobject
     */
    public static com.alibaba.fastjson.JSONObject parseObjectOrder(String str){
        com.alibaba.fastjson.JSONObject json =
                com.alibaba.fastjson.JSONObject.parseObject(str, com.alibaba.fastjson.parser.Feature.OrderedField);
        return json;
    }
}
