/*
 * Propagates changes to models, datasets, dimensions, members, filter views and business-model
 * assignments into OLAP cube metadata. Most public entry points drop null or zero ids and delegate
 * to a nested helper for each object kind. Change paths typically write one new global id as the
 * version of the affected view, dimension and model rows, clear caches and post a
 * MemberChangeEvent. They then hand a remote OlapCheckService or OlapMemberService call to
 * EBThreadPoolExecutor, while the delete checks call the service on the caller's thread instead.
 * Member and dimension changes also reset centralized-range precaches, permission versions and
 * lock caches.
 */
package kd.epm.eb.common.utils;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.BcmCacheUpdateHelper;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.control.BgControlCache;
import kd.epm.eb.common.cache.control.BgLockCacheServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.currencyConvert.CurrencyConvertCache;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.eventbus.event.MemberChangeEvent;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;

import org.jetbrains.annotations.NotNull;

/**
 * @description 数据集、维度、成员变更后调用该工具类即可刷新OLAP
 */
public class CubeUtils {

	private static final Log log = LogFactory.getLog(CubeUtils.class);

	/**
	 * Prefix of the distributed cache key that holds a cube's latest version id: cube 1001 gives
	 * the key CACHE_MODEL_ID1001, which updateModelVersionNo sets with a one-hour expiry.
	 */
	public static final String CACHE_MODEL_ID = "CACHE_MODEL_ID";

	/**
	 * Returns a fresh instance on each call; the class holds no instance fields, so instances
	 * carry no state between calls.
	 */
	public static CubeUtils get() {
		return new CubeUtils();
	}

	/**
	 * 成员变更
	 *
	 * @param member
	 */
	public void checkMember(DynamicObject member) {
		// A null member is ignored; otherwise the call is forwarded as a one-element batch.
		if (member == null)
			return;
		checkMember(new DynamicObject[]{member});
	}

	/**
	 * 成员变更 <br/>
	 * 同模型、同维度且处于同事务中的，可批量调用该方法
	 *
	 * @param members
	 */
	public void checkMember(DynamicObject[] members) {
		// Model and dimension come from members[0]. Ids are taken from every entry, so callers
		// must batch only members of one model and one dimension.
		if (members == null || members.length == 0)
			return;

		// 检查成员
		DynamicObject member = members[0];
		// The first member must have its model and dimension references loaded, since their ids
		// and the dimension number are read from it directly.
		DynamicObject model = member.getDynamicObject("model");
		DynamicObject dimension = member.getDynamicObject("dimension");
		Long modelId = (Long) model.getLong("id");
		Long dimensionId = (Long) dimension.getLong("id");
		String dimensionNumber = dimension.getString("number");
		// memberIds[i] is the id of members[i]; duplicates are passed on as given.
		Long[] memberIds = new Long[members.length];
		for (int i = 0; i < members.length; i++) {
			memberIds[i] = members[i].getLong("id");
		}
		// viewId is null here, so no filter-view version is written; only the dimension and model
		// rows get the new version id.
		new Member().check(modelId, dimensionId, dimensionNumber, null, memberIds);

		// 版本维度特殊需要更新Cube
		if (SysDimensionEnum.Version.getNumber().equals(dimension.getString("number"))) {
			// For the version dimension the member ids are also treated as version ids: they reach
			// Cube.check(Long, Long[]), which sends checkCube with a null dataset and this id
			// array.
			new Cube().check(modelId, memberIds);
		}
	}

	/**
	 * 检查过滤视图成员
	 *
	 * @param modelId
	 * @param dimensionId
	 * @param viewId
	 * @param memberIds
	 */
	public void checkMember(Long modelId, Long dimensionId, Long viewId, Long[] memberIds) {
		// Runs the same member pipeline scoped to a filter view: a non-zero viewId makes
		// updateDimensionVersion also write the view's version row.
		new Member().check(modelId, dimensionId, null, viewId, memberIds);
	}

	/**
	 * 成员批量删除后更新OLAP <br/>
	 *
	 * @param modelId
	 * @param dimensionId
	 * @param viewId
	 * @param memberIds
	 */
	public void deleteMember(Long modelId, Long dimensionId, Long viewId, Long[] memberIds) {
		// Bumps versions and clears caches like checkMember, but hands deleteMember rather than
		// checkMember to the member service.
		new Member().delete(modelId, dimensionId, viewId, memberIds);
	}
	

