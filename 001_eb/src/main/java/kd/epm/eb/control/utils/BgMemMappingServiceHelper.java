/*
 * Loads dimension-member mappings, each a header row plus its active entry rows, and serves them
 * through three layers: a small in-process Guava cache, a shared cache of JSON copies, and the
 * database. A lookup trusts the in-process copy only when the id's timestamp in the shared
 * timestamp map still equals the one recorded locally. Otherwise it parses the shared JSON copy,
 * and only ids still missing are loaded from the database and written back to both shared maps.
 * Clearing removes ids from both shared maps, so the next lookup publishes a new timestamp and
 * bypasses any stale in-process copy.
 */
package kd.epm.eb.control.utils;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.impl.model.BgItemMapping;

/**
 * 控制中间表映射
 */
public class BgMemMappingServiceHelper {

    private static final Log log = LogFactory.getLog(BgMemMappingServiceHelper.class);
	public static final String FIELDS = "fid, number, name, useassistdata, isexitnoleaf, businessbasedataext, entryentity.id, entryentity.bizmember, entryentity.biznumber, entryentity.showbizmemberext, entryentity.biznumberext, entryentity.bizmemberext, entryentity.range,entryentity.dimmemnumber, entryentity.showdimmember,entryentity.budimmemnumber, entryentity.bushowdimmember";

    /**
     * 批量查询维度成员映射信息
     * 
     * @param mappingIds
     * @return
     */
	public static Map<Long, BgItemMapping> loadMapping(Set<Long> mappingIds) {
		// Returns an empty map for null or empty input; ids with no header row are absent from the
		// result rather than mapped to null.
		Map<Long, BgItemMapping> mappings = new HashMap<>();
		if (mappingIds == null || mappingIds.isEmpty()) {
			return mappings;
		}

		// 主信息
		BgItemMapping mapping = null;
		// The id set is copied into a list once and reused for the IN clause of both queries.
		List<Object> idList = new ArrayList<>(mappingIds);
		long begin = System.nanoTime();
        StringBuilder logStr = new StringBuilder();
        logStr.append("begin-load-mapping.").append("\r\n");
        logStr.append("mappingIds=").append(JSONUtils.toString(mappingIds)).append("\r\n");
		SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fnumber, fdim, fbusinessbasedata, fuseassistdata, fisexitnoleaf, fbusinessbasedataext from t_eb_dimmembermapping where ");
		sql.appendIn("fid", idList);
        // Header rows are read first so the entry loop below has a mapping, keyed by fid, to
        // attach each entry to.
        try (DataSet ds = DB.queryDataSet("loadMapping", BgBaseConstant.epm, sql)) {
			for (Row row : ds) {
				mapping = new BgItemMapping();
				mapping.setId(row.getLong("fid"));
				mapping.setNumber(row.getString("fnumber"));
				mapping.setBizData(row.getString("fbusinessbasedata"));
				mapping.setUseAssistData(row.getBoolean("fuseassistdata"));
				mapping.setExitNoLeaf(row.getBoolean("fisexitnoleaf"));
				mapping.setBizDataExt(row.getString("fbusinessbasedataext"));
				mapping.setDim(row.getString("fdim"));
				mappings.put(mapping.getId(), mapping);
			}
		}

		// 明细信息
		long end = System.nanoTime();
        logStr.append("end-load-ref. use=").append(LogUtils.use(begin, end)).append("\r\n");
		begin = end;
		sql = new SqlBuilder();
		sql.append("select fid, fentryid, fbizmemberid, fbiznumber, fbizname, frange, ");
		sql.append("fbizmemberiextid, fbiznumberext, fbiznameext, "); 
        sql.append("fdimmemberid, fdimmemnumber, fdimmemname, ");
        sql.append("fbudimmemberid, fbudimmemnumber, fbudimmemname, fmorebussdata, fwildcardstatus from t_eb_membermapping where ");
		sql.appendIn("fid", idList);
		// Only entries whose status is '1' are loaded; other entries never reach the mapping.
		sql.append(" and fentrystatus = '1'");
        try (DataSet ds = DB.queryDataSet("loadMappingEntry", BgBaseConstant.epm, sql)) {
			for (Row row : ds) {
				mapping = mappings.get(row.getLong("fid"));
				// An entry whose fid has no loaded header is dropped without notice.
				if (mapping != null) {
					mapping.addEntry(mapping.getId(), row.getLong("fentryid"), row.getString("fmorebussdata"),
							row.getString("fbizmemberid"), row.getString("fbiznumber"), row.getString("fbizname"),
							row.getString("frange"), 
                            row.getString("fbizmemberiextid"), row.getString("fbiznumberext"), row.getString("fbiznameext"),
                            row.getString("fdimmemberid"), row.getString("fdimmemnumber"), row.getString("fdimmemname"),
                            row.getString("fbudimmemberid"), row.getString("fbudimmemnumber"), row.getString("fbudimmemname"),
                            row.getString("fwildcardstatus"));
				}
			}
		}

        logStr.append("end-load-mapping. use=").append(LogUtils.use(begin));
        log.info(logStr.toString());

		return mappings;
	}

