/*
 * Runs a scheduled job from a parameter map that puts a model into or out of a maintenance mode
 * and keeps the matching execute-plan record in step. Only the OPERATION purpose with a non-zero
 * modelId does any work. Here "isClose" picks the path. When it is false, "plantype" 1, 2 or 3
 * moves a waiting plan forward, and only type 3 also sets the model to admin mode. When it is
 * true, the model is set to empty mode and a plan is ended. Each path stores an execute-log record
 * and an operation-log entry, and may push a notice through sendMessage to the model's managers
 * and permitted users.
 */
package kd.epm.eb.task.notice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.adminmode.CurrentModeEnum;
import kd.epm.eb.common.enums.adminmode.PlanStatusEnum;
import kd.epm.eb.common.enums.adminmode.PurposeTypeEnum;
import kd.epm.eb.common.message.MessageUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.OperationLogUtil;

public class NoticeScheduleTask extends AbstractTask {

	private static final Log log = LogFactory.getLog(NoticeScheduleTask.class);
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> schedulerParam) throws KDException {
		// The whole parameter map is logged so a failed run can be matched to its inputs.
		log.info("定时任务执行：{}",schedulerParam);

		Object purpose = schedulerParam.get("purpose");
		// With no purpose the task returns at once and writes no log record or plan change.
		if(purpose == null){
			log.error("公告类型为空、无法执行业务");
			return;
		}
		PurposeTypeEnum enumByValue = PurposeTypeEnum.getEnumByValue((String) purpose);
		Long modelId =  IDUtils.toLong(schedulerParam.get("modelId"));

		// A missing id and an id of 0 are both treated as absent.
		if(null == modelId || modelId == 0){
			log.error("体系id为空，无法执行定时任务");
			return;
		}

		// Any purpose other than OPERATION falls through and the task does nothing.
		if(enumByValue == PurposeTypeEnum.OPERATION){
			boolean isClose = (boolean) schedulerParam.get("isClose");
			if(!isClose){
				DynamicObject single = BusinessDataServiceHelper.loadSingle("epm_model", "id,currentmode", new QFilter[] {new QFilter("id", "=", modelId)});
				if(single == null){
					log.error("体系不存在，无法执行定时任务");
					return;
				}
				// A model whose currentmode is already "2" stops here, so a repeated run leaves
				// the plan and logs untouched.
				if("2".equals(single.getString("currentmode"))){
					log.error("体系当前为管理员模式，不可以重新置为管理员模式");
					return;
				}

				Object plantypeObj = schedulerParam.get("plantype");
				// actionType stays "1" unless a branch below changes it, and while it is "1" no
				// message is sent, though the execute log is still written with "1".
				String actionType = "1";
				if(plantypeObj!=null && "1".equals((String) plantypeObj)){
					/**
					 * 判断是否存在状态为等待中的计划
					 */
					QFilter qFilter = new QFilter("model", "=", modelId);
					qFilter.and(new QFilter("status","=",PlanStatusEnum.WAIT.getIndex()));
					qFilter.and(new QFilter("purpose","=",enumByValue.getValue()));
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_mnt_executeplan", "id,status", new QFilter[]{qFilter});
					if (dynamicObject != null) {
						log.info("修改执行计划状态为执行中");
						dynamicObject.set("status", PlanStatusEnum.EXECUTING.getIndex());
						SaveServiceHelper.update(dynamicObject);
					}
					// In this branch actionType becomes "3" even when no waiting plan was found,
					// unlike plantype 2.
					actionType = "3";
					writeOperationLog(PlanStatusEnum.EXECUTING,null,modelId,false);
				}else if(plantypeObj!=null && "2".equals((String) plantypeObj)){
					/**
					 * 判断是否存在状态为等待中的计划
					 */
					QFilter qFilter = new QFilter("model", "=", modelId);
					qFilter.and(new QFilter("status","=",PlanStatusEnum.WAIT.getIndex()));
					qFilter.and(new QFilter("purpose","=",enumByValue.getValue()));
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_mnt_executeplan", "id,status,announcementcontent.endtime", new QFilter[]{qFilter});
					if (dynamicObject != null) {
						log.info("修改执行计划状态为执行中");
						dynamicObject.set("status", PlanStatusEnum.EXECUTING.getIndex());
						SaveServiceHelper.update(dynamicObject);
						// For plantype 2, actionType changes only when a waiting plan was actually
						// moved to executing.
						actionType = "3";
					}
					writeOperationLog(PlanStatusEnum.EXECUTING,null,modelId,false);
				}else if(plantypeObj!=null && "3".equals((String) plantypeObj)){
					//标记体系为管理员模式，修改执行计划状态
					single.set("currentmode",CurrentModeEnum.ADMIN.getIndex());
					// The model is switched to admin mode before any plan lookup, so this happens
					// even when no plan matches.
					SaveServiceHelper.update(single);

					/**
					 * 判断是否存在等待中或进行中的计划
					 */
					QFilter qFilter = new QFilter("model", "=", modelId);
					// The status condition is an OR of WAIT and EXECUTING, joined by AND with the
					// model and purpose.
					qFilter.and(new QFilter("status","=",PlanStatusEnum.WAIT.getIndex()).or(new QFilter("status","=",PlanStatusEnum.EXECUTING.getIndex())));
					qFilter.and(new QFilter("purpose","=",enumByValue.getValue()));
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_mnt_executeplan", "id,status,announcementcontent.endtime", new QFilter[]{qFilter});

					// This is the status reported in the operation log when no plan, or a plan
					// with an end time, is found.
					PlanStatusEnum needUpateStatus = PlanStatusEnum.EXECUTING;
					// A plan without an end time is ended at once. A plan with one is set to
					// executing. For example, a waiting plan with no end time gives actionType
					// "3", status END, and END passed to the log.
					if (dynamicObject != null &&dynamicObject.getDate("announcementcontent.endtime") == null) {
						if(PlanStatusEnum.WAIT.getIndex().equals(dynamicObject.getString("status"))){
							actionType = "3";
						}
						log.info("修改执行计划状态为结束");
						needUpateStatus = PlanStatusEnum.END;
						dynamicObject.set("status", PlanStatusEnum.END.getIndex());
						SaveServiceHelper.update(dynamicObject);
					}else if(dynamicObject != null &&dynamicObject.getDate("announcementcontent.endtime") != null){
						if(PlanStatusEnum.WAIT.getIndex().equals(dynamicObject.getString("status"))){
							actionType = "3";
						}
						log.info("修改执行计划状态为执行中");
						dynamicObject.set("status", PlanStatusEnum.EXECUTING.getIndex());
						SaveServiceHelper.update(dynamicObject);
					}

					// Because isNeedUpdateModel is true and the mode is ADMIN, the log text
					// describes the model mode rather than needUpateStatus.
					writeOperationLog(needUpateStatus,CurrentModeEnum.ADMIN,modelId,true);
				}
				// When the key is absent the value defaults to false, so no message is pushed.
				boolean pushmessagecenter = (boolean) schedulerParam.getOrDefault("pushmessagecenter",false);
				if(!"1".equals(actionType)){
					if(pushmessagecenter){
						sendMessage(schedulerParam,modelId,enumByValue);
					}
				}
				writeExecuteLog(schedulerParam,modelId,true,actionType,"");
			}else{

				//修改体系为空模式
				DynamicObject modelDyn = BusinessDataServiceHelper.loadSingle("epm_model", "id,currentmode", new QFilter[]{new QFilter("id","=",modelId)});
				if(modelDyn == null){
					log.error("体系不存在，无法执行定时任务");
					return;
				}

				modelDyn.set("currentmode",CurrentModeEnum.EMPTYMODE.getIndex());
				SaveServiceHelper.update(modelDyn);

				// Only the presence of "autoClose" matters, not its value. It makes the task end
				// the specific plan named by "planId".
				if(schedulerParam.containsKey("autoClose")){
					DynamicObject planDyn = BusinessDataServiceHelper.loadSingle(schedulerParam.get("planId"), "eb_mnt_executeplan");
					if(planDyn == null){
						log.info("自动结束被忽略，没找到对应的执行计划");
					}else if(
							!PlanStatusEnum.WAIT.getIndex().equals(planDyn.getString("status")) &&
							!PlanStatusEnum.EXECUTING.getIndex().equals(planDyn.getString("status"))){
						log.info("自动结束被忽略，关联开始计划状态为：{}",planDyn.getString("status"));
					}else{
						log.info("修改执行计划为已结束");
						planDyn.set("status",PlanStatusEnum.END.getIndex());
						SaveServiceHelper.update(planDyn);
						// Action type "2" marks a closing run in the execute log.
						writeExecuteLog(schedulerParam,modelId,true,"2","");
						boolean pushmessagecenter = (boolean) schedulerParam.getOrDefault("pushmessagecenter",false);
						if(pushmessagecenter){
							sendMessage(schedulerParam,modelId,enumByValue);
						}
					}
				}else{
					/**
					 * 判断是否关联了执行计划
					 */
					QFilter qFilter = new QFilter("model", "=", modelId);
					qFilter.and(new QFilter("status","=",PlanStatusEnum.EXECUTING.getIndex()).or("status","=",PlanStatusEnum.WAIT.getIndex()));
					qFilter.and(new QFilter("purpose","=",enumByValue.getValue()));
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_mnt_executeplan", "id,status", new QFilter[]{qFilter});
					if (dynamicObject != null) {
						log.info("修改执行计划为已结束");
						dynamicObject.set("status", PlanStatusEnum.END.getIndex());
						SaveServiceHelper.update(dynamicObject);
					}
					sendMessage(schedulerParam,modelId,enumByValue);
					writeExecuteLog(schedulerParam,modelId,true,"2","");
				}

				// This operation log is written on both close paths, including when autoClose
				// skipped the plan.
				writeOperationLog(PlanStatusEnum.END,CurrentModeEnum.NORMAL,modelId,true);

			}
		}
	}

	/**
	 * Stores one execute-log record per call. "instantpush" defaults to true and maps to
	 * executetype "1", and a true executeresult is stored as "0".
	 */
	private void writeExecuteLog(Map<String, Object> schedulerParam,Long modelId,boolean executeresult,String actionType,String reason) {
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_mnt_executelog");
		dynamicObject.set("mntscheme",schedulerParam.get("mntscheme"));
		dynamicObject.set("model",modelId);
		dynamicObject.set("announcementcontent",schedulerParam.get("contentId"));
		Boolean isInstantpush = (Boolean) schedulerParam.getOrDefault("instantpush", true);
		dynamicObject.set("executetype",isInstantpush?"1":"0");
		dynamicObject.set("actiontype",actionType);
		dynamicObject.set("executeresult",executeresult?"0":"1");
		dynamicObject.set("reason",reason);
		dynamicObject.set("executeuser",schedulerParam.get("createuser"));
		dynamicObject.set("executetime", TimeServiceHelper.now());
		SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
	}

	/**
	 * Recipients are the model managers plus every user with a permission row for the model. The
	 * Set merges duplicates, and when it is empty nothing is sent.
	 */
	private void sendMessage(Map<String, Object> schedulerParam, Long model,PurposeTypeEnum purposeTypeEnum) {
		Set<Long> userIds = ModelServiceHelper.getManagersByModel(model);
		Set<Long> allHasPermModel = getAllHasPermModel(model);
		userIds.addAll(allHasPermModel);
		log.info("userIds size:{}",userIds.size());

		if (CollectionUtils.isNotEmpty(userIds)){
			Long senderId = IDUtils.toLong(schedulerParam.get("senderId"));
			MessageInfo messageInfo = new MessageInfo();
			messageInfo.setTitle((String)schedulerParam.get("title"));
			messageInfo.setContent((String)schedulerParam.get("content"));
			messageInfo.setType("notice");
			// Messages go out through the system public account, tagged with the purpose's
			// localized text.
			messageInfo.setPubaccNumber(MessageUtils.PublicType.SYSTEM_PUB_ACC.getNumber());
			messageInfo.setSenderId(senderId);
			messageInfo.setUserIds(new ArrayList<>(userIds));
			messageInfo.setTag(purposeTypeEnum.getBridge().loadKDString());
			// 发送请求
			MessageCenterServiceHelper.sendMessage(messageInfo);
		}
	}

	/**
	 * Collects user ids from the cached perm_userperm rows whose org.id equals the model id. A
	 * null or empty result gives an empty set.
	 */
	public static Set<Long> getAllHasPermModel(Long model){
		Set<Long> sets = new HashSet<>();
		Map<Object, DynamicObject> dys = BusinessDataServiceHelper.loadFromCache("perm_userperm", "user", new QFilter[]{new QFilter("org.id", "=", model)});
		if(dys != null && dys.size() >0){
			for(DynamicObject dy:dys.values()){
				sets.add(dy.getLong("user_id"));
			}
		}
		return sets;
	}

	/**
	 * The description depends on the flags. The mode text is used only when isNeedUpdateModel is
	 * true and a mode is given; otherwise the plan status title is used. The model's shownumber is
	 * shown, falling back to the raw id when the model is not found.
	 */
	private void writeOperationLog(PlanStatusEnum planStatusEnum,CurrentModeEnum currentModeEnum,Long modelId,boolean isNeedUpdateModel) {
		String opName = ResManager.loadKDString("计划执行", "NoticeScheduleTask_2", "epm-eb-business");
		DynamicObject shownumber = QueryServiceHelper.queryOne("epm_model", "shownumber", new QFilter[]{new QFilter("id", "=", modelId)});
		String opDescription = null;
		if(isNeedUpdateModel && currentModeEnum!=null){
			opDescription = ResManager.loadResFormat("修改体系：%1状态为：%2","NoticeScheduleTask_0","epm-eb-business",new Object[] {shownumber!=null?shownumber.getString("shownumber"):modelId, currentModeEnum.getDesc()});
			OperationLogUtil.log(ApplicationTypeEnum.BGMD.getAppnum(), "eb_mnt_executeplan", opName, opDescription);
		}else{
			opDescription = ResManager.loadResFormat("修改体系：%1执行计划状态为：%2","NoticeScheduleTask_1","epm-eb-business",new Object[] {shownumber!=null?shownumber.getString("shownumber"):modelId, planStatusEnum.getTitle()});
			OperationLogUtil.log(ApplicationTypeEnum.BGMD.getAppnum(), "eb_mnt_executeplan", opName, opDescription);
		}
	}


}
