/*
 * Serves data-lock checkers per model and business model from a small Guava cache, and keeps the
 * lock scheme records ("bgmd_datalockcase" plus "bgmd_datalockcasedetail" rows) in step when an
 * organization's data is locked or unlocked. Each cached context pairs a checker with a version
 * string held in Cache.get() under "epm:cacheDataLock:v1:<modelId>:<bizModelId>".
 * getCheckerByBizModel reloads the context whenever the two versions differ, so clearCache only
 * has to delete that key. lock and unLock ask the checker first and return early when no change is
 * needed. They then look for the one scheme whose scope covers the request, write or delete a
 * detail row, and end by clearing the cache. When a covering scheme is not an exact match, they
 * stop and put a message in the OperationResult instead of throwing.
 */
package kd.epm.eb.common.bgmddatalock.v2;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.eventbus.event.MemberChangeEvent;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;

public class DataLockService {

	/**
	 * Eager singleton; the cache loader reaches initCache through getInstance, so this must exist
	 * before any load.
	 */
	private static final DataLockService service = new DataLockService();

	private static final Log log = LogFactory.getLog(DataLockService.class);

	/**
	 * Keys are "modelId:bizModelId", with at most 16 entries, each dropped two hours after its
	 * last access. MODEL_MAX_SIZE and MODEL_OVER_TIME are compile-time constants, so their values
	 * are already usable here although they are declared below.
	 */
	private static LoadingCache<String, DataLockCacheContext> caches = CacheBuilder.newBuilder()
			.maximumSize(DataLockService.MODEL_MAX_SIZE).expireAfterAccess(DataLockService.MODEL_OVER_TIME, TimeUnit.HOURS)
			.build(new CacheLoader<String, DataLockCacheContext>() {

				public DataLockCacheContext load(String key) {
					// Splits the key back into its two IDs, e.g. "100:200" gives model 100 and
					// business model 200; both parts must parse as longs.
					String[] split = key.split(":");
					return DataLockService.getInstance().initCache(Long.parseLong(split[0]), Long.parseLong(split[1]));
				}

			});

	private static final long MODEL_MAX_SIZE = 16;
	private static final long MODEL_OVER_TIME = 2;

	static {
		// Starts one scheduler thread that calls cleanUp every 30 minutes after a 10-minute delay,
		// so expired entries are evicted even when the cache sees no traffic; a scheduling failure
		// is only logged and the class still loads.
		try {
			ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
			scheduledExecutor.scheduleAtFixedRate(() -> {
				log.info("定时清理规则缓存");
				caches.cleanUp();
			}, 10, 30L, TimeUnit.MINUTES);
		} catch (Exception e) {
			log.warn("定时清理规则缓存任务失败", e);
		}
	}

	public static DataLockService getInstance() {
		return service;
	}

