/*
 * Checks a text value against the maximum length of a named field on an entity, or trims it to
 * that length. When only the entity number is given, the entity type is looked up from it first.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.TextProp;

import org.jetbrains.annotations.NotNull;

public class MetaUtils {

    public static boolean verifyMetaLength(@NotNull DynamicObjectType dt,@NotNull String metaName,@NotNull String metaValue){
        // 50 is used whenever the field is missing or is not a TextProp, since instanceof is false
        // for null.
        int length = 50;
        DynamicProperty _property = dt.getProperty(metaName);
        if(_property instanceof TextProp){
            length = ((TextProp)_property).getMaxLenth();
        }
        // Length counts UTF-16 chars, and a value exactly at the limit passes.
        return metaValue.length() <= length;
    }

    public static boolean verifyMetaLength(@NotNull String entityNumber,@NotNull String metaName,@NotNull String metaValue){
        //实体的信息
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityNumber);
        return verifyMetaLength(dt,metaName,metaValue);
    }

    public static String limitMetaLength(@NotNull DynamicObjectType dt, @NotNull String metaName, @NotNull String metaValue){
        int length = 50;
        DynamicProperty _property = dt.getProperty(metaName);
        if(_property instanceof TextProp){
            length = ((TextProp)_property).getMaxLenth();
        }

        // Example: with a limit of 20, a 25-char value keeps its first 20 chars, and a 20-char
        // value is returned unchanged.
        return    metaValue.length() <= length ? metaValue : metaValue.substring(0,length);
    }

    public static String limitMetaLength(@NotNull String entityNumber, @NotNull String metaName, @NotNull String metaValue){
        //实体的信息
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityNumber);

        return limitMetaLength(dt,metaName,metaValue);
    }

}
