/*
 * Settings form with a single boolean field, datarule_new, which is restored from the saved JSON
 * or set to false when nothing is saved. The model field is then cleared, and getModelId is
 * overridden to return 0, so these settings are not tied to any model.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.utils.StringUtils;

public class EpmDataRuleParamPlugin extends AbstractParamShowPlugin {

	/**
	 * 初始化默认值
	 */
	@Override
	protected void setDefaultValue() {
		String paramSettings = this.getParamSettings();
		// A null map means no settings were saved, and the helper then writes false.
		Map<String, Object> paramMap = null;
		if (StringUtils.isNotEmpty(paramSettings)) {
			paramMap = SerializationUtils.fromJsonString(paramSettings, Map.class);
		}
		// 新增规则引擎
		setDefaultValue(paramMap, "datarule_new");
		// 体系设置为空
		this.getModel().setValue("model", null);		
	}

	@Override
	public Long getModelId() {
		// Returns 0 whatever the model field holds.
		return 0l;
	}

	/**
	 * 简易设置默认值方法
	 * @param paramMap
	 * @param fieldKey
	 */
	private void setDefaultValue(Map<String, Object> paramMap, String fieldKey) {
		if(paramMap == null) {
			this.getModel().setValue(fieldKey, false);
			return;
		}
		// The cast expects a JSON boolean; a missing key writes null into the field.
		Boolean fieldValue = (Boolean) paramMap.get(fieldKey);
		this.getModel().setValue(fieldKey, fieldValue);
	}

}