    /**
     * 从缓存中，批量查询维度成员映射信息
     * 
     * @param model
     * @param mappingIds
     * @return
     */
    public synchronized static Map<Long, BgItemMapping> queryCacheByMapping(BizModel model, Set<Long> mappingIds) {
        // Static synchronized, so lookups and clears in one JVM run one at a time on the class
        // lock; this does not order writes to the shared cache made by other processes.
        Map<Long, BgItemMapping> mappings = new HashMap<>();
        if (model == null || mappingIds == null || mappingIds.isEmpty()) {
            return mappings;
        }

        long beginTotal = System.nanoTime();
        StringBuilder logStr = new StringBuilder();
        
        Map<String, String> cacheMap =  null;
		// Shared map from mapping id string to the timestamp string of the currently cached copy
		// of that mapping.
		Map<String, String> cacheTimeMap =  CacheServiceHelper.get("CONTROL_MAPPING_TIMESTAMP_CACHE1", Map.class);
		if (cacheTimeMap == null) {
			cacheTimeMap = new HashMap<>();
		}
        logStr.append("query-cache-mapping.get time cache, use=").append(LogUtils.use(beginTotal));
        log.info(logStr.toString());

		Object cache = null;
		Object cacheTimestamp;
		String idKey = null;
		BgItemMapping itemMapping = null;
		Set<Long> queryIds = Sets.newHashSetWithExpectedSize(mappingIds.size());
		for (Long mappingId : mappingIds) {
			idKey = String.valueOf(mappingId);
			itemMapping = null;

			// 非本次新建的缓存，需要判断缓存是否已无效
			cacheTimestamp = cacheTimeMap.get(idKey);
			// 缓存无效，更新缓存时间戳
			if (cacheTimestamp == null) {
				// A missing shared timestamp means the id was never cached or was cleared, so a
				// fresh nanoTime is published at once; it cannot equal any value kept locally.
				// Example: the local map holds "1000" for id 42, a clear removes 42, this step
				// writes "2000", and the comparison below fails, forcing a reload.
				cacheTimestamp = String.valueOf(System.nanoTime());
				cacheTimeMap.put(idKey, (String) cacheTimestamp);
				CacheServiceHelper.put("CONTROL_MAPPING_TIMESTAMP_CACHE1", cacheTimeMap);
			}

			// The in-process copy is used only when the timestamp recorded locally at the time it
			// was stored equals the shared one.
			if (cacheTimestamp != null && cacheTimestamp.equals(mappingTimestampMap.get(idKey))) {
				itemMapping = getCentralizedMap().getIfPresent(idKey);
			}

			if (itemMapping == null) {
				// The shared JSON map is fetched lazily, at most once per call, and only after an
				// in-process miss.
				cacheMap = getCacheMap(cacheMap);
				cache = cacheMap.get(idKey);
				if (cache instanceof String) {
					String cacheData = (String) cache;
					if (StringUtils.isNotEmpty(cacheData)) {
                        logStr = new StringBuilder();
						long begin = System.nanoTime();
						try {
							// A parse failure is swallowed, leaving itemMapping null so the id
							// falls through to the database load.
							itemMapping = JSONUtils.parse(cacheData, BgItemMapping.class);
							if (itemMapping != null) {
								mappings.put(mappingId, itemMapping);
							}
						} catch (Exception e) {
							// ignore
						}
						if (itemMapping != null) {
							getCentralizedMap().put(idKey, itemMapping);
						}
						// Records the shared timestamp locally so later lookups can use the
						// in-process copy until this id is cleared or reloaded.
						mappingTimestampMap.put(idKey, (String) cacheTimestamp);
                        logStr.append("load-cache-mapping. id=").append(idKey).append(", use=").append(LogUtils.use(begin));
                        log.info(logStr.toString());
					}
				}
			} else {
				mappings.put(mappingId, itemMapping);
                log.info("load-static-cache-mapping.id=" + idKey);
			}

			// Ids missing from both caches, or whose JSON was empty or could not be parsed, are
			// gathered for a single batched database load.
			if (itemMapping == null) {
				queryIds.add(mappingId);
			}
		}

		// 最后一次去DB获取
		if (!queryIds.isEmpty()) {
            logStr = new StringBuilder();
			long begin = System.nanoTime();
			Map<Long, BgItemMapping> loadedMappings = loadMapping(queryIds);
			for (BgItemMapping loadedMapping : loadedMappings.values()) {
				cacheMap = getCacheMap(cacheMap);
                cacheMap.put(String.valueOf(loadedMapping.getId()), JSONUtils.toString(loadedMapping));
				// Each reloaded id gets a new timestamp that differs from any local record, so the
				// next lookup refreshes its in-process copy from this JSON.
				cacheTimeMap.put(String.valueOf(loadedMapping.getId()), String.valueOf(System.nanoTime()));
			}
			
			// Ids that do not exist in the database stay absent from the result and are queried
			// again on every later call.
			mappings.putAll(loadedMappings);

			// Both shared maps are written back whole, so callers on other nodes can overwrite each
			// other's additions; a lost entry is only reloaded on the next miss.
			CacheServiceHelper.put("CONTROL_MAPPING_CACHE1", cacheMap);
			CacheServiceHelper.put("CONTROL_MAPPING_TIMESTAMP_CACHE1", cacheTimeMap);
            logStr.append("load-db-mapping. id=").append(queryIds).append(", use=").append(LogUtils.use(begin));
            log.info(logStr.toString());
		}

        logStr = new StringBuilder();
        logStr.append("query-cache-mapping. id=").append(mappingIds).append(", use=")
                .append(LogUtils.use(beginTotal));
        log.info(logStr.toString());

        return mappings;
    }
    