	/**
	 * Maps the data set to its business model through the model cache, then delegates; a null or
	 * zero ID yields null, which callers read as "no checker".
	 */
	public IDataLockChecker getChecker(Long modelId, Long dataSetId) {
		if (modelId == null || modelId == 0 || dataSetId == null || dataSetId == 0) {
			return null;

		}
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);
		return getCheckerByBizModel(modelId, bizModelId);
	}

	public IDataLockChecker getCheckerByBizModel(Long modelId, Long bizModelId) {

		// Null means no lock checking, which is why lock and unLock test checker != null before
		// using it.
		if (modelId == null || modelId == 0 || bizModelId == null || bizModelId == 0) {
			return null;
		}

		String key = modelId + ":" + bizModelId;

		DataLockCacheContext cacheContext;
		try {
			// On a miss, the loader builds the context through initCache.
			cacheContext = caches.get(key);
		} catch (ExecutionException ex) {
			log.error(ex.getMessage(), ex);
			throw new KDBizException(ex.getMessage());
		}

		// If the stored version changed (e.g. clearCache removed the key, so getVersionFromRedis
		// just generated and saved a new ID), the cached context is stale. It is reloaded, and
		// initCache then reads that same new ID, so the two match again.
		String versionNum = getVersionFromRedis(modelId, bizModelId);
		if (cacheContext != null && !cacheContext.getVersionId().equals(versionNum)) {
			caches.refresh(key);

			try {
				cacheContext=caches.get(key);
			} catch (ExecutionException ex) {
				log.error(ex.getMessage(), ex);
				throw new KDBizException(ex.getMessage());
			}
		}
		if (cacheContext != null) {
			return cacheContext.getDataLockChecker();
		}

		return initCache(modelId, bizModelId).getDataLockChecker();
	}

	public static final String CACHE_RULE_GRAPHNODE_Version_KEY = "epm:cacheDataLock:v1:";

	private String getCacheKey(Long modelId, Long bizModelId) {
		return CACHE_RULE_GRAPHNODE_Version_KEY + modelId + ":" + bizModelId;
	}

	/**
	 * The version is read before the checker is built. If another change bumps it meanwhile, this
	 * context keeps the older value and is rebuilt on the next call.
	 */
	private DataLockCacheContext initCache(Long modelId, Long bizModelId) {
		DataLockCacheContext dataLockCacheContext = new DataLockCacheContext();
		String versionNum = getVersionFromRedis(modelId, bizModelId);
		DataLockChecker dataLockChecker = DataLockChecker.initByBizModel(modelId, bizModelId);
		dataLockCacheContext.setVersionId(versionNum);
		dataLockCacheContext.setDataLockChecker(dataLockChecker);
		return dataLockCacheContext;
	}

	/**
	 * Returns the stored version. If none is stored, it generates a new string ID and saves it, so
	 * any context built before the key was removed no longer matches.
	 */
	private String getVersionFromRedis(Long modelId, Long bizModelId) {
		String versionStr = Cache.get().get(getCacheKey(modelId, bizModelId));
		if (StringUtils.isNotEmpty(versionStr)) {
			return versionStr;
		}
		String newVersionNum = DBServiceHelper.genStringId();
		Cache.get().set(getCacheKey(modelId, bizModelId), newVersionNum);
		return newVersionNum;
	}

	/**
	 * Drops both the stored version and the local entry. The version removal is what makes other
	 * holders of a context for this pair reload. A null business model is ignored.
	 */
	public void clearCache(Long modelId, Long bizModelId) {
		if (bizModelId == null) {
			return;
		}
		Cache.get().remove(getCacheKey(modelId, bizModelId));
		caches.invalidate(modelId + ":" + bizModelId);
	}

	/**
	 * A change in a dimension that is found and is not the Entity dimension is ignored. Events
	 * with no dimension, the Entity dimension, or an unknown dimension clear the cache of every
	 * business model of the model.
	 */
	public void clearCache(MemberChangeEvent event) {
		Long modelId = event.getModelId();
		if (IDUtils.isNotNull(event.getDimensionId())) {
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
			Dimension dimension = modelCache.getDimension(event.getDimensionId());
			if (dimension != null && !SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
				return;
			}
		}

		List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("eb_businessmodel",
				new QFilter("model", "=", modelId).toArray(), null, 1000);
		for (Object pkId : pkIds) {
			clearCache(modelId, (Long) pkId);
		}
	}

	/**
	 * 锁定当前组织数据
	 *
	 * @param modelId      体系ID
	 * @param busModelId   模型ID
	 * @param viewId       视图ID
	 * @param versionId    版本ID
	 * @param dataTypeId   数据类型ID
	 * @param auditTrailId 审批轨迹ID
	 * @param entityNumber 组织Number
	 * @param periodId     期间ID
	 */
	public void lock(final OperationResult operationResult, Long modelId, Long busModelId, Long viewId, Long versionId,
	                 Long dataTypeId, Long auditTrailId, String entityNumber, Long periodId) {
		// All four members are resolved from the model cache up front. Their numbers form the
		// lookup key for the checker, and the period number is also stored on the detail row.
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		IDataLockChecker checker = this.getCheckerByBizModel(modelId, busModelId);

		Member versionMember = modelCache.getMember(SysDimensionEnum.Version.getNumber(), versionId);
		Member datatypeMember = modelCache.getMember(SysDimensionEnum.DataType.getNumber(), dataTypeId);
		Member audittrailMember = modelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(), auditTrailId);
		Member periodMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), periodId);

		// 参数校验
		if (!QueryServiceHelper.exists("eb_dimensionview", viewId)) {
			throw new KDBizException(ResManager.loadResFormat("参数错误,视图id不存在(%1)","DataLockService_3","epm-eb-common",viewId));
		}
		// Array order is period, version, data type, audit trail, entity. If that coordinate
		// already reads as locked, nothing is written.
		if (checker != null
				&& checker.isDataLock(new String[]{periodMember.getNumber(), versionMember.getNumber(),
				datatypeMember.getNumber(), audittrailMember.getNumber(), entityNumber})) {
			return;
		}

		// 获取当前页面所在的case
		DynamicObject currCase = null;
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("model", "=", modelId);
		qfBuilder.add("bizmodel", "=", busModelId);
		// Loads every scheme of this model and business model, with the dimension collections
		// needed by isContains and isAllEquals.
		DynamicObject[] otherCaseDoj = BusinessDataServiceHelper.load("bgmd_datalockcase",
				"name,period,version,datatype,audittrail", qfBuilder.toArray());

		// Schemes that do not cover all four requested members are skipped. The first covering
		// scheme ends the loop. It is reused when version, data type and audit trail each hold one
		// row; otherwise a message is set and nothing is saved.
		for (DynamicObject doj : otherCaseDoj) { // 所在范围包含,是子集,才可自动保存
			if (!isContains(versionId, dataTypeId, auditTrailId, periodId, modelCache, doj)) {
				continue;
			}
			if (isAllEquals(versionId, dataTypeId, auditTrailId, periodId, modelCache, doj)) {
				currCase = doj;
				break;
			}
			operationResult.setShowMessage(true);
			operationResult.setMessage(ResManager.loadKDString("按组织提交自动生成数据锁定方案失败（与现有方案存在交集），请通知管理员手动锁定。","DataLockService_3","epm-eb-common"));
			return;
		}
		// 若无,则新创建
		if (currCase == null) {
			currCase = buildCurrCase(modelCache, modelId, busModelId, viewId, versionId, dataTypeId, auditTrailId,
					periodId);
			SaveServiceHelper.save(new DynamicObject[]{currCase});
		} else if (!this.hasPeriod(currCase, periodId)) {
			addPeriodInCase(currCase, periodId);
			SaveServiceHelper.save(new DynamicObject[]{currCase});
		}

		// 保存子实体
		DynamicObject doj = BusinessDataServiceHelper.newDynamicObject("bgmd_datalockcasedetail");
		doj.set("entity", entityNumber);
		doj.set("period", periodMember.getNumber());
		doj.set("case", currCase.getLong("id"));
		SaveServiceHelper.save(new DynamicObject[]{doj});
		// 清缓存
		this.getInstance().clearCache(modelId, busModelId);
	}

	/**
	 * Sets the ID explicitly, so currCase.getLong("id") is valid for the detail row as soon as
	 * this is saved. Each of period, version, data type and audit trail gets exactly one row.
	 */
	private DynamicObject buildCurrCase(IModelCacheHelper modelCache, Long modelId, Long busModelId, Long viewId,
	                                    Long versionId, Long dataTypeId, Long auditTrailId, Long periodId) {
		DynamicObject currCase;
		// 构建父实体
		currCase = BusinessDataServiceHelper.newDynamicObject("bgmd_datalockcase");
		currCase.set("id", DBServiceHelper.genGlobalLongId());
		currCase.set("name", getName(modelCache, versionId, dataTypeId, auditTrailId));
		currCase.set("model", modelId);
		currCase.set("bizmodel", busModelId);
		currCase.set("entityview", viewId);

		putInDoj(periodId, "period", currCase);
		putInDoj(versionId, "version", currCase);
		putInDoj(dataTypeId, "datatype", currCase);
		putInDoj(auditTrailId, "audittrail", currCase);
		return currCase;
	}

	/**
	 * Existing names are collected across all schemes of the model, not only this business model.
	 * The name is version_datatype_audittrail member names. If taken, "_1", "_2" and so on are
	 * tried, e.g. with "V_B_A" and "V_B_A_1" present it returns "V_B_A_2".
	 */
	private String getName(IModelCacheHelper modelCache, Long versionId, Long dataTypeId, Long auditTrailId) {
		DynamicObjectCollection query = QueryServiceHelper.query("bgmd_datalockcase", "name",
				new QFilter("model", "=", modelCache.getModelobj().getId()).toArray());
		Set<String> existNames = new HashSet<>();
		for (DynamicObject doj : query) {
			existNames.add(doj.getString("name"));
		}

		Member versionMember = modelCache.getMember(SysDimensionEnum.Version.getNumber(), versionId);

		Member dataTypeMember = modelCache.getMember(SysDimensionEnum.DataType.getNumber(), dataTypeId);
		Member auditTrailMember = modelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(), auditTrailId);

		String name = versionMember.getName() + "_" + dataTypeMember.getName() + "_" + auditTrailMember.getName();
		if (existNames.add(name)) {
			return name;
		}
		name = name + "_";
		for (int index = 1; ; index++) {
			String name2 = name + index;
			if (existNames.add(name2)) {
				return name2;
			}
		}
	}

	/**
	 * Appends one row to a multi-value base data property and points it at the given ID via
	 * "fbasedataid_id".
	 */
	private void putInDoj(Long id, String propertyName, DynamicObject dynamicObject) {
		DynamicObjectCollection periodDojs = dynamicObject.getDynamicObjectCollection(propertyName);
		DynamicObject doj = periodDojs.addNew();
		doj.set("fbasedataid_id", id);
	}

	/**
	 * Only changes the object in memory; the caller saves the scheme.
	 */
	private void addPeriodInCase(DynamicObject currCase, Long periodId) {
		DynamicObjectCollection dojs = currCase.getDynamicObjectCollection("period");
		DynamicObject doj = dojs.addNew();
		doj.set("fbasedataid_id", periodId);
	}

	/**
	 * Exact ID match against the scheme's stored periods; a parent period does not count here,
	 * unlike checkIntersectionPeriod.
	 */
	private boolean hasPeriod(DynamicObject currCase, Long periodId) {
		DynamicObjectCollection dojs = currCase.getDynamicObjectCollection("period");
		for (DynamicObject propertyDoj : dojs) {
			long id = propertyDoj.getLong("fbasedataid_id");
			if (id == periodId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * periodId is not consulted; checkEquals looks only at row counts. Combined with isContains,
	 * which has already found the requested ID in each collection, a count of one means the
	 * collection holds exactly that member.
	 */
	private boolean isAllEquals(Long versionId, Long dataTypeId, Long auditTrailId, Long periodId,
	                            IModelCacheHelper modelCache, DynamicObject doj) {
		if (!checkEquals(modelCache, versionId, "version", doj)) {
			return false;
		}
		if (!checkEquals(modelCache, dataTypeId, "datatype", doj)) {
			return false;
		}
		if (!checkEquals(modelCache, auditTrailId, "audittrail", doj)) {
			return false;
		}
		return true;
	}

	private boolean checkEquals(IModelCacheHelper modelCache, Long memberId, String dimNumber, DynamicObject doj) {
		DynamicObjectCollection dojs = doj.getDynamicObjectCollection(dimNumber);
		if (dojs.size() > 1) {
			return false;
		}
		return true;
	}

	/**
	 * Version, data type and audit trail need an exact ID in the scheme's rows. The period may
	 * also match through a stored period's range, so a scheme can cover a period it does not list.
	 */
	private boolean isContains(Long versionId, Long dataTypeId, Long auditTrailId, Long periodId,
	                           IModelCacheHelper modelCache, DynamicObject doj) {
		if (!checkIntersection(modelCache, versionId, "version", doj)) {
			return false;
		}
		if (!checkIntersection(modelCache, dataTypeId, "datatype", doj)) {
			return false;
		}
		if (!checkIntersection(modelCache, auditTrailId, "audittrail", doj)) {
			return false;
		}
		if (!checkIntersectionPeriod(modelCache, periodId, doj)) {
			return false;
		}
		return true;
	}

	/**
	 * For each stored period, asks the model cache for the members of that period's number under
	 * RangeEnum.ALL. It returns true as soon as the requested period ID is among them.
	 */
	private boolean checkIntersectionPeriod(IModelCacheHelper modelCache, Long periodId, DynamicObject doj) {
		DynamicObjectCollection dojs = doj.getDynamicObjectCollection("period");
		for (DynamicObject propertyDoj : dojs) {
			long id = propertyDoj.getLong("fbasedataid_id");
			Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), Long.valueOf(id));
			List<Member> allMembers = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(),
					member.getNumber(), RangeEnum.ALL.getIndex());
			for (Member allMember : allMembers) {
				if (allMember.getId().equals(periodId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Compares each row's base data ID with memberId, which is unboxed for the comparison.
	 */
	private boolean checkIntersection(IModelCacheHelper modelCache, Long memberId, String dimNumber, DynamicObject doj) {
		DynamicObjectCollection dojs = doj.getDynamicObjectCollection(dimNumber);
		for (DynamicObject propertyDoj : dojs) {
			long id = propertyDoj.getLong("fbasedataid_id");
			if (id == memberId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 解锁当前组织数据
	 *
	 * @param modelId      体系ID
	 * @param busModelId   模型ID
	 * @param viewId       视图ID
	 * @param versionId    版本ID
	 * @param dataTypeId   数据类型ID
	 * @param auditTrailId 审批轨迹ID
	 * @param entityNumber 组织Number
	 * @param periodId     期间ID
	 */
	public void unLock(final OperationResult operationResult, Long modelId, Long busModelId, Long viewId, Long versionId,
	                   Long dataTypeId, Long auditTrailId, String entityNumber, Long periodId) {
		// Mirrors lock: the checker is asked first, and when the coordinate does not read as
		// locked there is nothing to remove.
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		IDataLockChecker checker = this.getCheckerByBizModel(modelId, busModelId);
		// 获取从组织条件所在case
		DynamicObject currCase = null;
		Member versionMember = modelCache.getMember(SysDimensionEnum.Version.getNumber(), versionId);
		Member datatypeMember = modelCache.getMember(SysDimensionEnum.DataType.getNumber(), dataTypeId);
		Member audittrailMember = modelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(), auditTrailId);
		Member periodMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), periodId);
		if (checker != null
				&& !checker
				.isDataLock(new String[]{periodMember.getNumber(), versionMember.getNumber(),
						datatypeMember.getNumber(), audittrailMember.getNumber(), entityNumber})) {
			return;
		}

		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("model", "=", modelId);
		qfBuilder.add("bizmodel", "=", busModelId);
		DynamicObject[] otherCaseDoj = BusinessDataServiceHelper.load("bgmd_datalockcase",
				"name,period,version,datatype,audittrail", qfBuilder.toArray());
		// Unlocking needs the covering scheme to be single-valued in version, data type and audit
		// trail and to list this exact period. Any other covering scheme stops with a message, and
		// nothing is deleted.
		for (DynamicObject doj : otherCaseDoj) {
			if (!isContains(versionId, dataTypeId, auditTrailId, periodId, modelCache, doj)) {
				continue;
			}
			// 反审核时解锁,是同一case, 方案范围包含,是子集, 才可自动解锁
			if (isAllEquals(versionId, dataTypeId, auditTrailId, periodId, modelCache, doj)
					&& hasPeriod(doj, periodId)) {
				currCase = doj;
				break;
			}
			operationResult.setShowMessage(true);
			operationResult.setMessage(ResManager.loadKDString("反审核时解锁数据锁定失败(与现有方案存在交集)，请通知管理员手动解锁。","DataLockService_4","epm-eb-common"));
			return;
		}

		// 删除子组织
		if (currCase != null) {
			QFBuilder qfBuilder1 = new QFBuilder();
			qfBuilder1.add("case", "=", currCase.getLong("id"));
			qfBuilder1.add("entity", "=", entityNumber);
			qfBuilder1.add("period", "=", periodMember.getNumber());
			if (QueryServiceHelper.exists("bgmd_datalockcasedetail", qfBuilder1.toArray())) {
				DeleteServiceHelper.delete("bgmd_datalockcasedetail", qfBuilder1.toArray());
			} else {
				operationResult.setShowMessage(true);
				operationResult.setMessage(ResManager.loadKDString("反审核时解锁数据锁定失败，请通知管理员手动解锁。","DataLockService_5","epm-eb-common"));
			}
		}
		// 清缓存
		this.getInstance().clearCache(modelId, busModelId);
	}
}
