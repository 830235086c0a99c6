/*
 * Drives the dialog where a user picks a rule function and fills in its arguments. The function
 * grid is filled by type, and only Account as main dimension shows finance functions. Selecting a
 * row resets and shows that function's fields, then hands field changes, display refresh and
 * saving to a per-function helper created by reflection. Member pickers, the member range form and
 * nested function forms open with a close-callback id equal to the field key, and their results
 * come back through closedCallBack into the field (display text) and the page cache (machine
 * form). A name search keeps its lower-cased text and current match row in the page cache, so the
 * previous and next buttons step from the last match.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.DateFunctionParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.EntityUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Registers itself as row-click listener on the function grid, as F7 listener for the attribute
 * value field and as enter listener on the search box, so entryRowClick, beforeF7Select and search
 * all land here.
 */
public class RuleFunctionEditPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener , SearchEnterListener {
	
	
	/**
	 * Entry grid with one row per listed function; each row's "functionname" holds the function
	 * name used with RuleFunctionEnum.valueOf and as the display name.
	 */
	protected static final String functionEntityKey = "entryentity";
	/**
	 * Entry whose last remaining row cannot be deleted, as enforced in beforeDeleteRow.
	 */
	private static final String returnentityKey = "returnentity";
	/**
	 * Field keys used with setValue and getValue on the model.
	 */
	private static final String itemexplain = "itemexplain";
	private static final String functionexplain = "functionexplain";
	/**
	 * Confirm button key; clicking it delegates to the helper's save.
	 */
	private static final String BTNOK = "btnok";

	/**
	 * Buttons that step backwards and forwards through name matches from the last search.
	 */
	private static final String search_pre = "searchbefore";
	private static final String search_next = "searchnext";
	/**
	 * Sentinel for getOrSetSearchRowIndex meaning "read the cached index"; any negative value also
	 * reads in getOrSetSelectFunctionRowAfterInit.
	 */
	private static final int search_rowIndex_forGet = -1;
	/**
	 * Sentinel for getOrSetSearchRowIndex meaning "drop the cached index"; any other non-sentinel
	 * value is stored.
	 */
	protected static final int search_rowIndex_forRemove = -2;
	/**
	 * Page cache keys for the current match row and the lower-cased search text.
	 */
	private static final String search_rowIndex_key = "function_search_rowIndex";
	private static final String function_search_str = "function_search_str";

	/**
	 * Combo holding the function type key; changing it rebuilds the function list in
	 * propertyChanged.
	 */
	protected static final String functionType_key = "functiontype";
	/**
	 * Radio value naming which date parameter is active; initDateFunPan enables only that
	 * parameter's member field.
	 */
	private static final String SINGLESELECT = "singleselect";
	
	/**
	 * Form id of the chooser between plain members and a nested function; it is also the
	 * close-callback id for the multi-select path.
	 */
	private static final String MulMembChoose = "eb_rulechoce";
	/**
	 * Used only as the close-callback id for the single-select path, even though that path opens
	 * the MulMembChoose form, so closedCallBack can tell which field the choice belongs to.
	 */
	private static final String SingleMembChoose = "eb_rulechoce2";
	
	/**
	 * Per-function helper, created by getFunctionEditPlugin on first use once a function row is
	 * selected and reused afterwards within this plugin instance.
	 */
	private AbstractFunctionEditPlugin functionEditPlugin=null;
	
	@Override
	public void initialize() {
		super.initialize();
		// Without this listener entryRowClick would never be called, and clicking a function row
		// would not switch the shown fields.
		EntryGrid entryGrid = this.getControl(functionEntityKey);
		entryGrid.addRowClickListener(this);
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(FunctionItemEnum.RETURNPERIOD.getKey(),FunctionItemEnum.DIMEMBERRANGE.getKey(),FunctionItemEnum.ACCOUNT.getKey(),FunctionItemEnum.DIMEMBER.getKey(),BTNOK,search_pre,search_next,"member","period");
		// Only the attribute value field is hooked here, so beforeF7Select runs for it; the key is
		// passed twice to the same varargs call.
		this.addF7SelectListener(this,FunctionItemEnum.ATTRIBUTEVAL.getKey(),FunctionItemEnum.ATTRIBUTEVAL.getKey());

		// Pressing enter in this search box calls search below.
		Search search = this.getControl("searchap");
		search.addEnterListener(this);
	}



	@Override
	public void afterCreateNewData(EventObject e) {
		// Order matters: the type combo items must exist before initFunctionList writes the type,
		// and the type it writes is what the branch below reads.
		this.updateFunTypeList();
		this.initFunctionList();
		String functiontype = (String) this.getModel().getValue(functionType_key);
		// For the "all" and "relation" types the dimension combo is rebuilt without the main and
		// Metric dimensions, replacing whatever the selected function's setup filled in.
		if ("all".equals(functiontype) || "relation".equals(functiontype)) {
			this.initDimensionList2();
		} else {
			this.initDimensionList();
		}

	}

	/**
	 * Rebuilds the type combo only when finance functions are hidden; with Account as main
	 * dimension the combo keeps the items it already has.
	 */
	protected void updateFunTypeList() {

		if(!isShowFiFunction()) {
			ComboEdit itemc = (ComboEdit) this.getControl(functionType_key);

			List<ComboItem> com = new ArrayList<>(16);
			for (RuleFunctionTypeEnum functionTypeEnum:RuleFunctionTypeEnum.values()){

				if(RuleFunctionTypeEnum.Finance == functionTypeEnum) {
					// finance functions are hidden unless the main dimension is Account
					continue;
				}

				// Each combo item shows the enum name and stores the enum key, which is the value
				// updateFunctionList later resolves back to a type.
				com.add(new ComboItem(new LocaleString(functionTypeEnum.getName()),functionTypeEnum.getKey()));
			}

			itemc.setComboItems(com);
		}
	}


	public String getFunctionKey() {
		// Returns the raw custom parameter; initFunctionList checks for this key's presence rather
		// than its value to decide whether an existing function is being edited.
		return (String) this.getView().getFormShowParameter().getCustomParam("functionKey");
	}

