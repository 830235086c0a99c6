package kd.epm.eb.formplugin.applybill;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.BizEntryCacheData;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.SimpleDynamicObject;
import kd.epm.eb.common.dimension.multidimrelation.domain.BillAllMultiRelationDomain;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationItem;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationMember;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationScheme;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;

public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener, CellClickListener, TabSelectListener,
        BeforeF7SelectListener, RowClickEventListener
		, UploadListener, AttachmentDownloadListener, AttachmentOperaClickListener, SelectRowsEventListener, IApplyBill {
	protected static final Log log = LogFactory.getLog(BgApplyBillBasePlugin.class);
	protected String billType  = null;

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		//定义参数: 获取原始实体类型
		MainEntityType oldMainType = e.getOriginalEntityType();
		MainEntityType newMainType = null;
		try {
			// The clone lets the dynamic properties be registered on a private copy while the
			// original type stays unchanged.
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException exp) {
			throw new KDException(exp,
					new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
		}
		//注册新属性
		registDynamicProps(newMainType);

		// set the custom binding type into event parameter
		e.setNewEntityType(newMainType);
	}

	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        //编辑插件逻辑 没有必要则不触发
        if (!this.needDealPropchange()) {
            return;
        }
		String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry supplies the entity, row and new value, so a change spanning
        // several rows is handled as its first row.
        String entityname = changeSet[0].getDataEntity().getDataEntityType().getName();
        int rowIndex = changeSet[0].getRowIndex();
		// 业务事项明细列字段更新 -> 更新业务事项列汇总字段值 ， 如采购数量 - 更新后 采购数量汇总值更新
		bizSumColumnFieldChange(name, entityname);
		// 改动列改变后需要计算的列数据更新
		dealModifColumnCellChange(e);
        dealColumnAutoUpdate(e);
        updateLock(name, changeSet[0].getNewValue(),rowIndex);
        validateDimensionCombIsRepeat(name,changeSet[0].getNewValue(),rowIndex);
        bizentryChangeDataToCache(changeSet[0]);

		// Fixed values are filled after all cascades have run, and the row's cells are then locked
		// according to the returned flag.
		boolean isNeedLock = fillFixedValue(entityname,rowIndex);
		lockCellsByRows(entityname,new int[]{rowIndex},false, isNeedLock);
		this.dealPropertyChanged(e);
    }

	protected void dealPropertyChanged(PropertyChangedArgs e) {

    }

	private void bizentryChangeDataToCache(ChangeData changeData) {
		String entityname = changeData.getDataEntity().getDataEntityType().getName();
		// Only business-detail entries are cached, and the whole entry collection is cached again,
		// not just the changed row.
		if (!entityname.startsWith("bizentryentity")){
			return;
		}
		BgApplyENtryInfo eNtryInfo = getEntryInfoFromFormParam();
		Map<String, EntryTemplateConfig> entryTemplateConfig = eNtryInfo.getEntryTemplateConfig();
		EntryTemplateConfig entryTemplateConfig1 = entryTemplateConfig.get(entityname);
		String bizDetailKey = entryTemplateConfig1.getBizDetailKey();
		DynamicObjectCollection bizentryEntity = this.getModel().getEntryEntity(entityname);
		this.addBizEntryCacheData(entityname,bizDetailKey,bizentryEntity);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		switch (callBackId) {
			// 业务事项-明细-编辑明细
			case "cancelCheckBusinessPlan": {
				String busPlanDetailKey = this.getPageCache().get("busPlanDetailKey");
				String rowIndexStr = this.getPageCache().get("rowIndex");
				String calColumnsStr = this.getPageCache().get("calColumns");
				String notCalColumnsStr = this.getPageCache().get("notCalColumns");
				String entityname = this.getPageCache().get("entityname");
				String isCheck = this.getPageCache().get("isCheck");
				String dataEntityStr = this.getPageCache().get("dataEntity");
				String combineDimensionKey = this.getPageCache().get("combineDimensionKey");
				// Any missing cache entry means the confirm state is gone, so the dialog result is
				// ignored.
				if (rowIndexStr == null
						|| calColumnsStr == null
						|| notCalColumnsStr == null
						|| dataEntityStr == null
						|| entityname == null
						|| isCheck == null){
					return;
				}
				int rowIndex = Integer.parseInt(rowIndexStr);
				// On Yes, calculated values are written back, non-calculated columns are blanked,
				// the detail rows are dropped from the grid and from the cache for this
				// combination, and then the rows are rebuilt.
				if (event.getResult() == MessageBoxResult.Yes) {
					List<Map<String,String>> calColumns = (List<Map<String, String>>) SerializationUtils.deSerializeFromBase64(calColumnsStr);
					List<Map<String,String>> notCalColumns = (List<Map<String, String>>) SerializationUtils.deSerializeFromBase64(notCalColumnsStr);
					DynamicObject dataEntity = (DynamicObject) SerializationUtils.deSerializeFromBase64(dataEntityStr);
					for (Map<String, String> calColumn : calColumns) {
						for (Map.Entry<String, String> calColumnMap : calColumn.entrySet()) {
							String calculate = calColumnMap.getValue();
							String key = calColumnMap.getKey();
							this.getModel().setValue(key, calculate, rowIndex);
						}
					}
					for (Map<String, String> notCalColumn : notCalColumns) {
						for (Map.Entry<String, String> notCalColumnMap : notCalColumn.entrySet()) {
							String key = notCalColumnMap.getKey();
							this.getModel().setValue(key, "", rowIndex);
						}
					}
					//删除业务事项明细行
					getModel().deleteEntryData("biz" + entityname);
					String busPlanDetailRowInfo = this.getView().getPageCache().get("combinedimension" + entityname);
					removeBizEntryRowsToCache("biz" + entityname,busPlanDetailRowInfo,combineDimensionKey);
					this.refreshBizEntryDataAndPutCombineInfo(dataEntity,entityname, Boolean.parseBoolean(isCheck));
				} else {
					//页面按钮状态还原
					this.getModel().setValue(busPlanDetailKey, true, rowIndex);
				}
				break;
			}
			// 撤销提交
			case "unSubmit": {
				// Only Cancel aborts; any other result runs the unsubmit.
				if (MessageBoxResult.Cancel.equals(event.getResult())) {
					return;
				}
				Object id = this.getValue("id", null);
				OperateOption op = OperateOption.create();
				op.setVariableValue("currbizappid", "bgmd");
				OperationResult operationResult = OperationServiceHelper.executeOperate("unsubmit", "eb_bgapplybill",
						new Object[]{id}, op);
				if (operationResult.isSuccess()) {
					log.info("BgApplyBillListPlugin.unSubmit: successful");
					this.getView().showSuccessNotification(ResManager.loadKDString("撤销成功。", "BgApplyBillBasePlugin_0",
							"epm-eb-formplugin", new Object[0]));
					afterUnSumbit();
				} else {
					// A failed unsubmit is raised as a business exception, so afterUnSumbit is
					// never reached.
					throw new KDBizException(ResManager.loadKDString("撤销单据失败。", "BgApplyBillBasePlugin_2",
							"epm-eb-formplugin", new Object[0]));
				}
				break;
			}
			default:
				break;
		}
	}
	/**
	 * 业务事项明细汇总列变化时重新计算汇总字段
	 */
	private void bizSumColumnFieldChange(String name, String entityname) {
		if (entityname.startsWith("bizentryentity")) {
			BgApplyENtryInfo eNtryInfo = getEntryInfoFromFormParam();
			Map<String, EntryTemplateConfig> entryTemplateConfig = eNtryInfo.getEntryTemplateConfig();
			Map<String, String> bizSumColumns = entryTemplateConfig.get(entityname).getBizSumColumns();
			if (bizSumColumns.containsKey(name)) {
				reCalcSummaryField(entityname);
			}
		}
	}

	protected void refreshBizEntryDataAndPutCombineInfo(DynamicObject dataEntity, String entityname, boolean busdetail) {
		BgApplyENtryInfo eNtryInfo = getEntryInfoFromFormParam();
		Map<String, EntryTemplateConfig> entryTemplateConfig = eNtryInfo.getEntryTemplateConfig();
		EntryTemplateConfig entryTemplateConfig1 = entryTemplateConfig.get(entityname);
		Set<String> dimKeysList = new HashSet<>(entryTemplateConfig1.getDimKeysList());
		List<BaseColumn> dimCollect = entryTemplateConfig1.getEntryColumns().stream().filter(ee -> dimKeysList.contains(ee.getKey())).collect(Collectors.toList());
		// "entryentity1" becomes "bizentryentity1", the same name confirmCallBack builds with
		// "biz" + entityname.
		String bizentityName = entityname.replace("entryentity","bizentryentity");
		EntryTemplateConfig bizEntryCfg = entryTemplateConfig.get(bizentityName);
		String combineDimensionKey = bizEntryCfg.getCombineDimensionKey();
		//删除业务事项明细行
		getModel().deleteEntryData(bizentityName);
		if (busdetail) {
			String dimStr = joinCombineDimensionIds(dimCollect, dataEntity);
			this.getView().getPageCache().put("combinedimension" + entityname, dimStr);
			// 获取缓存中的行
			BizEntryCacheData bizEntryCacheData = getBizEntryCacheData();
			Map<String, Map<String, SimpleDynamicObject>> bizEntryCache = bizEntryCacheData.getBizEntryCache();
			Map<String, SimpleDynamicObject> bizEntryData = bizEntryCache.get(bizentityName);
			if (bizEntryData != null) {
				List<SimpleDynamicObject> matchEntry = new ArrayList<>(16);
				for (SimpleDynamicObject entry : bizEntryData.values()) {
					Object combineDimensions = entry.getValue(combineDimensionKey);
					if (combineDimensions != null && isMatchEntry(combineDimensions.toString(), dimStr)) {
						matchEntry.add(entry);
					}
				}
				if (!matchEntry.isEmpty()) {
					// Rows are created in a batch and filled with dynamicObject.set, not model
					// setValue, so the refill does not go through propertyChanged and is not
					// cached again.
					getModel().beginInit();
					getModel().batchCreateNewEntryRow(bizentityName,matchEntry.size());
					getModel().endInit();
					for (int index = 0;index < matchEntry.size();index++) {
						SimpleDynamicObject entry = matchEntry.get(index);
						DynamicObject dynamicObject = getModel().getEntryRowEntity(bizentityName,index);
						Set<String> fieldNames = entry.getFieldNames();
						for (String fieldname : fieldNames) {
							Object entryValue = entry.getValue(fieldname);
							// Cached dates are held as strings and are turned back into Date
							// before being set.
							if (Date.class.getName().equals(entry.getFieldType(fieldname))){
								entryValue = DateTimeUtils.parseToDate(entryValue.toString());
							}
							dynamicObject.set(fieldname,entryValue);
						}
					}
				}
			}
			//界面实体刷新
			this.getView().updateView(bizentityName);
			Map<String, String> bizSumColumns = bizEntryCfg.getBizSumColumns();
			Collection<String> values = bizSumColumns.values();
			// 合计字段置灰  (动态编辑按钮的时候，聚焦定位到某一行)
			EntryGrid entrygrid = (EntryGrid) this.getView().getControl(entityname);
			int currentRow = entrygrid.getEntryState().getFocusRow();
			// The focused row's summary columns are locked while it has detail rows.
			if (currentRow >= 0 && values.size() >0 ){
				//页面按钮状态还原
				this.getView().setEnable(false, currentRow, values.toArray(new String[1]));
			}
		} else {
			// 不存在绑定数据，按钮编辑状态还原
			this.getView().getPageCache().put("combinedimension" + entityname, null);
			//界面刷新
			this.getView().updateView(bizentityName);
			String billType = getBillType();
			// Only apply bills reopen summary columns; other bill types keep their current state.
			if (!ApplyBillType.isApplyBill(billType)) {
				return;
			}
			//页面按钮状态还原
			Map<String, String> bizSumColumns = bizEntryCfg.getBizSumColumns();
			Collection<String> values = bizSumColumns.values();
			EntryGrid entrygrid = (EntryGrid) this.getView().getControl(entityname);
			int indexrow = entrygrid.getEntryState().getFocusRow();
			if (indexrow != -1) {
				for (String key:values) {
					// Calculated columns stay disabled even after the detail is removed.
					if (isUnableEditColumn(entryTemplateConfig.get(entityname).getEntryColumns(),key)){
						this.getView().setEnable(false, indexrow, key);
						continue;
					}
					this.getView().setEnable(true, indexrow,key);
				}
			}
		}
	}

	/**
	 * Builds the row's dimension key from each dimension's pk followed by "_", with "0" for an
	 * empty dimension. Pks 101, empty, 205 give "101_0_205_". The order follows dimCollect, so
	 * stored keys compare only if built with the same column order.
	 */
	protected String joinCombineDimensionIds(List<BaseColumn> dimCollect, DynamicObject dataEntity) {
		StringBuilder dimStr = new StringBuilder();
		for (BaseColumn col : dimCollect) {
			DynamicObject dimObject = dataEntity.getDynamicObject(col.getKey());
			dimStr.append(dimObject == null ? "0" : dimObject.getPkValue().toString()).append("_");
		}
		return dimStr.toString();
	}

	/**
	 * Equal length means strict string equality, so the same ids in another order do not match.
	 * Otherwise every id of the stored combination must appear in dimStr, e.g. stored "101_205_"
	 * matches "101_0_205_". The trailing "_" adds no empty element, since split drops trailing
	 * empty strings.
	 */
	protected Boolean isMatchEntry(String combineDimensions,String dimStr){
		if(combineDimensions.length() == dimStr.length()){
			if (StringUtils.equals(combineDimensions,dimStr)){
				return true;
			}
		} else {
			String[] s = combineDimensions.split("_");
			String[] s1 = dimStr.split("_");
			Set<String> combineDimIds = new HashSet<>(Arrays.asList(s));
			Set<String> dimStrIds = new HashSet<>(Arrays.asList(s1));
			if (dimStrIds.containsAll(combineDimIds)){
				return true;
			}
		}
		return false;
	}

	private boolean isUnableEditColumn(List<BaseColumn> entryColumns, String key) {
		for (BaseColumn entryColumn:entryColumns) {
			if (StringUtils.equals(entryColumn.getType().getName(),ColumnEnum.Cal.getName()) && StringUtils.equals(key,entryColumn.getKey())) {
				return true;
			}
		}
		return false;
	}

	protected void clearEntryData() {
        BgApplyENtryInfo eNtryInfo = getEntryInfoFromFormParam();
        Set<String> entityKeys = eNtryInfo.getEntryTemplateConfig().keySet();
        // Every entry named in the template config is emptied before the change cache is cleared.
        for (String entityKey : entityKeys) {
            getModel().deleteEntryData(entityKey);
        }
        cleanChangeCache();
    }

	/**
     * 列字段更新
     */
    private void dealColumnAutoUpdate(PropertyChangedArgs e) {
        // Main-column relations run before monitor columns, so monitor updates see relation values
        // that are already set.
        this.handleMultiMainColumnChange(e);

        this.handleMonitorColumnChange(e);
    }

    /**
	 * 监听列数据变化时更新关联列
     */
    private void handleMonitorColumnChange(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();

        this.handleMonitorColumnChange(name, changeSet[0].getRowIndex(), changeSet[0].getNewValue());
    }

    /**
     * 关联数据更新
     *
     * @param key               监听列标识
     * @param rowIndex          改变行索引
     */
    protected void handleMonitorColumnChange(String key, int rowIndex, Object newValue) {
        BgApplyENtryInfo entryInfo = getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfo.getEntryTemplateConfig();

		String monitorColumnKeyListStr = this.getPageCache().get("monitorColumnKeyList");
        // Without a cached monitor list no column is monitored. When the key is listed,
        // updateColumnKeyMap is expected to hold it.
        if (monitorColumnKeyListStr != null) {
            List<String> monitorColumnKeyList = (List<String>) SerializationUtils.fromJsonString(monitorColumnKeyListStr, List.class);
            if (monitorColumnKeyList.contains(key)) {
                Map<String, List<String>> updateColumnKeyMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(this.getPageCache().get("updateColumnKeyMap"), Map.class);
				// distinct keeps the same target column from being set twice.
				List<String> updateKeyList = updateColumnKeyMap.get(key).stream().distinct().collect(Collectors.toList());
                for (String updateKey : updateKeyList) {
                    setNeedUpdatedColumnValue(entryTemplateConfig, updateKey, rowIndex, newValue, false);
                }
            }
        }

    }

    /**
     * 主维度关联信息，相关属性更新值
     */
    private void handleMultiMainColumnChange(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        int rowIndex = changeSet[0].getRowIndex();
        String extendName = changeSet[0].getDataEntity().getDataEntityType().getExtendName();

        BgApplyENtryInfo entryInfo = getEntryInfoFromFormParam();
		// Without template info there is nothing to relate.
		if (entryInfo == null) {
			return;
		}
        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfo.getEntryTemplateConfig();
        BillAllMultiRelationDomain multiDimRelationList = getMultiDimRelationList();
        if (multiDimRelationList != null){
			log.info("##########################################");
			log.info("handleMultiMainColumnChange#multiDimRelationList.columnKeyIsMainColumn(name):"+multiDimRelationList.columnKeyIsMainColumn(name));
			log.info("handleMultiMainColumnChange#multiDimRelationList.columnKeyIsRelationColumn(name):"+multiDimRelationList.columnKeyIsRelationColumn(name));
			if (multiDimRelationList.columnKeyIsMainColumn(name)) {
				Object value = this.getModel().getValue(name, rowIndex);
				// The value is read back from the model: an empty main column is passed with true,
				// a filled one with false.
				if (value == null || StringUtils.isEmpty(value.toString())) {
					setNeedUpdatedColumnValue(entryTemplateConfig, name, changeSet[0].getRowIndex(), changeSet[0].getNewValue(), true);
				} else {
					setNeedUpdatedColumnValue(entryTemplateConfig, name, changeSet[0].getRowIndex(), changeSet[0].getNewValue(), false);
				}
			} else if (multiDimRelationList.columnKeyIsRelationColumn(name)) {
				// The scheme is chosen by the extend name of the changed row's entity.
				MultiDimRelationScheme multiDimRelationScheme = (MultiDimRelationScheme) multiDimRelationList.getSchemeMap().get(extendName);
				setMultiDimRelationUpdateKey(multiDimRelationScheme, rowIndex, extendName);
			}
			log.info("##########################################");
		}
    }

    /**
     * Returns the relation items of the scheme that the given row hits, or an empty list when the
     * scheme is null or nothing matches.
     */
    private List<MultiDimRelationItem> getMultiDimRelationItems(MultiDimRelationScheme multiDimRelationScheme, int rowIndex, String extendName) {
        List<MultiDimRelationItem> resultRelationItems = new ArrayList<>(16);
        if (multiDimRelationScheme == null) {
            return resultRelationItems;
        }
        List<MultiDimRelationItem> dimRelationItems = multiDimRelationScheme.getDimRelationItems();
        List<MultiDimRelationItem> resultOneToOneRelationItems = new ArrayList<>(16);
        List<MultiDimRelationItem> resultMultiToOneRelationItems = new ArrayList<>(16);
		// 判断当前行数据是否有相关列命中规则，如果有则获取对应维度成员
        for (MultiDimRelationItem dimRelationItem : dimRelationItems) {
            List<MultiDimRelationMember> relationDimMemberList = dimRelationItem.getRelationDimMemberList();
            // Per item, flag counts members whose row value is exactly that member, flag2 counts
            // members with id 0 where the row has a value, flag1 counts members with id 0 where
            // the row cell is empty, and isEmpty counts empty cells.
            int flag = 0;
            int flag1 = 0;
            int flag2 = 0;
            int isEmpty = 0;
            for (MultiDimRelationMember multiDimRelationMember : relationDimMemberList) {
                String dimColumnKey = multiDimRelationMember.getDimColumnKey();
				// A member without a column key ends the whole scan with an empty result, even if
				// earlier items already matched.
				if (StringUtils.isEmpty(dimColumnKey)) {
					return resultRelationItems;
				}
				Object value = this.getModel().getValue(multiDimRelationMember.getDimColumnKey(), rowIndex);
                Long dimMemberId = multiDimRelationMember.getDimMemberId();
				if (value == null) {
					isEmpty++;
				}
                //如果本行值中，有存在指代本身或者全部下级，则命中
                if (value instanceof DynamicObject) {
                    DynamicObject valueObj = (DynamicObject) value;
                    long id = valueObj.getLong("id");
                    if (dimMemberId == id) {
                        flag++;
                    }
                    else if (dimMemberId == 0) {
                        flag2++;
                    }
                } else if (null == value && dimMemberId == 0) {
                    flag1++;
                }
            }
			// Items whose columns are all empty in this row are skipped.
			if (isEmpty == relationDimMemberList.size()) {
				continue;
			}
            // One exact match plus exactly one id-0 member counts as one-to-one.
            if (flag == 1 && (flag1 == 1 || flag2 == 1)) {
                resultOneToOneRelationItems.add(dimRelationItem);
            } else if (flag == relationDimMemberList.size()) {
                int dimCount = multiDimRelationScheme.getDimNumberIdMap().size();
                if ((dimCount - 1) > relationDimMemberList.size()) {
                    resultOneToOneRelationItems.add(dimRelationItem);
                } else {
                    resultMultiToOneRelationItems.add(dimRelationItem);
                }
            }
        }
		// 优先取多对一的匹配项，否则取一对一的匹配项
        if (CollectionUtils.isNotEmpty(resultMultiToOneRelationItems)) {
            resultRelationItems = resultMultiToOneRelationItems;
        } else if (CollectionUtils.isNotEmpty(resultOneToOneRelationItems)) {
            resultRelationItems = resultOneToOneRelationItems;
        }
        return resultRelationItems;
    }

}
