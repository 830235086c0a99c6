/*
 * Editor for the Date rule function, whose single argument is one of three alternatives picked
 * through the singleselect field: the current member, a date, or a budget period. It overrides the
 * base check, collection and display hooks so that only the chosen alternative is validated, saved
 * and shown.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.DateFunctionParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

public class DTFunctionEdit extends AbstractFunctionEditPlugin {
	
	/**
	 * The pattern matches the one initPage parses with, so dates survive a save and reload.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
	
	@Override
	boolean dealCheckData() {
		// Fails with a tip naming the chosen alternative when its field is null or empty.
		String singleSelect = (String) getDataModel().getValue("singleselect");
		DateFunctionParamEnum dateFunctionParamEnum = DateFunctionParamEnum.getEnumByKey(singleSelect);
		Object value = getDataModel().getValue(dateFunctionParamEnum.getMemberKey());
		if (value == null || StringUtils.isEmpty(value.toString())) {
			getFormView().showTipNotification(ResManager.loadResFormat("%1不能为空","DTFunctionEdit_0",
					"epm-eb-formplugin",dateFunctionParamEnum.getName()));
			return false;
		}
		return true;
	}
	
	@Override
	public Map<String, Object> dealPageData() {
		Map<String, Object> allVal = new HashMap<>(16);
		String singleSelect = (String) getDataModel().getValue("singleselect");
		DateFunctionParamEnum dateFunctionParamEnum = DateFunctionParamEnum.getEnumByKey(singleSelect);
		switch (dateFunctionParamEnum) {
			case CurrMember:
				Map<String, Object> childAllVals = new HashMap<>(16);
				// The current member is saved as a nested CurrMBR function on the budget period
				// dimension. It is serialized to JSON under MEMBERFUN, with the field text as its
				// show string.
				IRuleFunction ruleFunction = RuleFunctionFactory.getFunction(
						"F`" + RuleFunctionEnum.CurrMBR.getName() + "`" + DB.genGlobalLongId(), null,
						RuleFunctionEnum.CurrMBR.getName());
				childAllVals.put("dimensionlist", SysDimensionEnum.BudgetPeriod.getNumber());
				ruleFunction.getAllValues().putAll(childAllVals);
				ruleFunction.setFunctionShowStr((String)getValFromDataModel(dateFunctionParamEnum.getMemberKey(), null));
				allVal.put(FunctionItemEnum.MEMBERFUN.getKey(), JsonUtils.getJsonString(ruleFunction));
				break;
			case Date:
				Object value = getDataModel().getValue(dateFunctionParamEnum.getMemberKey());
				allVal.put(FunctionItemEnum.DATETIME.getKey(), sdf.format((java.util.Date)value));
				break;
			case BudgetPeriod:
				// The budget period's raw value is read from the page cache under the
				// alternative's member key rather than from the field.
				allVal.put(FunctionItemEnum.PERIOD.getKey(), getPageCache().get(dateFunctionParamEnum.getMemberKey()));
				break;
			default:
				break;
		}
		return allVal;
	}
	
	@Override
	public void updateFunctionShow() {
		IDataModel dataModel = getDataModel();
		StringBuilder sb = new StringBuilder();
		sb.append(RuleFunctionEnum.Date.getName());
		sb.append('(');
		String singleSelect = (String) dataModel.getValue("singleselect");
		Object value = dataModel.getValue(DateFunctionParamEnum.getEnumByKey(singleSelect).getMemberKey());
		if (value != null) {
			if (DateFunctionParamEnum.Date.getKey().equals(singleSelect)) {
				sb.append(sdf.format((java.util.Date)value));
			} else {
				sb.append(value);
			}
		}
		sb.append(')');
		dataModel.setValue(functionResultKey, sb.toString());
	}
	
}