	protected void initFunctionList() {
		// Type requested by the opener; null falls back to the All type below.
		String functionType = (String) this.getView().getFormShowParameter().getCustomParam("functionType");
		String functionName = null;
		boolean hasFunction = this.getView().getFormShowParameter().getCustomParams().containsKey("functionKey");
		// In edit mode the function is deserialized from the Base64 "functionInfo" parameter and
		// its type is taken from the enum, so the name must match a RuleFunctionEnum constant or
		// valueOf throws IllegalArgumentException.
		if (hasFunction) {// editing an existing function: restrict the list to it
			IRuleFunction ruleFunction = SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("functionInfo"));
			functionName = ruleFunction.getFunctionName();
			functionType = RuleFunctionEnum.valueOf(functionName).getFunctionType().getKey();
		}
		if (functionType == null) {
			functionType = RuleFunctionTypeEnum.All.getKey();
		}
		// With a function name given, the grid is narrowed to that single function and it becomes
		// the selected row.
		updateFunctionList(functionType,functionName);
		if(hasFunction) {
			// initPage runs after updateFunctionList because the latter, through updateFieldShow,
			// resets every input field to empty; filling the saved values earlier would be wiped
			// out.
			IRuleFunction ruleFunction = SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("functionInfo"));
			this.getFunctionEditPlugin().initPage(ruleFunction);
			// The type combo is locked in edit mode so the list cannot be switched away from the
			// edited function.
			this.getView().setEnable(false, functionType_key);
		}
	}
	
	
	
	/**
	 * Fills the dimension combo with every dimension of the dataset, name as label and number as
	 * value; an empty dimension list leaves the combo's items untouched.
	 */
	protected void initDimensionList() {
		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		List<Dimension> dims=modelCacheHelper.getDimensionList(getDatasetId());
		if(!dims.isEmpty()){
			ComboEdit dimList=(ComboEdit) this.getControl(FunctionItemEnum.DIMENSIONLIST.getKey());
			List<ComboItem> itemList=new ArrayList<ComboItem>(dims.size());
			for (Dimension dim:dims) {
				itemList.add(new ComboItem(new LocaleString(dim.getName()),dim.getNumber()));
			}
			dimList.setComboItems(itemList);
		}
	}

	@Override
	public void afterBindData(EventObject e) {

		EntryGrid entryGrid = this.getControl(functionEntityKey);
		// Reselects the row remembered by updateFunctionList; with nothing cached the value passed
		// is -1.
		entryGrid.selectRows(this.getOrSetSelectFunctionRowAfterInit(search_rowIndex_forGet));

	}
	
	
	/**
	 * Reads the cached selected function row when rowIndex is negative, otherwise caches rowIndex.
	 * @param rowIndex
	 * @return the cached row index, or -1
	 */
	protected int getOrSetSelectFunctionRowAfterInit(int rowIndex) {
		int index=-1;
		if(rowIndex<0) {
			String cacheIndex=this.getPageCache().get("selectedFunctionRow");
			if(cacheIndex!=null) {
				index=Integer.parseInt(cacheIndex);
			}
		}else {
			this.getPageCache().put("selectedFunctionRow", String.valueOf(rowIndex));
		}
		return index;
	}
	
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Suppressed while updateFieldShow resets fields, so those programmatic resets are not
		// forwarded to the helper.
		if(!checkNeedDealPropertyChange()) {
			return ;
		}
		// Only the first entry of the change set is inspected.
		Object newVal = e.getChangeSet()[0].getNewValue();
		Object oldVal = e.getChangeSet()[0].getOldValue();

		String propName = e.getProperty().getName();
		switch (propName) {
			case functionType_key: {
				// Accepts a non-empty new type, or any non-null value when there was no previous
				// one; clearing the combo from "all" to "" fails both tests and the old value is
				// restored.
				if (newVal != null && (!StringUtils.isEmpty(newVal.toString()) || oldVal==null)) {
					updateFunctionList((String) newVal,null);
				} else {
					// restore the previous value
					EntityUtils.setDataWithOutPropertychanged(this.getModel(), propName, oldVal);
					this.getView().updateView(propName);
				}
				break;
			}
			case SINGLESELECT:
				// Enable state is refreshed before the helper sees the new date parameter choice.
				initDateFunPan();
				getFunctionEditPlugin().propertyChange(e);
				break;
			default: {
				// Only properties known to FunctionItemEnum are forwarded to the helper; any other
				// field change is ignored here.
				FunctionItemEnum itemEnum = FunctionItemEnum.getItemByKey(propName);
				if (itemEnum != null) {
					getFunctionEditPlugin().propertyChange(e);
				}
				break;
			}
		}
	}
	
	public long getDatasetId() {
		// The "dataset" custom parameter must be present and a Long; a missing value fails with
		// NullPointerException when unboxed to long.
		return (long)this.getView().getFormShowParameter().getCustomParam("dataset");
	}
	private long getBizCtrlRangeId() {
		// Same unboxing precondition as getDatasetId applies to "bizModelId".
		return (long)this.getView().getFormShowParameter().getCustomParam("bizModelId");
	}
	
	private void updateFunctionList(String funKey,String functionName) {
		IDataModel dataModel = this.getModel();
		// Old rows are removed first so the grid holds only the functions of the resolved type.
		dataModel.deleteEntryData(functionEntityKey);
		
		// funKey may be a function name or a function type key
		RuleFunctionEnum ruleFun = RuleFunctionEnum.getFunctionEnumByNameNoError(funKey);
		RuleFunctionTypeEnum  functionTypeEnum;
		if (ruleFun == null){
			functionTypeEnum = RuleFunctionTypeEnum.getEnumByKey(funKey);
		}else {
			functionTypeEnum = ruleFun.getFunctionType();
		}
		if (functionTypeEnum == null){
			functionTypeEnum = RuleFunctionTypeEnum.All;
		}
		// Writes the resolved type back so the combo matches what is listed, for example All when
		// an unknown key came in.
		this.getModel().setValue(functionType_key, functionTypeEnum.getKey());
		List<RuleFunctionEnum> functionEnumList = RuleFunctionEnum.getFunctionsByType(functionTypeEnum);

		if(!isShowFiFunction()) {
			// Finance functions are dropped unless the main dimension is Account, matching the
			// filtered type combo.
			functionEnumList.removeIf(function -> function.getFunctionType() == RuleFunctionTypeEnum.Finance);
		}

		if(StringUtils.isNotEmpty(functionName)) {
			// Case-insensitive name match; an unknown name empties the list, and then no rows are
			// created.
			functionEnumList.removeIf(function -> !function.getName().equalsIgnoreCase(functionName));
		}

		if(functionEnumList.size()>0){
			// Rows are created in one batch and then filled in list order, so row i holds the i-th
			// remaining function.
			dataModel.batchCreateNewEntryRow(functionEntityKey, functionEnumList.size());
			int rowIndex = 0;
			int selectRowIndex = 0;
			for(RuleFunctionEnum functionEnum:functionEnumList){
				// selectRowIndex stays 0 unless funKey named one of the listed functions; with a
				// type key the first row is selected and shown.
				if (functionEnum == ruleFun){
					selectRowIndex = rowIndex;
				}
				// The row counter advances only for non-null entries, keeping names contiguous
				// from row 0.
				if(functionEnum!=null){
					dataModel.setValue("functionname",functionEnum.getName(), rowIndex++);
				}
			}
			EntryGrid entryGrid = this.getControl(functionEntityKey);
			entryGrid.selectRows(selectRowIndex);

			// The fields shown must match the selected row: the first function for a type key,
			// otherwise the named one.
			if (ruleFun == null){
				String funName2 = functionEnumList.get(0).getName();
				doAfterFunctionSelectChange(funName2);
			}else {
				doAfterFunctionSelectChange(ruleFun.getName());
			}

			// Remembered so afterBindData can reselect the same row once the page is bound.
			this.getOrSetSelectFunctionRowAfterInit(selectRowIndex);
		}
		
		// The grid content changed, so any earlier search text and match row are discarded;
		// previous and next then ask for a new search.
		this.getOrCacheSearchStr("");
		this.getOrSetSearchRowIndex(search_rowIndex_forRemove);

	}




	/**
	 * Finance functions are only shown when the main dimension is Account.
	 *
	 * @return
	 */
	private boolean isShowFiFunction() {
		// Finance functions are shown only when the opener passed Account as "mainDimNumber"; any
		// other or missing value hides them.
		String mainDimNum = getMainDimNumber();
		if(SysDimensionEnum.Account.getNumber().equals(mainDimNum)) {
			return true;
		}
		return false;
	}

	private String getMainDimNumber() {
		return (String) this.getView().getFormShowParameter().getCustomParam("mainDimNumber");
	}

	/**
	 * Resets the argument area for functionName: picks the date panel or the general panel, hides
	 * every item field, then shows and empties only the fields this function uses.
	 */
	protected void updateFieldShow(String functionName) {

		if("Date".equals(functionName)) {
			this.getView().setVisible(true,"flexpanelap91");
			this.getView().setVisible(false,"flexpanelap9");
		}else {
			this.getView().setVisible(false,"flexpanelap91");
			this.getView().setVisible(true,"flexpanelap9");
		}

		// Every known item key is hidden first, so fields left over from the previous function do
		// not stay visible.
		this.getView().setVisible(false,FunctionItemEnum.getAllItemKey());
		this.setNeedDealPropertyChange(false); // suppress propertyChanged while resetting fields
		if (functionName != null && !functionName.equals("")){
			// valueOf needs the exact enum constant name; a name that is not one throws
			// IllegalArgumentException.
			RuleFunctionEnum functionEnum = RuleFunctionEnum.valueOf(functionName);
			List<FunctionItemEnum> itemEnums = FunctionItemEnum.getItemByFunction(functionEnum);
			for (FunctionItemEnum itemEnum: itemEnums){
				// The tax rate field stays hidden even for functions that list it.
				if(itemEnum == FunctionItemEnum.TAXRATE){
					continue;
				}
				this.getView().setVisible(true,itemEnum.getKey());
				if (itemEnum.isCanInput()) {
					// The tax rate checkbox is reset to false rather than null; every other input
					// field is set to null.
					if (itemEnum == FunctionItemEnum.TAXRATECHECK) {
						this.getModel().setValue(itemEnum.getKey(), false);
					} else {
						this.getModel().setValue(itemEnum.getKey(), null);
					}
				}
			}
			// Shows the function's explanation and clears any result text built for the previous
			// function.
			this.getModel().setValue(functionexplain, functionEnum.getExplain());
			this.getModel().setValue("functionresult", null);
		}else{
			this.getModel().setValue(functionexplain, null);
			this.getModel().setValue("functionresult", null);
		}


		// The member function field is always reset to the current budget period expression,
		// whatever function was chosen.
		this.getModel().setValue("memberfun","CurrMBR("+ SysDimensionEnum.BudgetPeriod.getChineseName()+")");
		this.setNeedDealPropertyChange(true);
	}



	/**
	 * Runs after any change of selected function: reset fields, load the matching dimension list
	 * or date panel, let the helper refresh its display, then drop member selections cached for
	 * the previous function.
	 */
	protected void doAfterFunctionSelectChange(String functionName) {
		this.updateFieldShow(functionName);
		if(RuleFunctionEnum.Attribute.getName().equals(functionName) || RuleFunctionEnum.List.getName().equals(functionName) ||
				RuleFunctionEnum.Relative.getName().equals(functionName) ||
				RuleFunctionEnum.Sibling.getName().equals(functionName) ||
				RuleFunctionEnum.Parent.getName().equals(functionName) ||
				RuleFunctionEnum.CurrMBR.getName().equals(functionName)
		){
			// These functions pick members of a dimension other than the main one, so the combo
			// excludes the main and Metric dimensions.
			this.initDimensionList2();
		}else if(RuleFunctionEnum.Date.getName().equals(functionName)){
			this.initDateFunPan();
		}else{
			this.initDimensionList();
		}
		this.getFunctionEditPlugin().updateFunctionShow();

		// Runs last so selections made under the old function are not offered as preselections to
		// pickers of the new one.
		this.clearCacheInfo();
	}

	private void initDateFunPan() {
		// A null or unmatched selection disables every date parameter member field; a match
		// enables only its own.
		String singleSelect =(String) this.getModel().getValue(SINGLESELECT);
		for (DateFunctionParamEnum dateFunctionParamEnum : DateFunctionParamEnum.values()) {
			if (! dateFunctionParamEnum.getKey().equals(singleSelect)) {
				this.getView().setEnable(false,dateFunctionParamEnum.getMemberKey());
			} else {
				this.getView().setEnable(true,dateFunctionParamEnum.getMemberKey());
			}
		}
	}

	/**
	 * Fills the dimension list, excluding the main dimension and the Metric dimension.
	 */
	protected void initDimensionList2() {
		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		List<Dimension> dims=modelCacheHelper.getDimensionList(getDatasetId());

		String mainDimNumber = getMainDimNumber();
		
		if(!dims.isEmpty()){
			ComboEdit dimList=(ComboEdit) this.getControl(FunctionItemEnum.DIMENSIONLIST.getKey());
			List<ComboItem> itemList=new ArrayList<ComboItem>(dims.size());
			for (Dimension dim:dims) {
				String dimNumber = dim.getNumber();
				if(!dimNumber.equals(mainDimNumber) && !dimNumber.equals(SysDimensionEnum.Metric.getNumber())) {
					itemList.add(new ComboItem(new LocaleString(dim.getName()),dimNumber));
				}
			}
			dimList.setComboItems(itemList);
		}
	}


	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();

		if (key.equals(FunctionItemEnum.RETURNPERIOD.getKey())){
			showRangeMemberForm(key);
		}else if(key.equals(FunctionItemEnum.DIMEMBER.getKey())){
			showChooseFormForSingleSel();
		}else if(key.equals(FunctionItemEnum.DIMEMBERRANGE.getKey())){
			showChooseFormForMulSel();
		}else if(key.equals(BTNOK)){
			this.getFunctionEditPlugin().save();
		}else if(key.equals(search_pre)){
			this.searchPre();
		}else if(key.equals(search_next)){
			this.searchNext();
		}else if(key.equals(FunctionItemEnum.ACCOUNT.getKey())){
			showRangeMemberForm(key);
		}else if(key.equals(FunctionItemEnum.PERIOD.getKey())) {
			showSinglePeriodF7();
		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		// Only a message box with the return-entity key as callback id is handled, and only a No
		// answer continues to the helper's doSave; any other result does nothing here.
		String callBackKey=e.getCallBackId();
		MessageBoxResult result = e.getResult();
		
		if(callBackKey.equals(FunctionItemEnum.RETURNENTITY.getKey()) ) {
			if(result== MessageBoxResult.No) {
				getFunctionEditPlugin().doSave();
			}
		}
	}
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// The action id is the key given to each CloseCallBack when the child form was opened, so
		// it identifies which field the returned data belongs to.
		String backKey=closedCallBackEvent.getActionId();

		if (backKey.equals(FunctionItemEnum.RETURNPERIOD.getKey())){
			this.dealCloseCallBackOfRangeDimMember(closedCallBackEvent);
		}else if(backKey.equals(FunctionItemEnum.DIMEMBERRANGE.getKey())){
			this.dealCloseCallBackOfDimmembRange(closedCallBackEvent);
		}else if(backKey.equals(FunctionItemEnum.DIMEMBER.getKey())){
			this.dealCloseCallBackOfDimMember(closedCallBackEvent,backKey);
		}else if(backKey.equals(FunctionItemEnum.ACCOUNT.getKey())){
			this.dealCloseCallBackOfRangeDimMember(closedCallBackEvent);
		}else if(backKey.equals(MulMembChoose)){
			Object returnData = closedCallBackEvent.getReturnData();
			// A null return means the chooser closed without a choice, and nothing changes.
			if(returnData == null){
				return;
			}
			String chose = String.valueOf(returnData);
			// "1" opens the plain member picker; any other returned value opens a nested rule
			// function form for the same field.
			if("1".equals(chose)){
				this.showMulMembForm();
			}else{
				this.showAntherRuleFunForm(backKey);
			}
		}else if(backKey.equals(SingleMembChoose)){
			Object returnData = closedCallBackEvent.getReturnData();
			if(returnData == null){
				return;
			}
			String chose = String.valueOf(returnData);
			if("1".equals(chose)){
				this.showSingleMembForm();
			}else{
				this.showAntherRuleFunForm(backKey);
			}
		}else if(backKey.equals("AntherRuleFun")){
			this.dealCloseCallBackOfAntherRuleFun(closedCallBackEvent);
		}else if(backKey.equals(FunctionItemEnum.PERIOD.getKey())) {
			this.dealCloseCallBackOfDimMember(closedCallBackEvent, backKey);
		}
	}

	private void dealCloseCallBackOfDimmembRange(ClosedCallBackEvent closedCallBackEvent) {
		// Null means the range picker was cancelled and leaves field and cache as they were; an
		// empty collection clears both.
		DynamicObjectCollection selectedMemb = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
		if (selectedMemb != null) {
			if(selectedMemb.isEmpty()) {
				getModel().setValue(FunctionItemEnum.DIMEMBERRANGE.getKey(),null);
				getPageCache().remove(FunctionItemEnum.DIMEMBERRANGE.getKey());
			}else {
				// Each returned row becomes a MemberCondition from its number, name, scope and
				// exclude flag; the list is shown as text and cached Base64-serialized for
				// showMulMembForm to reload.
				List<MemberCondition> memberConditionList = selectedMemb.stream().map(item->{

					MemberCondition memberCondition = new MemberCondition(item.getString("number"),
							item.getString("name"),"",item.getString("scope"));
					memberCondition.setRemoveBoolean(KdUtils.getBoolean(item.getString("exclude")));
					return memberCondition;
				}).collect(Collectors.toList());
				String functionShowString = RuleFunctionUtils.getFunctionShowString(memberConditionList);
				this.getModel().setValue(FunctionItemEnum.DIMEMBERRANGE.getKey(), functionShowString);
				this.getPageCache().put(FunctionItemEnum.DIMEMBERRANGE.getKey(),
						SerializationUtils.serializeToBase64(memberConditionList));
			}
			// The field now holds plain members, so the flag saying it holds a nested function is
			// dropped.
			this.getPageCache().remove("childIsFun");
		}
	}
	
	
	
	private void dealCloseCallBackOfDimMember(ClosedCallBackEvent closedCallBackEvent,String key) {
		// Serves both the member and period fields, with key choosing the field and cache entry; a
		// null or empty list leaves both unchanged.
		List<Member> rows = (ArrayList<Member>) closedCallBackEvent.getReturnData();

		if (rows!=null && rows.size()>0) {
			StringBuilder sbName = new StringBuilder();
			StringBuilder sbNumber = new StringBuilder();
			for (Member row : rows) {
				sbName.append(row.getName()).append(",");
				sbNumber.append(row.getNumber()).append(",");
			}
			// Trims the trailing comma: members A (n1) and B (n2) give field "A,B" and cache
			// "n1,n2", the cache being split on commas again when the picker reopens.
			sbName.setLength(sbName.length()-1);
			sbNumber.setLength(sbNumber.length()-1);
			getModel().setValue(key, sbName.toString());
			getPageCache().put(key,sbNumber.toString() );
			this.getPageCache().remove("childIsFun");
		}
		
	}
	
	/**
	 * Handles the result of the nested rule function form.
	 * @param closedCallBackEvent
	 */
	private void dealCloseCallBackOfAntherRuleFun(ClosedCallBackEvent closedCallBackEvent) {
		String val = (String) closedCallBackEvent.getReturnData();
		if(StringUtils.isNotEmpty(val)){
			RuleFunction ruleFun = SerializationUtils.deSerializeFromBase64(val);
			String backKey = this.getPageCache().get("backKey");
			if(MulMembChoose.equals(backKey)){
				this.getModel().setValue(FunctionItemEnum.DIMEMBERRANGE.getKey(), ruleFun.getFunctionShowStr());
				// The cache keeps the function as JSON, not Base64; showAntherRuleFunForm reads it
				// with RuleFunctionFactory.fromJsonString.
				this.getPageCache().put(FunctionItemEnum.DIMEMBERRANGE.getKey(),JsonUtils.getJsonString(ruleFun));
			}else if(SingleMembChoose.equals(backKey)){
				this.getModel().setValue(FunctionItemEnum.DIMEMBER.getKey(), ruleFun.getFunctionShowStr());
				this.getPageCache().put(FunctionItemEnum.DIMEMBER.getKey(),JsonUtils.getJsonString(ruleFun));
			}
			// Marks the cached value as a nested function so showMulMembForm does not try to read
			// it as a Base64 condition list.
			this.getPageCache().put("childIsFun","true");
		}
		// Removed whether or not a function came back, so a later close cannot reuse a stale
		// target field.
		this.getPageCache().remove("backKey");
	}
	
	private void dealCloseCallBackOfRangeDimMember(ClosedCallBackEvent closedCallBackEvent) {
		// Null or empty means the member edit form returned nothing, leaving field and cache
		// unchanged.
		String val =(String) closedCallBackEvent.getReturnData();
		if(val!=null&&!val.equals("")){
			String backKey=closedCallBackEvent.getActionId();
			FormulaMemberPojo formulaMemberPojo = SerializationUtils.fromJsonString(val, FormulaMemberPojo.class);
			// A pojo without a member key is new: it gets a generated key from a global id and its
			// main dimension member id is taken from its Account member.
			if(StringUtils.isEmpty(formulaMemberPojo.getMemberKey())){
				formulaMemberPojo.setMemberKey("formult`"+ DBServiceHelper.genGlobalLongId());
				DimMemberPojo accountMemb = formulaMemberPojo.getRefDimMemberByDimNum(SysDimensionEnum.Account.getNumber());
				formulaMemberPojo.setMainDimMemberId(accountMemb.getId());

				String bizRuleId = this.getPageCache().get("bizRuleId");
				// A rule id is attached only when the page cache holds a non-empty "bizRuleId".
				if(StringUtils.isNotEmpty(bizRuleId)) {
					formulaMemberPojo.setRuleId(Convert.toLong(bizRuleId));
				}

			}

			// The returned pojo is expected to reference an Account member; its name is what the
			// field shows.
			DimMemberPojo accountMemb = formulaMemberPojo.getRefDimMemberByDimNum(SysDimensionEnum.Account.getNumber());
			this.getModel().setValue(backKey,accountMemb.getName());
			// Cached as JSON and passed back as "dimMembInfo" by showRangeMemberForm, so reopening
			// shows the previous choice.
			this.getPageCache().put(backKey,JsonUtils.getJsonString(formulaMemberPojo) );
		}

	}
	
	/**
	 * Clears cached member selections.
	 */
	protected void clearCacheInfo(){
		IPageCache pageCache = this.getPageCache();
		pageCache.remove(FunctionItemEnum.RETURNPERIOD.getKey());
		pageCache.remove(FunctionItemEnum.DIMEMBERRANGE.getKey());
		pageCache.remove(FunctionItemEnum.ACCOUNT.getKey());

		this.getPageCache().remove("childIsFun");

	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		String entryName = e.getEntryProp().getName();
		// Keeps at least one row in the return entity: deleting the last one is cancelled and a
		// tip is shown.
		if(entryName.equals(returnentityKey)){
			int rowCount = this.getModel().getEntryRowCount(returnentityKey);
			if(rowCount==1){
				e.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("\u81f3\u5c11\u7ef4\u62a4\u4e00\u884c\u8bb0\u5f55","RuleFunctionEditPlugin_3","epm-eb-formplugin",new Object[0]));
			}
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {

		String entryName = e.getEntryProp().getName();
		// After a return row is removed, the helper rebuilds its display from the remaining rows.
		if(entryName.equals(FunctionItemEnum.RETURNENTITY.getKey())){
			getFunctionEditPlugin().updateFunctionShow();
		}
	}



	@Override
	public void entryRowClick(RowClickEvent evt) {

		EntryGrid entryGrid = (EntryGrid) evt.getSource();
		// The name comes from the clicked row, and only when the grid reports a selection; with
		// none, null is passed on and updateFieldShow clears the explanation and result.
		int[] selectRows = entryGrid.getSelectRows();

		String functionName = null ;
		if(selectRows.length!=0) {
			functionName = this.getModel().getEntryRowEntity(functionEntityKey, evt.getRow()).getString("functionname");
		}

		int entryRowCount = this.getModel().getEntryRowCount(functionEntityKey);
		// With a single function listed, its fields were already set up when the list was built,
		// so a click on it changes nothing.
		if(1==entryRowCount){
			return ;
		}
		this.doAfterFunctionSelectChange(functionName);
	}

	@Override
	public Long getModelId(){
		// Returns null when the opener passed no "MODELID"; the cast expects a Long.
		return (Long) this.getView().getFormShowParameter().getCustomParam("MODELID");
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String f7Key = beforeF7SelectEvent.getProperty().getName();
		FunctionItemEnum f7Item = FunctionItemEnum.getItemByKey(f7Key);
		// Every F7 starts with a filter on the current model; the cases below extend or replace
		// it.
		QFBuilder qb = new QFBuilder("model","=",getModelId());
		switch (f7Item) {
			case DIMEMBER:
				// Member F7 is limited to members of the dimension chosen in the dimension combo.
				qb.add("dimension.number","=",getValue(FunctionItemEnum.DIMENSIONLIST.getKey(),null));
				((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter()
						.getQFilters().addAll(qb.toList());
				break;
			case ATTRIBUTEVAL:
				// Looks up the custom property id for the chosen dimension and attribute, then
				// replaces the filter so only values of that property are listed, without the
				// model filter.
				String dimNum = (String) getValue(FunctionItemEnum.DIMENSIONLIST.getKey(),null);
				String propNum = (String) getValue(FunctionItemEnum.ATTRIBUTE.getKey(),null);
				Long propId = (Long) CommonServiceHelper.getValueFromDB("eb_customproperty","id","model,dimension.number,number",new Object[]{getModelId(),dimNum,propNum});
				qb = new QFBuilder("property","=",propId);
				((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter()
						.getQFilters().addAll(qb.toList());
				break;
			// Period F7 receives only the model filter, then falls through to default, which adds
			// nothing more.
			case PERIOD:
				((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter()
						.getQFilters().addAll(qb.toList());
			default:
				break;
		}
	}

	/**
	 * Opens the member range selection, offering a nested function for Attribute.
	 */
	private void showChooseFormForMulSel(){
		// A member range can only be chosen after a dimension is picked; otherwise a tip is shown
		// and nothing opens.
		String dimNum = (String) this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(),null);
		if(dimNum==null) {
			this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u7ef4\u5ea6","RuleFunctionEditPlugin_0","epm-eb-formplugin",new Object[0]));
			return;
		}

		String currentFunctionName = getCurrentFunctionName();
		// Only Attribute offers a nested function for the range, through the chooser form; other
		// functions open the range picker directly.
		if (RuleFunctionEnum.Attribute.getName().equals(currentFunctionName)){
			FormShowParameter showP = new FormShowParameter();
			showP.setFormId(MulMembChoose);
			showP.getOpenStyle().setShowType(ShowType.Modal);
			showP.setCustomParam("isFun","true");
			showP.setCloseCallBack(new CloseCallBack(this,MulMembChoose));
			this.getView().showForm(showP);
		}else{
			this.showMulMembForm();
		}

	}

	/**
	 * Opens the single member selection, offering a nested function for Sibling, Relative and Parent.
	 */
	private void showChooseFormForSingleSel(){
		String dimNum = (String) this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(),null);
		if (dimNum == null){
			this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u7ef4\u5ea6","RuleFunctionEditPlugin_0","epm-eb-formplugin",new Object[0]));
			return ;
		}
		String currentFunctionName = getCurrentFunctionName();
		// Sibling, Relative and Parent offer a nested function for their member argument; they
		// open the same chooser form but close with the single-select id, so the result goes to
		// the member field.
		if (RuleFunctionEnum.Sibling.getName().equals(currentFunctionName)
				||RuleFunctionEnum.Relative.getName().equals(currentFunctionName)
				||RuleFunctionEnum.Parent.getName().equals(currentFunctionName)){
			FormShowParameter showP = new FormShowParameter();
			showP.setFormId(MulMembChoose);
			showP.getOpenStyle().setShowType(ShowType.Modal);
			showP.setCustomParam("isFun","true");
			showP.setCloseCallBack(new CloseCallBack(this,SingleMembChoose));
			this.getView().showForm(showP);
		}else{
			this.showSingleMembForm();
		}
	}

	private void showSingleMembForm() {
		// Opens the member F7 for the chosen dimension; the close-callback id is the member key,
		// so dealCloseCallBackOfDimMember receives the selection.
		String dimNumber = (String) this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(),null);
		String memNumbers = (String) this.getValue(FunctionItemEnum.DIMEMBER.getKey(),null);
		CloseCallBack closeCallBack = new CloseCallBack(this, FunctionItemEnum.DIMEMBER.getKey());
		Long viewId = BusinessModelServiceHelper.getInstance().getViewId(getModelId(), dimNumber, getModelId());
		String currentFunctionName = getCurrentFunctionName();
		// Relative allows several members and always passes the dataset; other functions allow one
		// member and pass the dataset only for Account.
		if (RuleFunctionEnum.Relative.getName().equals(currentFunctionName)){
			MemberF7Parameter f7Param = NewF7Utils.multipleF7(getModelId(), NewF7Utils.getDimension(getModelId(),dimNumber));
			f7Param.setBusModelId(getBizCtrlRangeId());
			f7Param.setDatasetId(getDatasetId());
			String selectNums = getPageCache().get(FunctionItemEnum.DIMEMBER.getKey());
			// Preselection needs both cached numbers and a non-empty field, so after
			// updateFieldShow empties the field any cached numbers are ignored.
			if (StringUtils.isNotEmpty(selectNums)&& StringUtils.isNotEmpty(memNumbers)){
				Set<Long> seletedIds = Sets.newLinkedHashSet();
				IModelCacheHelper modelCache = getIModelCacheHelper();
				String[] split = selectNums.split(",");
				// Cached numbers map to ids in the resolved view; unknown numbers are skipped, and
				// the linked set keeps order while dropping duplicates.
				for (String memNumber : split) {
					kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimNumber, viewId, memNumber);
					if (member!=null){
						seletedIds.add(member.getId());
					}
				}
				if (seletedIds.size()>0) {
					f7Param.setSelectIds(seletedIds);
				}
			}
			NewF7Utils.openF7(this.getView(),f7Param,closeCallBack);
		}else{
			MemberF7Parameter f7Param = NewF7Utils.singleF7(getModelId(), NewF7Utils.getDimension(getModelId(),dimNumber));
			f7Param.setBusModelId(getBizCtrlRangeId());
			if (dimNumber.equals(SysDimensionEnum.Account.getNumber())){
				f7Param.setDatasetId(getDatasetId());
			}
			String selectNums = getPageCache().get(FunctionItemEnum.DIMEMBER.getKey());
			if (StringUtils.isNotEmpty(selectNums)&& StringUtils.isNotEmpty(memNumbers)){
				Set<Long> seletedIds = Sets.newLinkedHashSet();
				IModelCacheHelper modelCache = getIModelCacheHelper();
				
				String[] split = selectNums.split(",");
				for (String memNumber : split) {
					kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimNumber, viewId, memNumber);
					if (member!=null){
						seletedIds.add(member.getId());
					}
				}
				if (seletedIds.size()>0) {
					f7Param.setSelectIds(seletedIds);
				}
			}
			NewF7Utils.openF7(this.getView(),f7Param,closeCallBack);
		}


	}


	/**
	 * Opens the single budget period F7.
	 */
	private void showSinglePeriodF7() {
		String memNumbers = (String) this.getValue(FunctionItemEnum.PERIOD.getKey(), null);
		CloseCallBack closeCallBack = new CloseCallBack(this, FunctionItemEnum.PERIOD.getKey());
		Long viewId = BusinessModelServiceHelper.getInstance().getViewId(getModelId(), SysDimensionEnum.BudgetPeriod.getNumber(), getModelId());

		MemberF7Parameter f7Param = NewF7Utils.singleF7(getModelId(), NewF7Utils.getDimension(getModelId(), SysDimensionEnum.BudgetPeriod.getNumber()));
		f7Param.setBusModelId(getBizCtrlRangeId());
		String selectNums = getPageCache().get(FunctionItemEnum.PERIOD.getKey());

		if (StringUtils.isNotEmpty(selectNums) && StringUtils.isNotEmpty(memNumbers)) {
			Set<Long> seletedIds = Sets.newLinkedHashSet();
			IModelCacheHelper modelCache = getIModelCacheHelper();
			String[] split = selectNums.split(",");
			for (String memNumber : split) {
				kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), viewId, memNumber);
				if (member != null) {
					seletedIds.add(member.getId());
				}
			}
			if (seletedIds.size() > 0) {
				f7Param.setSelectIds(seletedIds);
			}
		}
		f7Param.setShowVariable(true);
		f7Param.setVariableType(1);

		// The root of the budget period tree cannot be picked.
		f7Param.setCanSelectBudgetPeriodRoot(false);

		NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);

	}
	
	/**
	 * Opens the member range F7.
	 */
	private void showMulMembForm() {
		String dimNum = (String) this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(),null);
		String selectedInfo = getPageCache().get(FunctionItemEnum.DIMEMBERRANGE.getKey());
		List<MemberCondition> memberConditionList = null;
		String childFun = getPageCache().get("childIsFun");
		// When childIsFun is set the cache holds JSON of a RuleFunction, so the previous
		// conditions are reloaded from Base64 only when the flag is absent.
		if(StringUtils.isEmpty(childFun) && selectedInfo != null){
			memberConditionList = SerializationUtils.deSerializeFromBase64(selectedInfo);
		}
		RangeF7Param f7Param = new RangeF7Param();
		f7Param.setCon_list(memberConditionList);
		f7Param.setSingleSelect(false);
		f7Param.setCloseCallBack(new CloseCallBack(this, FunctionItemEnum.DIMEMBERRANGE.getKey()));

		// Only Attribute and List show the exclude option; members whose saved condition is
		// flagged as removed are looked up in the business model's view of this dimension and
		// passed as excluded ids.
		LambdaUtils.run(() -> {
			if (!Arrays.asList(RuleFunctionEnum.Attribute.getName(), RuleFunctionEnum.List.getName())
					.contains(getCurrentFunctionName())) {
				return;
			}
			// Attribute and List support excluding members
			f7Param.setShowExclude(true);
			if (CollectionUtils.isEmpty(f7Param.getCon_list())) {
				return;
			}
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
			Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(getBizCtrlRangeId());
			Set<Long> removeMemberIdLongSet = f7Param.getCon_list()
					.stream()
					.filter(item -> Boolean.TRUE.equals(item.getRemoveBoolean()))
					.map(item -> {
						kd.epm.eb.common.cache.impl.Member member=modelCacheHelper.getMember(dimNum, viewMap.get(dimNum), item.getNumber());
						if (member == null){
							return null;
						}
						return member.getId();
					})
					.filter(item -> ObjUtils.notNullOrZero(item))
					.collect(Collectors.toSet());

			if (CollectionUtils.isEmpty(removeMemberIdLongSet)) {
				return;
			}
			f7Param.setExcludeMemberIds(removeMemberIdLongSet);

		});

		// Account members are filtered to the datasets of the business model and opened with view
		// id 0; other dimensions use the view the business model assigns to the dimension.
		if(dimNum.equals(SysDimensionEnum.Account.getNumber())){
			QFBuilder qb = new QFBuilder();
			List<Long> dataSetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(getBizCtrlRangeId());
			qb.add("dataset", "in", dataSetIds);
			f7Param.setqFilters(qb.getFilters());
			CustomF7utils.openCustomF7Range(getModelId(), dimNum, 0L, this.getView(),f7Param);
		}else{
			Long viewId = BusinessModelServiceHelper.getInstance().getViewId(getBizCtrlRangeId(), dimNum, getModelId());
			CustomF7utils.openCustomF7Range(getModelId(), dimNum,viewId, this.getView(),f7Param);
		}
	}
	
	
	/**
	 * Opens the member edit form modally, passing the cached JSON of the earlier choice when one
	 * exists; the field key is the callback id, so closedCallBack routes the result back to this
	 * field.
	 */
	private void showRangeMemberForm(String fieldKey) {
		FormShowParameter showP = new FormShowParameter();
		showP.setFormId("eb_rulemanagememberedit");
		showP.getOpenStyle().setShowType(ShowType.Modal);
		String cacheStr=this.getPageCache().get(fieldKey);
		if(cacheStr!=null){
			showP.setCustomParam("dimMembInfo", cacheStr);
		}
		showP.setCaption(ResManager.loadKDString("\u51fd\u6570\u6210\u5458\u9009\u62e9", "RuleFunctionEditPlugin_1", "epm-eb-formplugin", new Object[0]));
		showP.setCloseCallBack(new CloseCallBack(this, fieldKey));
		showP.setCustomParam("model",getModelId());
		showP.setCustomParam("NoNeedPeriod","true");
		showP.setCustomParam("isEmpFormulaStr",false);
		showP.setCustomParam("bizModelId",getBizCtrlRangeId());
		this.getView().showForm(showP);
	}

	/**
	 * Opens a nested rule function form.
	 */
	private void showAntherRuleFunForm(String backKey) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("eb_rulefunction");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("MODELID",getModelId());
		showParameter.setCustomParam("bizModelId",getBizCtrlRangeId());
		showParameter.setCustomParam("dataset",getDatasetId());
		showParameter.setCloseCallBack(new CloseCallBack(this,"AntherRuleFun"));
		FormConfig formConfig = FormMetadataCache.getFormConfig("eb_rulefunction");
		formConfig.getPlugins().clear();


		showParameter.setFormConfig(formConfig);
		showParameter.addCustPlugin("kd.epm.eb.formplugin.rulemanage.RelationRuleFunctionEditPlugin");
		String funName = getCurrentFunctionName();
		// The child form is told the parent function's name and, further down, the parent's main
		// and chosen dimensions.
		showParameter.setCustomParam("parentFunName",funName);

		// a previously chosen nested function is passed back for editing
		String childFun = getPageCache().get("childIsFun");


		if(MulMembChoose.equals(backKey)){
			String val = getPageCache().get(FunctionItemEnum.DIMEMBERRANGE.getKey());
			if(StringUtils.isNotEmpty(childFun) && StringUtils.isNotEmpty(val)) {
				RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(val);
				showParameter.setCustomParam("functionKey",ruleFunction.getFunctionKey());
				showParameter.setCustomParam("functionInfo",SerializationUtils.serializeToBase64(ruleFunction));
			}
		}else if(SingleMembChoose.equals(backKey)){
			String val = getPageCache().get(FunctionItemEnum.DIMEMBER.getKey());
			if(StringUtils.isNotEmpty(childFun) && StringUtils.isNotEmpty(val)) {
				RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(val);
				showParameter.setCustomParam("functionKey",ruleFunction.getFunctionKey());
				showParameter.setCustomParam("functionInfo",SerializationUtils.serializeToBase64(ruleFunction));
			}
		}
		showParameter.setCustomParam("mainDimNumber",getMainDimNumber());


		// Both fields close with the same "AntherRuleFun" id, so the target field is kept in the
		// page cache for dealCloseCallBackOfAntherRuleFun.
		this.getPageCache().put("backKey",backKey);

		String dimNum = (String) getValue(FunctionItemEnum.DIMENSIONLIST.getKey(),null);
		showParameter.setCustomParam("parentFunDim",dimNum);

		this.getView().showForm(showParameter);
	}

	/**
	 * Allowing changes stores null under the flag and suppressing stores "true";
	 * checkNeedDealPropertyChange treats only a null read as allowed.
	 */
	private void setNeedDealPropertyChange(boolean needDeal) {
		if (needDeal) {
			this.getPageCache().put("NeedDealPropertyChange", null);
		} else {
			this.getPageCache().put("NeedDealPropertyChange", "true");
		}
	}

	/**
	 * True when the cache has no value under the flag, which is also the state before the flag is
	 * ever written.
	 */
	private boolean checkNeedDealPropertyChange() {
		String result = this.getPageCache().get("NeedDealPropertyChange");
		if(result==null) {
			return true;
		}
		return false;
	}



	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
	}
	
	
	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
	}
	
	/**
	 * Returns the function name of the first selected row, or null when no row is selected.
	 */
	private String getCurrentFunctionName() {
		EntryGrid entryGrid = (EntryGrid) getControl(functionEntityKey);
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows.length > 0){
			DynamicObject row= this.getModel().getEntryRowEntity(functionEntityKey, selectRows[0]);
			if (row != null) {
				String functionName = row.getString("functionname");
				return functionName;
			}
		}
		return null;
	}
	
	/**
	 * Built once, from the currently selected function, and returned as is afterwards; with no
	 * selection and no helper yet, it returns null.
	 */
	protected AbstractFunctionEditPlugin getFunctionEditPlugin(){
		String functionName = getCurrentFunctionName();
		if(functionEditPlugin==null && StringUtils.isNotEmpty(functionName)){
			RuleFunctionEnum functionEnum = RuleFunctionEnum.valueOf(functionName);
			// The class name comes from the enum's short name: a short name "Date" gives
			// kd.epm.eb.formplugin.rulemanage.functionEdit.DateFunctionEdit.
			String functionEditClassName = "kd.epm.eb.formplugin.rulemanage.functionEdit."+functionEnum.getShortName()+"FunctionEdit";
			try {
				this.functionEditPlugin = (AbstractFunctionEditPlugin) Class.forName(functionEditClassName).newInstance();
			} catch (Exception e) {
				// When no such class exists, AbstractFunctionEditPlugin itself is used; any other
				// reflection exception leaves the field null.
				if (e instanceof ClassNotFoundException) {
					try {
						functionEditClassName = "kd.epm.eb.formplugin.rulemanage.functionEdit.AbstractFunctionEditPlugin";
						this.functionEditPlugin = (AbstractFunctionEditPlugin) Class.forName(functionEditClassName).newInstance();
					} catch (Exception ex) {
						throw new KDBizException(ex.toString());
					}
				}
			}
			if(functionEditPlugin!=null){
				// The helper gets this plugin and the function name so it can read and write the
				// form through it.
				functionEditPlugin.setFormPlugin(this);
				functionEditPlugin.setFunctionName(functionName);
			}
		}
		return functionEditPlugin;
	}

	@Override
	public void search(SearchEnterEvent searchEnterEvent) {

		QFBuilder qb=new QFBuilder("id", "=", 887661850899042363L);
		Collection<DynamicObject> catalog=  BusinessDataServiceHelper.loadFromCache(SysDimensionEnum.Entity.getMemberTreemodel(),
				"id,model.id,model.number,parent.id as pId",qb.toArrays()).values();
		for(DynamicObject doj:catalog) {
			doj.get("parent.id");
		}


		String searchText = searchEnterEvent.getText();
		// A blank search text only shows a tip and keeps the earlier search state.
		if(searchText==null || searchText.trim().equals("")){
			this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u8f93\u5165\u5148\u8f93\u5165\u51fd\u6570\u540d\u79f0","RuleFunctionEditPlugin_4","epm-eb-formplugin",new Object[0]));
			return;
		}

		// Text is lower-cased with the default locale, like each row name below, so matching is
		// case-insensitive.
		searchText = searchText.toLowerCase(Locale.getDefault());

		IDataModel dataModel = this.getModel();
		int matchIndex = -1;
		int rowCount = dataModel.getEntryRowCount(functionEntityKey);
		// Rows with names "Attribute", "Date", "Parent" and text "at" match row 0 first;
		// searchNext then finds row 1, since "date" also contains "at".
		for (int index = 0; index < rowCount; index++) {
			String functionName = (String) dataModel.getValue("functionname", index);
			if (functionName.toLowerCase(Locale.getDefault()).contains(searchText)) {
				matchIndex = index;
				break;
			}
		}

		if (matchIndex != -1) {
			EntryGrid entryGrid = this.getControl(functionEntityKey);
			entryGrid.selectRows(matchIndex);
			// Firing the row click makes the match behave like a user click, switching the shown
			// fields to that function.
			entryGrid.entryRowClick(matchIndex);
			// The lower-cased text and match row are cached for the previous and next buttons.
			this.getOrCacheSearchStr(searchText);
			this.getOrSetSearchRowIndex(matchIndex);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("\u65e0\u76f8\u5173\u6570\u636e","RuleFunctionEditPlugin_5","epm-eb-formplugin",new Object[0]));
			// With no match both cached values are cleared, so previous and next ask for a new
			// search.
			this.getOrCacheSearchStr("");
			this.getOrSetSearchRowIndex(search_rowIndex_forRemove);
		}

	}

	private void searchNext() {
		// Null means no successful search is cached; the cached text is already lower-cased.
		String searchText = this.getOrCacheSearchStr(null);
		if (searchText == null) {
			this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u8f93\u5165\u5148\u8f93\u5165\u51fd\u6570\u540d\u79f0\u540e\u6309\u56de\u8f66\u952e","RuleFunctionEditPlugin_6","epm-eb-formplugin",new Object[0]));
			return;
		}

		int matchIndex = -1;
		IDataModel dataModel = this.getModel();
		// Without a cached row the sentinel -1 comes back, so the scan starts at row 0.
		int currentIndex = this.getOrSetSearchRowIndex(search_rowIndex_forGet);

		int rowCount = dataModel.getEntryRowCount(functionEntityKey);
		// Scans forward from the row after the current match and stops at the first name
		// containing the text.
		for (int index = currentIndex+1; index < rowCount; index++) {
			String functionName = (String) dataModel.getValue("functionname", index);
			if (functionName.toLowerCase(Locale.getDefault()).contains(searchText)) {
				matchIndex = index;
				break;
			}
		}

		if (matchIndex != -1) {
			EntryGrid entryGrid = this.getControl(functionEntityKey);
			entryGrid.selectRows(matchIndex);
			entryGrid.entryRowClick(matchIndex);
			this.getOrCacheSearchStr(searchText);
			this.getOrSetSearchRowIndex(matchIndex);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u5df2\u662f\u5339\u914d\u7684\u6700\u540e\u4e00\u6761\u6570\u636e","RuleFunctionEditPlugin_7","epm-eb-formplugin",new Object[0]));
		}
	}

	private void searchPre() {
		// Uses the same cached text and match row as searchNext.
		String searchText = this.getOrCacheSearchStr(null);
		if (searchText == null) {
			this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u8f93\u5165\u5148\u8f93\u5165\u51fd\u6570\u540d\u79f0\u540e\u6309\u56de\u8f66\u952e","RuleFunctionEditPlugin_6","epm-eb-formplugin",new Object[0]));
			return;
		}

		IDataModel dataModel = this.getModel();
		int currentIndex = this.getOrSetSearchRowIndex(search_rowIndex_forGet);

		int matchIndex = -1;
		// Scans backwards from the row before the current match down to row 0.
		for (int index = currentIndex-1; index >= 0; index--) {
			String functionName = (String) dataModel.getValue("functionname", index);
			if (functionName.toLowerCase(Locale.getDefault()).contains(searchText)) {
				matchIndex = index;
				break;
			}

		}

		if (matchIndex != -1) {
			EntryGrid entryGrid = this.getControl(functionEntityKey);
			entryGrid.selectRows(matchIndex);
			entryGrid.entryRowClick(matchIndex);
			// Only the row index is updated; the cached text is already the one being searched.
			this.getOrSetSearchRowIndex(matchIndex);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u5df2\u662f\u5339\u914d\u7684\u7b2c\u4e00\u6761\u6570\u636e","RuleFunctionEditPlugin_8","epm-eb-formplugin",new Object[0]));
		}
	}


	/**
	 * Gets (-1), removes (-2) or caches the current search row index.
	 *
	 * @param rowIndex
	 * @return the cached index when getting, otherwise rowIndex
	 */
	protected int getOrSetSearchRowIndex(int rowIndex) {
		if (rowIndex == search_rowIndex_forGet) {
			String cache = this.getPageCache().get(search_rowIndex_key);
			if (cache != null) {
				rowIndex = Integer.parseInt(cache);
			}
		} else {
			if (rowIndex == search_rowIndex_forRemove) {
				this.getPageCache().remove(search_rowIndex_key);
			} else {
				this.getPageCache().put(search_rowIndex_key, String.valueOf(rowIndex));
			}
		}
		return rowIndex;
	}

	/**
	 * Returns the cached search text when text is null; otherwise caches text (an empty text clears it).
	 *
	 * @param text
	 */
	protected String getOrCacheSearchStr(String text) {
		if (text == null) {
			return this.getPageCache().get(function_search_str);
		} else {
			if (text.equals("")) {
				text = null;
			}
			this.getPageCache().put(function_search_str, text);
			return null;
		}
	}



}
