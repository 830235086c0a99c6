/*
 * Builds or updates approval bills for one report submission and saves them together in a new
 * transaction. createApproveBillAuto first loads the existing bills that match the submitted
 * dimensions. splitApproveBill then groups the submitted templates by sub-task, and
 * matchingApproveTypeAndSplit divides each group further by the approval-type allocation records,
 * falling back to a default type. A group whose template set exactly equals an existing bill's
 * updates that bill; otherwise setSaveBillValue builds a new bill with head fields, entry rows and
 * a code-rule number. After a duplicate check all bills are saved in one call, and the new ones
 * get their reject-opinion instances updated.
 */
package kd.epm.eb.business.approveBill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.approvetype.ApproveTypeUtils;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.bailorg.BailOrgService;
import kd.epm.eb.business.bailorg.pojo.BailOrgRelation;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;
import kd.epm.eb.common.approveBill.Entity.ApproveBillCreateInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 数据管理，自动生成审批单
 */
public class ApproveBillAutoCreate {

	private static final Log log = LogFactory.getLog(ApproveBillAutoCreate.class);
	/**
	 * Default approval type id, loaded on first use by getDefaultApproveType and reused for the
	 * rest of this instance's life.
	 */
	private Long defaultApproveType;

	/**
	 * Returns whatever SaveServiceHelper.save returns, or null when no group produced a bill, for
	 * example when no templates were submitted, because the split then yields no groups.
	 */
	public Object[] createApproveBillAuto(ApproveBillSubMitInfo rptInfo) {
		//查询出 维度对应的 审批单（审批单Id -》 审批单信息）
		Map<Long, ApproveBillCreateInfo> approveBillInfos = getApproveBillInfo(rptInfo);

		//待保存的审批单
		List<DynamicObject> needSaveDatas = new ArrayList<>();
		// Holds the numbers of newly created bills only, so that after saving just those rows are
		// picked out for the reject-opinion update while modified bills are left alone.
		Set<String> addBillNos = new HashSet<>(16);

		Collection<ApproveBillSubMitInfo> subTaskRptInfos = splitApproveBill(rptInfo);
		for (ApproveBillSubMitInfo subTaskRptInfo : subTaskRptInfos) {
			// Set when any existing bill matches this group; only a group with no match gets a new
			// bill.
			boolean isModify = false;
			Collection<ApproveBillRptTemp> rptTemps = subTaskRptInfo.getRptTemps();
			//判断是否存在报表和审批单关系，用于判断本次提交过程是新建还是修改
			for (Map.Entry<Long, ApproveBillCreateInfo> entry : approveBillInfos.entrySet()) {
				ApproveBillCreateInfo value = entry.getValue();
				Set<Long> templates = value.getTemplates();
				Set<Long> collect = rptTemps.stream().map(ApproveBillRptTemp::getTempId).collect(Collectors.toSet());
				// A bill matches only when its template set equals the group's exactly, same size
				// and containing every one: bill {1,2} matches group {2,1} but not {1,2,3}.
				if (collect.size() != templates.size() || !collect.containsAll(templates)) {
					continue;
				}
				ApproveBillCreateInfo approveBillCreateInfo = approveBillInfos.get(entry.getKey());
				// A matching bill with status B aborts the whole submission with that bill's
				// number instead of being modified.
				if ("B".equals(approveBillCreateInfo.getBillStatus())) {
					throw new KDBizException(
							ResManager.loadResFormat("正在提交的报表已经存在审批单【%1】", "CommitCheck_2", "epm-eb-formplugin",
									approveBillCreateInfo.getBillNo()));
				}
				// Every existing bill that matches is modified, so two stored bills with the same
				// template set are both updated from this group.
				DynamicObject bill = modifyApproveBill(entry.getKey(), subTaskRptInfo);
				needSaveDatas.add(bill);
				isModify = true;
			}
			if (!isModify) {
				List<DynamicObject> bills = createApproveBill(subTaskRptInfo);//新建
				needSaveDatas.addAll(bills);
				bills.forEach(e -> addBillNos.add(e.getString("billno")));
			}
		}

		//校验审批单是否重复
		boolean containRepeat = ApproveUtils.getInstance().validateRepeat(needSaveDatas);
		// The check runs over new and modified bills together; any overlap fails the submission
		// before anything is written.
		if (containRepeat) {
			throw new KDBizException(ResManager.loadKDString("本次提交的报表存在交集，请检查。", "CommitCheck_17", "epm-eb-formplugin", new Object[0]));
		}

		Object[] obj = null;
		// Save and the reject-opinion update run in their own new transaction. A throwable inside
		// is logged, the transaction is marked for rollback and the error is passed on to the
		// caller.
		try (TXHandle tx = TX.requiresNew("saveAndDeleteApproveBill")) {
			try {
				if (needSaveDatas.size() > 0) {
					// The whole batch is saved with the entity type of the first bill in the list.
					obj = SaveServiceHelper.save(needSaveDatas.get(0).getDataEntityType(), needSaveDatas.toArray(new Object[0]));
					//更新审批单关联的驳回实例
					Set<Long> approveIds = new HashSet<>(16);
					// Only saved rows whose number was recorded as new contribute their ids; rows
					// of modified bills are skipped.
					for (Object dynamic : obj) {
						if (!(dynamic instanceof DynamicObject)) {
							continue;
						}
						DynamicObject dynamicObject = (DynamicObject) dynamic;
						if (addBillNos.contains(dynamicObject.getString("billno"))) {
							approveIds.add(dynamicObject.getLong("id"));
						}
					}
					// Runs in the same transaction as the save, so a failure while updating
					// reject-opinion instances also rolls back the saved bills.
					Set<Long> reportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(approveIds);
					ApproveUtils.getInstance().updateRejectOpinionInstance(reportProcessIds, approveIds);
				}
			} catch (Throwable ex) {
				log.error("save or delete approvebill fail !" + ex.getMessage() + Arrays.toString(ex.getStackTrace()));
				tx.markRollback();
				throw ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex);
			}
		}
		return obj;
	}

	private void createOrModifyApproveBill(Collection<ApproveBillSubMitInfo> subTaskRptInfos, List<ApproveBillSubMitInfo> canSaveTaskRptInfos,
										   List<Long> reSubmitBills, Map<Long, ApproveBillCreateInfo> approveBillInfos, List<Long> toDelRepeatBills) {
	}

	/**
	 * 查询出 维度对应的 审批单
	 */
	private Map<Long, ApproveBillCreateInfo> getApproveBillInfo(ApproveBillSubMitInfo rptInfo) {
		// The filter is built from the submitted dimensions by CommitCheck; of the selected fields
		// only id, number, status, both approval-type fields and tempid are read below.
		QFilter qFilter = new CommitCheck().getQFilterNew(rptInfo.getSubmitDims());
		String fields = "id,billno,billstatus,dim_period,dim_version,dim_datatype,entryentity.tempid as tempid,eborgid,approvetype,approvetypeversion";
		DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", fields, qFilter.toArray());
		Map<Long, ApproveBillCreateInfo> tempBillMap = new HashMap<>(16);
		// Each row is one entry line of a bill, so a bill with three templates arrives as three
		// rows sharing one id; they fold into one record whose template set collects all three
		// tempids.
		for (DynamicObject approveBill : approveBills) {
			long billId = approveBill.getLong("id");
			ApproveBillCreateInfo approveBillCreateInfo = tempBillMap.get(billId);
			// The first row of a bill creates its record from the head fields; later rows of the
			// same bill only add their tempid.
			if (approveBillCreateInfo == null) {
				approveBillCreateInfo = new ApproveBillCreateInfo();
				approveBillCreateInfo.setId(billId);
				approveBillCreateInfo.setBillNo(approveBill.getString("billno"));
				approveBillCreateInfo.setBillStatus(approveBill.getString("billstatus"));
				approveBillCreateInfo.setTemplates(new HashSet<>(16));
				approveBillCreateInfo.setApproveType(approveBill.getLong("approvetype"));
				approveBillCreateInfo.setApproveTypeVersion(approveBill.getLong("approvetypeversion"));
				tempBillMap.put(billId, approveBillCreateInfo);
			}
			Set<Long> templateIds = approveBillCreateInfo.getTemplates();
			templateIds.add(approveBill.getLong("tempid"));
		}
		return tempBillMap;
	}

	/**
	 * 根据报表所属审批流程实例任务，以及所设置的审批类型，拆分出多组审批单
	 *
	 * @return 返回创建审批单的数据集合
	 */
	private Collection<ApproveBillSubMitInfo> splitApproveBill(ApproveBillSubMitInfo rptInfo) {
		//rptInfos对应的模板、任务、审批类型以及审批版本均相同
		Collection<ApproveBillSubMitInfo> rptInfos = new ArrayList<>(10);
		// An empty template collection returns no groups, and the caller then saves nothing.
		Collection<ApproveBillRptTemp> rptTemps = rptInfo.getRptTemps();

		//提交的模板为空则直接返回
		if (rptTemps.isEmpty()) {
			return rptInfos;
		}

		//获取所有审批类型的分配记录，后续拿这个记录匹配
		AllocateRecord allocateRecord = getAllApproveTypeRecords(rptInfo);

		//按 任务 拆分为api请求参数
		Map<Long, List<ApproveBillRptTemp>> subTaskRptTemps = rptTemps.stream().collect(Collectors.groupingBy(ApproveBillRptTemp::getSubTaskId));

		// Approval-process type per sub-task, read directly from t_eb_task; a sub-task with no row
		// there gets 0 below.
		Map<Long, Long> taskIdToApTypeMap = getTaskApproveTypeId(subTaskRptTemps.keySet());
		// An exception while splitting is logged and passed on, so a partial split never reaches
		// the save step.
		try {
			for (Map.Entry<Long, List<ApproveBillRptTemp>> entry : subTaskRptTemps.entrySet()) {
				List<ApproveBillRptTemp> temps = entry.getValue();
				// Each sub-task gets a clone that carries its own template list and
				// approval-process type.
				ApproveBillSubMitInfo subRptInfo = (ApproveBillSubMitInfo) rptInfo.clone();
				if (temps.size() < 1) {
					log.info("subTask is empty !");
					continue;
				}
				// The type is looked up by the first template's sub-task, which is the grouping
				// key, so it is the same for every template in the group.
				subRptInfo.setApprovalType(taskIdToApTypeMap.getOrDefault(temps.get(0).getSubTaskId(), 0L));
				subRptInfo.setRptTemps(temps);
				// The dims' template ids are narrowed to this sub-task's templates, which
				// matchingApproveTypeAndSplit reads from there.
				subRptInfo.getSubmitDims().setTempIds(ApproveBillCommon.getTempIds(temps));
				//按组织、模板匹配审批类型并拆分
				rptInfos.addAll(matchingApproveTypeAndSplit(subRptInfo, allocateRecord));
			}
		} catch (Exception e) {
			log.info("split ApproveBillSubMitInfo error! " + e.getMessage() + Arrays.toString(e.getStackTrace()));
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
		}
		return rptInfos;
	}


	/**
	 * 获取所有审批类型的分配记录
	 */
	private AllocateRecord getAllApproveTypeRecords(ApproveBillSubMitInfo rptInfo) {
		ApproveBillSubMitDim submitDims = rptInfo.getSubmitDims();
		QFilter qFilter = new QFilter("model", QCP.equals, submitDims.getModelId());

		//获取到业务模型
		Long bizModelId = submitDims.getBizModelId();
		// Without a business model on the dims, it is derived from the datasets of the submitted
		// templates: exactly one distinct model is used, otherwise 0. For example, templates on
		// models 7 and 7 give 7, while models 7 and 9 give 0.
		if (bizModelId == null || bizModelId == 0) {
			Set<Long> tempIds = submitDims.getTempIds();
			if (tempIds.size() != 0) {
				//如果业务模型为空，则根据模板获取业务模型
				DynamicObjectCollection businessModel = QueryServiceHelper.query("eb_templateentity", "dataset.businessmodel as businessModel", new QFilter[]{new QFilter("id", QCP.in, tempIds)});
				Set<Long> businessModels = businessModel.stream().map(e -> e.getLong("businessModel")).collect(Collectors.toSet());
				if (businessModels.size() != 1) {
					bizModelId = 0L;
				} else {
					bizModelId = businessModels.iterator().next();
				}
			}
		}
		// A null id, possible when no templates were given, also becomes 0 so that the filter
		// always has a value.
		if (bizModelId == null) {
			bizModelId = 0L;
		}
		qFilter.and("bizmodel", QCP.equals, bizModelId);
		// Only allocation records with status 1 are loaded.
		qFilter.and("status", QCP.equals, "1");

		return ApproveTypeUtils.getInstance().buildAllocatedRecordFromDB(qFilter);
	}

	/**
	 * 按组织、模板、审批类型
	 *
	 * @param subRptInfo      只会有一个子任务对应的模板
	 * @return 为当前子任务创建审批单
	 */
	private List<ApproveBillSubMitInfo> matchingApproveTypeAndSplit(ApproveBillSubMitInfo subRptInfo, AllocateRecord allocateRecord) {
		List<ApproveBillSubMitInfo> rptInfos = new ArrayList<>(16);
		ApproveBillSubMitDim submitDims = subRptInfo.getSubmitDims();
		List<AllocateDetailRecord> detailRecords = new ArrayList<>(16);
		Long orgId = submitDims.getOrgId();
		Set<Long> tempIds = submitDims.getTempIds();
		// One probe per submitted template, each with the submitting org and range ONLY, is
		// matched against the allocations.
		for (Long tempId : tempIds) {
			AllocateDetailRecord detailRecord = new AllocateDetailRecord();
			detailRecord.setEntity(orgId);
			detailRecord.setRange(RangeEnum.ONLY.getIndex());
			detailRecord.setTemplate(tempId);
			detailRecords.add(detailRecord);
		}
		Long modelId = submitDims.getModelId();
		//查找符合条件的分配记录
		List<AllocateDetailRecord> matchingAllocateRecords = ApproveTypeUtils.getInstance().matchingAllocateRecords(detailRecords,
				allocateRecord, modelId, submitDims.getViewId());
		//如果没有，就使用默认审批类型
		if (matchingAllocateRecords.size() == 0) {
			subRptInfo.setApproveType(getDefaultApproveType());
			rptInfos.add(subRptInfo);
		} else {
			try {
				//已经完成分配的模板，无需再判断模板
				List<Long> hasCreateBillTemps = new ArrayList<>(16);
				//按单个模板分配的记录，同一个审批类型只保存到同一个审批单中（此处仅处理单个子任务）
				Map<Long, ApproveBillSubMitInfo> mixRecordMap = new HashMap<>(16);
				//已经有审批单创建了，无需再为审批类型创建审批单
				Set<Long> hasCreateBillApproveTypes = new HashSet<>(16);
				// Templates indexed by id; if the same template id appears twice, the later entry
				// wins.
				Map<Long, ApproveBillRptTemp> tempMap = subRptInfo.getRptTemps().stream().collect(Collectors.toMap(ApproveBillRptTemp::getTempId, e -> e, (n1, n2) -> n2));
				for (AllocateDetailRecord matchingAllocateRecord : matchingAllocateRecords) {
					Map<Long, Integer> entityRangeMap = matchingAllocateRecord.getEntityRangeMap();
					Long recordId = matchingAllocateRecord.getRecordId();
					// Allocation by entity: if the submitting org is covered, one bill takes all
					// of the sub-task's templates, once per record id. In either case the
					// template-based branches below are not tried for this record.
					if (entityRangeMap != null) {
						//按实体分配
						if (entityRangeMap.containsKey(orgId) && hasCreateBillApproveTypes.add(recordId)) {
							ApproveBillSubMitInfo childRptInfo = (ApproveBillSubMitInfo) subRptInfo.clone();
							childRptInfo.setApproveType(recordId);
							childRptInfo.setApproveTypeVersion(matchingAllocateRecord.getRecordVersion());
							rptInfos.add(childRptInfo);
							hasCreateBillTemps.addAll(tempIds);
						}
						continue;
					}

					List<Long> templates = matchingAllocateRecord.getTemplates();
					if (templates != null) {
						//按模板分配
						if (hasCreateBillApproveTypes.contains(recordId)) {
							continue;
						}
						List<ApproveBillRptTemp> temps = new ArrayList<>(16);
						Set<Long> templateIds = new HashSet<>(16);
						// Only listed templates that were actually submitted are taken. A record
						// listing 1, 2 and 3 with templates 2 and 5 submitted gives a bill holding
						// template 2 alone, and a record with none submitted still adds a bill
						// with an empty template list.
						for (Long template : templates) {
							ApproveBillRptTemp approveBillRptTemp = tempMap.get(template);
							if (approveBillRptTemp == null) {
								continue;
							}
							temps.add(approveBillRptTemp);
							templateIds.add(template);
						}
						ApproveBillSubMitInfo childRptInfo = (ApproveBillSubMitInfo) subRptInfo.clone();
						childRptInfo.setApproveType(recordId);
						childRptInfo.setRptTemps(temps);
						childRptInfo.getSubmitDims().setTempIds(templateIds);
						childRptInfo.setApproveTypeVersion(matchingAllocateRecord.getRecordVersion());
						rptInfos.add(childRptInfo);
						hasCreateBillTemps.addAll(templates);
						hasCreateBillApproveTypes.add(recordId);
						continue;
					}
					
					// Single-template records are merged per record id, so matches (A,t1), (A,t2)
					// and (B,t3) give two bills: A with {t1,t2} and B with {t3}.
					Long template = matchingAllocateRecord.getTemplate();
					//按单个模板分配
					ApproveBillSubMitInfo childRptInfo = mixRecordMap.get(recordId);
					Collection<ApproveBillRptTemp> temps;
					if (childRptInfo == null) {
						temps = new ArrayList<>(16);
						childRptInfo = (ApproveBillSubMitInfo) subRptInfo.clone();
						childRptInfo.setApproveType(recordId);
						childRptInfo.setRptTemps(temps);
						childRptInfo.getSubmitDims().setTempIds(new HashSet<>(16));
						childRptInfo.setApproveTypeVersion(matchingAllocateRecord.getRecordVersion());
						mixRecordMap.put(recordId, childRptInfo);
						rptInfos.add(childRptInfo);
					} else {
						temps = childRptInfo.getRptTemps();
					}
					temps.add(tempMap.get(template));
					childRptInfo.getSubmitDims().getTempIds().add(template);
					hasCreateBillTemps.add(template);
				}
				//没有被分配的，使用默认审批类型
				Set<Long> tmp = new HashSet<>(tempIds);
				tmp.removeAll(hasCreateBillTemps);
				if (tmp.size() != 0) {
					ApproveBillSubMitInfo childRptInfo = (ApproveBillSubMitInfo) subRptInfo.clone();
					List<ApproveBillRptTemp> temps = tmp.stream().map(tempMap::get).collect(Collectors.toList());
					childRptInfo.setRptTemps(temps);
					childRptInfo.getSubmitDims().setTempIds(tmp);
					childRptInfo.setApproveType(getDefaultApproveType());
					rptInfos.add(childRptInfo);
				}
			} catch (Exception e) {
				log.info("split ApproveBillSubMitInfo error! " + e.getMessage() + Arrays.toString(e.getStackTrace()));
				throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
			}
		}
		return rptInfos;
	}

	private List<DynamicObject> createApproveBill(ApproveBillSubMitInfo rptInfo) {
		// The list holds the one bill from setSaveBillValue, so the caller can add it and record
		// its number.
		List<DynamicObject> needSaveDatas = new ArrayList<>(16);// 事务一起提交
		DynamicObject billData = setSaveBillValue(rptInfo);
		if (billData != null) {
			needSaveDatas.add(billData);
		}
		return needSaveDatas;
	}

	/**
	 * 修改审批单，更新表头信息
	 */
	private DynamicObject modifyApproveBill(Long approveBillId, ApproveBillSubMitInfo rptInfo) {
		// A blank object is created only to get the form's entity type. The stored bill is then
		// loaded with that type and its head fields are overwritten, which also resets creator and
		// create date to the current user and time. Template entry rows keep their stored values.
		DynamicObject billData = BusinessDataServiceHelper.newDynamicObject(ApproveBillCommon.getFormId(rptInfo));
		billData = BusinessDataServiceHelper.loadSingle(approveBillId, billData.getDynamicObjectType());
		setHeadFields(billData, rptInfo);
		billData.set("modifier", UserUtils.getUserId());
		billData.set("modifydate", new Date());
		return billData;
	}


	/**
	 * 保存报表数据，默认空实现
	 */
	protected void saveReportData(ApproveBillSubMitInfo rptInfo) {
	}

	private String getCodeRuleNumber(DynamicObject billData, String entityNumber) {
		ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
		// The code rule service receives the bill with its fields already filled, so head and
		// entry values are in place before a number is requested.
		return service.getNumber(entityNumber, billData, null);
	}

	public DynamicObject setSaveBillValue(ApproveBillSubMitInfo rptInfo) {
		DynamicObject billData = BusinessDataServiceHelper.newDynamicObject(ApproveBillCommon.getFormId(rptInfo));

		// Head and entry fields are set before setNumberField, because the number is generated
		// from the filled bill.
		setHeadFields(billData, rptInfo);
		setEntryFields(billData, rptInfo);

		ApproveBillCommon.log("begin setNumberField",log);
		setNumberField(billData, rptInfo);

		return billData;
	}

	private void setNumberField(DynamicObject billData, ApproveBillSubMitInfo rptInfo) {
		String formId = ApproveBillCommon.getFormId(rptInfo);

		String number = getCodeRuleNumber(billData, formId);
		
		// An empty number is treated as a missing code rule for the form, and the whole submission
		// fails.
		if (StringUtils.isEmpty(number)) {
			throw new KDBizException(ResManager.loadKDString("没有设置编码规则。", "ApproveBillAutoCreate_1", "epm-eb-business", new Object[0]));
		}

		billData.set("billno", number);
	}

	private void setEntryFields(DynamicObject billData, ApproveBillSubMitInfo rptInfo) {
		DynamicObjectCollection entryCollect = billData.getDynamicObjectCollection("entryentity");
		Set<Long> tempids = ApproveBillCommon.getTempIds(rptInfo.getRptTemps());

		// A bill with no templates gets no entry rows but is still returned for saving.
		if (tempids == null || tempids.size() == 0) {
			return;
		}

		for (Long tempid : tempids) {
			DynamicObject entry = entryCollect.addNew();
			entry.set("tempid", tempid);
		}
	}

	private void setHeadFields(DynamicObject billData, ApproveBillSubMitInfo rptInfo) {
		billData.set("modelid", rptInfo.getSubmitDims().getModelId());// 模型
		billData.set("eborgid", rptInfo.getSubmitDims().getOrgId());// 组织
		billData.set("createrid", UserUtils.getUserId()); // 创建人
		billData.set("createorgid", rptInfo.getCreateOrgId());
		billData.set("department", rptInfo.getDepartment());
		billData.set("position", rptInfo.getPosition());
		billData.set("createdate", TimeServiceHelper.now());
		// 0 when the org member is not found in the model.
		billData.set("eborgmasterid", getOrgMasterId(rptInfo));// 组织成员的所有者
		billData.set("approveinfo", rptInfo.getApproveNote());
		billData.set("billtype", "2");// 单据类型
		billData.set("billstatus", "A");// 状态
		billData.set("handler", UserUtils.getUserId());// 经办人
		billData.set("dealdate", TimeServiceHelper.now());// 经办日期
		// The source is the task list of the first template, so the group must hold at least one
		// template; next() on an empty collection throws.
		billData.set("source", rptInfo.getRptTemps().iterator().next().getTaskListId());// 来源

		// 审批单特殊处理
		if ("eb_approvebill".equals(ApproveBillCommon.getFormId(rptInfo))) {
			billData.set("approvaltype", rptInfo.getApprovalType());
			billData.set("bizmodelid", rptInfo.getSubmitDims().getBizModelId());
			billData.set("committype", rptInfo.getSubmitDims().getCommitType());
			billData.set("selectorg", rptInfo.getSubmitDims().getSelectOrg());

			// 设置审批类型
			billData.set("approvetype", rptInfo.getApproveType());
			billData.set("approvetypeversion", rptInfo.getApproveTypeVersion());

			//设置序列值
			ApproveBillHelper.setSortVal(billData);

			//委托组织
			Set<Long> bailOrgIds = rptInfo.getBailOrgIds();

			// When the caller supplied no delegate orgs, the default delegate of the org member in
			// the model is used; if the member or its relation is missing, the set stays empty.
			if (bailOrgIds == null) {
				bailOrgIds = new HashSet<>(16);
				//根据组织和模型获取委托组织
				Member member = ApproveBillCommon.getOrgMember(rptInfo, null);
				if(member!=null){
					BailOrgRelation bailOrgRelation = BailOrgService.getInstance().getBailOrgRelation(rptInfo.getSubmitDims().getModelId(), member.getNumber());
					if (bailOrgRelation != null) {
						Long bailOrgId = bailOrgRelation.getDefaultBailId();
						bailOrgIds.add(bailOrgId);
					}
				}
			}

			//设置委托组织值
			DynamicObjectCollection bailOrg = billData.getDynamicObjectCollection("entryentity_bailorg");
			// Existing delegate rows are cleared first, so a modified bill does not keep old rows
			// beside the new ones.
			bailOrg.clear();

			bailOrgIds.forEach(e -> {
				DynamicObject dynamicObject = bailOrg.addNew();
				dynamicObject.set("bail_org", e);
			});
		}

		// 其它差异性处理
		setHeasFieldsSpec(billData, rptInfo);
	}

	/**
	 * 其它差异性处理
	 */
	protected void setHeasFieldsSpec(DynamicObject billData, ApproveBillSubMitInfo rptInfo) {
		// Protected, so a subclass may override it; this version writes the org view, the process
		// type, and the period, data type and version dimensions.
		billData.set("orgviewid", rptInfo.getSubmitDims().getViewId());
		billData.set("rptProcessType", Integer.valueOf(rptInfo.getRptProcessType()));
		billData.set("dim_period", rptInfo.getSubmitDims().getYearPeriodId());
		billData.set("dim_datatype", rptInfo.getSubmitDims().getDataTypeId());
		billData.set("dim_version", rptInfo.getSubmitDims().getVersionId());
	}

	private Long getOrgMasterId(ApproveBillSubMitInfo rptInfo) {
		// Looks up the owner of the submitting org among the model's entity members.
		QFilter qFilter = new QFilter("model", QCP.equals, rptInfo.getSubmitDims().getModelId());
		qFilter = qFilter.and(new QFilter("id", QCP.equals, rptInfo.getSubmitDims().getOrgId()));

		String strSelectFields = "id,owner ";
		DynamicObject dy = QueryServiceHelper.queryOne("epm_entitymembertree", strSelectFields, new QFilter[]{qFilter});
		if (dy == null) {
			return 0L;
		}
		return dy.getLong("owner");
	}

	private Map<Long, Long> getTaskApproveTypeId(Set<Long> taskIds) {
		Map<Long, Long> map = new HashMap<>(16);
		// A null or empty set returns an empty map without running any SQL.
		if (CollectionUtils.isEmpty(taskIds)) {
			return map;
		}

		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select fid,fapprovaltypeid from t_eb_task where ");
		sqlBuilder.appendIn("fid", taskIds.toArray());
		// The DataSet is closed by try-with-resources; if a task id appeared in several rows, the
		// last row's value would be kept.
		try (DataSet ds = DB.queryDataSet("getTaskApproveTypeId", DBRoute.of("epm"), sqlBuilder)) {
			while (ds.hasNext()) {
				Row next = ds.next();
				map.put(next.getLong("fid"), next.getLong("fapprovaltypeid"));
			}
		}

		return map;
	}

	private Long getDefaultApproveType() {
		// Fetched once per instance; a null result is fetched again on the next call.
		if (defaultApproveType == null) {
			defaultApproveType = ApproveTypeUtils.getInstance().getDefaultApproveType();
		}
		return defaultApproveType;
	}


}
