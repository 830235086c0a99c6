/*
 * Edits the parameters of one rule function on a form: it fills the form from a saved function's
 * value map, gathers the edited values back, and hands the rebuilt function, Base64 serialized, to
 * the parent view. It does no UI work itself; every view, model and page-cache call goes through
 * the RuleFunctionEditPlugin held in formPlugin, and the model id comes from the form's MODELID
 * parameter. The function name selects, through FunctionItemEnum, which items initPage fills and
 * dealPageData collects. The page cache links the two: serialized values of F7TEXT items and the
 * childIsFun flag are stored on load and read back on save. Saving runs dealCheckData, then
 * dealPageData, then returns the data and closes the view.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.DateFunctionParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AbstractFunctionEditPlugin {
	
	private static final Log log = LogFactory.getLog(AbstractFunctionEditPlugin.class);
	
	/**
	 * Owning form plugin; it must be set before any method that reaches the view, model or page
	 * cache, or those calls fail with a NullPointerException.
	 */
	private RuleFunctionEditPlugin formPlugin;
	/**
	 * Must be the exact name of a RuleFunctionEnum constant, because initPage and dealPageData
	 * pass it to valueOf, which throws for any other string.
	 */
	private String functionName;
	
	/**
	 * Data-model field whose text doSave stores as the function's display string.
	 */
	protected static final String functionResultKey = "functionresult";
	
	/**
	 * Handles the change first so that the display refresh sees the updated values.
	 */
	public void propertyChange(PropertyChangedArgs e) {
		dealPropertyChange(e);
		updateFunctionShow();
	}
	
	/**
	 * Returns true when the change was handled here, so callers can tell whether to handle the
	 * property themselves.
	 */
	public boolean dealPropertyChange(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		if (propName.equals(FunctionItemEnum.TAXRATECHECK.getKey())) {//税率checkbox
			boolean checked = (boolean)e.getChangeSet()[0].getNewValue();
			if (checked) {
				getFormView().setVisible(true, FunctionItemEnum.TAXRATE.getKey());
			} else {
				getFormView().setVisible(false, FunctionItemEnum.TAXRATE.getKey());
				// Clearing the rate to 0 keeps the round trip consistent: initPage ticks the
				// checkbox again only for a non-zero saved rate.
				getDataModel().setValue(FunctionItemEnum.TAXRATE.getKey(), 0);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Fills each item of the current function from the saved value map, turning stored numbers or
	 * serialized objects into readable names, and caches the raw values that dealPageData must
	 * return unchanged.
	 */
	public void initPage(IRuleFunction ruleFunction) {
		List<FunctionItemEnum> items = FunctionItemEnum.getItemByFunction(RuleFunctionEnum.valueOf(functionName));
		IDataModel dataModel = getDataModel();
		Map<String, Object> allVals = ruleFunction.getAllValues();
		// Only the key's presence counts, not its value; the flag means DIMEMBER and DIMEMBERRANGE
		// hold a nested function's JSON instead of member data.
		Boolean childIsFun = allVals.containsKey("childIsFun");
		if (childIsFun) {
			// Cached so that doSave can put the flag back into the saved values.
			getPageCache().put("childIsFun", "true");
		}
		for (FunctionItemEnum item : items) {
			Object val = allVals.get(item.getKey());
			// Of the non-input items, only ENTITY grids are restored; the rest are skipped.
			if (!item.isCanInput()) {
				if (item.getItemType() == FunctionItemTypeEnum.ENTITY) {
					// The value is the JSON list of row maps that dealPageData writes for ENTITY
					// items.
					List<Map<String, String>> allRowVals = (List<Map<String, String>>) SerializationUtils.fromJsonString((String)val, List.class);
					if (allRowVals.size() > 1) {
						// Only size minus one rows are added, and the loop below writes to rows 0
						// to size minus one, so the grid must already hold one row; for example, 3
						// saved rows add 2 new rows and fill rows 0, 1 and 2.
						dataModel.batchCreateNewEntryRow(item.getKey(), allRowVals.size() - 1);
					}
					int rowIndex = 0;
					for (Map<String, String> rowVal : allRowVals) {
						Iterator<Entry<String, String>> iterator = rowVal.entrySet().iterator();
						while (iterator.hasNext()) {
							Entry<String, String> value = iterator.next();
							dataModel.setValue(value.getKey(), value.getValue(), rowIndex);
						}
						rowIndex++;
					}
				}
				continue;
			}
			// The cast needs MODELID to be a Long custom parameter; an absent parameter fails on
			// unboxing.
			long modelId = getModelId();
			if (item.getItemType() == FunctionItemTypeEnum.F7TEXT) {
				if (item == FunctionItemEnum.DIMEMBERRANGE) {
					if (childIsFun) {
						RuleFunction childRuleFun = RuleFunctionFactory.fromJsonString((String) val);
						dataModel.setValue(item.getKey(), childRuleFun.getFunctionShowStr());
						// The field shows only the readable text, so the raw JSON is kept in the
						// page cache for saving.
						getPageCache().put(item.getKey(), (String) val);
						continue;
					}
					LambdaUtils.run(()->{
						// Without a nested function the value is a Base64 serialized list of
						// member conditions; an empty list leaves both the field and the cache
						// unset.
						List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64((String) val);
						if (CollectionUtils.isEmpty(memberConditionList)) {
							return;
						}
						String functionShowString = RuleFunctionUtils.getFunctionShowString(memberConditionList);
						dataModel.setValue(item.getKey(), functionShowString);
						getPageCache().put(item.getKey(), (String) val);
					});
					continue;
				} else if (item == FunctionItemEnum.RETURNPERIOD || item == FunctionItemEnum.ACCOUNT) {
					FormulaMemberPojo formulaMemberInfo = SerializationUtils.fromJsonString((String) val, FormulaMemberPojo.class);
					// The displayed name is always that of the Account dimension member in the
					// stored reference, for RETURNPERIOD as well as ACCOUNT.
					String accountMembName = formulaMemberInfo.getRefDimMemberByDimNum(SysDimensionEnum.Account.getNumber()).getName();
					dataModel.setValue(item.getKey(), accountMembName);
					getPageCache().put(item.getKey(), (String) val);
					continue;
				} else if (item == FunctionItemEnum.DIMEMBER) {
					if (childIsFun) {
						RuleFunction childRuleFun = RuleFunctionFactory.fromJsonString((String) val);
						dataModel.setValue(item.getKey(), childRuleFun.getFunctionShowStr());
						getPageCache().put(item.getKey(), (String) val);
						continue;
					}
					String dimMembNum = (String) val;
					String dimNum = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
					// A comma list is resolved through the model cache and unknown numbers are
					// dropped, so "A,B" with no member B shows only A's name.
					if (dimMembNum.contains(",")) {
						LinkedList<String> names = Lists.newLinkedList();
						IModelCacheHelper modelCache = getModelCache();
						for (String memberNum : dimMembNum.split(",")) {
							Member member = modelCache.getMember(dimNum, memberNum);
							if (member != null) {
								names.add(member.getName());
							}
						}
						dataModel.setValue(FunctionItemEnum.DIMEMBER.getKey(), StringUtils.join(names,","));
					} else {
						// A single number is looked up in the member table for the dimension,
						// matched on member number, dimension number and model.
						String dimMembName = (String) CommonServiceHelper.getValueFromDB(SysDimensionEnum.getMemberTreemodelByNumber(dimNum),
								"name", "number,dimension.number,model",
								new Object[] { dimMembNum, dimNum, modelId });
						dataModel.setValue(FunctionItemEnum.DIMEMBER.getKey(), dimMembName);
					}
					// The field now holds names, so the original numbers are cached for
					// dealPageData to return.
					getPageCache().put(item.getKey(), (String) val);
					continue;
				} else if (item == FunctionItemEnum.PERIOD) {
					if (val == null) {
						continue;
					}
					String dimMembNum = (String) val;
					if (dimMembNum.contains(",")) {
						LinkedList<String> names = Lists.newLinkedList();
						IModelCacheHelper modelCache = getModelCache();
						for (String memberNum : dimMembNum.split(",")) {
							Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), memberNum);
							if (member != null) {
								names.add(member.getName());
							}
						}
						dataModel.setValue(item.getKey(), StringUtils.join(names, ","));
					} else if (TemplateVarCommonUtil.checkIsVar(dimMembNum, SysDimensionEnum.BudgetPeriod.getNumber())) {
						DynamicObject variable = QueryServiceHelper.queryOne("eb_periodvariable", "id,name",
								new QFilter("model","=",modelId).and("number","=",dimMembNum).toArray());
						dataModel.setValue(item.getKey(), variable.get("name"));
					} else {
						String dimMembName = (String) CommonServiceHelper.getValueFromDB(
								SysDimensionEnum.getMemberTreemodelByNumber(SysDimensionEnum.BudgetPeriod.getNumber()),
								"name", "number,dimension.number,model",
								new Object[] { dimMembNum, SysDimensionEnum.BudgetPeriod.getNumber(), modelId });
						dataModel.setValue(item.getKey(), dimMembName);
					}
					getPageCache().put(item.getKey(), (String) val);
					break;
				}
				continue;
			} else if (item == FunctionItemEnum.ATTRIBUTE) {
				// Loads the property options of the saved dimension before setting the saved
				// property number, so the value has a matching option.
				updatePropList((String)allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey()));
				dataModel.setValue(item.getKey(), val);
				continue;
			} else if (item == FunctionItemEnum.ATTRIBUTEVAL) {
				MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
				String dimNum = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
				String propNum = (String) allVals.get(FunctionItemEnum.ATTRIBUTE.getKey());
				// Looks up the saved property value by dimension, property and stored value and
				// sets its id; if none is found the field stays empty.
				CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNum, propNum, (String) val);
				if (propertyValue != null) {
					dataModel.setValue(item.getKey(), propertyValue.getId());
				}
				continue;
			} else if (item == FunctionItemEnum.MEMBERFUN) {
				if (val == null) {
					continue;
				}
				// The singleselect choice picks one of the three date sources; its own input is
				// enabled and the other two are disabled, and the PERIOD and DATETIME branches
				// below follow the same pattern.
				dataModel.setValue("singleselect", DateFunctionParamEnum.CurrMember.getKey());
				formPlugin.getView().setEnable(true, DateFunctionParamEnum.CurrMember.getMemberKey());
				formPlugin.getView().setEnable(false, DateFunctionParamEnum.Date.getMemberKey(),DateFunctionParamEnum.BudgetPeriod.getMemberKey());
				RuleFunction childRuleFun = RuleFunctionFactory.fromJsonString((String) val);
				dataModel.setValue(item.getKey(), childRuleFun.getFunctionShowStr());
				getPageCache().put(item.getKey(), (String) val);
			} else if (item == FunctionItemEnum.PERIOD) {
				if (val == null) {
					continue;
				}
				dataModel.setValue("singleselect", DateFunctionParamEnum.BudgetPeriod.getKey());
				formPlugin.getView().setEnable(true, DateFunctionParamEnum.BudgetPeriod.getMemberKey());
				formPlugin.getView().setEnable(false, DateFunctionParamEnum.CurrMember.getMemberKey(),DateFunctionParamEnum.Date.getMemberKey());
				String dimMembNum = (String) val;
				if (dimMembNum.contains(",")) {
					LinkedList<String> names = Lists.newLinkedList();
					IModelCacheHelper modelCache = getModelCache();
					for (String memberNum : dimMembNum.split(",")) {
						Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), memberNum);
						if (member != null) {
							names.add(member.getName());
						}
					}
					dataModel.setValue(item.getKey(), StringUtils.join(names, ","));
				} else {
					String dimMembName = (String) CommonServiceHelper.getValueFromDB(
							SysDimensionEnum.getMemberTreemodelByNumber(SysDimensionEnum.BudgetPeriod.getNumber()),
							"name", "number,dimension.number,model",
							new Object[] { dimMembNum, SysDimensionEnum.BudgetPeriod.getNumber(), modelId });
					dataModel.setValue(item.getKey(), dimMembName);
				}
				getPageCache().put(item.getKey(), (String) val);
			} else if (item == FunctionItemEnum.DATETIME) {
				if (val == null) {
					continue;
				}
				dataModel.setValue("singleselect", DateFunctionParamEnum.Date.getKey());
				formPlugin.getView().setEnable(true, DateFunctionParamEnum.Date.getMemberKey());
				formPlugin.getView().setEnable(false, DateFunctionParamEnum.CurrMember.getMemberKey(),DateFunctionParamEnum.BudgetPeriod.getMemberKey());
				try {
					// Dates are stored as text in yyyy/MM/dd form; text that does not parse is
					// logged and raised as a business exception, stopping the page load.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
					Date date = dateFormat.parse(val.toString());
					dataModel.setValue(item.getKey(), date);
				} catch (ParseException e) {
					log.info("date format error!",e);
					throw new KDBizException("date format error!");
				}
			} else {
				dataModel.setValue(item.getKey(), val);
				if (item == FunctionItemEnum.TAXRATE) {
					// A non-zero tax rate ticks the checkbox and shows the rate field.
					if (((BigDecimal)val).compareTo(BigDecimal.ZERO) != 0) {
						dataModel.setValue(FunctionItemEnum.TAXRATECHECK.getKey(), true);
						getFormView().setVisible(true, FunctionItemEnum.TAXRATE.getKey());
					}
				}
				continue;
			}
			break;
		}
		updateFunctionShow();
	}
	
	/**
	 * Builds a key-to-value map for each item of the current function, reading each value from
	 * where its item type keeps it; item types without a case add nothing.
	 */
	public Map<String, Object> dealPageData() {
		Map<String, Object> allVal = new HashMap<>(16);
		List<FunctionItemEnum> items = FunctionItemEnum.getItemByFunction(RuleFunctionEnum.valueOf(functionName));
		for (FunctionItemEnum itemEnum : items) {
			switch(itemEnum.getItemType()) {
				case TEXT:
				case NUMBER:
				case DECIMAL:
				case LIST:
					// Non-input items of these types are left out of the map.
					if (itemEnum.isCanInput()) {
						allVal.put(itemEnum.getKey(), getValFromDataModel(itemEnum.getKey(), null));
					}
					break;
				case F7:
					// F7 items are saved as the number of the selected object, or null when
					// nothing is selected.
					allVal.put(itemEnum.getKey(), getValFromDataModel(itemEnum.getKey(), "number"));
					break;
				case F7TEXT:
					// F7TEXT items are saved from the page cache, not the field, so the raw
					// serialized value comes back; an item never cached gives null.
					allVal.put(itemEnum.getKey(), getPageCache().get(itemEnum.getKey()));
					break;
				case ENTITY:
					DynamicObjectCollection rows = getDataModel().getEntryEntity(itemEnum.getKey());
					// Only the return cycle and return scale columns are kept, as strings, in the
					// same JSON shape initPage reads back.
					List<Map<String, String>> rowVals = new ArrayList<>(rows.size());
					for (DynamicObject row : rows) {
						Map<String, String> vals = new HashMap<>(16);
						vals.put(FunctionItemEnum.RETURNCYCLE.getKey(), row.getString(FunctionItemEnum.RETURNCYCLE.getKey()));
						vals.put(FunctionItemEnum.RETURNSCALE.getKey(), row.getString(FunctionItemEnum.RETURNSCALE.getKey()));
						rowVals.add(vals);
					}
					allVal.put(itemEnum.getKey(), SerializationUtils.toJsonString(rowVals));
					break;
			}
		}
		return allVal;
	}
	
	/**
	 * Always passes in this class, so save always goes on to doSave.
	 */
	boolean dealCheckData() {
		return true;
	}
	
	/**
	 * Does nothing in this class; propertyChange and initPage call it after changing values.
	 */
	public void updateFunctionShow() {
		
	}
	
	/**
	 * Replaces the ATTRIBUTE combo's options with the custom properties of the given dimension in
	 * this model, ordered by dseq, showing the name and storing the number; a dimension with no
	 * properties leaves the combo empty.
	 */
	public void updatePropList(String newDimNum) {
		ComboEdit propList = (ComboEdit)getFormView().getControl(FunctionItemEnum.ATTRIBUTE.getKey());
		QFBuilder qb = new QFBuilder();
		qb.add("model", "=", getModelId());
		qb.add("dimension.number", "=", newDimNum);
		List<ComboItem> itemList = new ArrayList<>(16);
		DataSet dataSet = QueryServiceHelper.queryDataSet("", "eb_customproperty", "number,name", qb.toArrays(),  "dseq");
		for (Row prop : dataSet) {
			itemList.add(new ComboItem(new LocaleString(prop.getString("name")), prop.getString("number")));
		}
		propList.setComboItems(itemList);
	}
	
	public void save() {
		if (dealCheckData()) {
			doSave();
		}
	}
	
	public void doSave() {
		Map<String, Object> allVals = dealPageData();
		// A null result skips the save and leaves the form open.
		if (allVals != null) {
			String childIsFun = getPageCache().get("childIsFun");
			if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(childIsFun)) {
				allVals.put("childIsFun", childIsFun);
			}
			String functionKey = getFormPlugin().getFunctionKey();
			// A new function gets a fresh key built from the function name and a global id, for
			// example F`NAME`123 for function NAME; an edited function keeps its key.
			if (functionKey == null) {
				functionKey = "F`" + getFunctionName() + "`" + DB.genGlobalLongId();
			}
			IRuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionKey, null, getFunctionName());
			ruleFunction.getAllValues().putAll(allVals);
			// The display string is read from the functionresult field as the user last saw it.
			ruleFunction.setFunctionShowStr((String) getValFromDataModel(functionResultKey, null));
			// The data is returned before the view is closed.
			getFormView().returnDataToParent(SerializationUtils.serializeToBase64(ruleFunction));
			getFormView().close();
		}
	}
	
	public String getFunctionName() {
		return functionName;
	}
	
	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}
	
	/**
	 * With no property name this returns the raw field value; otherwise the field must hold a
	 * DynamicObject and the named property is read from it, giving null when empty. The cast to T
	 * is unchecked, so a wrong expected type fails at the caller.
	 */
	public <T> T getValFromDataModel(String key, String propName) {
		IDataModel dataModel = getDataModel();
		Object val = null;
		if (propName == null) {
			val = dataModel.getValue(key);
		} else {
			DynamicObject f7Val = (DynamicObject) dataModel.getValue(key);
			if (f7Val != null) {
				val = f7Val.get(propName);
			}
		}
		return (T) val;
	}
	
	public RuleFunctionEditPlugin getFormPlugin() {
		return formPlugin;
	}
	
	public void setFormPlugin(RuleFunctionEditPlugin formPlugin) {
		this.formPlugin = formPlugin;
	}
	
	public IModelCacheHelper getModelCache() {
		return ModelCacheContext.getOrCreate(getModelId());
	}
	
	public long getModelId() {
		return (long) getFormView().getFormShowParameter().getCustomParam("MODELID");
	}
	
	public IFormView getFormView() {
		return formPlugin.getView();
	}
	
	public IDataModel getDataModel() {
		return formPlugin.getView().getModel();
	}
	
	/**
	 * Returns the dimensions of the form plugin's dataset, or an empty list when there is no model
	 * cache or the dataset id is null or zero.
	 */
	List<Dimension> getDimensinoListCache(){
		long datasetId = formPlugin.getDatasetId();
		IModelCacheHelper modelCache = getModelCache();
		if (modelCache == null || ObjUtils.nullOrZero(datasetId)) {
			return new ArrayList<>(16);
		}
		return modelCache.getDimensionList(datasetId);
	}
	
	/**
	 * Page cache of the owning form, used to keep values across requests between initPage and
	 * doSave.
	 */
	public IPageCache getPageCache() {
		return formPlugin.getPageCache();
	}
}
