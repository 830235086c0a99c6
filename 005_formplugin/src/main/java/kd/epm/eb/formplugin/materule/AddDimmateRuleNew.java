/*
 * Edits a group of dimension matching rules for one bill: each rule is a row of the card entity,
 * and page-level "show" fields display one rule at a time. Visible card rows hold a realseq that
 * points into the card entity, and the current page number sits in the page cache.
 * cacheCurrentPage writes the page into its card before any switch, copy, save or close, and
 * showPageInfo loads a card onto the page. Dimension-entry picks are stored on the card under keys
 * built by getKey. Stored conditions that are not JSON are rewritten as JSON when a rule opens,
 * and save validates the visible cards, renumbers priorities and persists the rule.
 */
package kd.epm.eb.formplugin.materule;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.control.dimmaterule.DimmateruleUtils;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.gridfilter.CommonFilter;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * Listens for F7 selection on six basedata fields and for row clicks on the card grid, so that a
 * clicked card becomes the edited page.
 */
public class AddDimmateRuleNew extends AbstractBasePlugin implements BeforeF7SelectListener, RowClickEventListener, CommonFilter {
	public static final Log logger = LogFactory.getLog(AddDimmateRuleNew.class);
	
	/**
	 * Page-level copies of one card's fields. beforeClosed clears the change flag of every header
	 * property whose name starts with "show", so edits to these fields alone never count as
	 * unsaved changes.
	 */
	private static final String MODEL = "showmodel";
	private static final String BUSINESSMODEL = "showbusinessmodel";
	private static final String FILTERGRIDAP = "filtergridap";
	private static final String TITLE = "showtitle";
	private static final String PRIORITY = "showpriority";
	private static final String EFFECTIVETIME = "showeffectivetime";
	private static final String INVALIDTIME = "showinvalidtime";
	private static final String SHOWISONLYCONTROLSUIT = "showisonlycontrolsuit";
	
	private static final String APPLICATION = "application";
	private static final String BILL = "bill";
	
	/**
	 * The dimension entry is rebuilt from the selected model each time a card is shown, with one
	 * row per dimension offered for matching.
	 */
	private static final String ENTRYENTITY = "showdimmateruleentity";
	/**
	 * CARDENTITY holds the persisted rule rows. SHOWCARD rows point into it through their realseq
	 * value and can be fewer, because cards of models outside the view's model set are not shown.
	 */
	private static final String CARDENTITY = "cardentity";
	private static final String SHOWCARD ="showcard";
	/**
	 * Dimension-entry columns for the registered bill field, an assist field and a member mapping.
	 * BudgetPeriod, Year, Period and Metric rows keep the last two disabled.
	 */
	private static final String SERVICECOL = "servicecol";
	private static final String EXTSERVICECOL = "extservicecol";
    private static final String MEMBERMAPPING = "membermapping";
    /**
     * Entry column holding the dimension number, or userdefinedN for a custom dimension;
     * showPageInfo builds card keys from it.
     */
    private static final String DIMNUMBER = "dimnumber";
    /**
     * Prefix of the bizreg type for metric fields. With the model id appended, model 100 gives the
     * type "metricmember100".
     */
    private static final String METRICMEMNER = "metricmember";
	
	// Card entry fields whose changes are not reported when the form closes
	private List<String> ignoreCheckField = Arrays.asList("priority","serqfilter","controldimension","userdefined1dim","userdefined2dim","userdefined3dim","userdefined4dim","userdefined5dim","userdefined6dim");

