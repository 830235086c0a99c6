/*
 * Static helpers over the shared cache inherited from AbstractCacheServiceHelper, where each named
 * key holds one whole map that callers read with get, change and store again with put. Control
 * parameters are nested maps of entity, then parameter key, then a Boolean map. Scenario versions
 * are cached as Base64-serialized maps loaded from StartVersionServiceHelper and filtered by
 * business time. Centralized lists are JSON strings under "modelId@busModelId" and are reused only
 * while a separate version map agrees with them. Float and relation data are only read or cleared
 * here, and clearEntityCache empties the ORM caches of one entity type.
 */
package kd.epm.eb.common.utils;

import com.fasterxml.jackson.databind.JavaType;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.cache.AbstractCacheServiceHelper;
import kd.epm.eb.common.utils.control.Centralized;
import kd.epm.eb.common.utils.control.StartVersionServiceHelper;

import org.jetbrains.annotations.NotNull;

public class CacheServiceHelper extends AbstractCacheServiceHelper {

	public static final String CONTROL_PARAM_CACHE = "CONTROL_PARAM_CACHE";
	public static final String CONTROL_MEMBER_CACHE = "CONTROL_MEMBER_CACHE";
	public static final String CONTROL_VERSION_CACHE = "CONTROL_VERSION_CACHE";
	public static final String CONTROL_MAPPING_CACHE = "CONTROL_MAPPING_CACHE1";
	public static final String CONTROL_MAPPING_TIMESTAMP_CACHE = "CONTROL_MAPPING_TIMESTAMP_CACHE1";
	public static final String CONTROL_LOCK_CACHE = "CONTROL_LOCK_CACHE";
	public static final String CONTROL_LOCK_TIMESTAMP_CACHE = "CONTROL_LOCK_TIMESTAMP_CACHE";
	public static final String CONTROL_CENTRALIZED_CACHE = "CONTROL_CENTRALIZED_CACHE_NEW3";
	public static final String CONTROL_CENTRALIZED_VERSION_CACHE = "CONTROL_CENTRALIZED_VERSION_CACHE";
	public static final String CONTROL_WHITE_LIST_CACHE = "CONTROL_WHITE_LIST_CACHE1";
	public static final String CONTROL_WHITE_LIST_TIMESTAMP_CACHE = "CONTROL_WHITE_LIST_TIMESTAMP_CACHE1";
	/**
	 * Private key: within this class the float data is only read and cleared, never written.
	 */
	private static final String BUDGET_FLOAT_DATA = "BUDGET_FLOAT_DATA";
	public static final String BUDGET_RELATION_DATA = "BUDGET_RELATION_DATA";
	/**
	 * 清除实体缓存
	 *
	 * @param entityNumber 实体编码
	 */
	public static void clearEntityCache(@NotNull String entityNumber) {
		// Metadata is resolved from the entity number, and both removals run on a cache manager
		// bound to that type, so the data-type entries and the filter entries are cleared
		// together.
		IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);

		DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
		cacheManager.removeByDt();
		cacheManager.removeByFilterDt();
	}

	/**
	 * 删除某个实体的控制参数数据
	 *
	 * @param entityNumber 实体编码
	 * @param paramKey     key
	 */
	public static void clearShowControlParamByEntityAndParamKey(String entityNumber, String paramKey) {
		if (StringUtils.isEmpty(entityNumber)) {
			return;
		}
		// An absent cache becomes an empty map, and that map is still stored below, so the key
		// exists after the call even if nothing was cleared.
		Map<String, Map<String, Map<String, Boolean>>> entityCache = get(CONTROL_PARAM_CACHE, Map.class);
		if (entityCache == null) {
			entityCache = new HashMap<>(16);
		}

		Map<String, Map<String, Boolean>> paramsCache = entityCache.get(entityNumber);

		if (paramsCache != null) {
			Map<String, Boolean> paramMap = paramsCache.get(paramKey);
			if (paramMap != null) {
				// The Boolean map is emptied, not removed, so the entity entry and the parameter
				// key both stay, holding an empty map.
				paramMap.clear();
			}
		}
		put(CONTROL_PARAM_CACHE, entityCache);
	}

	/**
	 * Empties only the three display parameters across every entity and leaves every other key
	 * untouched, including IS_CONTROL; the map is always written back.
	 */
	public static void clearShowControlParam() {
		Map<String, Map<String, Map<String, Boolean>>> entityCache = get(CONTROL_PARAM_CACHE, Map.class);
		if (entityCache == null) {
			entityCache = new HashMap<>(16);
		}
		Collection<Map<String, Map<String, Boolean>>> values = entityCache.values();
		for (Map<String, Map<String, Boolean>> paramsCache : values) {
			if (paramsCache == null) {
				continue;
			}
			Map<String, Boolean> showBalanceMap = paramsCache.get("IS_SHOWBALANCE");
			if (showBalanceMap != null) {
				showBalanceMap.clear();
			}
			Map<String, Boolean> showCheckMemPermissionMap = paramsCache.get("IS_SHOWCHECKMEMPERMISSION");
			if (showCheckMemPermissionMap != null) {
				showCheckMemPermissionMap.clear();
			}
			Map<String, Boolean> showBeyondMessageMap = paramsCache.get("IS_SHOWBEYONDMESSAGE");
			if (showBeyondMessageMap != null) {
				showBeyondMessageMap.clear();
			}
		}
		put(CONTROL_PARAM_CACHE, entityCache);
	}

	public static void updateProcessByControl() {
		boolean hasSave = false;
		Map<String, Map<String, Map<String, Boolean>>> entityCache = get(CONTROL_PARAM_CACHE, Map.class);
		if (entityCache == null) {
			entityCache = new HashMap<>();
		}

		Iterator<Map<String, Map<String, Boolean>>> iter = entityCache.values().iterator();
		while (iter.hasNext()) {
			Map<String, Map<String, Boolean>> paramsCache = iter.next();
			if (paramsCache == null) {
				continue;
			}
			Map<String, Boolean> controlMap = paramsCache.get("IS_CONTROL");
			// Only a non-empty IS_CONTROL map sets hasSave, so the put below is skipped when there
			// was nothing to clear.
			if (controlMap != null && !controlMap.isEmpty()) {
				controlMap.clear();
				hasSave = true;
			}
		}

		if (hasSave) {
			put(CONTROL_PARAM_CACHE, entityCache);
		}
	}

	/**
	 * 返回所有的场景
	 *
	 * @return 场景
	 */
	public static Collection<BizModel> queryCacheByScenVerNoTime() {
		// A null time turns off the effective and invalid time checks, so every version that has
		// an effective time is returned.
		return queryCacheByScenVerByTime(null);
	}

	/**
	 * 返回某一时间的场景
	 *
	 * @param bizTime 业务时间
	 * @return 场景
	 */
	public static Collection<BizModel> queryCacheByScenVer(Date bizTime) {
		// A null time gives null rather than an empty collection; callers wanting every scenario
		// must use queryCacheByScenVerNoTime.
		if (bizTime == null) {
			return null;
		}
		return queryCacheByScenVerByTime(bizTime);
	}

	/**
	 * 返回符合时间的场景
	 *
	 * @param bizTime 时间值，为空时返回全部场景版本
	 * @return 场景版本
	 */
	private static Collection<BizModel> queryCacheByScenVerByTime(Date bizTime) {
		// The cached map goes from version id to the Base64 form of that version's field map.
		Map<Long, String> startVersion = get(CONTROL_VERSION_CACHE, Map.class);
		if (startVersion == null) {
			startVersion = new HashMap<>();
		}
		Collection<Map<String, Object>> versions = new ArrayList<>();
		// An absent or empty cache triggers the query and is then stored even if the query gave
		// null, so an empty result leaves an empty map and the next call queries again.
		if (startVersion.isEmpty()) {
			versions = StartVersionServiceHelper.queryStartVersion();
			if (versions != null) {
				for (Map<String, Object> version : versions) {
					// The id field is cast to Long; any other type there throws
					// ClassCastException.
					startVersion.put((Long) version.get("id"), SerializationUtils.serializeToBase64(version));
				}
			}
			put(CONTROL_VERSION_CACHE, startVersion);
		} else {
			Map<String, Object> version;
			Iterator<String> iter = startVersion.values().iterator();
			while (iter.hasNext()) {
				version = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(iter.next());
				versions.add(version);
			}
		}

		Date beginTime = null;
		Date endTime = null;

		Collection<BizModel> result = new ArrayList<>();
		if (versions != null) {
			// A version is kept when it has an effective time, bizTime is not before it, and the
			// invalid time is null or not before bizTime. Both bounds are inclusive: bizTime equal
			// to invalidtime gives compareTo 0, which is not below 0, so the version stays.
			for (Map<String, Object> version : versions) {
				beginTime = (Date) version.get("effectivetime");
				endTime = (Date) version.get("invalidtime");
				// 无生效时间的版本不参与
				if (beginTime == null) {
					continue;
				}
				if (bizTime != null) {
					if (bizTime.compareTo(beginTime) < 0) {
						// 不生效
						continue;
					}
					if (endTime != null) {
						if (endTime.compareTo(bizTime) < 0) {
							// 已失效
							continue;
						}
					}
				}

				// Versions for which getBizModel returns null are left out of the result.
				BizModel bizModel = StartVersionServiceHelper.getBizModel(version);
				if (bizModel != null) {
					result.add(bizModel);
				}
			}
		}

		return result;
	}


	/**
	 * 清除所有场景版本
	 */
	public static void clearCacheByScenVer() {
		// Dropping the whole key makes the next scenario query reload every version.
		remove(CONTROL_VERSION_CACHE);
	}

	/**
	 * 获取某一场景的集类
	 *
	 * @param modelId    模型
	 * @param busModelId 场景
	 * @param stats      日志
	 * @return 返回集类集合
	 */
	public static List<Centralized> queryCacheByCentralized(@NotNull Long modelId, @NotNull Long busModelId,
															@NotNull LogStats stats) {
		stats.addInfo("begin-load-Centralized.");

		// 从缓存中获取
		Map<String, String> centMapCache = get(CONTROL_CENTRALIZED_CACHE, Map.class);
		if (centMapCache == null) {
			centMapCache = new HashMap<>();
		}

		// For example, model 10 and scenario 20 give the key "10@20", which is used in both the
		// data map and the version map.
		String centralizedKey = modelId + "@" + busModelId;

		List<Centralized> centralizeds = null;
		// 0 stands for "no cached version", and it also matches an empty list stored with version
		// 0.
		Long oldVersion = 0L;

		String centData = centMapCache.get(centralizedKey);
		if (StringUtils.isNotEmpty(centData)) {
			stats.addInfo("begin-cache-Centralized.");
			// 反序列化
			JavaType centType = JSONUtils.getMapper().getTypeFactory().constructCollectionType(List.class,
					Centralized.class);
			centralizeds = JSONUtils.parse(centData, centType);
			stats.add("end-cache-Centralized.");

			if (centralizeds != null && !centralizeds.isEmpty()) {
				// The version of the whole list is taken from its first element only.
				oldVersion = centralizeds.get(0).getVersion();
			}
		}

		Long cacheVersion = getVersionCacheByCentralized(centralizedKey);
		// If the cached list has version 5 and the version map holds "5", the cached list is
		// returned. If the version entry is missing or holds another number such as "6", the
		// cached list is discarded and reloaded.
		if (cacheVersion == null || cacheVersion.compareTo(oldVersion) != 0) {
			// 缓存版本号为空或者不为空且与集类版本号不一致
			centralizeds = null;
		}

		if (centralizeds == null) {
			// 从数据库查询
			stats.addInfo("begin-query-Centralized.");
			// The list must be non-null, since its isEmpty is called below; its JSON form replaces
			// the entry for this key.
			centralizeds = CentralizedServiceHelper.queryCentralized(modelId, busModelId, stats);

			centMapCache.put(centralizedKey, JSONUtils.toString(centralizeds));
			put(CONTROL_CENTRALIZED_CACHE, centMapCache);

			if (!centralizeds.isEmpty()) {
				oldVersion = centralizeds.get(0).getVersion();
			} else {
				oldVersion = 0L;
			}
			// The new version is stored after the data, so the next call's comparison matches and
			// the list is reused.
			setVersionCacheByCentralized(centralizedKey, oldVersion);
			stats.add("end-query-Centralized.");
		}

		stats.addInfo("end-load-Centralized.");
		return centralizeds;
	}

	/**
	 * 清除某一模型下的所有集类
	 *
	 * @param modelId 模型id
	 * @param stats   日志
	 */
	public static void clearCacheByCentralized(@NotNull Long modelId, @NotNull LogStats stats) {
		// Every key that starts with the model id's decimal string is removed from the centralized
		// data map.
		String _modelId = String.valueOf(modelId);

		Map<String, String> centMapCache = get(CONTROL_CENTRALIZED_CACHE, Map.class);
		if (centMapCache == null || centMapCache.isEmpty()) {
			return;
		}

		Set<String> _centKeys = centMapCache.keySet();
		// Keys are gathered first and removed after the loop, because removing from the map while
		// iterating its keySet would throw ConcurrentModificationException.
		Set<String> remove = Sets.newHashSetWithExpectedSize(centMapCache.size());
		for (String _centKey : _centKeys) {
			if (_centKey.startsWith(_modelId)) {
				remove.add(_centKey);
				stats.addInfo("release-redis-key:" + _centKey);
			} else {
				stats.addInfo("ignore-redis-key:" + _centKey);
			}
		}

		// The map is written back only when at least one key was removed.
		if (!remove.isEmpty()) {
			for (String _centKey : remove) {
				centMapCache.remove(_centKey);
			}
			put(CONTROL_CENTRALIZED_CACHE, centMapCache);
		}
	}

	/**
	 * 获取集类版本号
	 *
	 * @param centralizedKey java.lang.String
	 * @return java.lang.Long
	 */
	public static Long getVersionCacheByCentralized(@NotNull String centralizedKey) {
		// Returns null when the map or the key is missing; a stored string that is not numeric
		// makes Long.valueOf throw NumberFormatException.
		Map<String, String> versionCache = get(CONTROL_CENTRALIZED_VERSION_CACHE, Map.class);
		if (versionCache != null) {
			String _version = versionCache.get(centralizedKey);
			if (_version != null) {
				return Long.valueOf(_version);
			}
		}
		return null;
	}

	/**
	 * 设置或者更新某一集类的版本号
	 *
	 * @param centralizedKey java.lang.String
	 * @param version        java.lang.Long
	 */
	public static void setVersionCacheByCentralized(@NotNull String centralizedKey, @NotNull Long version) {
		Map<String, String> versionCache = get(CONTROL_CENTRALIZED_VERSION_CACHE, Map.class);
		if (versionCache == null) {
			versionCache = new HashMap<>();
		}
		// Versions are stored as decimal strings and parsed back by getVersionCacheByCentralized.
		versionCache.put(centralizedKey, version.toString());
		put(CONTROL_CENTRALIZED_VERSION_CACHE, versionCache);
	}

	/**
	 * 清除某一模型下的所有集类版本号
	 *
	 * @param modelId 模型id
	 * @param stats   日志
	 */
	public static void clearVersionCacheByCentralized(@NotNull Long modelId, @NotNull LogStats stats) {
		// Uses the same prefix match and collect-then-remove steps as clearCacheByCentralized, but
		// on the version map.
		String _modelId = modelId.toString();

		Map<String, String> versionCache = get(CONTROL_CENTRALIZED_VERSION_CACHE, Map.class);
		if (versionCache == null || versionCache.isEmpty()) {
			return;
		}

		Set<String> _versionKeys = versionCache.keySet();
		Set<String> remove = Sets.newHashSetWithExpectedSize(versionCache.size());
		for (String _versionKey : _versionKeys) {
			if (_versionKey.startsWith(_modelId)) {
				remove.add(_versionKey);
				stats.addInfo("release-redis-version-key:" + _versionKey);
			} else {
				stats.addInfo("ignore-redis-version-key:" + _versionKey);
			}
		}

		if (!remove.isEmpty()) {
			for (String _versionKey : remove) {
				versionCache.remove(_versionKey);
			}
			put(CONTROL_CENTRALIZED_VERSION_CACHE, versionCache);
		}
	}

	/**
	 * 获取栏目浮动数据
	 *
	 * @param floatKey 浮动区缓存key
	 */
	public static Map<String, List<List<String[]>>> getFloatDataByCache(String floatKey) {
		// Returns null for an empty key, a missing cache, a missing entry or an empty stored
		// string.
		if (StringUtils.isEmpty(floatKey)) {
			return null;
		}
		Map<String, String> floatCache = CacheServiceHelper.get(BUDGET_FLOAT_DATA, Map.class);
		if (floatCache != null) {
			String floatData = floatCache.get(floatKey);
			if (StringUtils.isNotEmpty(floatData)) {
				// 反序列化
				JavaType flatDataType = JSONUtils.getMapper().getTypeFactory().constructCollectionType(List.class,
						String[].class);
				JavaType floatAreaType = JSONUtils.getMapper().getTypeFactory().constructCollectionType(List.class,
						flatDataType);
				JavaType floatMapType = JSONUtils.getMapper().getTypeFactory().constructMapType(Map.class,
						JSONUtils.strType, floatAreaType);
				return JSONUtils.parse(floatData, floatMapType);
			}
		}
		return null;
	}

	/**
	 * 清理栏目浮动缓存
	 */
	public static void clearFloatDataByCache() {
		// Removes the whole float cache, so every float key is cleared at once.
		CacheServiceHelper.remove(BUDGET_FLOAT_DATA);
	}

	/**
	 * 清理某一关系的缓存数据
	 */
	public static void clearRelation(Long relationId) {
		// Returns at once when IDUtils treats the id as empty.
		if (IDUtils.isEmptyLong(relationId)) {
			return;
		}
		Map<String, String> relationDataMap = CacheServiceHelper.get(BUDGET_RELATION_DATA, Map.class);
		if (relationDataMap != null && relationDataMap.size() > 0) {
			// Entries are keyed by the id's decimal string, and the map is written back only if
			// such an entry was actually removed.
			String relData = relationDataMap.remove(relationId.toString());
			if (relData != null) {
				CacheServiceHelper.put(BUDGET_RELATION_DATA, relationDataMap);
			}
		}
	}
}
