/*
 * Handles one budget request for a bill. It validates the parameters and resolves the business org
 * and business time from the bill's registration, then decides whether control applies and matches
 * a control process. After an idempotency check it logs the process details, queries and filters
 * the business models, links source bills, and hands the work to a CalcControl through lock. Two
 * shared objects carry state through every step: the stats object from the base class, which
 * gathers info lines and detail log entries, and the parameter's result, which each early exit
 * fills with a result and a code. The finally block writes and saves those logs on every exit
 * path, including early returns and exceptions.
 */
package kd.epm.eb.control.impl;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.eums.ControlLogTypeEnum;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.impl.calc.CalcControl;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlProcessUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgRegisterUtils;

public class RequestBudgetImpl extends AbstractControlImpl {

	private static final Log log = LogFactory.getLog(RequestBudgetImpl.class);

	public RequestBudgetImpl(IControlParameter parameter) {
		super(parameter);
	}

	/**
	 * Returns the parameter's result object. Each "no control" exit sets DONTCONTROL plus a code
	 * before returning. If ControlException.errorControlParameter returns normally, null is
	 * returned instead.
	 */
	public IControlResult requestBudget() {
		this.getStats().addInfo("begin requestBudget.");
		// Resets both log collections on the shared stats, so this run's entries are not mixed
		// with earlier ones.
		this.getStats().setLogs(null);
		this.getStats().setControllogs(null);

		// Stays true until just before checkResult. A KDBizException thrown earlier is logged as a
		// level-2 CONTROLRESULT detail and then rethrown. One thrown by checkResult is rethrown
		// without that detail.
		boolean isBeforeException = true;
		try {
			IControlParameter parameter = this.getParameter();
			if (parameter == null) {
				ControlException.errorControlParameter();
				return null;
			}

			// The calc parameter must exist and also pass its own check.
			if (parameter.getCalcParameter() == null || !parameter.getCalcParameter().check()) {
				ControlException.errorControlParameter();
				return null;
			}

			// A false result means the bill lacks its fund-source entries. Such a bill gets
			// DONTCONTROL with code "dont-control-fm" and never reaches the registration lookup.
			if (!this.specialCheck(parameter.getEntityNumber(), parameter.getBizObj())) {
				parameter.getResult().setResult(ControlResultEnum.DONTCONTROL);
				this.getParameter().getResult()
						.setCode("dont-control-fm");
				return this.getParameter().getResult();
			}

			// 查询单据登记信息
			String[] props = BgRegisterUtils.queryRegisterBizUnit(this.getParameter().getEntityNumber());
			// 是否使用默认业务组织设置，前置校验，不存在默认值时，异常不继续执行。
			BgRegisterUtils.checkHasDefaultSet(parameter, props, this.getStats());
			// 返回业务组织，根据是否使用默认值进行业务组织的设置
			Object[] objProps = BgRegisterUtils.getBizUnit(this.getStats(), this.getParameter(), props);
			// The casts below rely on getBizUnit placing the org at index 0 and the time at index
			// 1.
			BgRegisterUtils.checkDefaultProps(this.getStats(), objProps, props);
			BizOrgUnit bizOrgUnit = (BizOrgUnit) objProps[0];
			Date bizTime = (Date) objProps[1];

			// 根据登记的业务单元是否是多选，设置是否存多条数据
			BgControlData controlData = new BgControlData(BgRegisterUtils.isMultiControl(props),
					bizOrgUnit, bizTime, this.getStats());

			// 预算管理中心业务参数
			if (!this.isControl(this.getManagerParam(bizOrgUnit))) {
				// No enabled control setting in the management-center parameters for this org.
				// This logs "no process scheme" and "don't control" details and then exits.
				BgControlLogUtils.addDetail(this.getStats(), ControlLogTypeEnum.CONTROLPROCESSADD, 0, null,
						ResManager.loadKDString("未匹配到启用的控制过程方案","epm-eb-business","ControlLog_NoProcessScheme"), null, false);
				BgControlLogUtils.addDetail(this.getStats(), ControlLogTypeEnum.CONTROLRESULT, 0, null,
						ResManager.loadKDString("不控制","epm-eb-business","ControlLog_DontControl"), null, false);
				// 不控制直接返回
				this.getParameter().getResult().setResult(ControlResultEnum.DONTCONTROL);
				this.getParameter().getResult()
						.setCode("dont-control-process-scheme");
				return this.getParameter().getResult();
			}
			else if(isShowBeyondMessage(this.getManagerParam(bizOrgUnit))) {//判断是否显示超预算详情
				// Only reached when control is enabled; flags the result to show over-budget
				// details.
				this.getParameter().getResult().setShowBeyondMessage(true);
			}
			
			// Fills controlData's process by matching against this org and its parent org ids. An
			// empty or null process below means nothing matched.
			BgControlProcessUtils.queryProcessSet(this.getParameter(), controlData,
					this.getParentOrgIds(controlData), this.getStats());

			// 未匹配到控制过程
			if (controlData.getProcess() == null || controlData.getProcess().isEmpty()) {
				this.getStats().addInfo("not suit control processes");
				BgControlLogUtils.addDetail(this.getStats(), ControlLogTypeEnum.CONTROLPROCESSADD, 0, null,
						ResManager.loadKDString("未匹配到启用的控制过程方案","epm-eb-business","ControlLog_NoProcessScheme"), null, false);
				BgControlLogUtils.addDetail(this.getStats(), ControlLogTypeEnum.CONTROLRESULT, 0, null,
						ResManager.loadKDString("不控制","epm-eb-business","ControlLog_DontControl"), null, false);

				this.getParameter().getResult().setResult(ControlResultEnum.DONTCONTROL);
				this.getParameter().getResult()
						.setCode("dont-control-process-scheme");
				return this.getParameter().getResult();
			}

			// Set before checkIdempotent so the record check knows it runs as an idempotency
			// check.
			parameter.setCheckIdempotent(true);
			// 占用或执行幂等检测
			if (BgControlRecordUtils.checkIdempotent(this.getParameter(), this.getStats())) {
				// An existing execute or matching occupation record ends the request. Only the
				// code is set here, so any result value already on the result object is left as it
				// was.
				BgControlLogUtils.addDetail(this.getStats(), ControlLogTypeEnum.CONTROLRESULT, 0, null,
						ResManager.loadKDString("单据已有执行或相同操作的占用记录","epm-eb-business","ControlLog_CheckIdempotent"), null, false);
				this.getParameter().getResult()
						.setCode("success-check-idempotent");
				return this.getParameter().getResult();
			} else if (this.getParameter().getControlManager().isExecute()
					|| this.getParameter().getControlManager().isOccupation()) {

			} else {
				// The control manager is neither executing nor occupying, so there is nothing to
				// apply and the request is treated as not controlled.
				this.getStats().addInfo("not control value prop!" + this.getParameter().getBizId());
				BgControlLogUtils.addDetail(this.getStats(), ControlLogTypeEnum.CONTROLPROCESSADD, 0, null,
						ResManager.loadKDString("未匹配到启用的控制过程方案","epm-eb-business","ControlLog_NoProcessScheme"), null, false);
				BgControlLogUtils.addDetail(this.getStats(), ControlLogTypeEnum.CONTROLRESULT, 0, null,
						ResManager.loadKDString("不控制","epm-eb-business","ControlLog_DontControl"), null, false);
				this.getParameter().getResult().setResult(ControlResultEnum.DONTCONTROL);
				this.getParameter().getResult()
						.setCode("dont-control-process-scheme");
				return this.getParameter().getResult();
			}

			String controltype, oper, operName;
			// Execute requests log the process's run operation, and occupation requests log its
			// take operation. Each operation key is resolved to its registered name for the log
			// line.
			if (this.getParameter().getControlManager().isExecute()) {
				controltype = BillFieldTypeEmum.RUNOPERATION.getName();
				oper = (String) controlData.getProcess().get("controlprocess.entryentity.runoperation");
				operName = BgControlLogUtils.getBizRegName(this.getParameter().getEntityNumber(), oper,
						BillFieldTypeEmum.RUNOPERATION.getNumber());
				BgControlLogUtils.addDetail(this.getStats(), ControlLogTypeEnum.CONTROLPROCESSEXECUTE, 0, null,
						ResManager.loadResFormat("%1时机：%2", "epm-eb-business", "ControlLog_ProcessAdd", controltype, oper, operName), null, false);
			} else {
				controltype = BillFieldTypeEmum.TAKEOPERATION.getName();
				oper = (String) controlData.getProcess().get("controlprocess.entryentity.takeoperation");
				operName = BgControlLogUtils.getBizRegName(this.getParameter().getEntityNumber(), oper,
						BillFieldTypeEmum.TAKEOPERATION.getNumber());
				BgControlLogUtils.addDetail(this.getStats(), ControlLogTypeEnum.CONTROLPROCESSOCC, 0, null,
						ResManager.loadResFormat("%1时机：%2 - %3", "epm-eb-business", "ControlLog_ProcessAdd", controltype, oper, operName), null, false);
			}

			// Defaults to the localized "empty" text. It is replaced by the process condition when
			// that is non-empty, and then by the sequence filter's description when that filter
			// parses.
			String procCondition = ResManager.loadKDString("空","ControlLog_Null","epm-eb-business");
			if (StringUtils.isNotEmpty(
					(String) controlData.getProcess().get("controlprocess.entryentity.condition"))) {
				procCondition = (String) controlData.getProcess().get("controlprocess.entryentity.condition");
			}

			String seqfilter = (String) controlData.getProcess()
					.get("controlprocess.entryentity.serqfilter");
			if (StringUtils.isNotEmpty(seqfilter)) {
				// Only values starting with "{" are parsed as a FlexBDValueCondition. A parse
				// failure is swallowed and leaves the earlier condition text in place.
				if (seqfilter.startsWith("{")) {
					try {
						FlexBDValueCondition fc = SerializationUtils
								.fromJsonString(seqfilter, FlexBDValueCondition.class);
						procCondition = fc.getDescription().getLocaleValue();
					} catch (Throwable e) {

					}
				}

			}

			BgControlLogUtils.addDetail(this.getStats(), ControlLogTypeEnum.CONTROLPROCESSCONDITION, 0, null,
					procCondition, null, false);

			// Logs the matched process's org number and name as the control range.
			BgControlLogUtils.addDetail(this.getStats(), ControlLogTypeEnum.CONTROLPROCESSRANGE, 0, null,
					ResManager.loadResFormat("业务单元：%1 - %2", "epm-eb-business", "ControlLog_ProcessOrg", controlData.getProcess().get("org.number"), controlData.getProcess().get("org.name")),
					null, false);

			// 查询并过滤业务模型
			Collection<BizModel> models = this.getParameter().getBizUtils().queryModel(bizTime, true);
			models = this.getParameter().getBizUtils().filterModel(models, controlData);

			// With no fitting model nothing is locked, and the request passes with code
			// "success-no-model".
			if (models == null || models.isEmpty()) {
				this.getStats().addInfo("not control model!" + this.getParameter().getBizId());
				this.getParameter().getResult().setCode("success-no-model");
				this.getParameter().getResult().setResult(ControlResultEnum.PASS);
			} else {
				controlData.setBizModels(models);

				// 设置上游单据逻辑穿透
				 if (StringUtils.isEmpty(this.getParameter().getDataManager().getUpstreamId())) {
					 // Only when there is no upstream id and no source units are preset does this
					 // look up source bills. The map is stored only when it is non-empty, but
					 // checkSource runs in every case without an upstream id.
					 if (this.getParameter().getDataManager().getSourceBizUnit()==null) {
						 Map<String, HashSet<Long>> sourceBills=this.getSourceBillsV2(models, getParameter(), controlData.getStats());
						 if(sourceBills==null||sourceBills.isEmpty()) {
							 this.getStats().addInfo("not find source bizId."); 
						 }else {
							 this.getParameter().getDataManager().setSourceBizUnit(sourceBills);
						 }
					 }
					 this.checkSource();

				 } else {
				 // A supplied upstream id skips the source-bill lookup entirely.
				 this.getStats().addInfo("has upstreamId. upstreamId = " +
				 this.getParameter().getDataManager().getUpstreamId());
				 }
				
				this.getStats().add("begin-CalcControl");
				// 计算逻辑--计算干预数或者释放
				CalcControl calc = CalcControl.getInterface(controlData);
				// The calc implementation is chosen from controlData, then given the parameter and
				// the filtered models before lock uses it.
				calc.setParameter(this.getParameter());
				calc.setModels(models);

				// 占用预算
				this.lock(calc);
			}

			// Cleared before checkResult, so failures raised by the result check are not logged a
			// second time by the catch.
			isBeforeException = false;
			this.checkResult(this.getParameter());
		} catch (KDBizException e) {
			if (isBeforeException) {
				BgControlLogUtils.addDetail(this.getStats(), ControlLogTypeEnum.CONTROLRESULT, 2, null,
						e.getMessage(), null, false);
			} 
			throw e;
		}
		finally {
			this.getStats().addInfo("end requestBudget.");
			log.info(this.getStats().toString());

			// finishInfo runs first, then the detail log is saved under the request's global id.
			BgControlLogUtils.finishInfo(this.getStats(),log);

			BgControlLogUtils.saveDetailLog(this.getParameter().getGlobalId(), this.getStats(), log);
		}

		// Reached after the model/lock path completes and checkResult does not throw.
		return this.getParameter().getResult();
	}