	/**
	 * Registered field types that getAllRegField keeps, in addition to the model's metric type.
	 */
	private static List<String> billList = Lists.newArrayList(BillFieldTypeEmum.ORG.getNumber(),BillFieldTypeEmum.ACCOUNT.getNumber(),BillFieldTypeEmum.CURRENCY.getNumber(),BillFieldTypeEmum.PERIOD.getNumber(),BillFieldTypeEmum.ASSIST.getNumber());
	/**
	 * System dimensions, shown first and in this order. Any dimension number not listed here is
	 * treated as custom and renamed userdefinedN. Listed numbers get card keys derived from the
	 * number itself in getKey.
	 */
	List<String> showDimensionList = Arrays
			.asList(new String[] { SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Account.getNumber(),
					SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Year.getNumber(),
					SysDimensionEnum.Currency.getNumber(),SysDimensionEnum.Metric.getNumber(),SysDimensionEnum.ChangeType.getNumber()});
	

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addBeforeF7Selected(Lists.newArrayList(MODEL,BUSINESSMODEL,BILL,SERVICECOL,EXTSERVICECOL,MEMBERMAPPING));
		EntryGrid entryGrid = this.getControl(SHOWCARD);
		entryGrid.addRowClickListener(this);
	}
	
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		FormShowParameter formShowParameter = e.getFormShowParameter();
		Object iscopy = formShowParameter.getCustomParam("iscopy");
	    if (OperationStatus.EDIT.equals(formShowParameter.getStatus()) || iscopy != null) {
	      formShowParameter.setCloseCallBack(new CloseCallBack("kd.epm.eb.formplugin.materule.DimensionMateRuleListPlugin", "closerefreshkey"));
	    }
	    
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		BaseShowParameter showParameter = (BaseShowParameter) getView().getFormShowParameter();
		Object iscopy = showParameter.getCustomParam("iscopy");
		if(!OperationStatus.ADDNEW.equals(showParameter.getStatus()) || iscopy != null) {
			getView().setEnable(false, "application","bill");
			initModule();
			checkUpgrade();
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		switchPageNo(1);
		CardEntry entryGrid = (CardEntry)this.getControl(SHOWCARD);
		entryGrid.selectCard(0);
		initModule();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		showDimmateRuleCard();
		switchPageNo(1);
		if (getModel().getEntryRowCount(SHOWCARD) >0 ) {
			showPageInfo(1);
			CardEntry entryGrid = (CardEntry)this.getControl(SHOWCARD);
			entryGrid.selectCard(0);
		}else {
			// realseq is set to the card entity count plus one, which is the 1-based position of
			// the row inserted at the end. With 0 existing rows it is 1.
			getModel().insertEntryRow(SHOWCARD, 0);
			int cardentityCnt = getModel().getEntryRowCount(CARDENTITY);
			getModel().setValue("realseq", cardentityCnt + 1, 0);
			getModel().setValue(PRIORITY, 1);
			getModel().insertEntryRow(CARDENTITY, cardentityCnt);
			getModel().setValue("priority", cardentityCnt+1);
			CalendarHelper helper = new CalendarHelper();
			// The default effective date is CalendarHelper's start date for the current date.
			getModel().setValue(EFFECTIVETIME, helper.getStartDate(new Date()));
		}
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		int rowNo = evt.getRow() +1 ;
		int currentPageNo = currentPageNo();
		if (currentPageNo == rowNo) {
			return;
		}
		// Order matters here. cacheCurrentPage writes into the card of the page still recorded in
		// the cache, so the page number is switched only after the new card has been shown.
		cacheCurrentPage();
		showPageInfo(rowNo);
		switchPageNo(rowNo);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		Object o = ((BaseView)e.getSource()).getReturnData();
		if(o!=null&&"success".equals(o)) {
			e.setCheckDataChange(false);
			return;
		}
		cacheCurrentPage();
		
		// Page-only "show" fields are not treated as changes
		DynamicObject dataEntity = getModel().getDataEntity(true);
		for (IDataEntityProperty property : dataEntity.getDynamicObjectType().getProperties()) {
			if(property.getName().startsWith("show")) {
				dataEntity.getDataEntityState().setBizChanged(property.getOrdinal(), false);
			}
		}
		
		// Every entry other than the card entity only supports the page, so all of its fields are
		// cleared. In the card entity only the listed fields are cleared.
		for (ICollectionProperty entryProperty : dataEntity.getDynamicObjectType().getProperties().getCollectionProperties(false)) {
			if(!CARDENTITY.equals(entryProperty.getName())) {
				DynamicObjectCollection entryField = dataEntity.getDynamicObjectCollection(entryProperty.getName());
				for (IDataEntityProperty property : entryField.getDynamicObjectType().getProperties()) {
					entryField.forEach(k->{
						k.getDataEntityState().setBizChanged(property.getOrdinal(), false);
					});
				}
			}else {
				DynamicObjectCollection entryField = dataEntity.getDynamicObjectCollection(entryProperty.getName());
				DataEntityPropertyCollection properties = entryField.getDynamicObjectType().getProperties();
				for (String ignoreField : ignoreCheckField) {
					IDataEntityProperty dataEntityProperty = properties.get(ignoreField);
					if (dataEntityProperty != null) {
						for (DynamicObject dynamicObject : entryField) {
							// A basedata field also has an id companion property named field plus
							// "_id", and that flag is cleared too.
							if(dataEntityProperty instanceof BasedataProp) {
								IDataEntityProperty baseDataIdProp = properties.get(ignoreField + "_id");
								if(baseDataIdProp!=null) {
									dynamicObject.getDataEntityState().setBizChanged(baseDataIdProp.getOrdinal(), false);
								}
							}
							dynamicObject.getDataEntityState().setBizChanged(dataEntityProperty.getOrdinal(), false);
						}
					}
				}
			}
		}
	}


	/**
	 * Key builders for the card entity. They give the dimension, bill field, assist field and
	 * member mapping keys of one dimension number, all produced by getKey.
	 */
	private String getDimKey(String dimnumber) {
		return getKey(dimnumber,"dim");
	}

	private String getFieldKey(String dimnumber) {
		return getKey(dimnumber,"field");
	}

	private String getFieldExtKey(String dimnumber) {
		return getKey(dimnumber, "fieldext");
	}
	
	private String getDimMappingKey(String dimnumber) {
		return getKey(dimnumber, "dimsionmap");
	}
	
	/**
	 * A number that is not listed just gets the suffix, so "userdefined2" with "field" gives
	 * "userdefined2field". A listed number is lower-cased and resolved again, so if "Account" is
	 * listed and "account" is not, the field key is "accountfield". BudgetPeriod always yields
	 * "yearfield", whatever the suffix, which is why callers skip its assist and mapping keys.
	 */
	private String getKey(String dimNumber,String suffix) {
		if(showDimensionList.contains(dimNumber)) {
			if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
				return "yearfield";
			}
			return getKey(dimNumber.toLowerCase(Locale.ENGLISH),suffix);
		}else {
			return dimNumber+suffix;
		}
	}

	/**
	 * Writes the page fields and the dimension entry into the card behind the current page number.
	 * It needs the page cache number set and the dimension entry built for that same card. Errors
	 * are logged, and the rest of the copy is skipped.
	 */
	private void cacheCurrentPage() {
		try {
			getModel().beginInit();
			int currentPageNo = currentPageNo();
			DynamicObject entryRowEntity = getRealCardEntry(currentPageNo - 1);
			if (!getModel().getValue(TITLE).toString().equals(entryRowEntity.getString("title"))) {
				entryRowEntity.set("title", getModel().getValue(TITLE));
			}
			entryRowEntity.set("priority", getModel().getValue(PRIORITY));
			entryRowEntity.set("model", getModel().getValue(MODEL));
			entryRowEntity.set("isonlycontrolsuit", getModel().getValue(SHOWISONLYCONTROLSUIT));
			// The business model depends on the model type. A bgmd model takes the page value, a
			// bg model gets the eb_businessmodel row of that model, and other models store none.
			// With no model, the card value is left as it is.
			Long modelId = getModelId();
			if(IDUtils.isNotEmptyLong(modelId)) {
				if(CommonUtils.isBgmdModel(modelId)) {
					entryRowEntity.set("bussmodel",getModel().getValue(BUSINESSMODEL));
				}else if(CommonUtils.isBgModel(modelId)) {
					DynamicObject defaultBusinessModel = BusinessDataServiceHelper.loadSingle("eb_businessmodel", "id",
							new QFBuilder("model", "=", modelId).toArrays());
					if(defaultBusinessModel!=null) {
						entryRowEntity.set("bussmodel", defaultBusinessModel);
					}
				}else {
					entryRowEntity.set("bussmodel", null);
				}
			}
			entryRowEntity.set("effectivetime", getModel().getValue(EFFECTIVETIME));
			entryRowEntity.set("invalidtime", getModel().getValue(INVALIDTIME));
			// The filter grid is read only when a bill is chosen. A condition with no rows is
			// stored as null. qfilter is always cleared here, while serqfilter gets the JSON.
			if (getModel().getValue(BILL) != null) {
				FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
				DynamicObject billObj = (DynamicObject) getModel().getValue(BILL);
				try {
					FlexBDValueCondition flexBDValueCondition = filterConditionValue(filterGrid,billObj.getString("number"));
					if(flexBDValueCondition!=null&&flexBDValueCondition.getFilterCondition()!=null&&flexBDValueCondition.getFilterCondition().getFilterRow().size()>0) {
						String serqfilter = SerializationUtils.toJsonString(flexBDValueCondition);
						entryRowEntity.set("serqfilter", serqfilter);
					}else {
						entryRowEntity.set("serqfilter", null);
					}
				}catch (Exception e) {
					this.getView().showTipNotification(e.getMessage());
				}
				entryRowEntity.set("qfilter", null);
				entryRowEntity.set("billid", billObj.getLong("id"));
			}
			// Each dimension-entry row maps to card keys. Custom rows also record which dimension
			// fills each userdefinedN slot, but only when a bill field is chosen.
			DynamicObjectCollection entryentity = getModel().getEntryEntity(ENTRYENTITY);
			int i = 0;
			List<String> dimName = new ArrayList<>();
			for (DynamicObject dy : entryentity) {
				String dimnumber = dy.getString("dimnumber");
				// Custom dimensions are stored under userdefined1..n
				if(!showDimensionList.contains(dimnumber)) {
					// The counter runs in row order, giving the same numbering showDimensionEntry
					// gave these rows, so the third custom row is written to userdefined3 keys.
					dimnumber = "userdefined" + (++i);
					if(dy.get(SERVICECOL)!=null) {
						entryRowEntity.set(getDimKey(dimnumber), dy.get("dimension"));
					}else {
						entryRowEntity.set(getDimKey(dimnumber), null);
					}
				}
				entryRowEntity.set(getFieldKey(dimnumber), dy.getDynamicObject(SERVICECOL));
				// BudgetPeriod, Year and Metric have no assist or mapping columns to copy, so
				// those are skipped for them.
				if(!Arrays.asList(SysDimensionEnum.BudgetPeriod.getNumber(),
						SysDimensionEnum.Year.getNumber(),SysDimensionEnum.Metric.getNumber()).contains(dimnumber)) {
					entryRowEntity.set(getFieldExtKey(dimnumber), dy.getDynamicObject(EXTSERVICECOL));
			        entryRowEntity.set(getDimMappingKey(dimnumber), dy.getDynamicObject(MEMBERMAPPING));
				}
				// The names of dimensions that got a bill field are joined with a separator
				// character into controldimension.
				if(entryRowEntity.get(getFieldKey(dimnumber))!= null) {
					dimName.add(dy.getString("dimension.name"));
				}
			}
			entryRowEntity.set("controldimension", StringUtils.join(dimName, "\u3001"));
			getModel().endInit();
		} catch (Exception e) {
			logger.error("cachecurrentpagerror", e);
		}

	}


	/**
	 * Loads a card onto the page: first the header fields, then the filter grid, then a rebuilt
	 * dimension entry filled from the card's keys. pageRow 0 shows a blank card built from the
	 * card entity type. Errors are logged.
	 */
	private void showPageInfo(int pageRow) {
		try {
			getModel().beginInit();
			DynamicObject dynObj = pageRow > 0 ? getRealCardEntry(pageRow - 1)
					: new DynamicObject(getModel().getEntryEntity(CARDENTITY).getDynamicObjectType());
			getModel().setValue(TITLE, dynObj.get("title"));
			// The shown priority is the page number, not the card's stored priority.
			getModel().setValue(PRIORITY, pageRow);
			getModel().setValue(SHOWISONLYCONTROLSUIT, dynObj.get("isonlycontrolsuit"));
			getModel().setValue(MODEL, dynObj.get("model"));
			getModel().setValue(BUSINESSMODEL, dynObj.get("bussmodel"));
			// The business model field is shown when no model is set or the model is bgmd, and
			// hidden otherwise.
			if(dynObj.get("model")!=null&&!CommonUtils.isBgmdModel(dynObj.getLong("model.id"))) {
				this.getView().setVisible(false, BUSINESSMODEL);
			}else {
				this.getView().setVisible(true, BUSINESSMODEL);
			}
			getModel().setValue(EFFECTIVETIME, dynObj.getDate("effectivetime"));
			getModel().setValue(INVALIDTIME, dynObj.getDate("invalidtime"));

			getModel().endInit();
			
			// Fields are set inside beginInit/endInit, so the view is refreshed explicitly
			// afterwards.
			updateView(TITLE, MODEL, BUSINESSMODEL, PRIORITY, EFFECTIVETIME, INVALIDTIME,SHOWISONLYCONTROLSUIT);

			FilterGrid filterGrid = (FilterGrid) getControl(FILTERGRIDAP);

			// JSON conditions are deserialized straight into the grid. Other conditions go through
			// tansferFilterCondition, which relies on the grid columns from the bill. A card with
			// no condition empties the grid rows.
			if (StringUtils.isNotEmpty(dynObj.getString("serqfilter"))) {
				if (!isOldCond(dynObj.getString("serqfilter"))) {
					FlexBDValueCondition fc = SerializationUtils
							.fromJsonString(dynObj.getString("serqfilter"), FlexBDValueCondition.class);
					filterGrid.SetValue(fc.getFilterCondition());
				}else {
					FilterCondition filterCondition = tansferFilterCondition(filterGrid, dynObj.getString("serqfilter"));
					filterGrid.SetValue(filterCondition);
				}
			} else {
				FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
				FilterCondition filterCondition = filterGridState.getFilterCondition();
				filterCondition.getFilterRow().clear();
				filterGrid.SetValue(filterCondition);
				filterGrid.bindData(null);
			}

			// The dimension entry is rebuilt for the loaded model before its rows are filled, and
			// the metric registrations are synced so that bill-field F7 lists match the model.
			showDimensionEntry();
			initMerticBaseData();
			DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
			for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject dynamicObject = entryEntity.get(i);
				String dimNumber = dynamicObject.getString("dimnumber");
				getModel().setValue(SERVICECOL, dynObj.getDynamicObject(getFieldKey(dimNumber)),i);
				// Fields are read by the row's dimnumber, so custom rows read userdefinedN keys.
				// BudgetPeriod, Year, Period and Metric rows get only the bill field.
				if(!Arrays.asList(SysDimensionEnum.BudgetPeriod.getNumber(),SysDimensionEnum.Year.getNumber(),SysDimensionEnum.Period.getNumber(),SysDimensionEnum.Metric.getNumber()).contains(dimNumber)) {
					getModel().setValue(EXTSERVICECOL, dynObj.getDynamicObject(getFieldExtKey(dimNumber)),i);
					getModel().setValue(MEMBERMAPPING, dynObj.getDynamicObject(getDimMappingKey(dimNumber)),i);
				}
			}
		} catch (Exception e) {
			logger.error("pageInfoshowerror", e);
		}
	}

	// Maps a visible card index to its row in the card entity
	private DynamicObject getRealCardEntry(int showIndex) {
		DynamicObject dynamicObject = getModel().getEntryRowEntity(SHOWCARD, showIndex);
		int realSeq = dynamicObject.getInt("realseq");
		// realseq is a 1-based card entity position, and when it exceeds the row count the last
		// row is used. With 3 rows, realseq 5 gives losts 2 and index 2, while realseq 2 gives
		// index 1.
		int losts  = realSeq - getModel().getEntryRowCount(CARDENTITY);
		if(losts>0) {
			return getModel().getEntryRowEntity(CARDENTITY, realSeq- losts -1);
		}else {
			return getModel().getEntryRowEntity(CARDENTITY, realSeq -1);
		}
	}
	
	@Override
	public Long getModelId() {
		return getPageF7Id(MODEL);
	}
	
	private Long getBillId(){
		return getPageF7Id(BILL);
	}
	
	private Long getBussModelId() {
		return getPageF7Id(BUSINESSMODEL);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		BasedataEdit f7 = (BasedataEdit) beforeF7SelectEvent.getSource();
		String key = f7.getKey();
		switch (key) {
		case MODEL: {
			PluginUtils.setModelFilter(beforeF7SelectEvent, getView());
			break;
		}
		case BUSINESSMODEL:{
			addF7Filter(beforeF7SelectEvent,new QFilter("model", "=", getF7FilterId(beforeF7SelectEvent, MODEL)));
			break;
		}
		case BILL:{
			addF7Filter(beforeF7SelectEvent, new QFilter("parent", "=", getF7FilterId(beforeF7SelectEvent, APPLICATION)));
			break;
		}
		// There is no break here. The assist list excludes the id read for the entry's bill field,
		// then falls into the SERVICECOL case, so it is also limited to the registered fields of
		// the row's dimension.
		case EXTSERVICECOL:{
			addF7Filter(beforeF7SelectEvent,new QFilter("id", "!=",getF7FilterId(beforeF7SelectEvent, ENTRYENTITY+"."+SERVICECOL)));
		}
		case SERVICECOL: {
			int row = beforeF7SelectEvent.getRow();
			String dimnumber = getModel().getEntryRowEntity(ENTRYENTITY, row).getString("dimension.number");
			// initBusCol maps the dimension to a registration type and returns its ids. An empty
			// set yields an "in" filter with no ids.
			List<QFilter> qFilterList = Lists.newArrayList(new QFilter("id", "in", initBusCol(dimnumber).toArray(new Long[0])));
			addF7Filters(beforeF7SelectEvent, qFilterList);
			break;
		}
		
		case MEMBERMAPPING:
		  int rowNum = beforeF7SelectEvent.getRow();
		  // Without a bill field the F7 is cancelled with a tip, and the filter steps below still
		  // run.
		  if(getModel().getValue(SERVICECOL)==null) {
			  this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4e1a\u52a1\u5b57\u6bb5","AddDimmaterule_9","epm-eb-formplugin", new Object[0]));
			  beforeF7SelectEvent.setCancel(true);
		  }
		  String dimnum = getModel().getEntryRowEntity(ENTRYENTITY, rowNum).getString("dimension.number");
	      ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
	      List<QFilter> qFilterLists = new ArrayList<>(16);
	      
	      Long model = getF7FilterId(beforeF7SelectEvent, MODEL);
	      qFilterLists.add(new QFilter("model", "=", model));
	      if(CommonUtils.isBgmdModel(model)) {
	    	  qFilterLists.add(new QFilter("bussmodel", "=", getBussModelId()));
	      }
	      // Mappings that use assist data are offered only when the row has an assist field;
	      // otherwise only non-assist mappings are offered.
	      if(getModel().getValue(EXTSERVICECOL, rowNum)!=null) {
	    	  qFilterLists.add(new QFilter("useassistdata","=",true));
	      }else {
	    	  qFilterLists.add(new QFilter("useassistdata","=",false));
	      }
	      qFilterLists.add(new QFilter(DIMNUMBER, "=", dimnum));
	      addF7Filters(beforeF7SelectEvent, qFilterLists);
	      // The model id is also passed to the mapping list as KEY_MODEL_ID.
	      showParameter.setCustomParam("KEY_MODEL_ID", model);
	      break;
		default:
			break;
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
		case BILL: {
			
			initModule();
			int cardCount = getModel().getEntryRowCount(CARDENTITY);
			
			// Conditions and dimension picks refer to the previous bill's fields, so with more
			// than one card they are cleared on every card.
			if(cardCount>1) {
				for (int i = 0; i < cardCount; i++) {
					DynamicObject entryRowEntity = getModel().getEntryRowEntity(CARDENTITY, i);
					entryRowEntity.set("serqfilter", null);
					clearDimmate(entryRowEntity);
				}
			}
			
			// The page entry's picks are cleared on every row, whatever the card count.
			for (int index = 0; index < getModel().getEntryRowCount(ENTRYENTITY); index++) {
				getModel().setValue(SERVICECOL, null, index);
				getModel().setValue(EXTSERVICECOL, null, index);
				getModel().setValue(MEMBERMAPPING, null, index);
			}
			break;
		}
		// The business model field is hidden when a non-bgmd model is set, and its value is
		// cleared in every case. The BUSINESSMODEL steps then run.
		case MODEL:
			if(getModel().getValue(MODEL)!=null&&!CommonUtils.isBgmdModel(getModelId())) {
				this.getView().setVisible(false, BUSINESSMODEL);
			}else {
				this.getView().setVisible(true, BUSINESSMODEL);
			}
			getModel().setValue(BUSINESSMODEL, null);
		case BUSINESSMODEL:
			showDimensionEntry();
			initMerticBaseData();
			// The dimension entry is rebuilt on any change. The card's stored picks are cleared
			// only when the changed field had a previous value, so a first choice keeps them.
			if(e.getChangeSet()[0].getOldValue()!=null) {
				clearDimmate(getRealCardEntry(currentPageNo().intValue() - 1));
			}
			break;
		// Clearing a bill field also clears its mapping and assist field, but only when a mapping
		// was set.
		case SERVICECOL: {
			ChangeData changeData = e.getChangeSet()[0];
			if(changeData.getNewValue()==null) {
				if(getModel().getValue(MEMBERMAPPING,changeData.getRowIndex())!=null) {
					getModel().setValue(MEMBERMAPPING, null,changeData.getRowIndex());
					getModel().setValue(EXTSERVICECOL, null,changeData.getRowIndex());
				}
			}
			break;
		}
      case EXTSERVICECOL: {
    	  ChangeData changeData1 = e.getChangeSet()[0];
    	  // Adding an assist field where none was, or removing one, clears the mapping, because
    	  // the mapping list differs by assist use. Switching between two assist fields keeps the
    	  // mapping.
    	  if(changeData1.getNewValue() ==null || changeData1.getOldValue()==null) {
    		  getModel().setValue(MEMBERMAPPING, null,changeData1.getRowIndex());
    	  }
    	  break;
      }
      // A new application invalidates the chosen bill.
      case "application":{
    	  getModel().setValue("bill", null);
    	  break;
      }
		default:
			break;
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		if("deleteentry".equals(operateKey)) {
			// The last card entity row cannot be deleted.
			if (getModel().getEntryRowCount(CARDENTITY) == 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u81f3\u5c11\u5305\u542b\u4e00\u6761\u5339\u914d\u89c4\u5219\u3002", "AddDimmateRuleNew_0", "epm-eb-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			// Chooses the page to show after deletion. Deleting page 1 while others exist shows
			// card 2's data but records page 1, since that card becomes page 1. Otherwise the
			// previous page is shown, so deleting page 3 shows page 2. Deleting page 1 when it is
			// the only visible card gives page 0, which showPageInfo shows as a blank card.
			Integer pageNo = currentPageNo();
			Integer switchPageNo = 0;
			if (pageNo == 1 && getModel().getEntryRowCount(SHOWCARD) > 1) {
				switchPageNo = 2;
				switchPageNo(switchPageNo - 1);
			} else {
				switchPageNo = pageNo - 1;
				switchPageNo(switchPageNo);
			}
			showPageInfo(switchPageNo);
			try {
				// The card entity row is deleted directly. Visible cards pointing past it get
				// their realseq lowered by one, and cards after the deleted page also get their
				// priority label lowered.
				int realseq = getModel().getEntryRowEntity(SHOWCARD, pageNo - 1).getInt("realseq");
				getModel().deleteEntryRow(CARDENTITY, realseq - 1);
				for (int i = 0; i< getModel().getEntryRowCount(SHOWCARD); i++) {
					DynamicObject d = getModel().getEntryRowEntity(SHOWCARD, i);
					if (realseq < d.getInt("realseq")) {
						getModel().setValue("realseq", d.getInt("realseq")-1 , i);
						// The label uses seq minus one, which is the 1-based position the card
						// will have once the deleted card is removed.
						if(i>pageNo - 1) {
							changePriority(i,d.getInt("seq")-1);
						}
					}
				}
			} catch (Exception e) {
				logger.error("deleteentryerror", e);
			}
		}else if("save".equals(operateKey)){
			// The open page is cached first so that validation sees its latest edits.
			cacheCurrentPage();
			String checkInfo = checkData();
			if (checkInfo != null) {
				this.getView().showTipNotification(checkInfo);
				writeLog(getOpName(), checkInfo);
				args.setCancel(true);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		FormOperate  operate = (FormOperate) afterDoOperationEventArgs.getSource();
		Integer pageNo = currentPageNo();
		// The new visible card is last. Its card entity row is appended, and realseq is set to the
		// new row count, which is the row's 1-based position.
		if("newentry".equals(operate.getOperateKey())) {
			DynamicObjectCollection entryEntity = getModel().getEntryEntity(SHOWCARD);
			int index = entryEntity.size() - 1;
			getModel().setValue("showcardtitle",ResManager.loadKDString("\u5339\u914d\u89c4\u5219\uff08\u65b0\uff09", "AddDimmateRuleNew_20", "epm-eb-formplugin", new Object[0]),index);
			String cond = ResManager.loadResFormat("\u9002\u7528\u6761\u4ef6\uff1a%1", "AddDimmateRuleNew_21", "epm-eb-formplugin", new Object[]{"-"});
			getModel().setValue("showcardcondition", cond,index);
			changePriority(index,getModel().getEntryRowCount(SHOWCARD));
			getModel().createNewEntryRow(CARDENTITY);
			getModel().setValue("realseq", getModel().getEntryRowCount(CARDENTITY), index);
			
			// The first card after having none makes the page fields required again.
			if(getModel().getEntryRowCount(SHOWCARD)==1) {
				setMustInput(true);
			}
			
		}else if("copyentryrow".equals(operate.getOperateKey())) {
			// The page is cached first so the copy includes unsaved edits; then the current card's
			// entity row is cloned. realseq is set to the count plus one before the clone is
			// appended, which equals the clone's position.
			cacheCurrentPage();
			getModel().beginInit();
			DynamicObjectCollection entryEntity = getModel().getEntryEntity(SHOWCARD);
			int index = entryEntity.size() - 1;
			getModel().setValue("realseq", getModel().getEntryRowCount(CARDENTITY)+1, index);
			DynamicObject dyn = getModel().getEntryRowEntity(SHOWCARD, pageNo - 1);
			int entityIndex = dyn.getInt("realseq");
			DynamicObject copyobj = (DynamicObject)OrmUtils.clone(getModel().getEntryRowEntity(CARDENTITY, entityIndex-1), true,true);
			getModel().createNewEntryRow(CARDENTITY,copyobj);
			String copyTitle = (getModel().getValue(TITLE)!=null?getModel().getValue(TITLE).toString():"") + "copy";
			getModel().endInit();
			// Titles are set after endInit. The new title is the page title plus "copy", or just
			// "copy" when the title is empty.
			getModel().setValue("title", copyTitle, getModel().getEntryRowCount(CARDENTITY)-1);
			getModel().setValue("showcardtitle",copyTitle,getModel().getEntryRowCount(SHOWCARD)-1 );
			changePriority(index,getModel().getEntryRowCount(SHOWCARD));
		}else if("deleteentry".equals(operate.getOperateKey())) {
			// Selects the page recorded in beforeDoOperation. When no visible card is left, the
			// page fields stop being required.
			CardEntry entryGrid = (CardEntry) getControl(SHOWCARD);
			entryGrid.selectCard(pageNo - 1);
			if(getModel().getEntryRowCount(SHOWCARD)<1) {
				setMustInput(false);
			}
		}else if("moveentryup".equals(operate.getOperateKey())) {
			// Moving page 3 up relabels index 2 as priority 3 and index 1 as priority 2, then
			// records page 2 and shows priority 2.
			changePriority(pageNo -1, pageNo);
			changePriority(pageNo -2, pageNo-1);
			switchPageNo(pageNo - 1);
			getModel().setValue(PRIORITY,pageNo - 1);
		}else if("moveentrydown".equals(operate.getOperateKey())) {
			// Moving page 2 down relabels index 1 as 2 and index 2 as 3, records page 3, and
			// focuses the card at index 2.
			changePriority(pageNo -1, pageNo);
			changePriority(pageNo, pageNo + 1);
			switchPageNo(pageNo + 1);
			getModel().setValue(PRIORITY,pageNo + 1);
			CardEntry cardEntry = (CardEntry) getControl(SHOWCARD);
			cardEntry.focusCell(pageNo, "showcardtitle");
		}else if ("save".equals(operate.getOperateKey())) {
			// Fills the number from the code rule when it is empty. It then renumbers seq and
			// priority of card entity rows from the visible order via sortPrioritys; rows missing
			// from its map keep their seq.
			DynamicObject dynamicObject = getModel().getDataEntity(true);
			if(StringUtils.isEmpty(dynamicObject.getString("number"))) {
				dynamicObject.set("number", getCodeRuleNumber());
			}
			List<Integer> realseqInt = getModel().getEntryEntity(SHOWCARD).stream().map(k->k.getInt("realseq")).collect(Collectors.toList());
			List<DynamicObject> prioritys = dynamicObject.getDynamicObjectCollection(CARDENTITY).stream().collect(Collectors.toList());
			Map<Integer, Integer> priorityMap = DimmateruleUtils.getInstance().sortPrioritys(prioritys,realseqInt);
			for (DynamicObject dynObj : dynamicObject.getDynamicObjectCollection(CARDENTITY)) {
				int seq =  priorityMap.containsKey(dynObj.getInt("seq"))?priorityMap.get(dynObj.getInt("seq")):dynObj.getInt("seq");
				dynObj.set("seq", seq);
				dynObj.set("priority", seq);
			}
			SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
			getView().setEnable(false, APPLICATION,BILL);
			// The "success" return data lets beforeClosed skip the unsaved-changes prompt, and the
			// parent receives the same value.
			getView().setReturnData("success");
			getView().returnDataToParent("success");
			writeSuccessLog(getOpName(), dynamicObject.getString("number"));
		}
	}
	

	/**
	 * Each key must name a BasedataEdit on the view.
	 */
	private void addBeforeF7Selected(List<String> bdEdits) {
		for (String bdEdit : bdEdits) {
			BasedataEdit basedataEdit = this.getView().getControl(bdEdit);
			basedataEdit.addBeforeF7SelectListener(this);
		}
	}

	/**
	 * Returns the 1-based page number of the edited card, and throws a business exception when
	 * none was recorded.
	 */
	private Integer currentPageNo() {
		String currentPageNo = getPageCache().get("currentPageNo");
		if (currentPageNo == null) {
			throw new KDBizException(ResManager.loadKDString("\u83b7\u53d6\u9875\u53f7\u5f02\u5e38", "AddDimmateRuleNew_1", "epm-eb-formplugin", new Object[0]));
		}
		return Integer.parseInt(currentPageNo);
	}

	private void switchPageNo(Integer pageNo) {
		getPageCache().put("currentPageNo", String.valueOf(pageNo));
	}
	
	
	/**
	 * Rebuilds the filter grid columns from the bill's entity metadata, or with no columns when
	 * there is no bill, and empties its rows. Any failure shows a tip instead of throwing.
	 */
	private void initFilterGridap(DynamicObject dynamicObject) {
		try {
			List<Map<String, Object>> filterColumns = new ArrayList<>();
			FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
			if(dynamicObject!=null) {
				String billNumber = dynamicObject.getString("number");
				MainEntityType entityType = EntityMetadataCache.getDataEntityType(billNumber);
				filterColumns = getFilterFields(entityType);
				filterGrid.setEntityNumber(billNumber);
			}
			FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
			filterGrid.setFilterColumns(filterColumns);
			FilterCondition filterCondition = filterGridState.getFilterCondition();
			filterCondition.getFilterRow().clear();
			filterGrid.bindData(null);
			filterGrid.SetValue(filterCondition);
		} catch (Exception e) {
			this.getView().showTipNotification(ResManager.loadKDString("\u901a\u7528\u6761\u4ef6\u63a7\u4ef6\u521d\u59cb\u5316\u5931\u8d25", "AddDimmateRuleNew_41", "epm-eb-formplugin", new Object[0]));
		}

	}

	/**
	 * Clears and refills the dimension entry for the page model and business model. With no model
	 * the entry stays empty.
	 */
	private void showDimensionEntry() {
		getModel().deleteEntryData(ENTRYENTITY);
		if (getModel().getValue(MODEL)==null) {
			return;
		}
		Long modelId = ((DynamicObject)getModel().getValue(MODEL)).getLong("id");
		List<Map<String, String>> showDims = queryDimension(modelId, getBussModelId());
		getModel().batchCreateNewEntryRow(ENTRYENTITY, showDims.size());
		int userDefIndex = 0;
		for (int i = 0; i < showDims.size(); i++) {
			Map<String, String> dim = showDims.get(i);
			String dimnumber = dim.get("number");
			getModel().setValue("dimension", IDUtils.toLong(dim.get("id")), i);
			// Custom dimensions are numbered userdefined1, userdefined2 and so on in result order,
			// which cacheCurrentPage reproduces when it writes card keys.
			if(!showDimensionList.contains(dimnumber)){
				dimnumber = "userdefined" + (++userDefIndex);
			}
			getModel().setValue(DIMNUMBER, dimnumber, i);
			// BudgetPeriod, Year, Period and Metric rows take only a bill field.
			if(Arrays.asList(SysDimensionEnum.BudgetPeriod.getNumber(),SysDimensionEnum.Year.getNumber(),SysDimensionEnum.Period.getNumber(),SysDimensionEnum.Metric.getNumber()).contains(dimnumber)) {
				this.getView().setEnable(false, i, EXTSERVICECOL,MEMBERMAPPING);
			}
		}
	}

	/**
	 * Returns maps of id, number, name and issysdimension, with listed system dimensions first and
	 * custom ones after. Results are cached in the page cache as JSON per model and business
	 * model.
	 */
	private List<Map<String, String>> queryDimension(Long modelId,Long businessModelId){
		Set<Long> dimensionIdSet = new HashSet<>(16);
		boolean hasBusinessModel = hasBusinessModel(modelId);
		String cacheKey = "controldimension_" +modelId +"_" + businessModelId;
		if(getPageCache().get(cacheKey)!=null) {
			@SuppressWarnings("unchecked")
			List<Map<String,String>> dims = (List<Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get(cacheKey),List.class);
			return dims;
		}
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        // For models with a business model, dimensions come from eb_bgmcontroldimension, filtered
        // by business model when the model is bgmd. If none are configured, the model's system
        // dimensions are used. Other models query all dimensions of the model.
        if(CommonUtils.hasBusinessModel(modelId)) {
            if(CommonUtils.isBgmdModel(modelId)) {
            	builder.add(new QFilter("businessmodel.id", "=", businessModelId));
            }
        	String fields = "id,model.id,businessmodel.id,entryentity.id,entryentity.dimensionid";
        	DynamicObjectCollection ctrlDims = QueryServiceHelper.query("eb_bgmcontroldimension",fields,builder.toArrays());
        	for (DynamicObject ctrlDim : ctrlDims) {
        		if(IDUtils.isNotEmptyLong(ctrlDim.getLong("entryentity.dimensionid"))) {
        			dimensionIdSet.add(ctrlDim.getLong("entryentity.dimensionid"));
        		}
        	}
        	builder.clear();
        	if(dimensionIdSet.isEmpty()) {
        		builder.add(new QFilter("model", "=",modelId));
        		builder.add("issysdimension","=",Boolean.TRUE);
        	}else {
        		builder.add(new QFilter("id", "in", dimensionIdSet));
        	}
        		
        }
        String selectField = "id,number,name,dseq,issysdimension,fieldmapped";
        DynamicObjectCollection doc = QueryServiceHelper.query("epm_dimension", selectField, builder.toArray(), "dseq");
        List<Map<String,String>> showDimFlex = new ArrayList<>(16);
        // Models that fail the reporttype 6 or 7 check skip ChangeType, BudgetPeriod and Metric,
        // and models that pass it skip Year. A listed dimension missing from the query result
        // makes get() throw NoSuchElementException.
        for (String dim : showDimensionList) {
        	if( !hasBusinessModel && (SysDimensionEnum.ChangeType.getNumber().equals(dim) || SysDimensionEnum.BudgetPeriod.getNumber().equals(dim) || SysDimensionEnum.Metric.getNumber().equals(dim)) 
        			|| hasBusinessModel && SysDimensionEnum.Year.getNumber().equals(dim)) {
            	continue;
            }
        	DynamicObject dimensionObj = doc.stream().filter(k->dim.equals(k.getString("number"))).findAny().get();
        	showDimFlex.add(new HashMap<String,String>(){{
        			put("id",dimensionObj.getString("id"));
        			put("number",dimensionObj.getString("number"));
        			put("name",dimensionObj.getString("name"));
        			put("issysdimension","1");
        	}});
        }
        // Custom dimensions follow, ordered by their mapped field index
        List<DynamicObject> userDefDim = doc.stream().filter(k->!k.getBoolean("issysdimension")).sorted(Comparator.comparing(o -> Integer.parseInt(o.getString("fieldmapped").substring(3)))).collect(Collectors.toList());
        // Custom dimensions above are sorted by fieldmapped, read from index 3 and parsed as an
        // integer. This gives numeric order, so a value ending in 10 sorts after one ending in 2.
        for (DynamicObject dyn : userDefDim) {
        	showDimFlex.add(new HashMap<String,String>(){{
    			put("id",dyn.getString("id"));
    			put("number",dyn.getString("number"));
    			put("name",dyn.getString("name"));
    			put("issysdimension","0");
        	}});
        }
        getPageCache().put(cacheKey, SerializationUtils.toJsonString(showDimFlex));
		return showDimFlex;
	}
	
	/**
	 * True only when the model's reporttype is "6" or "7".
	 */
	private boolean hasBusinessModel(Long id) {
		DynamicObject model_new = ModelUtils.getModel(id);
		String reporttype = model_new.getString("reporttype");
		if (!reporttype.equals("6") && !reporttype.equals("7")) {
			return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	public Collection<Long> getAllRegField(String dimnumber){
		String selectFields = "name,id,number,type";
		Long billid = null;
		if(getModel().getValue(BILL)!=null) {
			billid = ((DynamicObject)getModel().getValue(BILL)).getLong("id");
			Map<String, Set<Long>> ftypegroup = null;
			// The grouping of ids by type is cached as JSON per bill and model id.
			if(getPageCache().get("cachebizreg"+billid+getModelId())!=null) {
				ftypegroup = (Map<String, Set<Long>>) SerializationUtils.fromJsonString(getPageCache().get("cachebizreg"+billid+getModelId()),Map.class);
			}else {
				String metricVal = METRICMEMNER + getModelId();
				QFilter qcf = new QFilter("bizunitid", "=", billid).or(new QFilter("type", "=", metricVal));
				DynamicObjectCollection query = QueryServiceHelper.query("eb_bgcontrolbizreg", selectFields, new QFilter[] {qcf});
				// Only bill-list types and this model's metric type are kept, each grouped into a
				// set of ids.
				ftypegroup = query.stream().filter(f->billList.contains(f.getString("type")) || metricVal.equals(f.getString("type"))).collect(Collectors.groupingBy(k->k.getString("type"),Collectors.mapping(k->k.getLong("id"), Collectors.toSet())));
				getPageCache().put("cachebizreg"+billid+getModelId(), SerializationUtils.toJsonString(ftypegroup));
			}
			// An unknown type gives an empty set.
			return ftypegroup.containsKey(dimnumber)?ftypegroup.get(dimnumber):new HashSet<>(16);
		}else {
			throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u5355\u636e","AddDimmateRuleNew_28","epm-eb-formplugin",new Object[0]));
		}
		
	}
	
	/**
	 * Maps a dimension number to its registration type. BudgetPeriod and Year share the period
	 * type, Metric uses the model's metric type, and any other number, including ChangeType and
	 * custom ones, uses the assist type.
	 */
	private Collection<Long> initBusCol(String dimnumber){
		String dimKey = null;
		switch (dimnumber) {
		case "Entity":
			dimKey = BillFieldTypeEmum.ORG.getNumber();
			break;
		case "Account":
			dimKey = BillFieldTypeEmum.ACCOUNT.getNumber();
			break;
		case "Currency":
			dimKey = BillFieldTypeEmum.CURRENCY.getNumber();
			break;
		case "BudgetPeriod" :
		case "Year" :
			 dimKey = BillFieldTypeEmum.PERIOD.getNumber();
			 break;
		case "Metric":
			dimKey = METRICMEMNER+getModelId();
			break;
		default:
			dimKey = BillFieldTypeEmum.ASSIST.getNumber();
		}
		return getAllRegField(dimKey);
	}

	
	/**
	 * Returns the first error message, or null when all cards pass. Any exception is logged and
	 * its message is returned, so save stops.
	 */
	private String checkData() {
		try {
			String checkGroupName = checkGroupName();
			if(StringUtils.isNotEmpty(checkGroupName)) return checkGroupName;
			
			DynamicObjectCollection entryEntity = getModel().getEntryEntity(SHOWCARD);
			// Walks visible cards only, through getRealCardEntry, so card entity rows of hidden
			// models are not checked. Messages number each page as i+1.
			for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject dynamicObject = getRealCardEntry(i);
				if(dynamicObject.getLocaleString("title")==null || dynamicObject.getLocaleString("title").isEmpty()) {
					return ResManager.loadResFormat("\u7b2c%1\u9875\u7b7e\u7684\u6807\u9898\u4e0d\u80fd\u4e3a\u7a7a","AddDimmateRuleNew_12","epm-eb-formplugin" , new Object[] {i+1});
				}
				ILocaleString title = dynamicObject.getLocaleString("title");
				// Titles over 150 characters in the current locale are rejected.
				if(title.getLocaleValue()!=null&&title.getLocaleValue().length()>150) {
					return ResManager.loadResFormat("\u7b2c%1\u9875\u7b7e\u7684\u6807\u9898\u8fc7\u957f", "AddDimmateRuleNew_12", "epm-eb-formplugin", new Object[] {i + 1});
				}
				
				if (StringUtils.isEmpty(dynamicObject.getString("priority"))) {
					return ResManager.loadResFormat("\u7b2c%1\u9875\u7b7e\u7684\u4f18\u5148\u7ea7\u4e0d\u80fd\u4e3a\u7a7a", "AddDimmateRuleNew_13", "epm-eb-formplugin", new Object[]{i+1});
				}
				if (dynamicObject.get("model") == null) {
					return ResManager.loadResFormat("\u7b2c%1\u9875\u7b7e\u7684\u4f53\u7cfb\u4e0d\u5141\u8bb8\u4e3a\u7a7a", "AddDimmateRuleNew_7", "epm-eb-formplugin", new Object[] { i+1});
				}
				if (CommonUtils.isBgmdModel(dynamicObject.getLong("model.id"))
						&& IDUtils.isEmptyLong(dynamicObject.getLong("bussmodel.id"))) {
					return ResManager.loadResFormat("\u7b2c%1\u9875\u7b7e\u7684\u4e1a\u52a1\u6a21\u578b\u4e0d\u5141\u8bb8\u4e3a\u7a7a", "AddDimmateRuleNew_7", "epm-eb-formplugin", new Object[] { i+1});
				}
				if (dynamicObject.getDate("effectivetime") == null) {
					return ResManager.loadResFormat("\u7b2c%1\u9875\u7b7e\u7684\u751f\u6548\u65e5\u671f\u4e0d\u5141\u8bb8\u4e3a\u7a7a", "AddDimmateRuleNew_10", "epm-eb-formplugin", new Object[] {i+1});
				}
				
				// An invalid date equal to the effective date passes; only an earlier one fails.
				if (dynamicObject.getDate("invalidtime") != null) {
					Object effectivetime = dynamicObject.getDate("effectivetime");
					Object invalidtime = dynamicObject.getDate("invalidtime");
					if (((Date) invalidtime).before((Date) effectivetime)) {
						return ResManager.loadResFormat("\u7b2c%1\u9875\u7b7e\u7684\u5931\u6548\u65e5\u671f\u5fc5\u987b\u5927\u4e8e\u751f\u6548\u65e5\u671f\u3002","AddDimmaterule_2",
								"epm-eb-formplugin", new Object[] { i + 1});
					}
				}
				List<SysDimensionEnum> notNullDimension = Lists.newArrayList(new SysDimensionEnum[] {
						SysDimensionEnum.Entity,SysDimensionEnum.Account,SysDimensionEnum.BudgetPeriod,SysDimensionEnum.Year,SysDimensionEnum.Currency,SysDimensionEnum.Metric
				});
				List<String> hasMappingDimNumber = Lists.newArrayList("Entity","Account","Currency","ChangeType",
						"userdefined1","userdefined2","userdefined3","userdefined4","userdefined5","userdefined6");
				// Required bill fields are Entity, Account and Currency always, Metric and
				// BudgetPeriod only for models with a business model, and Year only for models
				// without one.
				for (SysDimensionEnum dimension : notNullDimension) {
					if( ( !CommonUtils.hasBusinessModel(dynamicObject.getLong("model.id")) && dimension == SysDimensionEnum.Metric )
							|| (CommonUtils.hasBusinessModel(dynamicObject.getLong("model.id"))  && dimension == SysDimensionEnum.Year)
							|| (!CommonUtils.hasBusinessModel(dynamicObject.getLong("model.id")) && dimension == SysDimensionEnum.BudgetPeriod)) {
						continue;
					}
					if (dynamicObject.get(getFieldKey(dimension.getNumber())) == null) {
						return ResManager.loadResFormat("\u7b2c%1\u9875\u7b7e\u7684%2\u4e1a\u52a1\u5b57\u6bb5\u4e0d\u80fd\u4e3a\u7a7a", "AddDimmateRuleNew_17",
								"epm-eb-formplugin", new Object[] { i + 1, dimension.getChineseName() });
					}
				}
				// An assist field requires a member mapping
				for(String dimNumber : hasMappingDimNumber) {
					if(dynamicObject.get(getFieldExtKey(dimNumber))!=null && dynamicObject.get(getDimMappingKey(dimNumber))==null){
						return ResManager.loadResFormat("\u7b2c%1\u9875\u7b7e\u7684\u4e1a\u52a1\u5b57\u6bb5\u9009\u62e9\u4e86\u8f85\u52a9\u57fa\u7840\u8d44\u6599\uff0c\u672a\u9009\u62e9\u7ef4\u5ea6\u6210\u5458\u6620\u5c04\uff0c\u8bf7\u68c0\u67e5", "AddDimmateRuleNew_24", "epm-eb-formplugin", new Object[] { i + 1 });
					}
				}
				
			}
			// Checks across cards run on the whole rule, after every card has passed.
			String checkSameDimension = DimmateruleUtils.getInstance().checkGroup(getModel().getDataEntity(true));
			if(StringUtils.isNotEmpty(checkSameDimension)) {
				 return checkSameDimension;
			}
			return null;
		} catch (Exception e) {
			logger.error("checkdataerror", e);
			return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
		}
	}
	
	/**
	 * Rejects a name over 150 characters, or a name equal to another rule's name for the same
	 * bill. The rule's own saved row is skipped by comparing numbers, and an empty name passes.
	 */
	public String checkGroupName() {
		ILocaleString groupName = (ILocaleString) this.getModel().getValue("name");
		if (groupName != null) {
			if (groupName.getLocaleValue().length() > 150) {
				return ResManager.loadKDString("\u5339\u914d\u89c4\u5219\u5206\u7ec4\u7684\u540d\u79f0\u8fc7\u957f", "AddDimmateRuleNew_38", "epm-eb-formplugin", new Object[0]);
			}
			DynamicObjectCollection query = QueryServiceHelper.query("eb_adddimmaterule", "number,name",
					new QFilter[] { new QFilter("bill.id", "=", getBillId()) });
			for (DynamicObject dynamicObject : query) {
				if (!dynamicObject.getString("number").equals(getModel().getValue("number"))
						&& dynamicObject.getString("name").equals(groupName.getLocaleValue()) ) {
					return ResManager.loadKDString("\u5339\u914d\u89c4\u5219\u5206\u7ec4\u7684\u540d\u79f0\u4e0d\u5141\u8bb8\u91cd\u590d", "AddDimmateRuleNew_39", "epm-eb-formplugin", new Object[0]);
				}
			}
		}
		return null;
	}
	
	/**
	 * Gets a number from the code rule of eb_dimmaterule, using a new empty object. A failure is
	 * logged and rethrown as a business exception with the cause attached.
	 */
	public String getCodeRuleNumber() {
		ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
		try {
			return service.getNumber("eb_dimmaterule", BusinessDataServiceHelper.newDynamicObject("eb_dimmaterule"), null);
		} catch (Exception ex) {
			logger.error(ex);
			KDBizException kdBizException = new KDBizException(ResManager.loadKDString("\u5f53\u524d\u9875\u9762\u7684\u987a\u5e8f\u53f7\u5df2\u7ecf\u7528\u5b8c\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458", "AddDimmaterule_29", "epm-eb-formplugin", new Object[0]));
			kdBizException.initCause(ex);
			throw kdBizException;
		}
	}
	
	// Legacy conditions are not stored as JSON
	private Boolean isOldCond(String cond) {
		// A value starting with "{" counts as JSON, and anything else as the older encoded form.
		return !cond.startsWith("{");
	}
	
	/**
	 * Finds the grid compare-type id for a stored compare code on a field. It looks up the field's
	 * column and keys its compare types by operate plus value, adding className unless that
	 * contains NullAnalysis. It then matches the operator text from getEnCompareType. Compare
	 * types may be CompareType objects or deserialized maps.
	 */
	@SuppressWarnings("unchecked")
	private String compareTypeId(String k,String fieldName,List<Map<String,Object>> fieldFilterMap) {
		String compareTypeId = null;
		try {
			Optional<Map<String,Object>> optional = fieldFilterMap.stream().filter(m->fieldName.equals((String)m.get("fieldName"))).findFirst();
			if(optional.isPresent()) {
				@SuppressWarnings("rawtypes")
				List compareTypeDtos = (List)optional.get().get("compareTypeList");
				Map<String, String> idMap = (Map<String,String>) compareTypeDtos.stream().collect(Collectors.toMap(m->{
					String key = null;
					if(m instanceof CompareType) {
						CompareType cpt = (CompareType)m;
						key = cpt.getOperate()+ cpt.getValue();
						if(cpt.getClassName()!=null &&  !cpt.getClassName().contains("NullAnalysis")) {
							key = key + cpt.getClassName();
						}
					}else {
						LinkedHashMap<String,Object> cptMap = (LinkedHashMap<String,Object>)m;
						key = cptMap.get("operate")+""+cptMap.get("value");
						if(cptMap.get("className")!=null &&  !cptMap.get("className").toString().contains("NullAnalysis")) {
							key = key + cptMap.get("className");
						}
					}
					
					return key;
				}, n -> {
					if(n instanceof CompareType) {
						CompareType cpt = (CompareType)n;
						return cpt.getId();
					}else {
						return (String)((LinkedHashMap<String,Object>)n).get("id");
					}
				}));
				
				compareTypeId = idMap.get(getEnCompareType(k));
			}
			// Without a match from the columns, the fixed code table is used, and a code outside
			// that table gives null.
			if(compareTypeId!=null) return compareTypeId;
			final Map<String,String> mapping = new HashMap<String,String>() {
				{
					put("1","67");put("2","83");put("3","21");put("4","36");put("5","65");
					put("6","19");put("7","37");put("8","9");put("9","59");put("10","58");
					put("11","17");put("12","34");
				}
			};
			return mapping.get(k);
		} catch (Exception e) {
			logger.error("init-condition-error,%s",e.getMessage());
		}
		return compareTypeId;
	}
	
	/**
	 * Translates stored compare codes 1 to 12 into operator text, so "5" becomes ">=" and "11"
	 * becomes "IN". Other codes give null.
	 */
	private String getEnCompareType(String compareType) {
		final Map<String,String> mapping = new HashMap<String,String>() {
			{
				put("1","=");put("2","<>");put("3",">");put("4","<");put("5",">=");
				put("6","<=");put("7","=ISNULL");put("8","<>NOTISNULL");put("9","LIKE");put("10","NOT LIKE");
				put("11","IN");put("12","Not IN");
			}
		};
		return mapping.get(compareType);
	}
  
	/**
	 * Removes a leading "model.", so "model.org" becomes "org". Null gives an empty string.
	 */
	private  String fieldName(String field) {
		if(field==null) return "";
		if(field.startsWith("model.")) {
			field = field.replaceFirst("model.", "");
		}
		return field;
	}
	
	/**
	 * Maps the stored combine code: "2" gives "0", "3" gives "1", and anything else gives an empty
	 * string.
	 */
	private String combine(String k) {
		switch (k) {
		case "2":
			return "0";
		case "3":
			return "1";
		default:
			return "";
		}
	}
  
	/**
	 * Rebuilds a grid condition from the older encoding: a prefix, a comma, and a
	 * Base64-serialized map of values keyed by row suffix. The grid's current condition object is
	 * reused, and its rows are replaced.
	 */
	public FilterCondition tansferFilterCondition(FilterGrid filterGrid, String serqfilter) {
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		FilterCondition filterCondition = filterGridState.getFilterCondition();
		String[] splits = serqfilter.split(",");
		// Without a part after the comma, the grid's condition is returned as it is.
		if (splits.length < 2) {
			return filterCondition;
		}
		List<SimpleFilterRow> filterRows = new ArrayList<>(16);
		try {
			@SuppressWarnings("unchecked")
			Map<String, String> smap = (Map<String, String>) SerializationUtils.deSerializeFromBase64(splits[1]);
			// Removes "Qf" from the prefix; its last character then becomes part of each row key.
			String priKey = splits[0].replace("Qf", "");
			if(smap==null||priKey==null) return filterCondition;
			DimmateruleUtils util = DimmateruleUtils.getInstance();
			int total = Integer.parseInt(smap.get("num"));
			for (int k = 1; k <= total; k++) {
				// Row keys use k alone for a prefix containing tabpageap, and otherwise k plus the
				// prefix's last character. So prefix "abc2" with k=1 gives suffix "12", and
				// "valueqf12", "filedqf12" and "center12" are read.
				String i = priKey.contains("tabpageap") ? String.valueOf(k) : k + priKey.substring(priKey.length() - 1);
				FilterValue filterValue = new FilterValue();
				String val = "";
				if (smap.get("valueqf" + i) != null) {
					// Quotes are stripped from values, and a missing value leaves the FilterValue
					// empty.
					val = smap.get("valueqf" + i).replaceAll("\'", "").replaceAll("\"", "");
					filterValue.setValue(val);
				}
				String field = fieldName(smap.get("filedqf" + i));
				String compareTypeId = compareTypeId(smap.get("center" + i),field,filterGrid.getFilterColumns());
				// An unsupported compare code shows a tip and drops that row, while the other rows
				// still load.
				if(compareTypeId==null) {		
					String errMsg = ResManager.loadResFormat("%1\u5b57\u6bb5\u4e0d\u652f\u6301\u6761\u4ef6%2\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9", "AddDimmateRuleNew_35", "epm-eb-formplugin", new Object[]{field,getEnCompareType(smap.get("center" + i))});
					getView().showTipNotification(errMsg);
				}else {
					SimpleFilterRow sfr = new SimpleFilterRow(util.getBeforeMark(smap.get("before" + i)),
							compareTypeId, field, util.getAfterMark(smap.get("after" + i)),
							combine(smap.get("containqf" + i)), new ArrayList<FilterValue>() {
								{
									add(filterValue);
								}
							});
					filterRows.add(sfr);
				}
			}
		}catch (Exception e) {
			// On any error a tip is shown, and the rows built so far are still applied.
			getView().showTipNotification(ResManager.loadKDString("\u6761\u4ef6\u52a0\u8f7d\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u6761\u4ef6", "AddDimmateRuleNew_36", "epm-eb-formplugin", new Object[0]));
			logger.error("init-condition-err,%s",e.getMessage());
		}
		filterCondition.setFilterRow(filterRows);
		return filterCondition;
	}
	
	/**
	 * Converts legacy stored conditions to the JSON format and saves the rule.
	 */
	private void checkUpgrade() {
		BaseShowParameter showParameter = (BaseShowParameter) getView().getFormShowParameter();
		Object pkId = showParameter.getPkId();
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "eb_adddimmaterule");
		// Returns without saving when no card holds a non-empty condition that does not start with
		// "{".
		if (!dynamicObject.getDynamicObjectCollection(CARDENTITY).stream().anyMatch(k -> k.getString("serqfilter") != null
				&& !"".equals(k.getString("serqfilter")) && !k.getString("serqfilter").startsWith("{"))) {
			return;
		}
		// Uses the grid columns set by initModule in beforeBindData to resolve compare types.
		FilterGrid filterGrid = (FilterGrid)getControl(FILTERGRIDAP);
		for (DynamicObject dimmateObj : dynamicObject.getDynamicObjectCollection(CARDENTITY)) {
			if (dimmateObj.getString("serqfilter") != null && !"".equals(dimmateObj.getString("serqfilter"))
					&& !dimmateObj.getString("serqfilter").startsWith("{")) {
				try {
					FlexBDValueCondition flexPropertyCon = new FlexBDValueCondition();
					FilterCondition filterCondition = tansferFilterCondition(filterGrid,dimmateObj.getString("serqfilter"));
					flexPropertyCon.setFilterCondition(filterCondition);
					String serqfilter = SerializationUtils.toJsonString(flexPropertyCon);
					dimmateObj.set("serqfilter", serqfilter);
					dimmateObj.set("qfilter", null);
				} catch (Exception e) {
					logger.error("updagrade-dimmaterule-error" +dimmateObj.getString("title"), e);
				}
			}
		}
		// The rule is saved even if some cards failed conversion and kept their old value.
		SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
	}
	
	/**
	 * Builds the visible cards from card entity rows whose model is in the view's model set, with
	 * realseq recording each row's 1-based card entity position. With rows for models A, B and A,
	 * and only A allowed, the visible cards get realseq 1 and 3 and priority labels 1 and 2.
	 */
	@SuppressWarnings("unchecked")
	private void showDimmateRuleCard() {
		BaseShowParameter showParameter = (BaseShowParameter) getView().getFormShowParameter();
		Set<Long> modelIds = ModelUtil.getModelIds(getView(),false);
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(CARDENTITY);
		// A copy adds "copy" to the group name and to each card title, and drops cards of models
		// outside the view's set before display.
		if (showParameter.getCustomParam("iscopy")!=null) {
			getModel().setValue("name", getModel().getValue("name")+"copy");
			entryEntity.removeIf(k->!modelIds.contains(k.getLong("model.id")));
			entryEntity.forEach(k->{
				if(k.get("title")!=null) {
					k.set("title", k.getLocaleString("title")+"copy");
				}
			});
		}
		for (int i = 0; i < entryEntity.size(); i++) {
			try {
				DynamicObject entryRowEntity = getModel().getEntryRowEntity(CARDENTITY, i);
				if(modelIds.contains(entryRowEntity.getLong("model.id"))) {
					int index = getModel().createNewEntryRow(SHOWCARD);
					String condText = "-";
					if (StringUtils.isNotEmpty(entryRowEntity.getString("serqfilter"))
							&& !isOldCond(entryRowEntity.getString("serqfilter"))) {
						FlexBDValueCondition fc = SerializationUtils
								.fromJsonString(entryRowEntity.getString("serqfilter"), FlexBDValueCondition.class);
						LocaleString description = fc.getDescription();
						if (description != null) {
							String descText = description.toString();
							// The condition summary keeps the first 10 characters of the
							// description plus "...". Older encoded conditions show "-".
							condText = descText.length() > 10 ? descText.substring(0, 10) + "..." : descText;
						}
					}
					// Titles longer than 12 characters are cut to 12 characters plus "...".
					if (entryRowEntity.getString("title") != null && entryRowEntity.getString("title").length() > 12) {
						getModel().setValue("showcardtitle", entryRowEntity.getString("title").substring(0, 12) + "...",index);
					} else {
						getModel().setValue("showcardtitle", entryRowEntity.get("title"),index);
					}
					getModel().setValue("showcardcondition",
							ResManager.loadResFormat("\u9002\u7528\u6761\u4ef6\uff1a%1", "AddDimmateRuleNew_21", "epm-eb-formplugin",new Object[] { condText }), index);
					changePriority(index,index+1);
		            getModel().setValue("realseq", i+1, index);
				}
			} catch (Exception e) {
				getView().showTipNotification(ResManager.loadKDString("\u5361\u7247\u4fe1\u606f\u5c55\u793a\u9519\u8bef", "AddDimmateRuleNew_42", "epm-eb-formplugin", new Object[0]));
				logger.error("cardshowerror", e);
			}

		}
	}
	
	/**
	 * Resets the filter grid to the current bill's columns.
	 */
	private void initModule() {
		DynamicObject billObj = (DynamicObject) getModel().getValue(BILL);
		initFilterGridap(billObj);
	}
	
	// Keeps the registered metric business fields in line with the model's metric members
	private void initMerticBaseData() {
		// Runs only when a model is set and the model has a business model. Metric members that
		// are currency or non-monetary, with isagg '1', are registered under the model's metric
		// type when no registration shares their number. Registrations whose number matches no
		// such member are deleted.
		if (getModel().getValue(MODEL) == null || !CommonUtils.hasBusinessModel(getModelId())) {
			return;
		}
		QFilter qFilter = new QFilter("model", "=", getModelId())
				.and(new QFilter("datatype", "in", Sets.newHashSet(MetricDataTypeEnum.CURRENCY.getIndex(),MetricDataTypeEnum.NONMONETARY.getIndex())))
				.and(new QFilter("isagg", "=", '1'));
		DynamicObjectCollection metricMembers = QueryServiceHelper.query(SysDimensionEnum.Metric.getMemberTreemodel(),
				"id,name,number", new QFilter[] { qFilter });
		String metricVal = METRICMEMNER+getModelId();
		qFilter = new QFilter("type","=",metricVal);
		DynamicObjectCollection billFieldMembers = QueryServiceHelper.query("eb_bgcontrolbizreg",
				"id,name,number", new QFilter[] { qFilter });
		
		List<DynamicObject> addEnt = new ArrayList<>(16);
		for(DynamicObject metricMember:metricMembers) {
			if(!billFieldMembers.stream().anyMatch(j->j.getString("number").equals(metricMember.getString("number")))) {
				addEnt.add(metricMember);
			}
		}
		List<DynamicObject> saveDyna = new ArrayList<>(addEnt.size());
		if(!addEnt.isEmpty()) {
			for(DynamicObject addObj : addEnt) {
				DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolbizreg");
				// New registrations reuse the metric member's id.
				dynamicObject.set("id", addObj.getLong("id"));
				dynamicObject.set("number", addObj.getString("number"));
				dynamicObject.set("name", addObj.getString("name"));
				dynamicObject.set("type", metricVal);
				saveDyna.add(dynamicObject);
			}
			SaveServiceHelper.save(saveDyna.toArray(new DynamicObject[0]));
		}
		Set<Long> delIds = billFieldMembers.stream().filter(k->!metricMembers.stream().anyMatch(l->l.getString("number").equals(k.getString("number")))).map(k->k.getLong("id")).collect(Collectors.toSet());
		if(!delIds.isEmpty()) {
		  DeleteServiceHelper.delete("eb_bgcontrolbizreg", new QFilter[] {
				new QFilter("id","in",delIds.toArray())
			});
		}
	}
	
	/**
	 * Sets only the visible priority label of a card; stored priorities are set on save.
	 */
	private void changePriority(int index,int priority) {
		getModel().setValue("showcardpriority",
				ResManager.loadResFormat("\u4f18\u5148\u7ea7\uff1a%1", "AddDimmateRuleNew_22", "epm-eb-formplugin",new Object[] { priority }), index);
	}
	
	
	/**
	 * On the given card, clears the bill field, assist field and mapping of every listed
	 * dimension, and all four keys of userdefined1 to userdefined6. BudgetPeriod's key here is
	 * "yearfield".
	 */
	private void clearDimmate(DynamicObject dynamicObject) {
		for(String dimNumber: showDimensionList) {
			dynamicObject.set(getFieldKey(dimNumber), null);
			if(!Arrays.asList(SysDimensionEnum.BudgetPeriod.getNumber(),SysDimensionEnum.Year.getNumber(),SysDimensionEnum.Metric.getNumber()).contains(dimNumber)) {
				dynamicObject.set(getFieldExtKey(dimNumber), null);
				dynamicObject.set(getDimMappingKey(dimNumber), null);
			}
		}
		Stream.iterate(1, x->x+1).limit(6).forEach(k->{
			dynamicObject.set(getFieldKey("userdefined"+k), null);
			dynamicObject.set(getFieldExtKey("userdefined"+k), null);
			dynamicObject.set(getDimMappingKey("userdefined"+k), null);
			dynamicObject.set(getDimKey("userdefined"+k), null);
		});
	}
	
	private void updateView(String... keys) {
		for (String key : keys)
			getView().updateView(key);
	}
	
	/**
	 * Gives the operation name for the log. Copy takes precedence, then add-new, then edit, and
	 * any other status gives an empty string.
	 */
	private String getOpName() {
		if (getView().getFormShowParameter().getCustomParam("iscopy") != null) {
			return ResManager.loadKDString("\u590d\u5236", "WarnningSchemePlugin_17","epm-eb-formplugin", new Object[0]);
		}

		if (OperationStatus.ADDNEW == getView().getFormShowParameter().getStatus()) {
			return ResManager.loadKDString("\u65b0\u589e", "WarnningSchemePlugin_18","epm-eb-formplugin", new Object[0]);
		}

		if (OperationStatus.EDIT == getView().getFormShowParameter().getStatus()) {
			return ResManager.loadKDString("\u4fee\u6539", "WarnningSchemePlugin_19", "epm-eb-formplugin", new Object[0]);
		}
		return "";
	}
	
	/**
	 * Toggles required input on the page title, model, business model, effective date and invalid
	 * date.
	 */
	private void setMustInput(Boolean isMustInput) {
		Arrays.asList(TITLE,MODEL,BUSINESSMODEL,EFFECTIVETIME,INVALIDTIME).forEach(key->{
			FieldEdit fieldEdit = (FieldEdit)getControl(key);
			fieldEdit.setMustInput(isMustInput);
		});
		
	}

}
