/*
 * Writes budget adjustments and decompositions into the OLAP cube of a dataset, using one shared
 * singleton instance. adjustToOlap is the central write path. For each cell it resolves a member
 * in every dataset dimension and may swap a non-leaf or analyze member for a decompose audit-trail
 * child or a cosmic member. It saves numeric cells incrementally and other cells by overwrite,
 * then queues rule-chain recalculation on a thread pool. saveAdjust and rejectAdjust keep the
 * adjustment records in step with what adjustToOlap posts, while avgCells and avgToDetail spread
 * one value evenly over every detail-member combination.
 */
package kd.epm.eb.business.decompose.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.business.bizrule.RuleFindService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.decompose.DecomposeStatus;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeDetail;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeQueryVO;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeRecord;
import kd.epm.eb.common.decompose.entity.BgNumberCell;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.AdjustDecomposeTypeEnum;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.request.Options;

public class DataDecomposeService
{

	/**
	 * Holder idiom: InnerClass is initialized only on the first getInstance call, and the JVM runs
	 * that initialization once, so every caller gets the same instance without explicit locking.
	 */
	private static class InnerClass{

		private static DataDecomposeService instance = new DataDecomposeService();	
	}

	public static DataDecomposeService getInstance(){
		return InnerClass.instance;
	}

	private static final Log log = LogFactory.getLog(DataDecomposeService.class);

	/**
	 * 删除明细数据
	 * @param modelId
	 * @param dataSetId
	 * @param memberMap
	 */
	public void delDetail(long modelId, Long dataSetId, Map<String, String> memberMap) {
		// For each dimension of the dataset, the resolved member is expanded into all its detail
		// members, cosmic members included, under the dataset's view, and those sets form the
		// range handed to deleteData.
		try{
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

			List<Dimension> dimensions = modelCache.getDimensionList(dataSetId);
			Map<String, Long> viewMap = modelCache.getViewsByDataSet(dataSetId);

			Map<String, Set<String>> deleteRange = new HashMap<>(16);
			String metricNumber = "";
			for(Dimension dim : dimensions) {
				String dimNumber = dim.getNumber();

				String memberNumber = AdjustServiceHelper.getMemberNumberWithNone(modelCache, dim, memberMap);

				Set<String> memberDetailList = modelCache.getMemberIncludeCosmic(dimNumber, viewMap.get(dimNumber), memberNumber, RangeEnum.ALL_DETAIL.getIndex())
						.stream()
						.map(BaseCache::getNumber)
						.collect(Collectors.toSet());
				// A dimension whose expansion yields nothing is left out of deleteRange rather
				// than passed as an empty set.
				if(!memberDetailList.isEmpty()){
					deleteRange.put(dimNumber, memberDetailList);
				}

				// The metric is passed to deleteData separately; it stays "" when the dataset has
				// no Metric dimension.
				if(SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
					metricNumber = memberNumber;
				}
			}

			ShrekOlapServiceHelper.deleteData(modelId,dataSetId,deleteRange,metricNumber);

		}catch(Exception e){
			// Any failure is logged with its full stack trace and rethrown as a KDBizException
			// that carries only the message.
			log.error(CommonServiceHelper.getStackTraceStr(e));
			throw new KDBizException(e.getMessage());
		}

	}

	public void avgToDetail(long modelId, List<BgNumberCell> numberCellS) {
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		// One model cache is shared by all cells, but each cell is spread and saved in its own
		// overwrite call.
		for(BgNumberCell numberCell : numberCellS){
			avgToDetail(modelCache, numberCell);
		}
	}


