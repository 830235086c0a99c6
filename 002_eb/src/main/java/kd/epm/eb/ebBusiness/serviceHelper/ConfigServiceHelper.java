/*
 * Reads boolean configuration switches for a model, or for a model plus a child key, through a
 * shared application cache keyed by strings such as "<modelId>.<key>" or
 * "<modelId>.<key>.<childKey>". On a cache miss the value is looked up, stored by cacheIt when it
 * is not null, and then turned into a boolean by resolverConfigParam. The model-number variant
 * first resolves the model id and keeps its final Boolean in a separate local cache.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.ebcommon.common.cache.LocalCacheHelper;
import kd.epm.eb.common.ebcommon.common.enums.config.ChildConfigEnum;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;

public class ConfigServiceHelper {

    /**
     * 获取全局配置参数
     */
    public static boolean getGlobalBoolParam(String key){
        // Model id 0 holds the global settings, so these calls share the application cache key
        // "0.<key>".
        return getBoolParam(0L,key);
    }


    /**
     * 按模型编码获取配置参数
     */
    public static boolean getBoolParam(String modelnumber, String key) {

        // A value found under "<number>.<key>" is parsed as a model id; when there is none, the
        // model is loaded from epm_model by its number.
        Object modelId = AppCacheServiceHelper.get(modelnumber+"." + key);
        String cacheKey = ConfigServiceHelper.class.getSimpleName()+"getBoolParam_"+modelnumber+key;
        // The resolved Boolean is kept in the local cache, so later calls skip both lookups. This
        // includes false for an unknown model number.
        Boolean bool = LocalCacheHelper.get(cacheKey ,Boolean.class);
        if (bool == null){
            if (modelId!= null){
                bool = getBoolParam(Long.valueOf(modelId.toString()), key);
            }else{
                DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("epm_model", new QFilter[]{new QFilter("number","=",modelnumber)});
                if (model!=null){
                    bool = getBoolParam(model.getLong("id"), key);
                }else{
                    bool = false;
                }
            }
            LocalCacheHelper.put(cacheKey,bool);
        }
        return bool;
    }
    /**
     * 获取系统配置。有则获取，没有查询，查询完成后保存。
     */
    public static boolean getBoolParam(Long modelid, String key) {
        Object value = AppCacheServiceHelper.get(modelid + "." + key);
        if (value == null) {
            value = queryConfig(modelid, key);
            cacheIt(modelid, key, value);
        }
        return resolverConfigParam(value);
    }

    public static boolean getBoolChildParam(Long modelid, String key,String childKey) {
        Object value = AppCacheServiceHelper.get(modelid + "." + key+"." + childKey);
        if (value == null) {
            value = queryConfig(modelid, key,childKey);
            cacheIt(modelid, key, childKey,value);
        }
        return resolverConfigParam(value);
    }

    /**
     * Accepts a Boolean as it is, a String equal to "true" in any case or exactly "1", and an
     * Integer equal to 1; anything else, including null or a Long 1, gives false. For example
     * "TRUE" gives true and "yes" gives false.
     */
    private static boolean resolverConfigParam(Object result) {
        if (result instanceof Boolean) {
            return (Boolean) result;
        }
        if (result instanceof String) {
            return "true".equalsIgnoreCase(result.toString()) || "1".equals(result.toString());
        }
        if (result instanceof Integer){
            return ((Integer)result)==1;
        }
        return false;
    }


    public static void cacheIt(Long modelid, String key, Object value) {
        // Null values are not stored, so a null result is looked up again on the next call.
        if (value != null) {
            AppCacheServiceHelper.put(modelid + "." + key, value);
        }
    }

    public static void cacheIt(Long modelid, String key,String childKey, Object value) {
        if (value != null) {
            AppCacheServiceHelper.put(modelid + "." + key + "." + childKey, value);
        }
    }

    private static Object queryConfig(Long modelid, String key) {
        return false;
    }
    private static Object queryConfig(Long modelid, String key,String childKey) {
        QFBuilder qf = new QFBuilder();
        qf.add("model","=",modelid);
        qf.add("number","=",key);
        // Reads the configuration record for this model and key number together with its entry
        // rows.
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("eb_adjustbiztypeconfig","number,model.number,entryentity.isshow,entryentity.businesstypevalue",qf.toArray());
        try {
            // Takes the isshow flag of the first entry row whose businesstypevalue matches
            // childKey, ignoring case; a missing record or no matching row throws and lands in the
            // catch below.
            return obj.getDynamicObjectCollection("entryentity").stream().filter(p -> childKey.equalsIgnoreCase(p.getString("businesstypevalue"))).findFirst().get().getBoolean("isshow");
        }catch (Exception e){
            // 未找到配置时取枚举中的默认值
            return ChildConfigEnum.getSingleValueByConfigNumber(key, childKey).isConfig();
        }
    }


}
