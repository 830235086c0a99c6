/*
 * Settings form for report data-lock and display parameters, shared by two applications.
 * getCurAppId chooses BGM when the custom param nodeid is "11" and BG otherwise. initialize,
 * afterBindData and getPermModelList all call it again to set the app id, to set or clear the
 * newEbForm page-cache flag, to hide the data-lock switch and audit-trail fields in BG, and to
 * pick the permitted model list. The audit-trail picker opens leaf members of the model's
 * AuditTrail dimension once a model is chosen. setDefaultValue writes fixed defaults or restores
 * saved JSON, and afterSave clears the cached unweave-report-confirm value for the saved model.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

public class BgmReportDatalockParamShowPlugin extends AbstractParamShowPlugin implements BeforeF7SelectListener {
	
	/**
	 * These keys name form properties and are also the keys read from the saved settings JSON.
	 */
	private static final String DATA_LOCK_SWITCH = "datalockswitch";
	private static final String AUDITTRAIL = "audittrail";
	private static final String REPORT_TITLE = "reporttitle";
	private static final String REPORT_TAB_SHOW_STATUS = "reporttabshowstatus";
	private static final String EDIT_NOLEAF_CELL = "editnoleafcell";
	private static final String UN_WEAVE_REPORT_CONFIRM = "unweavereportconfirm";
	private static final String REPORT_COLOR = "reportcolor";
	private static final String BTNRECALCVISIBLE = "btnrecalcvisible";

	@Override
	public void initialize() {
		super.initialize();
		String curAppId = getCurAppId();
		this.getView().getFormShowParameter().setAppId(curAppId);
		if(ApplicationTypeEnum.BG.getAppnum().equals(curAppId)){
			// The flag is put for BG and removed otherwise, so the page cache always matches the
			// current app id.
			this.getPageCache().put("newEbForm","true");
		}else {
			this.getPageCache().remove("newEbForm");
		}
	}

	private String getCurAppId() {
		// For example, nodeid "11" gives the BGM app number, while a null or any other value gives
		// BG.
		String nodeId = (String) getView().getFormShowParameter().getCustomParam("nodeid");
		if("11".equals(nodeId)){
			return ApplicationTypeEnum.BGM.getAppnum();
		}
		return ApplicationTypeEnum.BG.getAppnum();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String curAppId = getCurAppId();
		if(ApplicationTypeEnum.BG.getAppnum().equals(curAppId)){
			// In BG the data-lock switch and audit-trail fields are hidden, though their values
			// are still filled by setDefaultValue.
			this.getView().setVisible(false, DATA_LOCK_SWITCH , AUDITTRAIL);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit dataEdit = this.getControl("model");
		if (null != dataEdit) {
			dataEdit.addBeforeF7SelectListener(this);
		}
		// Only the model and audit-trail pickers get this listener; the other fields are plain
		// values.
		BasedataEdit auditTrailEdit = this.getControl(AUDITTRAIL);
		if (null != auditTrailEdit) {
			auditTrailEdit.addBeforeF7SelectListener(this);
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String key = beforeF7SelectEvent.getProperty().getName();
		switch (key) {
			case "model":
				List<QFilter> filters = new ArrayList<>();
				PluginUtils.setModelByManager(beforeF7SelectEvent, filters, this.getView());
				break;
			case AUDITTRAIL:
				Long modelId = this.getModelId();
				// A model id of 0 means no model is chosen, so the picker is cancelled with a tip
				// instead of opening.
				if (modelId  == 0) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请先选择体系。", "ExpenseAdjustParamShowPlugin_2", "epm-eb-formplugin", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				// Single member picker over the AuditTrail dimension of the chosen model, limited
				// to leaf members on the next line.
				MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.AuditTrail.getNumber()), ListSelectedRow.class.getName());
				f7Param.setOnlySelLeaf(true);
				NewF7Utils.openF7(beforeF7SelectEvent, f7Param);
				break;
			default:
				break;
		}
	}

	@Override
	public String getCurrentDimNumber(String controlKey) {
		// Only the audit-trail control maps to a dimension; every other key gets an empty string.
		if (AUDITTRAIL.equals(controlKey)) {
			return SysDimensionEnum.AuditTrail.getNumber();
		} else {
			return "";
		}
	}


	@Override
	protected void setDefaultValue() {
		
		String paramJson = this.getParamSettings();
		if (StringUtils.isEmpty(paramJson)) {
			// New settings start with the data lock turned off.
			this.getModel().setValue(DATA_LOCK_SWITCH, false);
			// The default audit-trail member is the one numbered EntityInput in this model, loaded
			// through the cache; if none exists the field stays empty.
			QFBuilder qb = new QFBuilder("model", "=", getModelId());
			qb.add("number", "=", "EntityInput");

			DynamicObject memberObj = BusinessDataServiceHelper.loadSingleFromCache("epm_audittrialmembertree",
					"id,number,name,dimension", qb.toArray());

			if(memberObj!=null){
				this.getModel().setValue(AUDITTRAIL, memberObj.get("id"));
			}

			QFBuilder qb2 = new QFBuilder("model", "=", getModelId());
			qb2.add(AUDITTRAIL, "!=", 0);


			// Fixed defaults for a model with no saved settings: report title "2", tab status
			// shown, non-leaf cells not editable, no unweave confirmation, report color "1" and
			// the recalc button hidden.
			this.getModel().setValue(REPORT_TITLE,"2");
			this.getModel().setValue(REPORT_TAB_SHOW_STATUS,true);
			this.getModel().setValue(EDIT_NOLEAF_CELL,false);
			this.getModel().setValue(UN_WEAVE_REPORT_CONFIRM,false);
			this.getModel().setValue(REPORT_COLOR,"1");
			this.getModel().setValue(BTNRECALCVISIBLE,false);

			
		} else {

			Map paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
			// The casts expect JSON booleans and strings; a missing key yields null, and that null
			// is written to the field.
			Boolean dataLockSwitch = (Boolean) paramMap.get(DATA_LOCK_SWITCH);
			Map<String, Object> auditTrailMap = (Map<String, Object>) paramMap.get(AUDITTRAIL);
			String reportTitle = (String) paramMap.get(REPORT_TITLE);
			Boolean reportTabShowStatus = (Boolean) paramMap.get(REPORT_TAB_SHOW_STATUS);
			Boolean editNoleafCell = (Boolean) paramMap.get(EDIT_NOLEAF_CELL);
			Boolean unWeaveReportConfirm = (Boolean) paramMap.get(UN_WEAVE_REPORT_CONFIRM);
			String reportColor = (String) paramMap.get(REPORT_COLOR);
			Boolean btnReCalcVisable = (Boolean) paramMap.get(BTNRECALCVISIBLE);

			this.getModel().setValue(DATA_LOCK_SWITCH, dataLockSwitch);
			// Audit trail is saved as a nested map, and its "id" is written back.
			this.getModel().setValue(AUDITTRAIL, auditTrailMap.get("id"));
			this.getModel().setValue(REPORT_TITLE, reportTitle);
			this.getModel().setValue(REPORT_TAB_SHOW_STATUS, reportTabShowStatus);
			this.getModel().setValue(EDIT_NOLEAF_CELL, editNoleafCell);
			this.getModel().setValue(UN_WEAVE_REPORT_CONFIRM, unWeaveReportConfirm);
			this.getModel().setValue(BTNRECALCVISIBLE, btnReCalcVisable);
			// Report color alone falls back to "1" when it is missing or empty, which matches the
			// new-settings default.
			this.getModel().setValue(REPORT_COLOR, StringUtils.isNotEmpty(reportColor) ? reportColor : "1");
		}
	}

	@Override
	public Set<Long> getPermModelList() {
		String curAppId = getCurAppId();
		// The permitted models follow the same app choice, BG or BGMD.
		if(ApplicationTypeEnum.BG.getAppnum().equals(curAppId)){
			return MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.BG);
		}
		return MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.BGMD);
	}

	@Override
	protected void afterSave(long modelId, long nodeId) {
		super.afterSave(modelId,nodeId);
		// Runs after the base save and clears the cached unweave-report-confirm value for the
		// saved model.
		ControlParamsSettingUtil.clearUnWeaveReportConfirmByCache(modelId);
	}
}
