/*
 * Caches, for each model, a map from entity member number to the set of currency conversion scheme
 * ids whose entity range covers that member. The maps for all models live in one shared cache
 * entry, keyed by model id string, with each model's map stored as JSON text. On a miss the
 * model's map is built by querying its schemes and expanding each scheme's entity range into
 * members, and the whole entry is then written back. Both public lookups read through
 * getSchemeFromCacheByModelId, and clearSchemeCacheForModelId drops one model so that the next
 * lookup rebuilds it.
 */
package kd.epm.eb.common.currencyConvert;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 币种折算方案缓存（按模型缓存组织与方案的对应关系）
 */
public class CurrencyConvertCache {
	
	
	public static final String CURRENCY_CONVERT_CACHE = "CURRENCY_CONVERT_CACHE";
	
	

	
	/**
	 * 获取缓存重载方法
	 * @param modelId
	 * @param entityNumber
	 * @return
	 */
    public Set<String> getSchemeIdFromCacheByModelIdAndEntityNumber(Long modelId, String entityNumber) {
        // A null or zero model id, or an empty entity number, returns an empty set without reading
        // the cache.
        if (modelId == null || modelId == 0 || StringUtils.isEmpty(entityNumber)) {
            return Collections.emptySet();
        }
        Map<String,Set<String>> modelScheme =  getSchemeFromCacheByModelId(modelId);
        Set<String> schemeIds = modelScheme.get(entityNumber);
        if(schemeIds == null){
            return Collections.emptySet();
        }
        return schemeIds;
    }
    
    /**
     * 获取缓存重载方法
     * @param modelId
     * @param entitys
	 * @return
     */
    public Map<String,Set<String>> getSchemeIdFromCacheByModelIdAndCollection(Long modelId, Collection<String> entitys) {
    	// Same guard as the single-entity lookup, so an invalid model id or empty collection never
    	// builds cache data.
    	if (modelId == null || modelId == 0 || CollectionUtils.isEmpty(entitys)) {
            return Collections.emptyMap();
        }
        Map<String,Set<String>> modelScheme =  getSchemeFromCacheByModelId(modelId);
        // Entities with no scheme are left out of the result rather than mapped to an empty set.
        Map<String,Set<String>> entitySchemes = new HashMap<>(entitys.size());
        for(String entity : entitys){
        	Set<String> value = modelScheme.get(entity);
        	if(value != null){
        		entitySchemes.put(entity, value);
        	}
        }
        return entitySchemes;
    } 
	/**
	 * 读取缓存数据接口
	 * @param modelId
	 * @return
	 */
    private synchronized Map<String,Set<String>> getSchemeFromCacheByModelId(Long modelId) {
    	// The whole cache entry is read and written back as one map, so readers and writers in
    	// this process are serialized to keep each other's changes.
    	Map<String,String> schemeCacheMap = CacheServiceHelper.get(CURRENCY_CONVERT_CACHE, Map.class);
    	if(schemeCacheMap == null){
    		schemeCacheMap = new HashMap<>();
    	}
        // The cache key is the decimal text of the id, so model 123 is stored under "123".
        String _modelId = String.valueOf(modelId);
        String schemeData = schemeCacheMap.get(_modelId);
        Map<String,Set<String>> modelScheme;
        // Any model whose map was built is stored as JSON text, which is never empty, even when it
        // has no schemes. So it is only rebuilt after clearSchemeCacheForModelId removes it.
        if (StringUtils.isEmpty(schemeData)) {
            modelScheme = buildSchemeCacheDataByModelId(modelId);
            schemeCacheMap.put(_modelId,JSON.toJSONString(modelScheme, SerializerFeature.WriteClassName));
            // The full map, including every other model's entry, is put back, because the cache
            // holds one value for all models.
            CacheServiceHelper.put(CURRENCY_CONVERT_CACHE, schemeCacheMap);
        } else {
        	modelScheme = JSON.parseObject(schemeData,Map.class);
        }
        return modelScheme;
    }
    /**
     * 删除指定模型方案缓存
     * @param modelId
     */
    public synchronized void clearSchemeCacheForModelId(Long modelId) {
        if (modelId == null || modelId == 0) {
            return;
        }
        Map<String,String> schemeCacheMap = CacheServiceHelper.get(CURRENCY_CONVERT_CACHE, Map.class);
        String _modelId = String.valueOf(modelId);
        // Nothing is written when the model has no entry, so clearing an uncached model costs only
        // one read.
        if(schemeCacheMap != null && schemeCacheMap.containsKey(_modelId)){
            schemeCacheMap.remove(_modelId);//删除指定模型方案数据
            CacheServiceHelper.put(CURRENCY_CONVERT_CACHE, schemeCacheMap);
        }
    }
    
    private Map<String,Set<String>> buildSchemeCacheDataByModelId(Long modelId) {
        // Only schemes of this model whose state is not "0" contribute to the map.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("state", "!=", "0");
        IModelCacheHelper model = ModelCacheContext.getOrCreate(modelId);
        Map<String,Set<String>> allCache = new HashMap<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet("buildCurrencyConvertSchemeCache",
        		"eb_currencyconvertschem",
                "id,entityrang_tag", qFilter.toArray(), null);) {
            if (ds == null || ds.isEmpty()) {
                return allCache;
            }
            for (Row row : ds) {
                String entityrang = row.getString("entityrang_tag");
                List<Member> entityMembers = getSchemeEntityRange(model, entityrang);
                if (entityMembers == null || entityMembers.isEmpty()) {
                    continue;
                }
                for (Member entityMember : entityMembers) {
                    // A member covered by several schemes collects every matching scheme id, and
                    // the set drops repeats of the same id.
                    allCache.computeIfAbsent(entityMember.getNumber(),v-> new HashSet<>())
                    .add(row.getString("id"));
                }
            }
        }
        return allCache;
    }
    
    /**
     * The single eager instance with a private constructor means the synchronized methods all lock
     * this one object within a process.
     */
    private static final CurrencyConvertCache instance = new CurrencyConvertCache();
    
    private CurrencyConvertCache() {}
    
    public static CurrencyConvertCache getInstance() {
        return instance;
    }
    
    
    /**
     * The range text is a JSON list of objects with "number" and "scope". Each object is expanded
     * through the model's Entity dimension, and the member lists are joined in order, with
     * duplicates kept.
     */
    public List<Member> getSchemeEntityRange(IModelCacheHelper model, String entityrang) {
        if (StringUtils.isEmpty(entityrang)) {
            return Collections.emptyList();
        }
        List<Map<String, String>> serialize = SerializationUtils.fromJsonStringToList(entityrang, Map.class);
        List<Member> members = new ArrayList<>();
        for (Map<String, String> stringMap : serialize) {
            List<Member> entityMembers = model.getMember(SysDimensionEnum.Entity.getNumber(),
                    stringMap.get("number"),
                    Integer.parseInt(stringMap.get("scope")));
            members.addAll(entityMembers);
        }
        return members;
    }
}
