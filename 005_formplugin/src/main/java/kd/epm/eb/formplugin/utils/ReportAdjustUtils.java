/*
 * Manages adjustment locks on report dimension combinations and prepares data for the adjustment
 * form. Locks live in the distributed lock store, keyed by the value that
 * AdjustServiceHelper.loadUpperDimenMd5LockKey derives from the model id and a member combination,
 * and each lock's description holds the holder's user id as text. Callers take locks through
 * trylocks or trylock, collecting each acquired key through a consumer, and later confirm
 * ownership with checkLock. They release locks with unlock, either from the collected keys or by
 * deriving the keys again from the same selections. The remaining methods validate combinations,
 * fill FormShowParameter custom params and pick a dimension view per dimension.
 */
package kd.epm.eb.formplugin.utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.BasedataEnum;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.dimension.dimensionrelation.RelationMember;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.UserServiceHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections.CollectionUtils;

public class ReportAdjustUtils {


	private static final Log LOGGER = LogFactory.getLog(ReportAdjustUtils.class);

	public static final String MODEL_COLLECTION_KEY = "modelCollection";
	public static final String SELECTED_DIMENSIONS_KEY = "selectedDimensions";
	private static final String ID = "id";

	public static boolean trylock(Long modelId, String lockKey, Consumer<String> addLockKey) {

		String msg = ResManager.loadKDString("当前维度组合或其相对应的上级/下级维度组合正在被其他用户调整",
				"Fn_17", "epm-eb-formplugin");
		DLockInfo lockInfo = DLock.getLockInfo(lockKey);
		Long operator = UserUtils.getUserId();
		if (lockInfo != null && lockInfo.getDesc() != null) {
			String desc = lockInfo.getDesc();
			Long userId = Long.parseLong(desc);
			long createTime = lockInfo.getCreateTime().getTime();
			long nowTime = System.currentTimeMillis();
			long diff = nowTime - createTime;
			// 他人持有且未超过30分钟则提示占用，否则清除旧锁
			if (diff < 30 * 60 * 1000 && !operator.equals(userId)) {
				if (IDUtils.isNotNull(userId)) {
					String username = UserServiceHelper.getUsernameByUserid(userId);//锁定人帐号
					msg = ResManager.loadResFormat(
							"当前维度组合或其相对应的上级/下级维度组合正在被用户【%s】调整",
							"Fn_18", "epm-eb-formplugin", username);
					throw new KDBizException(msg);
				}
			} else {
				DLock.forceClear(lockKey);
			}
		}
		DLock dLock = DLock.createReentrant(lockKey, operator.toString()).fastMode();
		long lockTime = 3000L; // 3S
		boolean lock = dLock.tryLock(lockTime);
		// A failed tryLock reads the lock again, because the holder may have changed since the
		// first check. The acquired key is handed to addLockKey only on success, so the caller's
		// list holds only keys it actually owns.
		if (!lock) {
			lockInfo = DLock.getLockInfo(lockKey);
			if (lockInfo != null && lockInfo.getDesc() != null) {
				String desc = lockInfo.getDesc();
				Long userId = Long.parseLong(desc); 
				if (operator.equals(userId)) {//本人进入，不算做占用
					return false;
				}
				String username = UserServiceHelper.getUsernameByUserid(userId);
				msg = ResManager.loadResFormat(
						"当前维度组合或其相对应的上级/下级维度组合正在被用户【%s】调整",
						"Fn_18", "epm-eb-formplugin", username);
			}
			throw new KDBizException(msg);
		} else {
			addLockKey.accept(lockKey);
			return false;
		}
	}

	/**
	 * A null or empty list does nothing. Any exception from force-unlocking is logged and
	 * swallowed, so releasing never fails the caller's flow.
	 */
	public static void unlock(List<String> dLockList) {
		try {
			if (CollectionUtils.isEmpty(dLockList)) {
				return;
			}
			DLock.forceUnlock(dLockList.toArray(new String[dLockList.size()]));
		} catch (Exception e) {
			LOGGER.error("reportview.CommonUtils.unlock error:", e);
		}
	}

	public static void unlock(Long modelId,List<Map<String,String>> selectedDimensions){
		if(selectedDimensions!=null && selectedDimensions.size()!=0){
			// Derives the keys with the same helper that trylocks uses, so passing the same
			// selections releases the locks taken for them.
			List<String> collect = selectedDimensions.stream().map(dimension -> AdjustServiceHelper.loadUpperDimenMd5LockKey(modelId, dimension)).collect(Collectors.toList());
			unlock(collect);
		}
	}

