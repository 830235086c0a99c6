/*
 * Keeps, for each model and business model pair, a map of the non-leaf entity members that are
 * mapped for budget control, each with its ancestors and descendants. Changes to the entity
 * dimension or to the control parameter start a background rebuild for each business model of the
 * model. The rebuild runs under a distributed lock named by the pair, stores the mapping as
 * gzip-compressed JSON in one shared cache entry and stores its timestamp in another. Readers take
 * the same lock to read that timestamp, rebuild when it is absent, and decode the shared copy
 * again only when the timestamp differs from the one they last decoded locally.
 */
package kd.epm.eb.common.cache.control;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.LogUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

public class BgLockCacheServiceHelper {
	
	private static final Log log =LogFactory.getLog(BgLockCacheServiceHelper.class);

	/**
	 * 1000 * 60 * 2 = 120000, the wait passed to tryLock; if the lock is not gained within it,
	 * errorControlLock is raised.
	 */
	public final static long MAX_LOCK_TIME = 1000 * 60 * 2;

	/*
	 * 判断是否需要清理缓存
	 */
	public static void reloadCacheByView(Long bizModelId, Long dimensionId, Long viewId) {
		// 如下判断，单独编写代码，还有特殊业务处理
		DynamicObject dimension = BusinessDataServiceHelper.loadSingle(dimensionId, "epm_dimension");
		// A dimension id that loads nothing is ignored, and so is any dimension whose number is
		// not the entity dimension's number.
		if (dimension != null) {
			if (SysDimensionEnum.Entity.getNumber().equals(dimension.getString("number"))) {
				reloadCacheByBizModel(bizModelId);
			}
		}
	}

	public static void reloadCacheByParam(DynamicObject dataEntity) {
		// 如下判断，单独编写代码，还有特殊业务处理
		if (dataEntity == null || dataEntity.getDataEntityType() == null) {
			return;
		}
		if (!"bg_control_param".equals(dataEntity.getDataEntityType().getName())) {
			return;
		}
		// Only a bg_control_param entity with lock_orgunit present and true triggers a rebuild;
		// setting it to false does not refresh the cache.
		if (dataEntity.containsProperty("lock_orgunit")) {
			if (Boolean.TRUE.equals(dataEntity.getBoolean("lock_orgunit"))) {
				long modelId = dataEntity.getDynamicObject("model").getLong("id");
				reloadCacheByBizModel(modelId);
			}
		}
	}

	private static void reloadCacheByBizModel(Long bizModelId) {

		QFilter qf = new QFilter("model.id", "=", bizModelId);

		Map<Object, DynamicObject> busModels = BusinessDataServiceHelper.loadFromCache("eb_businessmodel", "id, name, number", new QFilter[] {qf});
		// A model with no business models is rebuilt under business model id 0, so model 10 gives
		// the cache key "10!0".
		if (busModels == null || busModels.isEmpty()) {
			reloadCache(bizModelId, 0L);
		} else {
			busModels.values().forEach(f -> reloadCache(bizModelId, f.getLong("id")));
		}
	}

	/*
	 * 更新控制锁缓存
	 */
	public static void reloadCache(Long bizModelId, Long bussModelId) {
		// The trace id is read on the calling thread and set again inside the pool task, so the
		// background rebuild logs under the caller's trace; the caller does not wait for the
		// rebuild.
		String traceId = RequestContext.getOrCreate().getTraceId();
		EpmThreadPools.CommPools.execute(() -> {
			RequestContext.getOrCreate().setTraceId(traceId);
			LogStats stats = new LogStats("budget-control-lock-log : ");
			lock(bizModelId, bussModelId, stats, true);
			log.info(stats.toString());
		});
	}

