/*
 * Backs the Excel import parameter form. At initialize it derives the app id from the "nodeid"
 * custom parameter and stores it on the show parameter, and the page cache flag "newEbForm" is
 * kept only for the BG app. The "model" picker is filtered through PluginUtils.setModelByManager.
 * setDefaultValue loads the saved parameter JSON into the single "nopagemumber" field, and
 * getPermModelList picks its permission scope from the same derived app id.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * excelimport
 */
public class ExcelImportParamSettingPlugin extends AbstractParamShowPlugin implements BeforeF7SelectListener {

	private static final String NOPAGEMUMBER = "nopagemumber";


	@Override
	public void initialize() {
		super.initialize();
		String curAppId = getCurAppId();
		getView().getFormShowParameter().setAppId(curAppId);
		// The flag is removed for every other app, so a value left in the page cache cannot carry
		// over to a BGM page.
		if (ApplicationTypeEnum.BG.getAppnum().equals(curAppId)){
			getPageCache().put("newEbForm","true");
		}else {
			getPageCache().remove("newEbForm");
		}
	}

	@Override
	public void registerListener(EventObject event) {
		super.registerListener(event);

		BasedataEdit dataEdit = this.getControl("model");
		// Only the "model" field gets the F7 filter; a form without that control is skipped.
		if(dataEdit != null) dataEdit.addBeforeF7SelectListener(this);

	}


	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String key = beforeF7SelectEvent.getProperty().getName();
		switch (key) {
			case "model":
				List<QFilter> filters = new ArrayList<>();
				PluginUtils.setModelByManager(beforeF7SelectEvent,filters,getView());
				break;
		}
	}

	@Override
	protected void setDefaultValue() {
		String paramJson = this.getParamSettings();
		Map<String, Object> paramMap = null;
		if(StringUtils.isNotEmpty(paramJson)){
			paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
		}
		setDefaultValue(paramMap, NOPAGEMUMBER);
	}

	/**
	 * With no saved settings the field defaults to false. If the map exists but lacks the key, get
	 * returns null and null is written to the field.
	 */
	private void setDefaultValue(Map<String, Object> paramMap, String fieldKey) {
		if(paramMap == null){
			this.getModel().setValue(fieldKey, Boolean.FALSE);
			return;
		}
		Boolean fieldValue = (Boolean) paramMap.get(fieldKey);
		this.getModel().setValue(fieldKey, fieldValue);
	}


	@Override
	public Set<Long> getPermModelList() {
		// The BGM app id maps to the BGMD permission scope, and any other id maps to BG.
		return MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.BGM.getAppnum().equals(this.getCurAppId())? ApplicationTypeEnum.BGMD:ApplicationTypeEnum.BG);
	}

	private String getCurAppId(){
		String nodeId = getView().getFormShowParameter().getCustomParam("nodeid");
		// Only the node id "20" selects BGM. Any other value, including a missing parameter, falls
		// back to BG.
		if ("20".equals(nodeId)){
			return ApplicationTypeEnum.BGM.getAppnum();
		}
		return ApplicationTypeEnum.BG.getAppnum();
	}

}
