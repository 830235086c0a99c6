/*
 * Fills the rule parameter form from saved settings JSON. The app id is fixed to "bgmd", and the
 * model picker and permission scope are limited to BGMD. setDefaultValue parses the JSON into a
 * map, using an empty map when nothing is saved, and for each known key copies the stored value or
 * writes a fixed default. Because of this, a missing key and a missing record produce the same
 * field values. Toolbar clicks only reach the base class.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

public class RuleParamShowPlugin extends AbstractParamShowPlugin implements BeforeF7SelectListener {

	/**
	 * Each key names both a form field and the matching entry in the stored JSON map.
	 */
	private static final String OLAP_DATA_AUDIT_LOG = "olapdataauditlog";
	public static final String CASETOEXECUTION = "casetoexecution";
	private static final String  PART_SWITCH = "partswitch";
	private static final String USER_ID = "userid";
	private static final String  EXEC_RULE_WHEN_OPEN = "execrulewhenopen";
	private static final String SMS_SWITCH = "smsswitch";
	public static final String rule_release_max_times = "rule_release_max_times";
	public static final String maxexecutetime = "maxexecutetime";
	public static final String rulebatch_max_cell_amount = "rulebatch_max_cell_amount";
	public static final String custom_attribute_relation = "custom_attribute_relation";
	private static final String COLLECTRESULT = "collectresult";
	private static final String	custom_shrek_page="custom_shrek_page";
	/**
	 * This is a default value for custom_attribute_relation, not a field key.
	 */
	public static final String union = "union";

	@Override
	public void initialize() {
		super.initialize();
		// Unlike the Excel import plugin, the app id does not depend on the node id.
		this.getView().getFormShowParameter().setAppId("bgmd");
	}

	@Override
	public void registerListener(EventObject event) {
		super.registerListener(event);
		BasedataEdit dataEdit = this.getControl("model");
		if(dataEdit != null) dataEdit.addBeforeF7SelectListener(this);

		// Toolbar clicks reach itemClick, which only delegates to the base class.
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}

	@Override
	protected void setDefaultValue() {
		String paramJson = this.getParamSettings();
		// With the empty map every get returns null, so every field except collectresult takes its
		// default without a null check on the map.
		Map paramMap = Collections.emptyMap();
		if(StringUtils.isNotEmpty(paramJson)){
			paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
		}

		if(Objects.nonNull(paramMap.get(OLAP_DATA_AUDIT_LOG))) {
			this.getModel().setValue(OLAP_DATA_AUDIT_LOG, (Boolean) paramMap.get(OLAP_DATA_AUDIT_LOG));
		}else{
			this.getModel().setValue(OLAP_DATA_AUDIT_LOG, false);
		}
		//案例执行
		if(Objects.nonNull(paramMap.get(CASETOEXECUTION))) {
			this.getModel().setValue(CASETOEXECUTION, (Boolean) paramMap.get(CASETOEXECUTION));
		}else{
			this.getModel().setValue(CASETOEXECUTION, false);
		}
		//局部执行
		if(Objects.nonNull(paramMap.get(PART_SWITCH))) {
			this.getModel().setValue(PART_SWITCH, (Boolean) paramMap.get(PART_SWITCH));
		}else{
			this.getModel().setValue(PART_SWITCH, false);
		}
		// The SMS switch and exec-on-open switch default to true, while the other boolean switches
		// default to false.
		if(Objects.nonNull(paramMap.get(SMS_SWITCH))) {
			this.getModel().setValue(SMS_SWITCH, (Boolean) paramMap.get(SMS_SWITCH));
		}else{
			this.getModel().setValue(SMS_SWITCH, true);
		}
		if(Objects.nonNull(paramMap.get(USER_ID))) {
			// The user id is stored as a nested map (the serialized base data object), and only
			// its "id" entry is written back as a string.
			Object idObj = ((Map) paramMap.get(USER_ID)).get("id");
			this.getModel().setValue(USER_ID, idObj.toString());
		}else{
			this.getModel().setValue(USER_ID, null);
		}
		if(Objects.nonNull(paramMap.get(EXEC_RULE_WHEN_OPEN))) {
			this.getModel().setValue(EXEC_RULE_WHEN_OPEN, (Boolean) paramMap.get(EXEC_RULE_WHEN_OPEN));
		}else{
			this.getModel().setValue(EXEC_RULE_WHEN_OPEN, true);
		}
		//发布最大次数
		if(Objects.nonNull(paramMap.get(rule_release_max_times))) {
			// ObjUtils.getLong converts the parsed JSON number to Long before it is set. The
			// defaults are 100 releases, 30 for execution time and 10000 cells.
			this.getModel().setValue(rule_release_max_times, ObjUtils.getLong(paramMap.get(rule_release_max_times)));
		}else{
			this.getModel().setValue(rule_release_max_times, 100L);
		}
		//最大执行时间
		if(Objects.nonNull(paramMap.get(maxexecutetime))) {
			this.getModel().setValue(maxexecutetime, ObjUtils.getLong(paramMap.get(maxexecutetime)));
		}else{
			this.getModel().setValue(maxexecutetime, 30);
		}
		if(Objects.nonNull(paramMap.get(rulebatch_max_cell_amount))) {
			this.getModel().setValue(rulebatch_max_cell_amount, ObjUtils.getLong(paramMap.get(rulebatch_max_cell_amount)));
		}else{
			this.getModel().setValue(rulebatch_max_cell_amount, 10000L);
		}
		//规则自定义维度特征值合并关系
		if(Objects.nonNull(paramMap.get(custom_attribute_relation))) {
			// When no relation is stored, the default is the "union" constant.
			this.getModel().setValue(custom_attribute_relation, ObjUtils.getString(paramMap.get(custom_attribute_relation)));
		}else{
			this.getModel().setValue(custom_attribute_relation, union);
		}
		if(Objects.nonNull(paramMap.get(custom_shrek_page))) {
			this.getModel().setValue(custom_shrek_page, ObjUtils.getString(paramMap.get(custom_shrek_page)));
		}else{
			this.getModel().setValue(custom_shrek_page, "default");
		}
		// collectresult has no default, so when the key is absent the field keeps whatever value
		// the model already holds.
		if(Objects.nonNull(paramMap.get(COLLECTRESULT))) {
			this.getModel().setValue(COLLECTRESULT, paramMap.get(COLLECTRESULT));
		}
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
	public Set<Long> getPermModelList() {
		// The permission scope is always BGMD, matching the fixed app id set in initialize.
		return MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.BGMD);
	}

}