	/**
	 *
	 * @param modelId
	 * @param datasetId
	 * @param memberMap
	 * @param value 调整值
	 * @param decDimNumber
	 */
	public void adjustBack(Long modelId, Long datasetId, Map<String, String> memberMap,BigDecimal value, String decDimNumber){
		//调整回DataSet
		BgNumberCell bgNumberCell = new BgNumberCell(datasetId, memberMap, BigDecimal.ZERO.subtract(value));
		// The stored adjustment is undone by posting its negation through the incremental path,
		// e.g. value 300 is written as -300; the cosmic member is deleted only after this write.
		adjustToOlap(modelId, Collections.singletonList(bgNumberCell));
		//删除虚拟成员
		AdjustServiceHelper.deleteCosmicMember(modelId,memberMap,decDimNumber);
	}

	/**
	 * 数据须属于同一个数据集，取第一个单元格的数据集
	 * @param modelId
	 * @param numberCells
	 */
	public void adjustToOlap(long modelId, List<BgNumberCell> numberCells) {
		// Returns before any cache lookup when there is nothing to write.
		if(numberCells.isEmpty()){
			return;
		}
		// Every cell is written with the dimension layout and views of this dataset, so cells from
		// another dataset would be placed wrongly.
		Long datasetId = numberCells.get(0).getDatasetId();

		List<BGCell> cells = new ArrayList<>(numberCells.size());
		for(BgNumberCell numberCell : numberCells){
			BGCell bgCell = new BGCell(numberCell.getMemberMap(), numberCell.getValue());
			cells.add(bgCell);
		}
		adjustToOlap(modelId, datasetId, cells);
	}

	public void adjustToOlap(long modelId, Long datasetId, List<BGCell> cells) {
		if(cells.isEmpty()){
			return;
		}
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		// View ids per dimension, used to re-read members that are not analyze members.
		Map<String, Long> viewMap = modelCache.getViewsByDataSet(datasetId);

		List<IKDCell> valueCells = new ArrayList<>(cells.size()),
				otherCells = new ArrayList<>(cells.size());

		for(BGCell cell : cells) {
			Object value = cell.getValue();
			List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
			Map<String, String> memMap = cell.getMemberMap();
			// Slot 0 holds the value and slots 1..n hold member numbers in dataset dimension
			// order, the layout KDCell.of(members, true) expects; three dimensions give an array
			// of length 4.
			Object[] members = new Object[dimensionList.size() + 1];
			Member metric = modelCache.getMember(SysDimensionEnum.Metric.getNumber(),memMap.get(SysDimensionEnum.Metric.getNumber()));
			// Numeric or not decides both the save mode and whether the cell takes part in rule
			// recalculation.
			boolean isNumberMetric = AdjustServiceHelper.isNumberMetric(metric.getDatatype());
			for(int i = 0; i < dimensionList.size(); i++) {
				Dimension dimension = dimensionList.get(i);
				String memberNumber = AdjustServiceHelper.getMemberNumberWithNone(modelCache, dimension, memMap);
				members[i+1] = memberNumber;

				// When the metric stores on non-leaf members, numbers are written as resolved;
				// otherwise non-leaf and analyze members are redirected to a storable member
				// below.
				if(!metric.isNoLeafStorage()){
					Member member = modelCache.getMember(dimension.getNumber(), memberNumber);
					if(member != null){
						if(!member.isAnalyzeMember()) {
							// A non-analyze member is looked up again within the dataset's view;
							// if it is not in that view, the number already placed in members is
							// kept and the dimension is skipped.
							member = modelCache.getMember(dimension.getNumber(), viewMap.get(dimension.getNumber()), memberNumber);
							if (member == null) {
								continue;
							}
						}
						if(!member.isLeaf() || member.isAnalyzeMember()) {
							//审计追踪 + 度量有聚合方式时，使用分解的审计追踪成员，否则添加临时成员
							Member decomposeAuditTrail = null;
							// Only the AuditTrail dimension, with a numeric metric that has an
							// aggregation, can use an existing decompose child of the audit-trail
							// member.
							if(SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber()) && isNumberMetric && metric.hasAgg()) {
								decomposeAuditTrail = AdjustServiceHelper.getChildDecomposeAuditTrail(modelCache, memberNumber);
							}

							if(decomposeAuditTrail == null){
								// Otherwise a cosmic member is added under this member for the
								// dataset and its number is used; if addCosmicMember returns null,
								// the original number stays.
								Member cosmicMember = MemberServiceHelper.addCosmicMember(member, datasetId);
								if(cosmicMember != null){
									members[i+1] = cosmicMember.getNumber();
								}
							}else{
								members[i+1] = decomposeAuditTrail.getNumber();
							}
						}
					}
				}
			}
			members[0] = value;

			// Numeric cells are added to the stored value (increment); all other cells replace it.
			if(isNumberMetric) {
				valueCells.add(KDCell.of(members, true));
			} else {
				otherCells.add(KDCell.of(members, true));
			}
		}