	/**
	 * 校验成员是否可以删除 <br/>
	 *
	 * @param modelId
	 * @param dimensionId
	 * @param viewId
	 * @param memberIds
	 */
	public void checkDeleteMember(Long modelId, Long dimensionId, Long viewId, Long[] memberIds) {
		// Unlike the change paths, the delete check calls the remote service on the caller's
		// thread, not through EBThreadPoolExecutor.
		new Member().checkDelete(modelId, dimensionId, viewId, memberIds);
	}

	/**
	 * 变更维度后更新Cube <br/>
	 * 所有和维度字段相关的如名称变更等都需要更新
	 *
	 * @param dimension
	 * @param viewId
	 */
	public void checkDimension(DynamicObject dimension, Long viewId) {
		if (dimension == null)
			return;
		// The model id comes from the dimension's own model reference, which must be loaded.
		Long modelId = dimension.getDynamicObject("model").getLong("id");
		Long dimensionId = (Long) dimension.getLong("id");
		checkDimension(modelId, dimensionId, viewId);

	}

	/**
	 * 新增维度时更新Cube <br/>
	 */
	public void checkDimension(Long modelId, Long dimensionId) {
		// With no view, Dimension.check updates only the dimension and model versions.
		checkDimension(modelId, dimensionId, null);
	}

	/**
	 * 新增维度时更新Cube <br/>
	 */
	public void checkDimension(Long modelId, Long dimensionId, Long viewId) {
		// Null and zero both mean no id; Dimension.check repeats the guard, so callers that reach
		// it directly are also covered.
		if (modelId == null || modelId == 0L || dimensionId == null || dimensionId == 0L) {
			return;
		}
		new Dimension().check(modelId, dimensionId, viewId);
	}

	/**
	 * 新增维度时更新Cube <br/>
	 */
	public void checkDimension(Long modelId, Long[] dimensionIds) {
		if (modelId == null || modelId == 0L || dimensionIds == null || dimensionIds.length == 0) {
			return;
		}
		// The batch path bumps every listed dimension to one shared version id but skips the
		// centralized, permission and lock-cache refreshes done by the single-dimension path.
		new Dimension().check(modelId, dimensionIds);
	}

	/**
	 * 删除维度时更新Cube <br/>
	 *
	 * @param modelId
	 * @param dimensionId
	 */
	public void deleteDimension(Long modelId, Long dimensionId) {
		if (modelId == null || modelId == 0L || dimensionId == null || dimensionId == 0L) {
			return;
		}
		// Dimension.delete writes only the model version and posts a MemberChangeEvent with a null
		// dimension id.
		new Dimension().delete(modelId, dimensionId);
	}

	/**
	 * 校验维度是否可以删除
	 *
	 * @param modelId
	 * @param datasetId
	 * @param dimensionId
	 */
	public void checkDeleteDimension(Long modelId, Long datasetId, Long dimensionId) {
		// datasetId is not part of the guard; it may be null and is passed on to the remote check
		// as is.
		if (modelId == null || modelId == 0L || dimensionId == null || dimensionId == 0L) {
			return;
		}
		new kd.epm.eb.common.utils.CubeUtils.Dimension().checkDelete(modelId, datasetId, dimensionId);
	}

	/**
	 * 校验业务模型分配信息
	 *
	 * @param cubeId     - OLAP Cube ID
	 * @param busModelId - 业务模型ID
	 */
	public void checkBusModel(Long cubeId, Long busModelId) {
		if (cubeId == null || cubeId == 0L || busModelId == null || busModelId == 0L) {
			return;
		}
		// Both ids must be set; the assignment check is then handed to EBThreadPoolExecutor.
		new kd.epm.eb.common.utils.CubeUtils.BusModel().check(cubeId, busModelId);
	}

	/**
	 * 新增过滤视图后更新cube
	 *
	 * @param cubeId
	 * @param dimensionId
	 * @param viewId
	 */
	public void checkView(Long cubeId, Long dimensionId, Long viewId) {
		// viewId is not required: without one, only the dimension and model versions change, and
		// the later calls still receive it as given.
		if (IDUtils.isNull(cubeId) || IDUtils.isNull(dimensionId))
			return;

		// 新增过滤视图版本号和维度版本号同时更新
		updateDimensionVersion(cubeId, dimensionId, viewId);

		// The permission version update runs after the version write and before the remote
		// checkView is handed off.
		DimMembPermVerHelper.updateVer4MembChanged(viewId, cubeId, dimensionId, "afterBatViewMembChanged");

		new View().check(cubeId, dimensionId, viewId);
	}

