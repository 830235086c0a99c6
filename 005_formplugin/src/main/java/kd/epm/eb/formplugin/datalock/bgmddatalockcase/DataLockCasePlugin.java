/*
 * Drives the data-lock case form. A lazily created CaseButtonControl builds the case buttons, and
 * DataLockCaseSaveOp carries out save, set-default and delete. On load the default case is shown
 * if one exists; otherwise the model the user last picked is filled in, along with its default
 * business model for BG models. Changing the model asks for confirmation, then either rebuilds the
 * case buttons or restores the old model through the reset flag and a serialized copy in the page
 * cache. F7 lookups for model, business model, entity view and dimensions are filtered by the
 * chosen model before the list opens.
 */
package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据锁定方案主界面
 */
public class DataLockCasePlugin extends AbstractDataLockPlugin implements BeforeF7SelectListener, EbMembPerm {

	/**
	 * Built on first use by getButtonControl, so every handler in this plugin object shares one
	 * instance.
	 */
	private CaseButtonControl caseButtonControl;

	public CaseButtonControl getButtonControl(){
		if(caseButtonControl == null){
			caseButtonControl = new CaseButtonControl(this, this.getView());
		}
		return caseButtonControl;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnreset", "btnnewcase", "btnsavecase");

		this.addItemClickListeners("toolbarap1");
		this.addF7SelectListener(this, "model", "bizmodel", "entityview", "period", "version","datatype","audittrail");
	}

	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		this.getButtonControl().loadCustomControlMetas(e);
	}

	@Override
	public void beforeBindData(EventObject e){
		// currCaseKey in the page cache records the button key of the case on screen; the reset
		// button and bar delete read it back.
		CasePageCache defaultCase = this.getButtonControl().initButton();
		if(defaultCase != null){
			// 默认方案存在，更新视图
			this.getButtonControl().setCaseByCaseId(defaultCase.getId());
			this.getPageCache().put("currCaseKey", defaultCase.getBtnKey());
		}else{
			// Both null and 0 mean there is no usable pick, so the model stays empty.
			Long modelId = this.getSpecialUserSelectModelId();
			if(modelId != null && modelId != 0){
				this.getModel().setValue("model", modelId);
				// Only BG models get a default business model filled in; for any other model the
				// business model is cleared.
				if(ModelUtil.isBGModel(modelId)){
					DynamicObject val = NewEbAppUtil.getDefaultObj("eb_businessmodel",modelId);
					this.getModel().setValue("bizmodel",val);
				} else {
					this.getModel().setValue("bizmodel",null);
				}
			}
		}
	}

	@Override
	public void onGetControl(OnGetControlArgs source){
		// Dynamic case buttons use the autobutton_ prefix; all other controls keep their default
		// handling.
		if(source.getKey().startsWith("autobutton_")){
			this.getButtonControl().onGetControl(source);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e){
		// Skips the events raised when this plugin writes the old model back.
		if(this.reset){
			return;
		}
		String key = e.getProperty().getName();
		if("model".equals(key)) {
			ChangeData changeData = e.getChangeSet()[0];
			DynamicObject oldmodel = (DynamicObject) changeData.getOldValue();
			DynamicObject newmodel = (DynamicObject) changeData.getNewValue();
			// The model cannot be cleared: the old value is written back, with reset set so that
			// this write does not re-enter the handler.
			if (newmodel == null) {
				this.reset = true;
				this.getModel().setValue("model", oldmodel);
				return;
			}
			// When an existing model is replaced, the old value is kept serialized in the page
			// cache, because the user's answer is handled later in confirmCallBack.
			if (oldmodel != null) {
				this.getPageCache().put("oldmodel", SerializationUtils.serializeToBase64(oldmodel));
				this.getView().showConfirm(ResManager.loadKDString("发现体系变化，是否重构方案列并且显示默认方案。", "DataLockService_7", "epm-eb-common"), MessageBoxOptions.YesNo,
						new ConfirmCallBackListener("changeModel"));
			} else {
				// A first selection needs no confirmation: it is saved as the user's pick and the
				// case buttons are rebuilt for it.
				long modelId = newmodel.getLong("id");
				UserSelectUtils.saveUserSelectModelId(this.getView(), modelId);
				this.getButtonControl().modelUpdate(modelId);
			}
		}else if("bizmodel".equals(key)) {
			ChangeData changeData = e.getChangeSet()[0];
			DynamicObject oldDynamicObject = (DynamicObject) changeData.getOldValue();
			DynamicObject newDynamicObject = (DynamicObject) changeData.getNewValue();
			// The entity view is cleared only on a switch between two different business models;
			// setting, clearing or reselecting the same one leaves it alone.
			if(oldDynamicObject == null || newDynamicObject == null){
				return;
			}
			if(oldDynamicObject.getPkValue().equals(newDynamicObject.getPkValue())){
				return;
			}
			IDataModel model = getView().getModel();
			model.setValue("entityview", null);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event){
		super.confirmCallBack(event);
		String callback = event.getCallBackId();
		if("changeModel".equals(callback)) {
			// Yes keeps the new model, stores it as the global pick and rebuilds the case list;
			// any other answer restores the serialized old model with reset set.
			if(MessageBoxResult.Yes == event.getResult()) {
				DynamicObject newmodel = (DynamicObject) this.getModel().getValue("model");
				long modelId = newmodel.getLong("id");
				// 选择体系作为全局选择记录
				UserSelectUtils.saveUserSelectModelId(this.getView(), modelId);
				this.getButtonControl().modelUpdate(modelId);
			}else {
				this.reset = true;
				DynamicObject oldmodel = (DynamicObject) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("oldmodel"));
				this.getModel().setValue("model", oldmodel);
			}
		}else if("bardelete".equals(callback)){

			if(MessageBoxResult.Yes == event.getResult()) {
				(new DataLockCaseSaveOp(this, this.getView(), this.getModel(), "bardelete")).delete();
			}
		}
	}

	@Override
	public void click(EventObject evt){
		Control source = (Control)evt.getSource();
		String key = source.getKey();
		switch (key) {
			case  "btnreset":
				// Reapplies the case currently on screen by its button key.
				String caseKey = this.getPageCache().get("currCaseKey");
				this.getButtonControl().setCaseByBtnKey(caseKey);
				break;
			case  "btnnewcase":
			case  "btnsavecase":
				// Both buttons go through save(), with the control key passed so the operation can
				// tell them apart; a log entry is written only when save returns true.
				boolean save = new DataLockCaseSaveOp(this, this.getView(), this.getModel(), key).save();
				if (save) {
					this.writeLog(ResManager.loadKDString( "保存", "BizRuleGroupListPlugin2_31", "epm-eb-formplugin" ),
							ResManager.loadResFormat( "保存数据锁定方案(%1)成功", "BizRuleGroupListPlugin2_32",
									"epm-eb-formplugin", this.getModel().getValue( "casename" ) ));
				}
				break;
			default:
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt){
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
			case  "barsetdefault":
				(new DataLockCaseSaveOp(this, this.getView(), this.getModel(), key)).setDefault();
				this.writeLog( ResManager.loadKDString( "设置默认方案", "BizRuleGroupListPlugin2_31", "epm-eb-formplugin" ),
						ResManager.loadResFormat( "设置数据锁定方案(%1)为默认方案成功", "BizRuleGroupListPlugin2_32",
								"epm-eb-formplugin", this.getModel().getValue( "casename" ) ));
				break;
			case "bardelete":
				String caseKey = this.getPageCache().get("currCaseKey");
				// Deleting needs a case on screen; the bardelete callback id routes the answer to
				// confirmCallBack.
				if (caseKey!= null && !caseKey.isEmpty()) {
					this.getView().showConfirm(ResManager.loadKDString("删除方案会导致该方案锁定的组织和期间解锁，是否确定删除？", "DataLockService_8", "epm-eb-common"),
							MessageBoxOptions.OKCancel, new ConfirmCallBackListener("bardelete", this));
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择方案再点击删除。", "DataLockService_21", "epm-eb-common"));
				}
				break;
			default:
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		this.setFilter(beforeF7SelectEvent, name);
	}

	private void setFilter(BeforeF7SelectEvent beforeF7SelectEvent, String name) {
		String sourceMethod = beforeF7SelectEvent.getSourceMethod();
		// Filters already on the control are kept and the new ones are appended; a fresh list is
		// used when the control has none.
		BasedataEdit control = (BasedataEdit) this.getControl(name);
		ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		List<QFilter> qFilterList = control.getQFilters();
		if (qFilterList == null) {
			qFilterList = new ArrayList(10);
		}

		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		// 判断字段
		switch (name) {
			case "model":
				List<QFilter> modelFilter = ModelUtil.getModelFilter(this.getView());
				qFilterList.addAll(modelFilter);
				break;
			case "bizmodel":
				if (model == null) {
					// When the source method is setItemByNumber the tip is suppressed, but the
					// lookup is cancelled in either case.
					if(!StringUtils.equals("setItemByNumber", sourceMethod)) {
						this.getView().showTipNotification(ResManager.loadKDString("请先选择体系再选择业务模型。", "UserPermQueryFormPlugin_1", "epm-eb-formplugin"));
					}
					beforeF7SelectEvent.setCancel(true);
				}else{
					// 只能选择当前体系下的业务模型
					QFilter qFilter = new QFilter("model", "=", model.getLong("id"));
					qFilterList.add(qFilter);
				}
				break;
			case "entityview":
				DynamicObject bizModel = (DynamicObject) this.getModel().getValue("bizmodel");
				if (model != null && bizModel != null) {
					// Entity views are limited to the current model and to the Entity view mapped
					// for this business model (base included) or its direct children, matched by
					// id or parent.
					IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
					Map<String, Long> viewsByBusModelIncludeBase = modelCache.getViewsByBusModelIncludeBase(bizModel.getLong("id"));
					Long viewId = viewsByBusModelIncludeBase.get(SysDimensionEnum.Entity.getNumber());
					qFilterList.add(new QFilter("model", "=", this.getModelId()));
					qFilterList.add((new QFilter("id", "=", viewId)).or("parent", "=", viewId));
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择体系和业务模型再选择组织视图。", "DataLockService_9", "epm-eb-common"));
					beforeF7SelectEvent.setCancel(true);
				}
				break;
			case "period":
			case "version":
			case "datatype":
			case "audittrail":
				if (model == null) {
					if(!StringUtils.equals("setItemByNumber", sourceMethod)) {
						this.getView().showTipNotification(ResManager.loadKDString("请先选择体系再选择维度。", "UserPermQueryFormPlugin_2", "epm-eb-formplugin"));
					}
					beforeF7SelectEvent.setCancel(true);
				}
				// Dimension members are limited to the current model, and then setDimFilter
				// configures the left-tree picker.
				qFilterList.add(new QFilter("model", "=", this.getModelId()));
				this.setDimFilter(beforeF7SelectEvent, qFilterList, name);
				break;
			default:
		}
		// The combined list replaces the lookup's list filter.
		formShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, (Map) null));
	}

	@Override
	public String getCurrentDimNumber(String controlKey) {
		switch (controlKey) {
			case "period":
				return SysDimensionEnum.BudgetPeriod.getNumber();
			case "version":
				return SysDimensionEnum.Version.getNumber();
			case "datatype":
				return SysDimensionEnum.DataType.getNumber();
			case "audittrail":
				return SysDimensionEnum.AuditTrail.getNumber();
			default:
				return "";
		}
	}

	private void setDimFilter(BeforeF7SelectEvent beforeF7SelectEvent, List<QFilter> qFilterList, String name) {
		LeftTreeF7Parameter leftTreeF7Parameter = new LeftTreeF7Parameter();
		leftTreeF7Parameter.setMultiple(false);
		// Version, data type and audit trail allow only single leaf members, and audit trail also
		// excludes the BudgetOccupation node.
		if (!"period".equals(name)) {
			leftTreeF7Parameter.setOnlyLeaf(true);
			qFilterList.add(new QFilter("isleaf", "=", true));
			// 无法选择标准审计轨迹节点 "BudgetOccupation"
			if("audittrail".equals(name)){
				qFilterList.add(new QFilter("number", "!=", "BudgetOccupation"));
			}
		} else {
			leftTreeF7Parameter.setCanSelectRoot(false);
			leftTreeF7Parameter.setCanSelectBudgetPeriodRoot(false);
			qFilterList.add(new QFilter("level", "!=", 1));
		}
		// Member permission checks are off for this picker; the parameter is then handed to
		// switchLeftTreeF7 together with the event.
		leftTreeF7Parameter.setCheckPerm(false);
		this.switchLeftTreeF7(beforeF7SelectEvent, 0L, leftTreeF7Parameter);
	}
}