		// The cache is fetched again after the loop, which is after any cosmic members were added,
		// before the cells are saved and rules run.
		modelCache = ModelCacheContext.getOrCreate(modelId);
		// Numeric cells are saved first and are the only cells passed to rule recalculation
		// afterwards.
		saveToOlap(modelCache, datasetId, valueCells, true);
		saveToOlap(modelCache, datasetId, otherCells, false);

		//分解调整需要触发规则
		executeRuleForDecomposeAdjust(modelCache, datasetId, valueCells);

	}

	/**
	 * 驳回时，调回数据
	 * @param approveBillIds
	 */
	public void rejectAdjust(Set<Long> approveBillIds){
		List<Object[]> params = new ArrayList<>();
		// Each report process linked to an approval bill is queried for its adjustment details
		// still in WAIT status, and each detail is reversed.
		Map<Long, ReportProcess> approveRefReportProcessInfo = ApproveUtils.getInstance().getApproveRefReportProcessInfo(approveBillIds);
		// Ends up holding the model of the last report processed, and that model is used for the
		// cosmic-member cleanup below; it stays 0 only when no report was found, and then both
		// loops are empty.
		long modelId = 0L;
		List<Map<String, String>> memberList = new ArrayList<>(approveRefReportProcessInfo.size());
		for(ReportProcess report : approveRefReportProcessInfo.values()) {
			modelId = report.getModelId();
			Long reportProcessId = report.getId();
			AdjustDecomposeRecord record = new AdjustDecomposeRecord();
			record.setModelId(modelId);

			AdjustDecomposeDetail adjustDecomposeDetail = new AdjustDecomposeDetail();
			adjustDecomposeDetail.setStatus(DecomposeStatus.WAIT.getValue());
			adjustDecomposeDetail.setReportProcessId(reportProcessId);
			adjustDecomposeDetail.setApproveBillId(report.getApproveBillId());

			AdjustDecomposeQueryVO queryVO = new AdjustDecomposeQueryVO();
			queryVO.setAdjustDecomposeRecord(record);
			queryVO.setAdjustDecomposeDetail(adjustDecomposeDetail);
			DynamicObjectCollection adjusts = AdjustServiceHelper.queryAdjustDecomposeRecordList(queryVO);
			for(DynamicObject adjust : adjusts) {
				// Entry ids are collected as one-element parameter rows for the batch delete
				// below.
				params.add(new Object[]{Long.valueOf(adjust.getLong("entryid"))});
				BigDecimal value = adjust.getBigDecimal("adjusttrial");

				String srcdimensionjson = adjust.getString("dimensionjson");
				// The stored member map of the adjustment is parsed and reused as is for the
				// reversal cell.
				Map<String, String> memberMap =JSON.parseObject(srcdimensionjson, HashMap.class);

				long datasetId = adjust.getLong("dataset");
				BgNumberCell bgNumberCell = new BgNumberCell(datasetId, memberMap, BigDecimal.ZERO.subtract(value));
				// The save context is set before each write so the OLAP audit event is recorded as
				// AdjustDecompose.
				OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.AdjustDecompose));
				// The stored adjusttrial is posted negated; e.g. a pending +50 is written as -50
				// through the incremental path.
				adjustToOlap(modelId, Collections.singletonList(bgNumberCell));
				memberList.add(memberMap);
			}
		}
		//删除对应数据
		if(!params.isEmpty()){
			// Detail rows are deleted only after every reversal has been posted.
			DB.executeBatch(BgFormConstant.DBROUTE, "delete from t_eb_decomposeadjustsub where fentryid = ?", params);
		}

		//删除所有影响的虚拟成员
		for(Map<String, String> memberMap : memberList) {
			// Cosmic members are removed last, once the data written to them has been reversed.
			AdjustServiceHelper.deleteCosmicMember(modelId, memberMap);
		}
	}

	public List<IKDCell> avgCells(IModelCacheHelper modelCache, BgNumberCell numberCell) {
		// Disabled detail members are included by default.
		return avgCells(modelCache, numberCell, true);
	}

	/**
	 *
	 * @param modelCache
	 * @param numberCell
	 * @param includeDisable 为false时，需要过滤停用节点
	 * @return
	 */
	public List<IKDCell> avgCells(IModelCacheHelper modelCache, BgNumberCell numberCell, boolean includeDisable) {
		// Builds, per dimension, the list of members to spread over, takes their cartesian product
		// and gives every combination an equal share of the cell value.
		Long datasetId = numberCell.getDatasetId();

		Map<String, Long> viewMap = modelCache.getViewsByDataSet(datasetId);

		List<List<String>> detailMemberList = new ArrayList<>(10);
		List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
		Map<String, String> memMap = numberCell.getMemberMap();
		for(Dimension dim : dimensionList){
			String dimNumber = dim.getNumber();

			String memberNumber = AdjustServiceHelper.getMemberNumberWithNone(modelCache, dim, memMap);
			Member member = modelCache.getMember(dimNumber, memberNumber);
			// Any member unknown to the cache aborts the whole spread with an empty list, so
			// nothing is written.
			if(member == null){
				return new ArrayList<>(10);
			}
			List<String> memberList = new ArrayList<>(10);

			// The metric is never expanded and leaf members stand for themselves; other members
			// expand into all detail members under the dataset view.
			if(SysDimensionEnum.Metric.getNumber().equals(dimNumber)){
				memberList.add(member.getNumber());
			}else if(member.isLeaf()){
				memberList.add(member.getNumber());
			}else{
				List<Member> details = modelCache.getMember(dimNumber, viewMap.get(dimNumber), memberNumber, RangeEnum.ALL_DETAIL.getIndex());
				// In the account dimension only members with ADD aggregation are kept; if none
				// remain, the spread returns an empty list.
				if(SysDimensionEnum.Account.getNumber().endsWith(dimNumber)){
					//科目-加类型的成员
					details = details.stream().filter(e ->  AggOprtEnum.ADD.getSign().equals(e.getAggType())).collect(Collectors.toList());
					if(details.isEmpty()) {
						//没有科目为加的成员
						log.warn("没有科目为加的成员");
						return Collections.emptyList();
					}
				}
				memberList.addAll(details.stream().filter(member1 -> {
					// Disabled members are dropped only when includeDisable is false; if all
					// details are dropped, the list is empty and the cartesian product has size 0.
					if (!includeDisable && member1.isDisable()) {
						return false;
					}
					return true;
				}).map(BaseCache::getNumber).collect(Collectors.toList()));
			}
			detailMemberList.add(memberList);
		}
		// Each element is one combination in dimension order; e.g. 2 entity details times 3
		// account details give 6 combinations.
		detailMemberList = Lists.cartesianProduct(detailMemberList);

		int size = detailMemberList.size();
		log.info("明细的笛卡尔积size:" + size);
		if(size < 1) {
			return Collections.emptyList();
		}

		BigDecimal value = numberCell.getValue();

		String metricNumber = numberCell.getMemberMap().get(SysDimensionEnum.Metric.getNumber());
		Member metricMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), metricNumber);
		boolean isAggMetric = metricMember.hasAgg();
		BigDecimal avg;
		// Aggregating metrics are divided to 2 decimal places with half-up rounding, e.g. 100 over
		// 3 cells gives 33.33 each; other metrics copy the full value to every cell.
		if(isAggMetric && detailMemberList.size() != 1){
			avg = value.divide(new BigDecimal(detailMemberList.size()), 2, BigDecimal.ROUND_HALF_UP);
		}else{
			avg = value;
		}


		// collect on this ordered parallel stream keeps the combination order, so the last cell is
		// the last combination.
		List<IKDCell> cells = detailMemberList.parallelStream().map(memberList -> {
			String[] memberMeta = memberList.toArray(new String[memberList.size()]);
			return KDCell.of(memberMeta, avg);
		}).collect(Collectors.toList());

		//最后一个成员，修改成员数减去其他成员数
		if(isAggMetric && cells.size() > 1) {
			IKDCell cell = cells.get(size - 1);
			BigDecimal other = avg.multiply(new BigDecimal(size - 1));
			BigDecimal diff = value.subtract(other);
			cell.setValue(new KDValue(diff));
		}

		return cells;
	}

	public void avgToDetail(IModelCacheHelper modelCache, BgNumberCell numberCell) {
		Long datasetId = numberCell.getDatasetId();
		List<IKDCell> cells = avgCells(modelCache, numberCell);
		// Overwrite mode: existing detail values are replaced, not added to.
		saveToOlap(modelCache, datasetId, cells, false);
	}

	public void saveAdjust(Long modelId, Long datasetId,Map<String,String> memberMap,Map<String,String> dimViewMap,Object value,String datatype,
						   Long reportProcessId,Long approveBillId) {
		// Takes the new target value of a cell and records and posts the change relative to what
		// the cube holds now, merging it with a matching pending adjustment when one exists.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		Long busModel = modelCacheHelper.getBusModelByDataSet(datasetId);
		Object change = value;
		Object pendingtrial = null;
		// The current stored value is read without permission filtering; it stays null when no
		// cell is stored.
		IKDCell kdCell = queryCell(datasetId, memberMap, modelCacheHelper);
		if(kdCell != null ){
			pendingtrial = kdCell.getValue().getValue();
		}
		boolean isNumberMetric = AdjustServiceHelper.isNumberMetric(datatype);
		// For numeric metrics, null becomes 0 and other types are converted through their string
		// form; change is target minus stored, e.g. stored 80 and target 100 give 20.
		if(isNumberMetric){
			if(value == null){
				value = BigDecimal.ZERO;
			}else if(!(value instanceof BigDecimal)){
				value = new BigDecimal(value.toString());
			}
			if(pendingtrial == null){
				pendingtrial = BigDecimal.ZERO;
			}
			change =((BigDecimal)value).subtract((BigDecimal)pendingtrial);
		}

		// The cube delta is fixed here, before the merge below, so the cube moves from its stored
		// value to the target whatever the record holds.
		Object toOlapValue = change;

		AdjustDecomposeRecord record = new AdjustDecomposeRecord();
		record.setModelId(modelId);
		record.setBusinessModelId(busModel);
		record.setDataSetId(datasetId);
		// The record is keyed by the member ids of the seven system dimensions plus the full
		// member map.
		record.setAccountId(AdjustServiceHelper.getMemberId(SysDimensionEnum.Account.getNumber(),memberMap,modelCacheHelper));
		record.setAuditTrailId(AdjustServiceHelper.getMemberId(SysDimensionEnum.AuditTrail.getNumber(),memberMap,modelCacheHelper));
		record.setBudgetPeriodId(AdjustServiceHelper.getMemberId(SysDimensionEnum.BudgetPeriod.getNumber(),memberMap,modelCacheHelper));
		record.setDataTypeId(AdjustServiceHelper.getMemberId(SysDimensionEnum.DataType.getNumber(),memberMap,modelCacheHelper));
		record.setCurrencyId(AdjustServiceHelper.getMemberId(SysDimensionEnum.Currency.getNumber(),memberMap,modelCacheHelper));
		record.setEntityId(AdjustServiceHelper.getMemberId(SysDimensionEnum.Entity.getNumber(),memberMap,modelCacheHelper));
		record.setVersionId(AdjustServiceHelper.getMemberId(SysDimensionEnum.Version.getNumber(),memberMap,modelCacheHelper));
		record.setMemberMap(memberMap);

		AdjustDecomposeDetail adjustDecomposeDetail = new AdjustDecomposeDetail();
		adjustDecomposeDetail.setModifyOperator(UserUtils.getUserId());
		adjustDecomposeDetail.setNode(ApproveUtils.getInstance().getCurNodeIdByApproveBill(approveBillId));
		adjustDecomposeDetail.setReportProcessId(reportProcessId);
		adjustDecomposeDetail.setApproveBillId(approveBillId);
		AdjustDecomposeQueryVO queryVO = new AdjustDecomposeQueryVO();
		queryVO.setAdjustDecomposeRecord(record);
		queryVO.setAdjustDecomposeDetail(adjustDecomposeDetail);
		DynamicObjectCollection recordList = AdjustServiceHelper.queryAdjustDecomposeRecordList(queryVO);
		boolean deleteOld = false;
		for(DynamicObject dynamicObject:recordList){
			int status = dynamicObject.getInt("status");
			Map<String,String> viewMap = JSON.parseObject(dynamicObject.getString("viewjson"), HashMap.class);
			// Only the first existing detail with the same view map and WAIT or NOT_NEED_DECOMPOSE
			// status is merged, and its entry id is put on the new detail.
			if (dimViewMap.equals(viewMap) && (status == DecomposeStatus.WAIT.getValue() || status == DecomposeStatus.NOT_NEED_DECOMPOSE.getValue())){
				long detailId = dynamicObject.getLong("entryid");
				adjustDecomposeDetail.setId(detailId);
				if(isNumberMetric) {
					BigDecimal oldChange = dynamicObject.getBigDecimal("adjusttrial");
					if(oldChange != null){
						// The old adjustment is removed from the base: stored 80 that includes a
						// pending 15 gives base 65, so target 100 records a change of 35 while the
						// cube still receives +20.
						pendingtrial = ((BigDecimal)pendingtrial).subtract(oldChange);
					}
					change = ((BigDecimal)value).subtract((BigDecimal)pendingtrial);
					// If the merged change is zero (e.g. target 65 above), the old detail is
					// deleted and no record is saved.
					if(BigDecimal.ZERO.compareTo((BigDecimal)change) == 0) {
						AdjustServiceHelper.deleteAdjustDecomposeDetail(detailId);
						deleteOld = true;
					}
				} else {
					// Non-numeric values are not accumulated: the base comes from the stored
					// record, and a null target deletes the old detail.
					pendingtrial = dynamicObject.get("pendingtrial");
					//非数值的不累加，保存本次调的值
					if(change == null) {
						AdjustServiceHelper.deleteAdjustDecomposeDetail(detailId);
						deleteOld = true;
					}
				}
				break;
			}
		}

		if(!deleteOld) {
			adjustDecomposeDetail.setAdjustTrial(change);
			adjustDecomposeDetail.setPendingTrial(pendingtrial);
			adjustDecomposeDetail.setFixTrial(value);
			adjustDecomposeDetail.setType(AdjustDecomposeTypeEnum.ADJUST.getNumber());
			String entityView = dimViewMap.get(SysDimensionEnum.Entity.getNumber());
			// The entity view id is parsed as a long only when the view map holds a non-empty
			// value for it.
			if(StringUtils.isNotEmpty(entityView)){
				adjustDecomposeDetail.setEntityViewId(Long.parseLong(entityView));
			}
			adjustDecomposeDetail.setViewMap(dimViewMap);
			record.setDetails(Collections.singletonList(adjustDecomposeDetail));
			AdjustServiceHelper.saveAdjustDecomposeRecord(Lists.newArrayList(record));
		}

		List<BGCell> cells = Collections.singletonList(new BGCell(memberMap,toOlapValue));
		// The cube write happens whether the record was saved or deleted.
		adjustToOlap(modelId, datasetId, cells);

		//如果旧的删除了，还有删除虚拟成员
		if (deleteOld) {
			// Cosmic members are removed only after the cube write, and only when the old detail
			// was deleted.
			AdjustServiceHelper.deleteCosmicMember(modelId, memberMap);
		}
	}



	/**
	 * 查询单个单元格的数据
	 * @param datasetId
	 * @param memberMap
	 * @return
	 */
	public IKDCell queryCell(Long datasetId,Map<String,String> memberMap, IModelCacheHelper modelCache){
		// Returns the first returned cell, or null when nothing is stored for that member map.
		List<IKDCell> cells = queryCells(datasetId, Collections.singletonList(memberMap), modelCache);
		if(cells.size() > 0){
			return cells.get(0);
		}

		return null;
	}

	/**
	 * Returns values keyed by each map's member in dim, only for maps whose full member tuple
	 * matches a returned cell; if two maps share that member, the later one overwrites the
	 * earlier.
	 */
	public Map<String,BigDecimal> queryValues(String dim, Long datasetId, List<Map<String,String>> memberMaps, IModelCacheHelper modelCache){
		Map<String,BigDecimal> memberValueMap = new HashMap<>(16);

		List<IKDCell> cells = queryCells(datasetId, memberMaps, modelCache);
		List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
		for(Map<String,String> memberMap : memberMaps){
			String []  members = new String[dimensionList.size()];
			for(int i = 0; i < dimensionList.size(); i++){
				members[i] = AdjustServiceHelper.getMemberNumberWithNone(modelCache, dimensionList.get(i), memberMap);
			}

			for(IKDCell cell : cells){
				String[] numbers = cell.getMeta().getNumber();
				// Cell numbers and members are both in dataset dimension order, which makes the
				// element-wise comparison valid.
				if(Arrays.equals(numbers, members)){
					memberValueMap.put(memberMap.get(dim), cell.getValue().getDecimal());
				}
			}
		}

		return memberValueMap;

	}

	/**
	 * 查询无权限 数据
	 *
	 * @param datasetId
	 * @param memberMaps
	 * @param modelCache
	 * @return
	 */
	public List<IKDCell> queryCells(Long datasetId, List<Map<String, String>> memberMaps, IModelCacheHelper modelCache) {
		// 设置维度成员的过滤条件
		List<Dimension> dimensions = modelCache.getDimensionList(datasetId);
		SelectCommandInfo queryInfo = new SelectCommandInfo();

		// Each dimension filter is the union of the requested members, so the query can return the
		// cross product: two maps that differ in entity and account can bring back up to 4 cells.
		for (Dimension dim : dimensions) {
			String dimNumber = dim.getNumber();

			Set<String> members = new HashSet<>(16);
			for(Map<String, String> memberMap : memberMaps){
				members.add(AdjustServiceHelper.getMemberNumberWithNone(modelCache, dim, memberMap));
			}
			
			queryInfo.addFilter(dimNumber, members.toArray(new String[0]));
		}

		// 查询度量
		queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
		Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(datasetId);
		//指定查哪些维度
		queryInfo.setDimensions(Arrays.asList(modelCache.getDimensionNums(datasetId)));

		List<IKDCell> cells = new ArrayList<>(10);
		// The reader is closed by try-with-resources, and each row becomes a cell through
		// KDCell.of(row).
		try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(modelCache.getModelobj(), dataSet, queryInfo, new LogStats("portionToDetailFromEntityInput"))) {
			while (reader.hasNext()) {
				Object[] row = reader.next();
				cells.add(KDCell.of(row));
			}
		}
		return cells;
	}

	/**
	 * 保存金额 维度
	 * @param modelCache
	 * @param datasetId 数据集id
	 * @param cells
	 * @param increment
	 */
	public void saveToOlap(IModelCacheHelper modelCache, Long datasetId,List<IKDCell> cells,boolean increment) {
		// Cell member numbers must follow the getDimensionNums order used for the writer;
		// increment true adds values to stored ones, false replaces them.
		LogStats stats = new LogStats("budget-shrek-log : ");
		stats.addInfo("begin-saveToOlap");
		stats.addInfo("data_size:" + cells.size());

		Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(datasetId);
		if (increment) {
			// The incremental writer is closed at the end of the try block after all cells are
			// added.
			try (IShrekSave shrekOlapSave = ShrekOlapServiceHelper.saveDataByIncrement(modelCache.getModelobj(), dataSet, modelCache.getDimensionNums(datasetId), ShrekIdCodeUtils.getDefaultIdCodes(stats))) {
				for (IKDCell cell : cells) {
					String[] numbers = cell.getMeta().getNumber();
					shrekOlapSave.add(numbers, cell.getValue().getValue());
				}
			}
		} else {
			try (IShrekSave shrekOlapSave = ShrekOlapServiceHelper.saveData(modelCache.getModelobj(), dataSet, modelCache.getDimensionNums(datasetId), ShrekIdCodeUtils.getDefaultIdCodes(stats))) {
				for (IKDCell cell : cells) {
					String[] numbers = cell.getMeta().getNumber();
					shrekOlapSave.add(numbers, cell.getValue().getValue());
				}
			}
		}
	}

	/**
	 * map对象转换成member数组
	 * @param memberMap
	 * @param dimensions
	 * @return
	 */
	public String[] toMemberArr(Map<String, String> memberMap, List<Dimension> dimensions) {
		// Dimensions missing from the map give null entries; no none-member substitution is done
		// here.
		String[] memberMeta = new String[dimensions.size()];
		for(int i = 0; i < dimensions.size(); i++){
			Dimension dim = dimensions.get(i);
			memberMeta[i] = memberMap.get(dim.getNumber());
		}

		return memberMeta;
	}

	public static void checkRules(Long modelId, Long datasetId, Map<String, String> dimenData) {
		// 是否可编辑
		boolean hasRule = RuleFindService.getInstance().checkCellDetailHasRule(modelId,datasetId, dimenData);
		if (hasRule) {
			throw new KDBizException(ResManager.loadKDString("该数据由业务规则计算得出，不允许对此数据进行直接调整","Fn_8",
					"epm-eb-formplugin", new Object[0]));
		}
	}

	/**
	 * 分解调整触发规则重算
	 * @param modelCache
	 * @param datasetId
	 * @param cells 调整数据
	 */
	private void executeRuleForDecomposeAdjust(IModelCacheHelper modelCache, Long datasetId, List<IKDCell> cells) {

		Model modelobj = modelCache.getModelobj();
		// Without a model object no rules are run.
		if (modelobj == null) {
			return;
		}

		List<BGCell> bgCells = AlgoCalcUtils.toBGCell(cells, modelCache, datasetId);
		//按10W条一次提交
		List<List<BGCell>> partition = Lists.partition(bgCells, 100000);

		// The caller's trace id is copied into each pool task so rule execution logs share it.
		String traceId = RequestContext.getOrCreate().getTraceId();
		for(List<BGCell> bgCellList : partition){
			// Tasks run asynchronously; adjustToOlap returns without waiting for the rule results.
			EpmThreadPools.RULE_EXECUTION_POOL.execute(()->{
				RequestContext.getOrCreate().setTraceId(traceId);
				Options opt = new Options();
				// 接口计算时忽略合并
				opt.setSkipTrust(true);
				// Runs the rule chain of type DECOMPOSE_ADJUST for this dataset and model on the
				// converted cells, with skipTrust set on the options.
				RuleExecutionService.getInstance().executeRuleChain(null, datasetId, modelobj.getId(), bgCellList, RuleExecuteTypeEnum.DECOMPOSE_ADJUST.getType(), opt);
			});
		}
	}

}