	/**
	 * synchronized keeps rebuilds in one JVM one at a time, and the distributed lock taken in
	 * lock() does the same across nodes.
	 */
	private static synchronized void reloadCacheInLock(Long bizModelId, Long bussModelId, LogStats stats) {
		BgLockMapping mapping = new BgLockMapping();

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(bizModelId);
		Dimension entityDim = modelCache.getDimension(SysDimensionEnum.Entity.getNumber());

		SqlBuilder sql = new SqlBuilder();
		// Selects budget member ids mapped for the entity dimension of this model and business
		// model that also appear as a non-zero parent in the entity structure, i.e. members that
		// have children.
		sql.append("select distinct fbudimmemberid from t_eb_membermapping where ");
		sql.append("fid in(select fid from t_eb_dimmembermapping where fmodel = ? and fbussmodelid = ? and fdim = ?)",
				bizModelId, bussModelId, SysDimensionEnum.Entity.getNumber());
		sql.append("and fbudimmemberid in (select fparentid from t_eb_structofent where fmodelid = ? and fparentid <> ?)",
				bizModelId, 0L);
		
		Set<Long> noLeafIds = new HashSet<>(100);
		try (DataSet ds = DB.queryDataSet("querynoleafmapping", BgBaseConstant.epm, sql)) {
			for (Row row : ds) {
				noLeafIds.add(row.getLong("fbudimmemberid"));
			}
		}
		buildMapping(mapping, entityDim, noLeafIds);

		String cacheKey = getCacheKey(bizModelId, bussModelId);
		Map<String, Long> timeCache = getCacheTimeMap();
		// The timestamp is changed only in the map copy read here; it reaches the shared cache
		// only through the put at the end.
		timeCache.put(cacheKey, mapping.getTime().getTime());
		Map<String, String> cacheMap = getCacheMap();
		String json = JSONUtils.toString(mapping);
		String compress = ObjectSerialUtil.compress4GZip(json);

		String old = cacheMap.get(cacheKey);
		BgLockMapping oldmapping = null;
		// The first six characters of the stored value are skipped before decompressing, the same
		// offset getNoLeafLockMember uses.
		if (StringUtils.isNotEmpty(old)) {
			oldmapping = JsonUtils.readValue(ObjectSerialUtil.uncompress(old.substring(6)),
					BgLockMapping.class);
		}
		// An unchanged mapping returns before both puts, so neither the shared mapping nor its
		// timestamp is rewritten.
		if (mapping.equals(oldmapping)) {
			return;
		} else {
			log.info("budget-control-lock-log : -oldtime="
					+ (oldmapping == null ? "" : oldmapping.getTime().getTime()) + " newtime="
					+ mapping.getTime().getTime() + " bizModelId=" + bizModelId + " bussModelId=" + bussModelId);
		}

		// The whole maps read above are written back, so entries for other model pairs are carried
		// along from those copies.
		cacheMap.put(cacheKey, compress);
		CacheServiceHelper.put("CONTROL_LOCK_CACHE", cacheMap);
		CacheServiceHelper.put("CONTROL_LOCK_TIMESTAMP_CACHE", timeCache);
	}

	/**
	 * Members missing from the dimension are skipped; ancestors come from getParents with root 0
	 * and true, descendants from getAllMembers. The two sets are cleared and reused on each pass,
	 * so copies are handed to add.
	 */
	private static void buildMapping(BgLockMapping mapping, Dimension entityDim, Set<Long> noLeafIds) {
		Member member = null;
		Set<Long> parentIds = new HashSet<>(10);
		Set<Long> childIds = new HashSet<>(100);
		List<Member> members = null;
		for (Long id : noLeafIds) {
			parentIds.clear();
			childIds.clear();
			member = entityDim.getMember(id);
			if (member != null) {
				members = member.getAllMembers();
				members.forEach(f -> childIds.add(f.getId()));
				members = ModelCacheServiceHelper.getParents(0L, member, true);
				members.forEach(f -> parentIds.add(f.getId()));
				mapping.add(id, new HashSet<>(parentIds), new HashSet<>(childIds));
			}
		}
	}