	/**
	 * 校验过滤视图是否可以删除
	 *
	 * @param cubeId
	 * @param dimensionId
	 * @param viewId
	 */
	public void checkDeleteView(Long cubeId, Long dimensionId, Long viewId) {
		// All three ids are required here, unlike checkView, where the view id may be absent.
		if (cubeId == null || cubeId == 0L || dimensionId == null || dimensionId == 0L || viewId == null
				|| viewId == 0L) {
			return;
		}

		new View().checkDelete(cubeId, dimensionId, viewId);
	}

	/**
	 * 删除过滤视图后更新cube
	 *
	 * @param cubeId
	 * @param dimensionId
	 * @param viewId
	 */
	public void deleteView(Long cubeId, Long dimensionId, Long viewId) {
		if (cubeId == null || cubeId == 0L || dimensionId == null || dimensionId == 0L || viewId == null
				|| viewId == 0L) {
			return;
		}

		// Only the dimension and model versions are bumped; the deleted view's own version row is
		// not written.
		updateDimensionVersion(cubeId, dimensionId);
		new View().delete(cubeId, dimensionId, viewId);
	}

	/**
	 * dataset保存时更新cube <br/>
	 *
	 * @param modelId
	 * @param datasetId
	 */
	public void checkDataset(Long modelId, Long datasetId) {
		// Dataset.check itself has no guard, so this is the only id check on the save path.
		if (modelId == null || modelId == 0L || datasetId == null || datasetId == 0L)
			return;
		new Dataset().check(modelId, datasetId);
	}

	/**
	 * dataset 删除更新cube <br/>
	 *
	 * @param modelId
	 * @param datasetId
	 */
	public void deleteDataSet(Long modelId, Long datasetId) {
		if (modelId == null || modelId == 0L || datasetId == null || datasetId == 0L)
			return;
		// Dataset.delete forwards to syncDelete, which repeats this guard before handing off
		// deleteDataset.
		new Dataset().delete(modelId, datasetId);
	}

	/**
	 * 校验dataset 是否可以删除
	 *
	 * @param modelId
	 * @param datasetId
	 */
	public boolean checkDeleteDataSet(Long modelId, Long datasetId) {
		// Returns false only when an id is missing; otherwise returns true once the remote
		// checkDeleteDataset call returns, whatever that call reports.
		if (modelId == null || modelId == 0L || datasetId == null || datasetId == 0L)
			return false;
		new kd.epm.eb.common.utils.CubeUtils.Dataset().checkDelete(modelId, datasetId);
		return true;
	}

	/**
	 * modelConfig 保存/模型生成/模型修复后更新cube <br/>
	 *
	 * @param modelId
	 */
	public void checkCube(Long modelId) {
		// No guard here: Cube.syncCheck drops a null or zero id, and the cube check then runs with
		// a null dataset.
		new Cube().check(modelId);
	}

	/**
	 * Cube 删除时更新   <br/>
	 *
	 * @param modelId
	 */
	public void deleteCube(Long modelId) {
		if (modelId == null || modelId == 0L)
			return;
		// Hands deleteCube off to EBThreadPoolExecutor; no version number is written on this path.
		new Cube().delete(modelId);
	}

	/**
	 * Model 删除时检查 <br/>
	 *
	 * @param model
	 */
	public void checkDeleteModel(DynamicObject model) {
		if (model == null)
			return;
		Long modelId = model.getLong("id");
		// Cube.checkDelete drops a null or zero id before calling the remote checkDeleteCube.
		new Cube().checkDelete(modelId);
	}

	/**
	 * 直接更新模型版本号
	 *
	 * @param cubeId
	 */
	public static void updateCubeVersion(@NotNull Long cubeId) {
		// Bumps only the model version: with dimension and view null, no dimension or view row is
		// written, and the MemberChangeEvent carries null for both.
		updateDimensionVersion(cubeId, null, null);
	}

	/**
	 * 更新维度版本号
	 *
	 * @param cubeId
	 * @param dimensionId
	 */
	public static void updateDimensionVersion(@NotNull Long cubeId, @NotNull Long dimensionId) {
		// The dimension and the model get the same new version id; no view row is touched.
		updateDimensionVersion(cubeId, dimensionId, null);
	}