	/**
	 * 检查锁
	 */
	public static boolean checkLock(Long modelId, Map<String, String> dimenData, Consumer<String> tip) {
		// Returns true only when a lock exists and its description equals the current user id. A
		// missing lock or description is treated as never locked or timed out. In both failing
		// cases the message goes to tip and the method returns false.
		String lockKey = AdjustServiceHelper.loadUpperDimenMd5LockKey(modelId, dimenData);
		DLockInfo lockInfo = DLock.getLockInfo(lockKey);
		if (lockInfo != null && lockInfo.getDesc() != null) {
			String desc = lockInfo.getDesc();
			Long userId = Long.parseLong(desc);
			Long operator = UserUtils.getUserId();
			if (operator.equals(userId)) {
				return true;
			} else {
				String username = UserServiceHelper.getUsernameByUserid(userId);
				tip.accept(ResManager.loadResFormat("操作中止，当前调整界面被用户%1占用，请在该用户操作完成后重新进入调整界面", "CommonUtils_0", "epm-eb-formplugin", username));
				return false;
			}
		} else {
			tip.accept(ResManager.loadKDString("操作中止，当前调整操作未锁定维度或维度锁已超时，请重新进入调整界面", "CommonUtils_1", "epm-eb-formplugin"));
			return false;
		}
	}

	public static void checkDimsRelation(IFormView view, IModelCacheHelper modelCache, Map<String, String> dimMemberMap,
										 IEbSpreadManager ebSpreadManager) {
		Long reportProcessId = ebSpreadManager.getReportProcessId();
		// 获取有效的规则
		Map<String, Map<RelationMember, Set<RelationMember>>> dimMemRelationMap = ReportHelper.getDimMemRelationMap(view, reportProcessId);
		Map<String, List<String>> dimRelationMap = ReportHelper.getDimRelationMap(view, reportProcessId);
        Map<String, Long> dimensionViews = ebSpreadManager.getDimemsionViews();

		// The check passes only when DimensionRelationUtils.isInvalidMemberMap returns true. A
		// false result makes isInvalid true and throws. The rules are loaded for the spread
		// manager's report process id.
		boolean isInvalid = !DimensionRelationUtils.isInvalidMemberMap(modelCache, dimMemberMap, dimRelationMap, dimMemRelationMap, dimensionViews);
		if (isInvalid) {
			throw new KDBizException(ResManager.loadKDString("不在维度成员关系定义的有效维度组合内，不允许进行审批调整", "Fn_22", "epm-eb-formplugin"));
		}
	}

	public static void canAdjust(IModelCacheHelper modelCacheHelper, Long bizModelId, Long datasetId, Map<String, String> dimenData, AdjustParam adjustParam, Long reportProcessId) {
		// Runs the adjustability check first and then the metric check, both on the same dimension
		// data.
		AdjustServiceHelper.canAdjust(modelCacheHelper,bizModelId, datasetId,dimenData,adjustParam, reportProcessId);
		AdjustServiceHelper.checkMetric(modelCacheHelper,dimenData,adjustParam);
	}

	/**
	 * 处理参数至调整页面
	 */
	public static void dealAdjustParameter(FormShowParameter parameter, List<Map<String, String>> selectedDimensions,
										   List<Map<String, String>> selectedDimViewMap, Map<String, List<String>> rowAndCol, String unit) {
		// These custom param keys are how the adjustment form receives the selection, the view
		// maps, the row and column layout, and the unit.
		parameter.setCustomParam(SELECTED_DIMENSIONS_KEY, selectedDimensions);
		parameter.setCustomParam("dimViewMaps", selectedDimViewMap);
		parameter.setCustomParam("rowAndCol", rowAndCol);
		parameter.setCustomParam("unit", unit);
	}

	/**
	 * 加载基础数据
	 */
	public static void loadDynamicDimenData(FormShowParameter parameter, Long modelId, ITemplateModel templateModel) {
		// LinkedHashMap keeps the order model, business model, dataset. With a null template or
		// null base info, only the model entry is present, and bizModelId and datasetId are not
		// set as params.
		Map<String, Long> notDimenMa = new LinkedHashMap<>();
		notDimenMa.put(BasedataEnum.MODEL.getKey(), modelId);
		if (templateModel != null) {
			BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();
			if (templateBaseInfo != null) {
				Long bizModelId = templateBaseInfo.getBizModel();
				notDimenMa.put(BasedataEnum.BUSINESSMODEL.getKey(), bizModelId);
				parameter.setCustomParam("bizModelId", bizModelId);

				Long datasetId = templateBaseInfo.getDatasetID();
				notDimenMa.put(BasedataEnum.DATASET.getKey(), datasetId);
				parameter.setCustomParam("datasetId", datasetId);
			}
		}
		parameter.setCustomParam("KEY_MODEL_ID", modelId);
		parameter.setCustomParam(MODEL_COLLECTION_KEY, notDimenMa);
	}