	private static String getCacheKey(Long bizModelId, Long bussModelId) {
		// For example, 10 and 5 give "10!5"; this key indexes both shared maps and both local
		// caches.
		return bizModelId + "!" + bussModelId;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> getCacheMap() {
		long beginTotal = System.nanoTime();
		StringBuilder logStr = new StringBuilder();
		Map<String, String> cacheMap = CacheServiceHelper.get("CONTROL_LOCK_CACHE", Map.class);
		// When the shared entry is absent an empty map is used, and the first rebuild that writes
		// it creates the entry.
		if (cacheMap == null) {
			cacheMap = new HashMap<String, String>();
		}
		logStr.append("query-cache-lock.").append("get lock cache, use=").append(LogUtils.use(beginTotal));
		log.info(logStr.toString());
		return cacheMap;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Long> getCacheTimeMap() {
		Map<String, Long> cacheTimeMap = CacheServiceHelper.get("CONTROL_LOCK_TIMESTAMP_CACHE",
				Map.class);
		if (cacheTimeMap == null) {
			cacheTimeMap = new HashMap<String, Long>();
		}
		return cacheTimeMap;
	}

	public static String getLockKey(Long bizModelId, Long bussModelId) {
		// For example, 10 and 5 give "eb/controllock/10/5", which is separate from the cache key.
		StringBuilder sb = new StringBuilder("eb/");
		sb.append("controllock/");
		sb.append(bizModelId);
		sb.append("/");
		sb.append(bussModelId);
		return sb.toString();
	}

	// 加载最新数据
	public static BgLockMapping getNoLeafLockMember(Long bizModelId, Long bussModelId, LogStats stats) {
		log.info("budget-control-lock-log : begin-getNoLeafLockMember bizModelId=" + bizModelId + " bussModelid=" + bussModelId);
		Long timestamp = lock(bizModelId, bussModelId, stats, false);
		// A null timestamp means none is stored yet (or the lock was not gained), so a synchronous
		// rebuild runs; a second null read raises errorControlLock.
		if (timestamp == null) {
			lock(bizModelId, bussModelId, stats, true);
		}
		timestamp = lock(bizModelId, bussModelId, stats, false);
		if (timestamp == null) {
			ControlException.errorControlLock();
			return null;
		}

		Long time1 = mappingTimestampMap.get(getCacheKey(bizModelId, bussModelId));

		// The shared entry is decoded again when its timestamp differs from the one last decoded
		// here, or when the local entry was evicted or never filled.
		if (!timestamp.equals(time1) || getMappingMap().getIfPresent(getCacheKey(bizModelId, bussModelId)) == null) {
			String compress = getCacheMap().get(getCacheKey(bizModelId, bussModelId));
			// A missing compressed value leads to one more rebuild and a second read.
			if (StringUtils.isEmpty(compress)) {
				lock(bizModelId, bussModelId, stats, true);
				compress = getCacheMap().get(getCacheKey(bizModelId, bussModelId));
		    }
			BgLockMapping mapping = JsonUtils.readValue(ObjectSerialUtil.uncompress(compress.substring(6)),
					BgLockMapping.class);
			// The timestamp stored here is the one inside the decoded mapping, not the one read
			// under the lock, so a mismatch makes the next call decode again.
			mappingTimestampMap.put(getCacheKey(bizModelId, bussModelId), mapping.getTime().getTime());
			getMappingMap().put(getCacheKey(bizModelId, bussModelId), mapping);
		}

		BgLockMapping mapping = getMappingMap().getIfPresent(getCacheKey(bizModelId, bussModelId));
		if (stats != null) {
			stats.add( "getNoLeafLockMember timestamp = " + timestamp + " time1 = " + time1 + "lock = " + JsonUtils
					.getJsonString(mapping.getPojoMap().keySet()));
		}
		return mapping;
	}

	private static Long getTimeInCache(Long bizModelId, Long bussModelId) {
		return getCacheTimeMap().get(getCacheKey(bizModelId, bussModelId));
	}

	/**
	 * Timestamps of the mappings decoded in this JVM, keyed by cache key.
	 */
	private static volatile Map<String, Long> mappingTimestampMap = Collections.synchronizedMap(new HashMap<String, Long>());

	/**
	 * Decoded mappings in this JVM, bounded by MODEL_MAX_SIZE and expiring MODEL_OVER_TIME hours
	 * after last access; the code above fills it with put and reads it with getIfPresent, so the
	 * loader is not called from here.
	 */
	private static volatile LoadingCache<String, BgLockMapping> mappingMap = CacheBuilder.newBuilder()
			.maximumSize(BgControlCache.MODEL_MAX_SIZE)
			.expireAfterAccess(BgControlCache.MODEL_OVER_TIME, TimeUnit.HOURS).build(new CacheLoader<String, BgLockMapping>(){
				@Override
				public BgLockMapping load(String mappingId) {return $loadMapping(mappingId);}
			});
	
	private static LoadingCache<String, BgLockMapping> getMappingMap(){
		return mappingMap;
	}

	protected static BgLockMapping $loadMapping(String mappingId) {return null;}

	/*
	 * 在分布式锁内重新加载缓存（isLoad 为 true）或读取缓存时间戳
	 */
	private static Long lock(Long bizModelId, Long bussModelId, LogStats stats, boolean isLoad) {
		String lockKey = getLockKey(bizModelId, bussModelId);
		if (stats != null) {
			stats.addInfo( "begin-try-loadlock.");
		}

		// try-with-resources closes the DLock after the unlock in finally.
		try (DLock lock = DLock.create(lockKey)) {
			boolean isLock;
			try {
				isLock = lock.tryLock(MAX_LOCK_TIME);
			} catch (Throwable e) {
				// A tryLock that throws is followed by unlock before the error is passed up.
				lock.unlock();
				throw e;
			}
			if (isLock) {
				if (stats != null) {
					stats.add("end-try-loadlock.");
				}
				try {
					if (stats != null) {
						stats.addInfo("begin-try-loadlock.");
					}
					if (stats != null) {
						stats.add("end-try-loadlock.");
					}
					// A load returns null after rebuilding; a read returns the stored timestamp,
					// or null when none exists.
					if (isLoad) {
						reloadCacheInLock(bizModelId, bussModelId, stats);
						return null;
					} else {
						return getTimeInCache(bizModelId, bussModelId);
					}
				} finally {
					lock.unlock();
				}
			} else {
				// No lock within MAX_LOCK_TIME; if errorControlLock returns, the method ends with
				// null.
				ControlException.errorControlLock();
			}
		}
		return null;
	}
}
