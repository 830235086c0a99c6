/*
 * Form plugin for changing the start date of budget period members in one model. When the form
 * opens, it fills the startyear field with the start date of the first sorted child of the budget
 * period root member. Clicking save checks the model's non-standard fiscal year switch and the day
 * of month, then asks for confirmation. A Yes answer makes confirmCallBack run doModifyStartDate.
 * That method passes the model id and date to BudgetPeriodService, logs the operation, notifies
 * the parent view and closes the form.
 */
package kd.epm.eb.formplugin.memberedit;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.model.BudgetPeriodService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * @Description 预算期间成员维护，开始日期修改
 *
 */
public class BudgetPeriodStartDateModify extends AbstractFormPlugin {

	private static final Log log = LogFactory.getLog(BudgetPeriodStartDateModify.class);
	
	private static final String FIELD_YEAR = "startyear";
	private static final String BTN_SAVE = "btn_save";
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
		// The root member must have at least one child, since the first child by sort order is
		// taken as the reference period.
		Member firstMember = modelCache.getMember(
				SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber())
				.getChildrenBySort().get(0);
		
		DynamicObject dyObj = BudgetPeriodService.getInstance().queryPeriodObj(firstMember.getId());
		//开始时间
		this.getModel().setValue(FIELD_YEAR, dyObj.getDate("startdate"));
	}
	
	@Override
	public void registerListener(EventObject e) {
		// Only the save button is registered, so click handles just that key.
		this.addClickListeners(new String[]{BTN_SAVE});
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

	}

	@Override
	public void click(EventObject evt) {
		Control source = (Control)evt.getSource();
		String key = source.getKey();
		if(BTN_SAVE.equals(key)) {
			long modelId = this.getModelId();
			// Checked first, so a model with the switch off gets the tip and no date validation or
			// confirmation.
			if(!MemberParamsUtils.isPeriodUserDefine(modelId)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("基础设置-参数配置-预算体系中的维度管理中'启用非标财年模式控制'开关已关闭，不允许修改", 
								"BudgetPeriodStartDateModify_5", "epm-eb-formplugin"));
				return;
			}
			
			Date startDate = (Date)this.getModel().getValue(FIELD_YEAR);
			
			Calendar c = Calendar.getInstance();
			c.setTime(startDate);
			int startDay = c.get(Calendar.DAY_OF_MONTH);
			// The day of month must be 26 or less. For example, March 26 passes and March 27 is
			// rejected.
			if(startDay >= 27) {
				this.getView().showTipNotification(
						ResManager.loadKDString("开始日请选择27日前的一天。", "BudgetPeriodStartDateModify_6", "epm-eb-formplugin"));  
				return;  
			}
			
			
			// Both branches pass the same button key and listener, so confirmCallBack handles
			// either message; only the wording differs.
			if(BudgetPeriodService.getInstance().hasModifyDefault(modelId)) {
				this.getView().showConfirm(ResManager.loadKDString("已修改过开始期间、结束期间，确定进行覆盖修改？", 
						"BudgetPeriodStartDateModify_1", "epm-eb-formplugin"), 
						MessageBoxOptions.OKCancel, 
						new ConfirmCallBackListener(key, this));  
			}else {
				this.getView().showConfirm(ResManager.loadKDString("确定修改期间成员的开始日期、结束日期？", 
						"BudgetPeriodStartDateModify_0", "epm-eb-formplugin"), 
						MessageBoxOptions.OKCancel, 
						new ConfirmCallBackListener(key, this));  
			}
		}
	}
	
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// Any result other than Yes leaves the periods unchanged.
		if(MessageBoxResult.Yes.equals(evt.getResult())) {
			this.doModifyStartDate();
		}
	}
	
	private void doModifyStartDate() {
		long modelId = this.getModelId();
		// The date is read again at confirmation time, after click has validated it.
		Date startDate = (Date)this.getModel().getValue(FIELD_YEAR);
		
		BudgetPeriodService.getInstance().modifyStartDate(modelId, startDate);
		
		//写入日志
		String opName = ResManager.loadKDString("修改期间起始日期", "BudgetPeriodStartDateModify_3", "epm-eb-formplugin");
		String opDesc = ResManager.loadKDString("修改期间起始日期成功", "BudgetPeriodStartDateModify_4", "epm-eb-formplugin");
		writeLog(opName, opDesc);
		this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("修改成功。", "BudgetPeriodStartDateModify_2", "epm-eb-formplugin"));
		this.getView().close();
	}
	
	
	@Override
	public Long getModelId() {
		Long modelId = (Long)this.getView().getFormShowParameter().getCustomParam("model");
		// A missing or zero model id throws, which stops every caller, including
		// afterCreateNewData and the save path.
		if(modelId == null || modelId == 0L) {
			throw new KDBizException(
					ResManager.loadKDString("体系未传入", "BudgetPeriodMembAdd_5", "epm-eb-formplugin"));
		}
		return modelId;
	}
	
}
