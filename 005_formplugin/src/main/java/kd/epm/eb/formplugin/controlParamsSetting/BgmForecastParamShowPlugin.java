/*
 * Settings form for forecast parameters: it pins the app id to bgm, restricts the model picker to
 * permitted models, and lets the user pick a data type member and a version member. The same
 * instance listens on the model, data type and version pickers, and beforeF7Select branches on the
 * property name. The data type and version pickers only open once a model is chosen, and they
 * allow only leaf members of that model's DataType or Version dimension. setDefaultValue fills
 * both fields either from the saved JSON settings or, when none exist, from the model-cache
 * members numbered "Actual" and "ACTUAL".
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * @Description 预测单体参数设置
 * 
 */
public class BgmForecastParamShowPlugin extends AbstractParamShowPlugin implements BeforeF7SelectListener {
	
	/**
	 * Each key names a form property and is also the key under which that value is stored in the
	 * saved settings JSON.
	 */
	private static final String DATA_TYPE = "datatype";
	private static final String VERSION = "version";

	@Override
	public void initialize() {
		super.initialize();
		getView().getFormShowParameter().setAppId("bgm");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Each control is null-checked, so a layout that lacks one of these fields skips that
		// listener instead of failing.
		BasedataEdit dataEdit = this.getControl("model");
		if (null != dataEdit) {
			dataEdit.addBeforeF7SelectListener(this);
		}
		BasedataEdit dataTypeEdit = this.getControl(DATA_TYPE);
		if (null != dataTypeEdit) {
			dataTypeEdit.addBeforeF7SelectListener(this);
		}
		
		BasedataEdit versionEdit = this.getControl(VERSION);
		if (null != versionEdit) {
			versionEdit.addBeforeF7SelectListener(this);
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String key = beforeF7SelectEvent.getProperty().getName();

		switch (key) {
			case "model":
				List<QFilter> filters = new ArrayList<>();
				// An empty filter list is passed in and the model picker is restricted through
				// PluginUtils using the current view.
				PluginUtils.setModelByManager(beforeF7SelectEvent, filters, this.getView());
				break;
			case DATA_TYPE:
			case VERSION:
				Long modelId = this.getModelId();
				// A model id of 0 is treated as no model chosen: the user gets a tip and the
				// picker is cancelled, because the dimension lookup below needs a real model.
				if (modelId  == 0) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请先选择体系。", "ExpenseAdjustParamShowPlugin_2", "epm-eb-formplugin", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				
				// For example, the key "version" resolves to the Version dimension number, and
				// "datatype" resolves to the DataType one.
				String dimNumber = key.equals(DATA_TYPE) ?
						SysDimensionEnum.DataType.getNumber() : SysDimensionEnum.Version.getNumber();

				MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
				// Only leaf members can be picked, so no parent member is ever stored in either
				// field.
				f7Param.setOnlySelLeaf(true);
				NewF7Utils.openF7(beforeF7SelectEvent, f7Param);
				break;
			default:
				break;
		}
	}

	@Override
	public String getCurrentDimNumber(String controlKey) {
		// Any other key, such as "model", gets an empty string.
		if (DATA_TYPE.equals(controlKey)) {
			return SysDimensionEnum.DataType.getNumber();
		} else if (VERSION.equals(controlKey)) {
			return SysDimensionEnum.Version.getNumber();
		} else {
			return "";
		}
	}


	@Override
	protected void setDefaultValue() {
		
		String paramJson = this.getParamSettings();
		// With no saved settings, both defaults are looked up in the model cache; a member that is
		// not found leaves its field unchanged.
		if (StringUtils.isEmpty(paramJson)) {
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
			// The member numbers are used exactly as written, "Actual" for data type and "ACTUAL"
			// for version.
			Member dataTypeMember = modelCacheHelper.getMember(SysDimensionEnum.DataType.getNumber(), "Actual");
			if (null != dataTypeMember) {
				this.getModel().setValue(DATA_TYPE, dataTypeMember.getId());
			}
			Member versionMember = modelCacheHelper.getMember(SysDimensionEnum.Version.getNumber(), "ACTUAL");
			if (null != versionMember) {
				this.getModel().setValue(VERSION, versionMember.getId());
			}
		} else {

			// Each saved base-data field is a nested map, and only its "id" entry is written back
			// to the form.
			Map paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
			Map<String, Object> dataTypeMap = (Map<String, Object>) paramMap.get(DATA_TYPE);
			Map<String, Object> versionMap = (Map<String, Object>) paramMap.get(VERSION);
			this.getModel().setValue(DATA_TYPE, dataTypeMap.get("id"));
			this.getModel().setValue(VERSION, versionMap.get("id"));
		}
	}

	@Override
	public Set<Long> getPermModelList() {
		// Selectable models are limited to those the user may access under the BGMD application.
		return MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.BGMD);
	}
}