	/**
	 * 更新过滤视图、维度及模型版本号，过滤视图ID为空时只更新维度和模型版本号
	 *
	 * @param cubeId
	 * @param dimensionId
	 * @param viewId
	 */
	private static void updateDimensionVersion(Long cubeId, Long dimensionId, Long viewId) {
		// Without a cube id nothing is written, not even a given dimension or view version.
		if (cubeId == null || cubeId == 0L) {
			return;
		}
		// One new global id serves as the version for every row touched in this call: the view
		// row, the dimension row and t_eb_model all receive the same value.
		Long versionId = DBServiceHelper.genGlobalLongId();
		if (viewId != null && viewId != 0L) {
			// 更新过滤视图版本号
			updateViewVersionNo(viewId, versionId);
		}
		if (dimensionId != null && dimensionId != 0L) {
			// 更新维度版本号
			updateDimensionVersionNo(dimensionId, versionId);
		}

		// 更新私有缓存
		BcmCacheUpdateHelper.publishClearAllCacheByType(cubeId);

		// 更新模型版本号
		updateModelVersionNo(cubeId, versionId);

		// The change event is posted last, after every version write and cache clear, and carries
		// the ids as given, nulls included.
		EventBusUtil.asyncPost(new MemberChangeEvent(cubeId, dimensionId, viewId));

	}

	/**
	 * 批量更新维度版本号及模型版本号
	 *
	 * @param cubeId
	 * @param dimensionIds
	 */
	private static void updateDimensionVersion(Long cubeId, Long[] dimensionIds) {
		// Unlike the single-dimension variant, this batch path posts no MemberChangeEvent and
		// writes no view version.
		if (cubeId == null || cubeId == 0L || dimensionIds == null || dimensionIds.length == 0) {
			return;
		}

		Long versionId = DBServiceHelper.genGlobalLongId();
		// 更新维度版本号
		for (Long dimensionId : dimensionIds) {
			// Null or zero entries are skipped; duplicates rewrite the same row with the same id.
			if (dimensionId != null && dimensionId != 0L) {
				updateDimensionVersionNo(dimensionId, versionId);
			}
		}

		// 更新私有缓存
		BcmCacheUpdateHelper.publishClearAllCacheByType(cubeId);

		// 更新模型版本号
		updateModelVersionNo(cubeId, versionId);
	}

	/**
	 * 更新模型版本号
	 *
	 * @param cubeId
	 * @param versionId
	 */
	private static void updateModelVersionNo(@NotNull Long cubeId, @NotNull Long versionId) {
		// 清除模型版本号缓存
		ModelCacheContext.getCurrent().remove();
		// The ModelCacheContext entry is removed before the model row is updated, and the
		// distributed key is set only after the update statement runs.
		log.info("updateVersion:updateModelVersionNo" + cubeId + versionId);

		DB.execute(BgBaseConstant.epm, "update t_eb_model set fversion = ? where fid = ?",
				new Object[]{versionId, cubeId});

		// 激活分布式缓存
		Cache.get().set(CACHE_MODEL_ID + cubeId, versionId.toString(), 1, TimeUnit.HOURS);
	}

	/**
	 * 更新维度版本号
	 *
	 * @param dimensionId
	 * @param versionId
	 */
	private static void updateDimensionVersionNo(Long dimensionId, Long versionId) {
		log.info("updateVersion:updateDimensionVersionNo" + dimensionId + versionId);
		// Writes only the version column of the dimension row; no cache is touched here, since
		// callers clear caches afterwards.
		DB.execute(BgBaseConstant.epm, "update t_eb_dimension set fversion = ? where fid = ?",
				new Object[]{versionId, dimensionId});
	}

	/**
	 * 更新过滤视图版本号
	 *
	 * @param viewId
	 * @param versionId
	 */
	private static void updateViewVersionNo(Long viewId, Long versionId) {
		log.info("updateVersion:updateViewVersionNo" + viewId + versionId);
		// Writes the version of one filter view row in t_eb_dimensionview.
		DB.execute(BgBaseConstant.epm, "update t_eb_dimensionview set fversion = ? where fid = ?",
				new Object[]{versionId, viewId});
	}

	/**
	 * 调整维度成员中实体还需要清集中和合并范围预缓存 <br/>
	 *
	 * @param modelId
	 * @param dimensionId
	 */
	public static void clearCentralizedCache(Long modelId, Long dimensionId) {
		// Both ids are required; nothing is cleared otherwise.
		if (IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId))
			return;