    private static Map<String, String> getCacheMap(Map<String, String> cacheMap) {
        // Returning the map the caller already holds is what keeps the shared cache to a single
        // read per lookup.
        if (cacheMap != null) {
            return cacheMap;
        }

        long beginTotal = System.nanoTime();
        StringBuilder logStr = new StringBuilder();

        cacheMap =  CacheServiceHelper.get("CONTROL_MAPPING_CACHE1", Map.class);
        if (cacheMap == null) {
            cacheMap = new HashMap<>();
        }

        logStr.append("query-cache-mapping.get mapping cache, use=").append(LogUtils.use(beginTotal));
        log.info(logStr.toString());

        return cacheMap;
    }
    


    /**
     * 清理指定模型下组织维度的映射关系缓存数据
     * 
     * @param modelId
     * @param dimensionId
     */
	public synchronized static void clearCacheByModel(Long modelId, Long dimensionId) {
        // Nothing is cleared when IDUtils.isNull reports either id as null.
        if (IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId)) {
			return;
		}

		// 查找对应的组织成员映射主信息
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("dimnumber", "=", "Entity");
		// Finds up to 1000 mapping ids of the model whose dimension number is Entity; dimensionId
		// takes part only in the check above, not in this filter.
		List<Object> pks = QueryServiceHelper.queryPrimaryKeys("eb_dimmembermapping", builder.toArrays(), null, 1000);
		if (pks != null) {
            clearCacheByMapping(new HashSet<>(IDUtils.toLongs(pks)));
		}
	}
	/**
	 * 清理指定映射的缓存数据
	 * 
	 * @param mappingId
	 */
	public synchronized static void clearCacheByMapping(Long mappingId) {
		// Zero is treated like null and clears nothing.
		if (mappingId == null || mappingId == 0) {
			return;
		}
        Set<Long> mappingIds = new HashSet<Long>();
		mappingIds.add(mappingId);
        clearCacheByMapping(mappingIds);
	}

    /**
     * 清理指定映射的缓存数据
     * 
     * @param mappingIds
     */
    public synchronized static void clearCacheByMapping(Set<Long> mappingIds) {
        if (mappingIds == null || mappingIds.isEmpty()) {
            return;
        }

		// Both shared maps are read, trimmed and written back whole, so the removal reaches every
		// reader of the shared cache; in-process Guava entries stay in place and are skipped later
		// because their timestamps no longer match.
		Map<String, Map<String, List<String>>> mapCache = CacheServiceHelper.get("CONTROL_MAPPING_CACHE1", Map.class);
        if (mapCache == null) {
            mapCache = new HashMap<>();
        }

		Map<String, Map<String, String>> mapTimeCache = CacheServiceHelper.get("CONTROL_MAPPING_TIMESTAMP_CACHE1", Map.class);
        if (mapTimeCache == null) {
            mapTimeCache = new HashMap<>();
        }
        
        for (Long mappingId : mappingIds) {
            mapCache.remove(String.valueOf(mappingId));
            mapTimeCache.remove(String.valueOf(mappingId));
        }
        CacheServiceHelper.put("CONTROL_MAPPING_CACHE1", mapCache);
        CacheServiceHelper.put("CONTROL_MAPPING_TIMESTAMP_CACHE1", mapTimeCache);
    }

    protected static BgItemMapping loadMappingById(String idKey) {
		return null;
	}

	/**
     * BgItemMapping缓存
     * k:map类型的实体id，v：BgItemMapping
     */
	private static volatile Map<String, String> mappingTimestampMap = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * Holds at most eight parsed mappings per JVM, each evicted two hours after its last access;
	 * lookups use getIfPresent, which never invokes the loader.
	 */
	private static volatile LoadingCache<String, BgItemMapping> mappingMap = CacheBuilder.newBuilder()
			.maximumSize(8).expireAfterAccess(2, TimeUnit.HOURS)
			.build(new CacheLoader<String, BgItemMapping>() {
				@Override
				public BgItemMapping load(String id) {
					return loadMappingById(id);
				}
			});

	private static LoadingCache<String, BgItemMapping> getCentralizedMap() {
		return mappingMap;
	}
}
