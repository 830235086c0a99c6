package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.control.EntryAp;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateAtAllCfgEntity;
import kd.epm.eb.common.applybill.AuditRecordObj;
import kd.epm.eb.common.applybill.BillSaveEventArgs;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.centralapproval.AdjustRecordColInfo;
import kd.epm.eb.common.centralapproval.AppRecordColType;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener, CellClickListener,
		TabSelectListener, BeforeF7SelectListener, RowClickEventListener, UploadListener, AttachmentDownloadListener,
		AttachmentOperaClickListener,SelectRowsEventListener,IApplyBill {

	/**
	 * Lazily loaded by getEntryInfoFromFormParam.
	 */
	protected BgApplyENtryInfo templateInfo = null ;

    /**
     * 单位转换
     * */
    protected Object changeValByDivideUnit(Object oldVal , BigDecimal unit){
        if(oldVal instanceof BigDecimal){
            oldVal = ((BigDecimal) oldVal).divide(unit);
        }
        // oldVal must be a BigDecimal, Double or Float to pass %.2f. Formatter rounds half up, so
        // 12345 divided by 1000 gives 12.345 and becomes 12.35.
        return new BigDecimal(String.format("%.2f", oldVal));
    }

	protected BigDecimal getUnitData(String unitStr){
	    return BgApplyBillUtils.getInstance().getUnitData(unitStr);
    }

    /**
     * A null argument reads the set back from the page cache, or gives an empty map if none is
     * cached. A non-null argument is written to the cache and returned unchanged.
     */
    protected Map<String,String> getOrCacheEntityUnitSet(Map<String,String> unitSet){
        if(unitSet == null){
            String cacheStr = this.getPageCache().get("EntityUnitSet");
            if(cacheStr == null){
                unitSet = new HashMap<>(16);
            }else{
                unitSet = SerializationUtils.fromJsonString(cacheStr,HashMap.class);
            }
        }else {
            this.getPageCache().put("EntityUnitSet", SerializationUtils.toJsonString(unitSet));
        }
        return unitSet;
    }

	/**
	 * 一次性保存所有分页的OLAP数据
	 * */
	protected void saveAuditDataToOlap(BillSaveEventArgs eventArgs){
		Map<String,EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
		Map<String,List<AuditRecordObj>> allChangeRecord = eventArgs.getAllChangeRecord();
		if(allChangeRecord == null || allChangeRecord.isEmpty()) return;

		//获取所有的模板id
        Set<Long> tempIds = new HashSet<>(16);
        entryTemplateConfig.values().forEach(config -> tempIds.add(config.getTemplateID()));
        // Entries without a template carry id 0 and are kept out of the configuration query.
        tempIds.remove(0L);

        FormTypeEnum byBillType = ApplyTemplateColCfgService.getInstance().getFormTypeEnumByBillType(getBillType());
		//获取模板的配置信息
		Map<Long, Map<String,ApplyTemplateAtAllCfgEntity>> auditTrailAllCfg = ApplyTemplateColCfgService.getInstance().queryColAuditTrailAllCfgByTemplateId(tempIds, byBillType);
		handleLogInfo("AuditTrailAllCfg", auditTrailAllCfg);

		//获取模型缓存工具
		IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
		entryTemplateConfig.forEach((key,value) -> {
			// Only main entries are written to OLAP. The audit trail config may be null for a
			// template absent from the query result.
			if(!isMainEntry(key)) return;
            DetailMembBillData detailMembBillData = eventArgs.getAllEntitySourceData() == null ? null :
                    (DetailMembBillData) eventArgs.getAllEntitySourceData().get(key);
			ApplyBillPluginUitl.saveAuditBillOlapData(eventArgs.isBlendedSaveOlap(),
					allChangeRecord.get(key),value,detailMembBillData,modelCacheHelper, auditTrailAllCfg.get(value.getTemplateID()));
		});
	}

	/**
	 * Logs only when the form lists the sign, for example "AuditTrailAllCfg-" plus the bill
	 * number. The data is serialized only in that case.
	 */
	protected void handleLogInfo(String preSign, Object data) {
        String sign = preSign + "-" + this.getBillNumber();
        Set<String> logSignsFromForm = this.getLogSignsFromForm();
        if(logSignsFromForm.contains(sign)) {
            CommonServiceHelper.handleLog(this.getLog(), sign, SerializationUtils.toJsonString(data));
        }
    }

	/**
	 * 录入数据时记录修改变化数据，每行第一次录入的数据要展示
	 */
	protected AuditRecordObj selectNewRowAuditRecord(Object[] rowVals, EntryTemplateConfig templateConfig){
		return selectRowAuditRecord(rowVals,templateConfig,true,true ,null,null);
	}

	protected AuditRecordObj selectRowAuditRecord(Object[] rowVals, EntryTemplateConfig templateConfig,
												  boolean isNew , boolean isDetail, Map<String,Object> initVals
												  , Map<String,BigDecimal> finalData){
		Map<String,Object> adjustVals = selectRowChangeVal(templateConfig.getModifKeys(), rowVals, initVals,
				templateConfig.getColumnIndex());
		Map<String,Long> dimMembList = BgApplyBillUtils.getInstance().getDimMembList(templateConfig.getDimKeysList(),
				templateConfig.selectColumnMapDimNum(),rowVals,templateConfig.getColumnIndex());
		AuditRecordObj recordObj = selectAuditRecord(adjustVals,initVals, finalData,
				templateConfig.selectColumnMap(),isNew,isDetail, dimMembList);
		return recordObj;
	}

	protected void addBaseInfo2AuditReocrd(EntryTemplateConfig templateConfig, String billNumber, AuditRecordObj recordObj, List<AuditRecordObj> recordObjList) {
		if(recordObj != null){
			recordObj.setTemplateId(templateConfig.getTemplateID());
			recordObj.setDataSetId(templateConfig.getDatasetId());
			recordObjList.add(recordObj);
		}
	}

	/**
	 * 用于修改前和修改后数据的变化记录
	 */
	protected AuditRecordObj selectOldRowAuditRecord(Map<String,Object> nowVals, DynamicObject rowObj, Map<String,Object> initVals,
													 EntryTemplateConfig templateConfig, boolean isNew , boolean isDetail){
		Map<String,Object> adjustVals = selectOldRowAdjustVal(initVals,nowVals);
		Map<String,Long> dimMembList = getDimMembList(rowObj,templateConfig.getDimKeysList(), templateConfig.selectColumnMapDimNum());
		AuditRecordObj recordObj = selectAuditRecord(adjustVals,initVals, null,
				templateConfig.selectColumnMap(),isNew,isDetail, dimMembList);
		return recordObj;
	}

	private Map<String,Object> selectRowChangeVal(Set<String> modifKeys,Object[] rowVals, Map<String,Object> changeRecord,
												  Map<String,Integer> columnIndexKey){
		Map<String,Object> changeVals = new HashMap<>(16);
		for(String key : modifKeys){
			// Every modifiable key must have an index in columnIndexKey, or unboxing the missing
			// Integer throws.
			Object nowVal = rowVals[columnIndexKey.get(key)];
			Object initVal = null;
			// With a start-value map, only keys present in it are compared. An absent key is set
			// to null on both sides, so it is never recorded. With no map (a new row), every
			// non-null current value counts as a change.
			if(changeRecord != null ){
				if(!changeRecord.containsKey(key)){
					nowVal = null;
				} else {
					initVal = changeRecord.get(key);
				}
			}
			selectOldRowAdjustVal(nowVal,initVal,key,changeVals);
		}
		return changeVals;
	}

	/**
	 * 获取变化的数据集合
	 * @param initVals  修改前的数据
	 * @param nowVals   修改后的数据
	 */
	private Map<String,Object> selectOldRowAdjustVal(Map<String,Object> initVals,Map<String,Object> nowVals){
		Map<String,Object> adjustVals = new HashMap<>(16);
		// A null start-value map yields null, not an empty map.
		if(initVals == null) return null;
        for (Map.Entry<String, Object> changedEntry : nowVals.entrySet()) {
            String columnKey = changedEntry.getKey();
            Object nowVal = changedEntry.getValue();
            Object initVal = initVals.get(columnKey);
            selectOldRowAdjustVal(nowVal,initVal,columnKey,adjustVals);
        }
		return adjustVals;
	}

	/**
	 * Change rules. For a BigDecimal start value the entry is the delta now minus start, and a
	 * null now counts as zero (start 100, now 80 gives -20). For a String start value the entry is
	 * the new value. Start values of other types are never recorded. With no start value, any
	 * non-null now value is recorded as it is.
	 */
	private void selectOldRowAdjustVal(Object nowVal, Object initVal,String columnKey,
									   Map<String,Object> changeVals){
		if(initVal != null){
			if(initVal instanceof BigDecimal){
			    //获取当前修改的变化数
				if(nowVal == null){
					nowVal = BigDecimal.ZERO;
				}

				if(((BigDecimal)initVal).compareTo((BigDecimal)nowVal) != 0){
					changeVals.put(columnKey, ((BigDecimal)nowVal).subtract((BigDecimal)initVal));
				}
			}else if(initVal instanceof String){
				if(!initVal.equals(nowVal)){
					changeVals.put(columnKey, nowVal);
				}
			}
		}else{
			if(nowVal!=null){
				changeVals.put(columnKey, nowVal);
			}
		}
	}

	/**
	 * Returns null when nothing changed. Each changed column must exist in columnMap, because its
	 * field type decides how the after value is computed.
	 */
	private AuditRecordObj selectAuditRecord(Map<String,Object> adjustVals ,Map<String, Object> initVals,
											 Map<String,BigDecimal> finalData ,
											 Map<String, BaseColumn> columnMap, boolean isNew , boolean isDetail, Map<String,Long> dimMembInfo){
		AuditRecordObj obj = null;
		if(!adjustVals.isEmpty()){
			obj = new AuditRecordObj();
			obj.setNew(isNew);
			for(Map.Entry<String,Object> adjustValEntry : adjustVals.entrySet()){
				String columnKey = adjustValEntry.getKey();
				AdjustRecordColInfo adjustInfo = new AdjustRecordColInfo();
				BaseColumn column = columnMap.get(columnKey);
				adjustInfo.setKey(columnKey);
				if (ApplyTemplateUtils.isMeasureColumn(column)) {
					adjustInfo.setType(AppRecordColType.MEASURE);
				} else {
					adjustInfo.setType(AppRecordColType.NOT_MEASURE);
				}
				adjustInfo.setAdjust(adjustValEntry.getValue());
				//前调后调数据计算
				if(finalData != null && finalData.containsKey(columnKey)){//有调后值时，调后值减去变化值就是调前值
					BigDecimal afterData = finalData.get(columnKey);
					BigDecimal adjData = (BigDecimal)adjustInfo.getAdjust();
					adjustInfo.setPreAdjust(afterData.subtract(adjData));
					adjustInfo.setAfterAdjust(afterData);
				}else{
					if (initVals != null){
                        adjustInfo.setPreAdjust(initVals.get(columnKey));
                    }
					// Numeric after value is before plus adjust, with a missing before taken as 0
					// (before 120, adjust 30 gives 150). Int before values are parsed from their
					// text form. Other fields store the new value as the after value.
					if(column.getFieldtype() == FieldTypeEnum.NumberField){
						BigDecimal preData = adjustInfo.getPreAdjust() == null ? BigDecimal.ZERO : (BigDecimal)adjustInfo.getPreAdjust();
						BigDecimal adjData = (BigDecimal)adjustInfo.getAdjust();
						adjustInfo.setAfterAdjust(preData.add(adjData));
					} else if(column.getFieldtype() == FieldTypeEnum.IntField){
                        Integer preData = adjustInfo.getPreAdjust() == null ? 0 : Integer.parseInt(adjustInfo.getPreAdjust().toString());
                        Integer adjData = (Integer)adjustInfo.getAdjust();
                        adjustInfo.setAfterAdjust(preData + adjData);
                    } else{
						adjustInfo.setAfterAdjust(adjustValEntry.getValue());
					}
				}
				obj.getChangeDataInfos().add(adjustInfo);
			}
			// Row dimension group is keyed by dimension number, with the member id as value.
			obj.getRowDimGroup().putAll(dimMembInfo);
			obj.setDetail(isDetail);
		}
		return obj;
	}

	private Map<String,Long> getDimMembList(DynamicObject rowObj, List<String> dimKeysList,
											Map<String,String> columnMapDimNum){
		Map<String,Long> dimMembs = new HashMap<>(dimKeysList.size());
		for(String dimColumnKey : dimKeysList){
			String dimNum = columnMapDimNum.get(dimColumnKey);
			// Every dimension column must hold a member, since its id is read without a null
			// check.
			dimMembs.put(dimNum,rowObj.getDynamicObject(dimColumnKey).getLong("id"));
		}
		return dimMembs;
	}

	protected Map<String,String> getDimMembNumList(Long rowId, String entryKey, DynamicObject rowObj, List<String> dimKeysList){
		// Falls back to scanning the model rows by id. Unlike getDimMembList, the result is keyed
		// by column key and holds member numbers. It is empty if no row is found.
		if(rowObj == null){//未获取到rowObj对象,再从model中获取
			Iterator iterator = getModel().getEntryEntity(entryKey).iterator();
			while(iterator.hasNext()){
				DynamicObject row = (DynamicObject) iterator.next();
				if(rowId.equals(row.getLong("id"))){
					rowObj = row;
					break;
				}
			}
		}

		Map<String,String> dimMembs = new HashMap<>(dimKeysList.size());
		if(rowObj == null) return dimMembs;

		for(String dimColumnKey : dimKeysList){
			dimMembs.put(dimColumnKey,rowObj.getDynamicObject(dimColumnKey).getString("number"));
		}
		return dimMembs;
	}

	protected void setEntryRowChanged(){
		BgApplyENtryInfo bgApplyENtryInfo = getEntryInfoFromFormParam();
		Map<String, EntryTemplateConfig> entryconfiginfo = bgApplyENtryInfo.getEntryTemplateConfig();
		for(String entityname : entryconfiginfo.keySet()) {
			DynamicObjectCollection entryEntity = getModel().getEntryEntity(entityname);
			for(DynamicObject row : entryEntity) {
				// 标记行的业务变更状态
				row.getDataEntityState().setBizChanged(2,true);
			}
			getModel().updateEntryCache(entryEntity);
		}
	}

	protected String getCurrentEntityKey(){
		Tab tab = getView().getControl("tabap");
		String currentTab = tab.getCurrentTab();
		// Example: tab "tabentryentity1" maps to entry "entryentity1".
		return currentTab.replaceAll("tabentryentity","entryentity");
	}


	/**
	 * Column key to entry key map. The instance field is filled lazily from the page cache,
	 * because plugin instances do not keep it between requests.
	 */
	private Map<String,String> columnMapEntry = null;

	private void initColumnMapEntry(BgApplyENtryInfo bgApplyENtryInfo){
		Map<String,String> columnMapEntry = new HashMap<>(16);
		initColumnMapEntry(bgApplyENtryInfo.getSplitEntryConfig(),columnMapEntry);
		// Template entries are added after split entries, so a column key shared by both maps to
		// the template entry.
		initColumnMapEntry(bgApplyENtryInfo.getEntryTemplateConfig(),columnMapEntry);
		this.columnMapEntry = columnMapEntry;
		getPageCache().put("ColumnMapEntry", SerializationUtils.toJsonString(columnMapEntry));
	}

	private void initColumnMapEntry(Map<String,EntryTemplateConfig> entryConfig, Map<String,String> columnMapEntry){
		entryConfig.forEach((entryKey,tempConfig) -> tempConfig.getEntryColumns().forEach(column ->
				columnMapEntry.put(column.getKey(),entryKey)));
	}

	private Map<String,String> getColumnMapEntry(){
        if(this.columnMapEntry == null){
            String cacheStr = getPageCache().get("ColumnMapEntry");
            if(StringUtils.isNotEmpty(cacheStr)){
                this.columnMapEntry = SerializationUtils.fromJsonString(cacheStr,HashMap.class);
            }else{
                this.columnMapEntry = new HashMap<>(16);
            }
        }
        return this.columnMapEntry;
    }

	@Override
	public void onGetControl(OnGetControlArgs e){
		super.onGetControl(e);
		String controlKey = e.getKey();
		if(isDyItem(controlKey)){
			BgApplyENtryInfo bgApplyENtryInfo = getEntryInfoFromFormParam();
			Map<String, EntryTemplateConfig> entryconfiginfo = bgApplyENtryInfo.mergeAllEntryConfig();

			Map<String,String> columnMapEntry = this.getColumnMapEntry();
			String entryNumber = columnMapEntry.get(controlKey);
			//找不到，是单据体
			if(entryNumber == null){
				entryNumber = controlKey;
				EntryTemplateConfig config = entryconfiginfo.get(entryNumber);
				if(config == null) return;
				Control entryControl = e.getControl();
				if(entryControl == null) return;
				EntryGrid entryGrid = (EntryGrid)entryControl;
				entryGrid.setPageRow(10000);
				// Columns are built only while the grid is empty, so repeated onGetControl calls
				// do not add them twice.
				if (entryGrid.getItems().isEmpty()) {
					EntryAp entryAp = createEntryAp(entryNumber,config);
					List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
					addThisViewToEntryGrid(entryGrid,fieldEdits);
				}
			} else {
				//动态解析出的字段
				EntryTemplateConfig config = entryconfiginfo.get(entryNumber);
				EntryGrid grid = this.getControl(entryNumber);
				ApplyTemplateUtils.initControl(e,controlKey, entryNumber, grid, config.getEntryColumns());
			}
		}
	}

	/**
	 * Only keys with one of these prefixes are treated as dynamically built controls.
	 */
	private boolean isDyItem(String controlKey){
		return controlKey.startsWith("h_") || controlKey.startsWith("e_")
				|| controlKey.startsWith("bizentryentity") || controlKey.startsWith("entryentity") || controlKey.startsWith("s_")  || controlKey.startsWith("splitentryentity");
	}

	/**
	 * Each control is bound to the current view. Containers are walked recursively, but operation
	 * columns are bound without walking their children. Only top-level controls are added to the
	 * grid.
	 */
	private void addThisViewToEntryGrid(EntryGrid entryGrid,List<Control> fieldEdits){
		for(Control fieldEdit : fieldEdits){
			if(fieldEdit instanceof Container){
				if(fieldEdit instanceof OperationColumn){
					fieldEdit.setView(getView());
				}else{
					addThisViewToEntryEditField(((Container) fieldEdit).getItems());
					fieldEdit.setView(getView());
				}
			}else if( fieldEdit instanceof Control ){
				fieldEdit.setView(getView());
			}
			entryGrid.getItems().add(fieldEdit);
		}
	}

	private void addThisViewToEntryEditField(List<Control> items){
		for(Control fieldEdit : items){
			if(fieldEdit instanceof Container){
				if(fieldEdit instanceof OperationColumn){
					fieldEdit.setView(getView());
				}else{
					addThisViewToEntryEditField(((Container) fieldEdit).getItems());
					fieldEdit.setView(getView());
				}
			}else if( fieldEdit instanceof Control ){
				fieldEdit.setView(getView());
			}
		}
	}

	/**
	 * 获取分录模板的动态配置信息
	 */
	protected BgApplyENtryInfo getEntryInfoFromFormParam() {
		// Lookup order is the field, then the page cache, then the form custom parameter. The
		// result may be null when none of them holds it.
		if(this.templateInfo == null){
			String formatSetInfo = this.getPageCache().get("bgApplyENtryInfo");

			if(formatSetInfo != null){
				this.templateInfo = SerializationUtils.fromJsonString(formatSetInfo, BgApplyENtryInfo.class);
			}else{
				FormShowParameter formShowParameter = this.getView().getFormShowParameter();
				String paramStr = (String)formShowParameter.getCustomParam("bgApplyENtryInfo");
				if(paramStr != null){
					this.templateInfo = SerializationUtils.fromJsonString(paramStr, BgApplyENtryInfo.class);
				}
			}
		}
		return this.templateInfo;
	}

	protected Long getSchemeId(){
		// The bill's scheme field comes first, then the custom parameter. If neither is present,
		// an exception is thrown.
		Long schemeId = (Long) this.getValue("applyscheme", "id");
		if (schemeId == null) {
			schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
			if (schemeId == null) {
				throw new KDBizException(ResManager.loadKDString("获取关联申报方案失败", "BgApplyBillBasePlugin_12", "epm-eb-formplugin", new Object[0]));
			}
		}
		return schemeId;
	}

	protected Long getBgOrgId(){
		// The orgId custom parameter must be present and numeric. A value of 0 is treated as
		// missing.
		long orgId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("orgId").toString());
		if (orgId == 0) {
			throw new KDBizException(ResManager.loadKDString("获取申报组织信息失败", "BgApplyBillBasePlugin_13", "epm-eb-formplugin", new Object[0]));
		}
		return orgId;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if("viewrejectlog".equals(key)) {
            handleViewRejectClick();
        }
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		//unsubmit 不做处理
		if("unsubmit".equals(itemKey)) return;
		switch (itemKey){
			case "btn_stats" :
				handleOpenStatsForm();
				break;
			case "btn_viewappbill" :    //审批单打开应用账本
				this.openAppBillCollectForm();
				break;
			case "btn_selappbill" :     // 打开单据应用账本
				this.openAppSelBillForm();
				break;
			case "view_workflow":       // 打开审批流程
                CentralAppBillService.getInstance().viewWorkFlow(this.getBillNumber(),this.getBillType(),getView());
				break;
            case "btn_bizimport" :     // 打开批量导入
				this.bizEntryEntityImport();
				break;
			case "btn_bizexport" :     // 打开批量导出
				this.bizEntryEntityExport();
				break;
			case "btn_changeshow0":
			case "btn_changeshow1":
			case "btn_changeshow2":
				updateMemberShow(itemKey);
				break;
			default:
				break;
		}
	}

	private void updateMemberShow(String itemKey) {
		// The show type is the item key with the show-type number removed. If that number is
		// "btn_changeshow", then "btn_changeshow1" gives "1".
		String showType = itemKey.replace(this.getMemberShowTypeNumber(), "");
		MemberShowType showTypeEnum = MemberShowType.getEnumByValue(showType);
		// An unknown type does nothing. A type equal to the current one also does nothing while
		// the check is enabled.
		if (showTypeEnum == null || (needCheckSameShowType() && showTypeEnum == this.getMemberShowType())) {
			return;
		}
		// The new type is cached before the display hook runs.
		this.getView().getPageCache().put("memberShowType", showType);
		switch (showTypeEnum) {
			case NAME:
				this.showMemberName();
				break;
			case NUMBER:
				this.showMemberNumber();
				break;
			case NAME_NUMBER:
				this.showMemberNameNumber();
				break;
			default:
				break;
		}
	}

	/**
	 * Subclasses return false to redraw even when the type is unchanged.
	 */
	protected boolean needCheckSameShowType() {
		return true;
	}

	/**
	 * Display hooks do nothing by default and are meant to be overridden.
	 */
	protected void showMemberName() {
	}

	protected void showMemberNumber() {
	}

	protected void showMemberNameNumber() {
	}
}