		/*
		 *  如果是实体维度，清集中范围和合并范围预缓存 <br/>
		 *  如果是其他维度，检查该维度是否被集中设置引用，有则清除集中设置缓存，并清除该维度关联的合并范围预缓存
		 */
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("id", "=", dimensionId));
		builder.add(new QFilter("number", "=", SysDimensionEnum.Entity.getNumber()));
		// Matching both the id and the entity number means the changed dimension is the entity
		// dimension; then the entity range numbers of all the model's centralized entries, and the
		// range numbers of entries with fdimension 0, are reset to a single space.
		if (QueryServiceHelper.exists("epm_dimension", builder.toArrays())) {
			// 清集中范围预缓存
			DB.execute(BgBaseConstant.epm,
					"update t_eb_centralized_range set fentityrangenumbers = ' ' where fid in (select fid from t_eb_centralized_entity where fmodel = ?)",
					new Object[]{modelId});
			// 清合并范围预缓存
			DB.execute(BgBaseConstant.epm,
					"update t_eb_centralized_range set frangenumbers = ' ' where fid in (select fid from t_eb_centralized_entity where fmodel = ? and fdimension = 0)",
					new Object[]{modelId});
			//清除集中设置缓存
			BgControlCache.clearCentralized(modelId);
		} else {
			//检测维度对集中范围是否有影响
			if (checkRefDimensionByCentralized(modelId, dimensionId)) {
				// For other dimensions the centralized settings cache is cleared only when some
				// centralized entry of the model references this dimension; the range numbers of
				// entries tied to this dimension are reset below in either case.
				BgControlCache.clearCentralized(modelId);
			}
		}
		//清除集中和合并范围预缓存
		DB.execute(BgBaseConstant.epm,
				"update t_eb_centralized_range set frangenumbers = ' ' where fid in (select fid from t_eb_centralized_entity where fmodel = ? and fdimension = ?)",
				new Object[]{modelId, dimensionId});
		//清货币转换缓存
		CurrencyConvertCache.getInstance().clearSchemeCacheForModelId(modelId);
	}

	/**
	 * 判断相关维度是否有被使用在集中合并中
	 *
	 * @param modelId
	 * @param dimensionId
	 * @return 被使用时返回true
	 */
	private static boolean checkRefDimensionByCentralized(Long modelId, Long dimensionId) {
		if (IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId))
			return false;
		boolean re = false;
		// Returns true when at least one centralized entry of the model names this dimension; top
		// 1 limits the query to a single row, and try-with-resources closes the DataSet.
		try (DataSet ds = DB.queryDataSet("queryCentralized", BgBaseConstant.epm,
				"select top 1 fid from t_eb_centralized_entity where fmodel = ? and fdimension = ?",
				new Object[]{modelId, dimensionId});) {
			if (ds != null && ds.hasNext()) {
				re = true;
			}
		}
		return re;
	}

	/**
	 * 成员变更
	 */
	static class Member {

		/**
		 * The steps run in a fixed order: version bump, remote checkMember hand-off, centralized
		 * cache reset, permission version, then lock cache reload by view.
		 */
		public void check(Long modelId, Long dimensionId, String dimensionNumber, Long viewId, Long[] memberIds) {
			if (modelId == null || modelId == 0L || dimensionId == null || dimensionId == 0L || memberIds == null
					|| memberIds.length == 0)
				return;
			updateDimensionVersion(modelId, dimensionId, viewId);
			sync(modelId, dimensionId, viewId, memberIds);
			clearCentralizedCache(modelId, dimensionId);
			//更新相应页面的权限版本号
			DimMembPermVerHelper.updateVer4MembChanged(viewId, modelId, dimensionId, "afterBatViewMembChanged");
			//根据过滤视图更新缓存
			BgLockCacheServiceHelper.reloadCacheByView(modelId, dimensionId, viewId);
		}

		/**
		 * Mirrors check, but the remote call is deleteMember.
		 */
		public void delete(Long modelId, Long dimensionId, Long viewId, Long[] memberIds) {
			if (modelId == null || modelId == 0L || dimensionId == null || dimensionId == 0L || memberIds == null
					|| memberIds.length == 0)
				return;
			updateDimensionVersion(modelId, dimensionId, viewId);
			syncDelete(modelId, dimensionId, viewId, memberIds);
			clearCentralizedCache(modelId, dimensionId);
			//更新相应页面的权限版本号
			DimMembPermVerHelper.updateVer4MembChanged(viewId, modelId, dimensionId, "afterBatViewMembChanged");
			//根据过滤视图更新缓存
			BgLockCacheServiceHelper.reloadCacheByView(modelId, dimensionId, viewId);
		}

		public void checkDelete(Long modelId, Long dimensionId, Long viewId, Long[] memberIds) {
			if (modelId == null || modelId == 0L || dimensionId == null || dimensionId == 0L || memberIds == null
					|| memberIds.length == 0)
				return;
			// Runs synchronously on the caller's thread; the service's return value is ignored.
			DispatchServiceHelper.invokeBizService("epm", "eb", "OlapMemberService", "checkDeleteMember", new Object[]{modelId, dimensionId, viewId, memberIds});
		}

		/**
		 * 同步成员变更
		 *
		 * @param modelId
		 * @param dimensionId
		 * @param viewId
		 * @param memberIds
		 */
		private void sync(final Long modelId, final Long dimensionId, final Long viewId, final Long[] memberIds) {
			if (modelId == null || modelId == 0L || dimensionId == null || dimensionId == 0L || memberIds == null
					|| memberIds.length == 0) {
				return;
			}
			// The remote checkMember call is handed to EBThreadPoolExecutor under the task name
			// checkMember; the final ids are captured by the lambda.
			EBThreadPoolExecutor.executeOnce(() -> {
				// The start time is taken with nanoTime and the log line is written in finally, so
				// it appears whether the remote call returns or throws.
				long begin = System.nanoTime();
				try {
					DispatchServiceHelper.invokeBizService("epm", "eb", "OlapMemberService", "checkMember",
							new Object[]{modelId, dimensionId, viewId, memberIds});
				} finally {
					log.info("budget-olap-log : end checkDimension. use = " + LogUtils.use(begin));
				}
			}, "checkMember");

		}

		/**
		 * 同步成员删除
		 *
		 * @param modelId
		 * @param dimensionId
		 * @param viewId
		 * @param memberIds
		 */
		private void syncDelete(final Long modelId, final Long dimensionId, final Long viewId, final Long[] memberIds) {
			if (modelId == null || modelId == 0L || dimensionId == null || dimensionId == 0L || memberIds == null
					|| memberIds.length == 0) {
				return;
			}
			// Same pattern as sync, with the deleteMember service method and task name.
			EBThreadPoolExecutor.executeOnce(() -> {
				long begin = System.nanoTime();
				try {
					DispatchServiceHelper.invokeBizService("epm", "eb", "OlapMemberService", "deleteMember",
							new Object[]{modelId, dimensionId, viewId, memberIds});
				} finally {
					log.info("budget-olap-log : end deleteMember. use = " + LogUtils.use(begin));
				}
			}, "deleteMember");
		}


	}


	/**
	 * 维度
	 */
	static class Dimension {

		/**
		 * 新增维度后同步更新Cube <br/>
		 *
		 * @param modelId
		 * @param dimensionId
		 * @param viewId
		 */
		public void check(Long modelId, Long dimensionId, Long viewId) {
			// Unlike Member.check, the permission version is updated before the remote
			// checkDimension hand-off.
			if (modelId == null || modelId == 0L || dimensionId == null || dimensionId == 0L)
				return;
			updateDimensionVersion(modelId, dimensionId, viewId);
			DimMembPermVerHelper.updateVer4MembChanged(viewId, modelId, dimensionId, "afterBatViewMembChanged");
			sync(modelId, dimensionId, viewId);
			clearCentralizedCache(modelId, dimensionId);
			//根据过滤视图更新缓存
			BgLockCacheServiceHelper.reloadCacheByView(modelId, dimensionId, viewId);
		}

		/**
		 * 新增维度后同步更新Cube <br/>
		 *
		 * @param modelId
		 * @param dimensionIds
		 */
		public void check(Long modelId, Long[] dimensionIds) {
			if (modelId == null || modelId == 0L || dimensionIds == null || dimensionIds.length == 0)
				return;

			// All dimensions share one version id; the remote call gets the whole id array in one
			// request.
			updateDimensionVersion(modelId, dimensionIds);
			sync(modelId, dimensionIds);

		}

		/**
		 * 删除维度后更新cube <br/>
		 *
		 * @param modelId
		 * @param dimensionId
		 */
		public void delete(Long modelId, Long dimensionId) {
			if (modelId == null || modelId == 0L || dimensionId == null || dimensionId == 0L)
				return;
			// Only the model row is versioned; the deleted dimension's row is not written.
			updateDimensionVersion(modelId, null, null);
			syncDelete(modelId, dimensionId);
		}

		/**
		 * 校验维度是否可以删除 <br/>
		 *
		 * @param modelId
		 * @param datasetId
		 * @param dimensionId
		 */
		public void checkDelete(Long modelId, Long datasetId, Long dimensionId) {
			if (modelId == null || modelId == 0L || dimensionId == null || dimensionId == 0L)
				return;
			// Synchronous remote check; datasetId may be null here.
			DispatchServiceHelper.invokeBizService("epm", "eb", "OlapCheckService", "checkDeleteDimension", new Object[]{modelId, datasetId, dimensionId});

		}

		/**
		 * 同步新增维度
		 *
		 * @param modelId
		 * @param dimensionId
		 * @param viewId
		 */
		private void sync(Long modelId, Long dimensionId, Long viewId) {
			if (modelId == null || modelId == 0L || dimensionId == null || dimensionId == 0L) {
				return;
			}
			// Hands the single-dimension checkDimension call, with the view id, to
			// EBThreadPoolExecutor.
			EBThreadPoolExecutor.executeOnce(() -> {
				DispatchServiceHelper.invokeBizService("epm", "eb", "OlapCheckService", "checkDimension", new Object[]{modelId, dimensionId, viewId});
			}, "checkDimension");
		}

		/**
		 * 同步新增维度
		 *
		 * @param modelId
		 * @param dimensionIds
		 */
		private void sync(Long modelId, Long[] dimensionIds) {
			if (modelId == null || modelId == 0L || dimensionIds == null || dimensionIds.length == 0) {
				return;
			}
			EBThreadPoolExecutor.executeOnce(() -> {
				// Uses the same service method and task name as the single variant, but the
				// arguments are the model id and the dimension id array, with no view.
				DispatchServiceHelper.invokeBizService("epm", "eb", "OlapCheckService", "checkDimension", new Object[]{modelId, dimensionIds});
			}, "checkDimension");
		}

		/**
		 * 删除维度后的同步处理，目前不做任何处理
		 *
		 * @param modelId
		 * @param dimensionId
		 */
		private void syncDelete(final Long modelId, final Long dimensionId) {
			if (modelId == null || modelId == 0L || dimensionId == null || dimensionId == 0L) {
				return;
			}
		}
	}

	/**
	 * DataSet 校验
	 */
	static class Dataset {

		/**
		 * 保存时同步 <br/>
		 *
		 * @param cubeId
		 * @param datasetId
		 */
		public void check(Long cubeId, Long datasetId) {
			// No id guard here; CubeUtils.checkDataset filters null and zero ids before calling.
			EBThreadPoolExecutor.executeOnce(() -> {
				DispatchServiceHelper.invokeBizService("epm", "eb", "OlapCheckService", "checkDataset", new Object[]{cubeId, datasetId});
			}, "checkDataset");
		}

		/**
		 * 删除数据集后异步删除数据 <br/>
		 *
		 * @param cubeId
		 * @param datasetId
		 */
		public void delete(Long cubeId, Long datasetId) {
			syncDelete(cubeId, datasetId);
		}

		/**
		 * 校验 是否可以删除数据集<br/>
		 *
		 * @param cubeId
		 * @param datasetId
		 */
		public void checkDelete(Long cubeId, Long datasetId) {
			if (cubeId == null || cubeId == 0L || datasetId == null || datasetId == 0L)
				return;
			// Called on the caller's thread, not handed to the executor.
			DispatchServiceHelper.invokeBizService("epm", "eb", "OlapCheckService", "checkDeleteDataset", new Object[]{cubeId, datasetId});

		}

		/**
		 * 同步删除Dataset
		 *
		 * @param cubeId
		 * @param datasetId
		 */
		public void syncDelete(Long cubeId, Long datasetId) {
			if (cubeId == null || cubeId == 0L || datasetId == null || datasetId == 0L) {
				return;
			}
			EBThreadPoolExecutor.executeOnce(() -> {
				DispatchServiceHelper.invokeBizService("epm", "eb", "OlapCheckService", "deleteDataset", new Object[]{cubeId, datasetId});
			}, "deleteDataset");
		}
	}

	/**
	 * Cube 校验
	 */
	static class Cube {
		/**
		 * 保存同步 <br/>
		 *
		 * @param modelId
		 */
		public void check(Long modelId) {
			// The (Long) cast picks the Long overload of syncCheck over the Long[] one, since a
			// bare null would be ambiguous between them.
			syncCheck(modelId, (Long) null);
		}

		/**
		 * 保存同步 <br/>
		 *
		 * @param modelId
		 * @param datasetId
		 */
		public void check(Long modelId, Long datasetId) {
			syncCheck(modelId, datasetId);
		}

		/**
		 * 保存同步 <br/>
		 *
		 * @param modelId
		 * @param versionIds
		 */
		public void check(Long modelId, Long[] versionIds) {
			// Reached from checkMember for version-dimension members, which passes their ids as
			// version ids.
			syncCheck(modelId, versionIds);
		}

		/**
		 * 删除异步更新 <br/>
		 *
		 * @param modelId
		 */
		public void delete(Long modelId) {
			syncDelete(modelId);
		}

		public void checkDelete(Long modelId) {
			if (modelId == null || modelId == 0L)
				return;
			// Synchronous remote check of whether the cube may be deleted.
			DispatchServiceHelper.invokeBizService("epm", "eb", "OlapCheckService", "checkDeleteCube", new Object[]{modelId});
		}

		/**
		 * 检查Cube，不传版本
		 *
		 * @param cubeId
		 * @param datasetId
		 */
		private void syncCheck(Long cubeId, Long datasetId) {
			if (cubeId == null || cubeId == 0L)
				return;
			EBThreadPoolExecutor.executeOnce(
					() -> {
						// Sends two arguments: the cube id and a possibly null dataset id.
						DispatchServiceHelper.invokeBizService("epm", "eb", "OlapCheckService", "checkCube", new Object[]{cubeId, datasetId});
					}, "checkCube");
		}

		private void syncCheck(Long cubeId, Long[] versionIds) {
			if (cubeId == null || cubeId == 0L || versionIds == null || versionIds.length == 0)
				return;
			EBThreadPoolExecutor.executeOnce(
					() -> {
						// Sends three arguments to the same checkCube method: the cube id, a null
						// dataset id and the version id array.
						DispatchServiceHelper.invokeBizService("epm", "eb", "OlapCheckService", "checkCube", new Object[]{cubeId, null, versionIds});
					}, "checkCube");
		}

		/**
		 * 同步删除Cube
		 *
		 * @param cubeId
		 */
		private void syncDelete(Long cubeId) {
			if (cubeId == null || cubeId == 0L)
				return;
			EBThreadPoolExecutor.executeOnce(
					() -> {
						// The remote deleteCube runs through the executor under the task name
						// deleteCube.
						DispatchServiceHelper.invokeBizService("epm", "eb", "OlapCheckService", "deleteCube", new Object[]{cubeId});
					}, "deleteCube");
		}
	}


	/**
	 * View
	 */
	static class View {

		/**
		 * 过滤视图保存时同步<br/>
		 *
		 * @param cubeId
		 * @param dimensionId
		 * @param viewId
		 */
		public void check(Long cubeId, Long dimensionId, Long viewId) {
			// No id guard here; CubeUtils.checkView checks the cube and dimension ids first.
			EBThreadPoolExecutor.executeOnce(() -> {
				DispatchServiceHelper.invokeBizService("epm", "eb", "OlapCheckService", "checkView", new Object[]{cubeId, dimensionId, viewId});
			}, "checkView");
		}

		/**
		 * 删除过滤视图前校验 <br/>
		 *
		 * @param cubeId
		 * @param dimensionId
		 * @param viewId
		 */
		public void checkDelete(Long cubeId, Long dimensionId, Long viewId) {
			// Synchronous remote check, guarded by CubeUtils.checkDeleteView.
			DispatchServiceHelper.invokeBizService("epm", "eb", "OlapCheckService", "checkDeleteView", new Object[]{cubeId, dimensionId, viewId});
		}

		/**
		 * 删除过滤视图后更新cube <br/>
		 *
		 * @param cubeId
		 * @param dimensionId
		 * @param viewId
		 */
		public void delete(Long cubeId, Long dimensionId, Long viewId) {
			// The remote deleteView runs through EBThreadPoolExecutor.
			EBThreadPoolExecutor.executeOnce(() -> {
				DispatchServiceHelper.invokeBizService("epm", "eb", "OlapCheckService", "deleteView", new Object[]{cubeId, dimensionId, viewId});
			}, "checkView");
		}
	}

	/**
	 * 业务模型
	 */
	static class BusModel {

		/**
		 * 业务模型数据集分配,修改保存时检查 异步执行 <br>
		 *
		 * @param cubeId     OLAP Cube
		 * @param busModelId 业务模型
		 */
		public void check(Long cubeId, Long busModelId) {
			// Both ids are checked by CubeUtils.checkBusModel; the remote checkBusModel call goes
			// through the executor.
			EBThreadPoolExecutor.executeOnce(() -> {
				DispatchServiceHelper.invokeBizService("epm", "eb", "OlapCheckService", "checkBusModel", new Object[]{cubeId, busModelId});
			}, "checkBusModel");
		}
	}

}
