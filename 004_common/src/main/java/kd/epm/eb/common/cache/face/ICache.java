/*
 * Gives cache objects a JSON round trip through JSONUtils: toJson writes this instance, and
 * fromJson parses text into an object of the same runtime class, throwing NullPointerException on
 * null or empty text.
 */
package kd.epm.eb.common.cache.face;

import java.util.Objects;

import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;

public interface ICache {

    /**
     * 转json
     */
    default String toJson(){
        return JSONUtils.toString(this);
    }

    /**
     * json转对象
     */
    default Object fromJson(String json){
        if(Objects.isNull(json)||StringUtils.isEmpty(json)){
            throw new NullPointerException("json is null or json is empty");
        }
        return JSONUtils.parse(json,this.getClass());
    }
}