	/**
	 * 特殊检查：资金来源分录为空的单据不做控制
	 */
	protected boolean specialCheck(String entityNumber, DynamicObject bill) {
		// With no entity number or no bill there is nothing to inspect, so control proceeds.
		if (StringUtils.isEmpty(entityNumber) || bill == null) {
			return true;
		}

		// For a project approval, only an empty fundsourceentry collection stops control. A
		// missing value, or one of another type, returns true.
		if ("pmas_pro_approval".equals(entityNumber)) {
			// 立项书需携带资金来源才做控制。否则不控制
			Object obj = bill.get("fundsourceentry");
			if (obj instanceof DynamicObjectCollection) {
				DynamicObjectCollection entry = (DynamicObjectCollection) obj;
				if (entry.isEmpty()) {
					this.getStats().addInfo(entityNumber + " fundsourceentry is null. is not control.");
					return false;
				}
			}
		}
		else if ("pmas_projfundsource".equals(entityNumber)) {
			// 资金来源分录为空时不控制
			Object obj = bill.get("fundentry");
			// Same rule for a project fund-source bill, but on its fundentry collection.
			if (obj instanceof DynamicObjectCollection) {
				DynamicObjectCollection entry = (DynamicObjectCollection) obj;
				if (entry.isEmpty()) {
					this.getStats().addInfo(entityNumber + " fundentry is null. is not control.");
					return false;
				}
			}
		}

		// Every other entity type is always controlled by this check.
		return true;
	}

	/**
	 * Delegates unchanged to the base result check.
	 */
	@Override
	protected void checkResult(IControlParameter parameter) {
		super.checkResult(parameter);
	}
}