	/**
	 * 尝试锁定
	 */
	public static boolean trylocks(Long modelId, List<Map<String, String>> selectedDimensions,Consumer<String> addLockKey){
		if(selectedDimensions==null || selectedDimensions.size()==0){
			return false;
		}
		// Collecting to a Set means selections that share a key are locked once. Keys are tried in
		// set order, and a trylock exception stops the loop; keys already acquired stay reported
		// through addLockKey.
		Set<String> collect = selectedDimensions.stream().map(selectedDimension -> AdjustServiceHelper.loadUpperDimenMd5LockKey(modelId, selectedDimension)).collect(Collectors.toSet());
		for (String lockKey:collect) {
			boolean trylock = trylock(modelId, lockKey, addLockKey);
			if(trylock){
				selectedDimensions.clear();
				return true;
			}
		}
		return false;
	}

	public static Map<String,String> getDimViewMap(Map<String, Long> dimemsionViews, Map<String, String> dimenData, IModelCacheHelper modelCacheHelper, Map<String, CellDimMember> rowpartitionDimMems, Map<String, CellDimMember> colpartitionDimMems){
		Map<String, String> dimViewMap = new HashMap<>(16);
		for (Map.Entry<String, String> stringEntry : dimenData.entrySet()) {
			String dim = stringEntry.getKey();
			// 如果有切片维度，则拼接partiton，否则取第一个视图
			String mem = stringEntry.getValue();
			// A row partition member takes precedence over a column one for the same dimension.
			// Without either, the dimension's default view from dimemsionViews is used.
			CellDimMember cellDimMember = rowpartitionDimMems.get(dim);
			if (cellDimMember == null) {
				cellDimMember = colpartitionDimMems.get(dim);
			}
			Long viewId = null;
			if (cellDimMember != null) {
				// 按照partition去找视图
				viewId = DimensionViewServiceHelper.getViewId(dimemsionViews, dim, cellDimMember.getPartition());
			} else {
				// 默认取第一个视图
				viewId = dimemsionViews.get(dim);
			}
			if (viewId != null) {
				// Dimensions with no resolved view are left out of the result. Entity is always
				// kept once a view is found. Preset dimensions other than InternalCompany are
				// skipped. Any other dimension is kept only when its member exists in that view
				// and is not a leaf; for example, a leaf member yields no entry.
				Dimension dimension = modelCacheHelper.getDimension(dim);
				// 加载体系，那么需要获取视图是否为体系下的视图
				if (SysDimensionEnum.Entity.getNumber().equals(dim)) {
					dimViewMap.put(dim, String.valueOf(viewId));
				} else {
					// 过滤受限模式和非法人维度
					if (dimension.isPreset() && !SysDimensionEnum.InternalCompany.getNumber().equals(dim)) {
						continue;
					}
					Member member = modelCacheHelper.getMember(dim, viewId, mem);
					if (member != null && !member.isLeaf()) {
						dimViewMap.put(dim, String.valueOf(viewId));
					}
				}
			}
		}
		return dimViewMap;
	}

	public static Map<String,String> getDimViewMapFix(Map<String, Long> dimemsionViews, Map<String, String> dimenData, IModelCacheHelper modelCacheHelper, String partition){
		Map<String, String> dimViewMap = new HashMap<>(16);
		for (Map.Entry<String, String> stringEntry : dimenData.entrySet()) {
			String dim = stringEntry.getKey();
			// 如果有切片维度，则拼接partiton，否则取第一个视图
			String mem = stringEntry.getValue();
			Long viewId = null;

			// 按照partition去找视图
			viewId = DimensionViewServiceHelper.getViewId(dimemsionViews, dim, partition);
			if(viewId == null){
				// 默认取第一个视图
				viewId = dimemsionViews.get(dim);
			}

			if (viewId != null) {
				// The same filter applies as in getDimViewMap: Entity is always kept, preset
				// dimensions other than InternalCompany are dropped, and other dimensions are kept
				// only for non-leaf members found in the view.
				Dimension dimension = modelCacheHelper.getDimension(dim);
				// 加载体系，那么需要获取视图是否为体系下的视图
				if (SysDimensionEnum.Entity.getNumber().equals(dim)) {
					dimViewMap.put(dim, String.valueOf(viewId));
				} else {
					// 过滤受限模式和非法人维度
					if (dimension.isPreset() && !SysDimensionEnum.InternalCompany.getNumber().equals(dim)) {
						continue;
					}
					Member member = modelCacheHelper.getMember(dim, viewId, mem);
					if (member != null && !member.isLeaf()) {
						dimViewMap.put(dim, String.valueOf(viewId));
					}
				}
			}
		}
		return dimViewMap;
	}


}
