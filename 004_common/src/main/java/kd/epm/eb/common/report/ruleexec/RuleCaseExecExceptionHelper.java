/*
 * Tracks cancelled task-log ids as one JSON-encoded set stored under a fixed key in the
 * distributed sessionless cache named epm. Cancellers add ids with cacheCancelTaskLogIds. Workers
 * poll taskLogIsCancel or judgeTaskCancel, and judgeTaskCancel throws RuleCaseExecCancelException
 * for a listed id. removeCancelTaskLogIdCache drops an id once it has been handled. Each update
 * reads the whole set, changes it in memory and writes it back with a timeout of 7200.
 */
package kd.epm.eb.common.report.ruleexec;

import java.util.HashSet;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.report.ruleexec.exception.RuleCaseExecCancelException;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.lang3.StringUtils;

public class RuleCaseExecExceptionHelper {

	private static final Log log = LogFactory.getLog(RuleCaseExecExceptionHelper.class);
	
	/**
	 * All cancelled ids share this single cache entry rather than one entry per id.
	 */
	private static final String cancelTaskLogCacheKey = "epm-eb-reportRuleTaskLogCancelIds";

	/**
	 * The class holds no per-instance state, so one shared instance serves all callers.
	 */
	private static final RuleCaseExecExceptionHelper instance = new RuleCaseExecExceptionHelper();

	public static RuleCaseExecExceptionHelper getInstance() {
		return instance;
	}

	/**
	 * 判断任务是否已取消，已取消则抛出异常
	 * @param taskLogId
	 */
	public void judgeTaskCancel(Long taskLogId) {
		// An empty id is never treated as cancelled, so the check is skipped.
		if (IDUtils.isEmptyLong(taskLogId)) {
			log.info("taskLogId is empty.");
			return;
		}
		if(taskLogIsCancel(taskLogId)){
			log.info("---export judgeTaskCancel taskLogIsCancel");
			throw new RuleCaseExecCancelException("export id " + taskLogId + " is canceled.");
		}
	}

	/**
	 * 保存所有状态为canceled的TaskLogId
	 * @param taskLogIds
	 */
	public void cacheCancelTaskLogIds(Set<Long> taskLogIds){
		if (CollectionUtils.isEmpty(taskLogIds)) {
			return;
		}
		
		// The caller's set is copied so that merging cached ids never alters it.
		Set<Long> toCacheLogIds = new HashSet<>(taskLogIds);
		// 从缓存中得到已经存入的取消列表
		Set<Long> cancelTaskLogIdsFromCache = getCancelTaskLogIdsFromCache();
		// 合并取消列表
		if (CollectionUtils.isNotEmpty(cancelTaskLogIdsFromCache)) {
			// Writes the union of new and cached ids; for example, passing {5} with {3} already
			// cached stores {3,5}.
			toCacheLogIds.addAll(cancelTaskLogIdsFromCache);
		}
		// 保存取消列表到缓存
		CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("epm")
				.put(cancelTaskLogCacheKey, SerializationUtils.toJsonString(toCacheLogIds), 7200);
	}

	/**
	 * 从缓存中得到取消列表
	 * @return
	 */
	public Set<Long> getCancelTaskLogIdsFromCache(){
		Set<Long> result = new HashSet<Long>(16);
		String cancelLogIdsFromCache = (String) CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("epm")
				.get(cancelTaskLogCacheKey);
		// A missing or blank entry yields an empty, modifiable set.
		if (StringUtils.isNotBlank(cancelLogIdsFromCache)) {
			result.addAll(SerializationUtils.fromJsonString(cancelLogIdsFromCache, Set.class));
		}
		return result;
	}

	/**
	 * 清理缓存中的指定日志id
	 * @param taskLogId
	 */
	public void removeCancelTaskLogIdCache(Long taskLogId){
		if (IDUtils.isEmptyLong(taskLogId)) {
			return;
		}
		// 从缓存中获取取消列表
		Set<Long> cancelTaskLogIdsFromCache = getCancelTaskLogIdsFromCache();
		// When nothing is cached there is nothing to remove, so no write happens.
		if (CollectionUtils.isNotEmpty(cancelTaskLogIdsFromCache)) {
			// 删除列表中的指定logid
			cancelTaskLogIdsFromCache.removeIf(t -> t.equals(taskLogId));
			// 直接覆盖保存修改后的列表，避免与缓存合并后被删除的id又被加回
			CacheFactory.getCommonCacheFactory()
					.getDistributeSessionlessCache("epm")
					.put(cancelTaskLogCacheKey, SerializationUtils.toJsonString(cancelTaskLogIdsFromCache), 7200);
		}
	}

	/**
	 * 判断taskLogId是否为取消状态
	 * @param taskLogId
	 * @return
	 */
	public boolean taskLogIsCancel(Long taskLogId){
		if (IDUtils.isEmptyLong(taskLogId)) {
			log.info("taskLogId is empty.");
			return false;
		}
		Set<Long> cancelTaskLogIdsFromCache = getCancelTaskLogIdsFromCache();
		// Reads the cache on every call, so a cancellation made elsewhere is seen at the next
		// check.
		return CollectionUtils.isNotEmpty(cancelTaskLogIdsFromCache) && cancelTaskLogIdsFromCache.contains(taskLogId);
	}

}
