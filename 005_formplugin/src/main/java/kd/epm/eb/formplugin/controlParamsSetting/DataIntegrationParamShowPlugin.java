/*
 * Settings form for data-integration parameters under the BGMD app. Three fields are restored from
 * the saved settings JSON, and each key that is missing or null falls back on its own: the entity
 * filter switch to false, the data-lock check to true and the org page size to 20. The model
 * picker is restricted through PluginUtils. The static getEntityfilterswitchBoolean reads the same
 * switch from the stored BGMD data-integration settings of a given model, outside the form.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.apache.commons.collections4.MapUtils;

public class DataIntegrationParamShowPlugin extends AbstractParamShowPlugin implements BeforeF7SelectListener {

	/**
	 * These keys are shared by the form fields and the saved settings map.
	 */
	private static final String entityfilterswitch="entityfilterswitch";
	private static final String checkdatalock="checkdatalock";
	private static final String orgpagesize="orgpagesize";

	@Override
	public void initialize() {
		super.initialize();
		getView().getFormShowParameter().setAppId(ApplicationTypeEnum.BGMD.getAppnum());
	}	

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit dataEdit = this.getControl("model");
		if (null != dataEdit) {
			dataEdit.addBeforeF7SelectListener(this);
		}
		// A click listener is registered on toolbarap; itemClick below only delegates to the base
		// class.
		String[] clickarr={"toolbarap"};
		this.addItemClickListeners(clickarr);;
	}	
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}
	
	@Override
	protected void setDefaultValue() {
		
		String paramJson = this.getParamSettings();
		// An empty map lets the per-key fallbacks below run the same way when nothing has been
		// saved.
		Map paramMap = Collections.emptyMap();
		if (StringUtils.isNotEmpty(paramJson)) {
			paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
		}
		if(Objects.nonNull(paramMap.get(entityfilterswitch))){
			// The cast expects a JSON boolean.
			this.getModel().setValue(entityfilterswitch, (Boolean)paramMap.get(entityfilterswitch));
		}else{
			this.getModel().setValue(entityfilterswitch, false);
		}
		if(Objects.nonNull(paramMap.get(checkdatalock))){
			this.getModel().setValue(checkdatalock, (Boolean)paramMap.get(checkdatalock));
		}else{
			this.getModel().setValue(checkdatalock, true);
		}
		if(Objects.nonNull(paramMap.get(orgpagesize))){
			// Page size is copied with no cast, in whatever numeric type the JSON parser produced.
			this.getModel().setValue(orgpagesize, paramMap.get(orgpagesize));
		}else{
			this.getModel().setValue(orgpagesize, 20);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String key = beforeF7SelectEvent.getProperty().getName();
		switch (key) {
			case "model":
				// A new empty list, sized for one filter, is handed to PluginUtils to restrict the
				// model picker.
				PluginUtils.setModelByManager(beforeF7SelectEvent, new ArrayList<>(1), this.getView());
				break;
			default:
				break;
		}
	}

	@Override
	public Set<Long> getPermModelList() {
		return MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.BGMD);
	}

	public static boolean getEntityfilterswitchBoolean(Long modelIdLong) {
		Map<String, Object> paramMap = ControlParamsSettingUtil.getParamMap(modelIdLong, ParamTreeTypeEnum.BGMD_DATA_INTEGRATION.getCode());
		// A null or empty settings map means the switch is off.
		if(MapUtils.isEmpty(paramMap)){
			return false;
		}
		// Only a real Boolean true counts; a null value or the string "true" returns false.
		if(Boolean.TRUE.equals(paramMap.get(entityfilterswitch))){
			return true;
		}
		return false;
	}

}
