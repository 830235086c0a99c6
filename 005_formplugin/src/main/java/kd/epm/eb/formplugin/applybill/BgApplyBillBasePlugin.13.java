package kd.epm.eb.formplugin.applybill;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.control.EntryAp;
import kd.epm.eb.business.applybill.service.ApplyBillServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FormatColumn;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.multidimrelation.domain.BillAllMultiRelationDomain;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationItem;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationMember;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationScheme;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.applybill.util.BgUserTemplateFormatService;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Shared form plugin for the budget apply bill: it rebuilds entry grid columns from the template
 * and loads initial dimension rows into the entry.
 */
public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener, CellClickListener,
        TabSelectListener, BeforeF7SelectListener, RowClickEventListener, UploadListener, AttachmentDownloadListener,
        AttachmentOperaClickListener, SelectRowsEventListener, IApplyBill {


    protected Map<String, BillAllMultiRelationDomain> multiDimRelationList = new HashMap<>(16);

    private void refreshCurTab() {
        String currentEntityKey = getCurrentEntityKey();

        Long templateId = getCurrentTemplate();
        // 用户自定义列格式处理（可见与冻结）
        Map<String, FormatColumn> templateColumnsFormat = BgUserTemplateFormatService.getInstance()
                .getSingleTemplateColumnsFormat(templateId, getModelId());
        BgApplyENtryInfo templateColumnInfo = getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfig = templateColumnInfo.getEntryTemplateConfig();
        EntryTemplateConfig templateConfig = entryTemplateConfig.get(currentEntityKey);
        List<BaseColumn> entryColumns = templateConfig.getEntryColumns();
        for (BaseColumn column : entryColumns) {
            // Text columns take the format stored under their key minus the five-character "_text"
            // suffix, so "amount_text" follows the format of "amount".
            if (column.getKey().contains("_text") && templateColumnsFormat.get(
                    column.getKey().substring(0, column.getKey().length() - 5)
            ) != null) {
                column.setCustomVisible(
                        templateColumnsFormat.get(column.getKey().substring(0, column.getKey().length() - 5))
                                .isVisible());
                column.setFreeze(
                        templateColumnsFormat.get(column.getKey().substring(0, column.getKey().length() - 5)).isFreeze());
                continue;
            }
            if (templateColumnsFormat.get(column.getKey()) != null) {
                column.setCustomVisible(templateColumnsFormat.get(column.getKey()).isVisible());
                column.setFreeze(templateColumnsFormat.get(column.getKey()).isFreeze());
            } else {
                if(!column.isBaseVisible()){
                    continue;
                }
                if (!column.isCustomVisible()) {
                    column.setCustomVisible(true);
                }
                if (column.isFreeze()) {
                    column.setFreeze(false);
                }
            }
        }
        // Cached before the grid is rebuilt so the page cache holds the updated visibility and
        // freeze flags.
        cacheTemplateInfo(templateColumnInfo);
        // 动态增加头
        EntryAp entryAp = createEntryAp(currentEntityKey, templateConfig);
        IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
        Map<String, Object> control = entryAp.createControl();
        putFreezeFiled(control, entryColumns);
        // Sends the rebuilt column definition to the client for this entry's grid.
        clientViewProxy.preInvokeControlMethod(currentEntityKey, "createGridColumns", new Object[]{control});

    }

    protected EntryAp createEntryAp(String entityNumber, EntryTemplateConfig templateConfig) {
        // 生成多tab的分录
        return ApplyTemplateUtils.createEntryAp(entityNumber, templateConfig.getEntryColumns(),false, setOrderAndFilter(templateConfig), getMemberShowType());

    }

    /**
     * Falls back to NAME when there is no view, the cached value is empty, or the value is not a
     * known show type.
     */
    protected MemberShowType getMemberShowType(){
        IFormView view = getView();
        if(view == null){
            return MemberShowType.NAME;
        }
        String showType = (String) view.getPageCache().get("memberShowType");
        if(StringUtils.isEmpty(showType)){
            return MemberShowType.NAME;
        }
        MemberShowType enumByValue = MemberShowType.getEnumByValue(showType);
        if(enumByValue == null  ){
            return MemberShowType.NAME;
        }
        return enumByValue;

    }

    /**
     * Passed to createEntryAp as its order-and-filter flag; this base class always passes false,
     * and subclasses can override it.
     */
    protected boolean setOrderAndFilter(EntryTemplateConfig templateConfig) {
        return false;
    }

    protected void cacheTemplateInfo(BgApplyENtryInfo templateColumnInfo) {
        getPageCache().put("bgApplyENtryInfo", SerializationUtils.toJsonString(templateColumnInfo));
    }

    /**
     * 获取要清除数据的row
     */
    private Map<String, List<Integer>> getToClearRow(Map<Long, List<Integer>> clearData, Map<String, Long> templateIds) {
        Map<String, List<Integer>> toClearRow = new HashMap<>(16);

        for (Map.Entry<String, Long> templateId : templateIds.entrySet()) {
            Long template = templateId.getValue();
            List<Integer> rows = clearData.get(template);
            if (rows != null) {
                toClearRow.put(templateId.getKey(), rows);
            }
        }
        return toClearRow;
    }

    /**
     * 清除行数据
     */
    private void clearRowData(Map<String, List<Integer>> toClearRow) {
        for (Map.Entry<String, List<Integer>> clearRow : toClearRow.entrySet()) {
            String entityKey = clearRow.getKey();
            List<Integer> rows = clearRow.getValue();
            int[] rowsArr = new int[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                // Incoming row numbers are 1-based; the model takes 0-based indices, so [1, 3]
                // deletes rows 0 and 2.
                rowsArr[i] = rows.get(i) - 1;
            }
            getModel().deleteEntryRows(entityKey, rowsArr);
        }
    }

    /**
     * 数据初始化处理
     */
    private void handleDataInitClosedCallBack(Object returnData) {
        if (returnData != null) {
            List<Map<String, String>> resultDimMapList = (List<Map<String, String>>) SerializationUtils.fromJsonString(returnData.toString(), List.class);
            Tab tabap = (Tab) getView().getControl("tabap");
            String currentTab = tabap.getCurrentTab();
            // The tab key is the entry entity key after a three-character prefix.
            String entryEntityKey = currentTab.substring(3);
            BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
            if (entryInfoFromFormParam == null) {
                return;
            }
            Map<String, EntryTemplateConfig> entryTemplateConfigMap = entryInfoFromFormParam.getEntryTemplateConfig();
            EntryTemplateConfig entryTemplateConfig = entryTemplateConfigMap.get(entryEntityKey);

            // This is the local result of getMultiDimRelationList(), not the field of the same
            // name.
            BillAllMultiRelationDomain multiDimRelationList = getMultiDimRelationList();
            List<Map<String, String>> relationMapList = Lists.newArrayList();
            MultiDimRelationScheme multiDimRelationScheme = null;
            if (multiDimRelationList != null) {
                List<MultiDimRelationScheme> billAllMultiDimMainColumnRelation =
                        multiDimRelationList.getBillAllMultiDimMainColumnRelation();
                if (CollectionUtils.isNotEmpty(billAllMultiDimMainColumnRelation)) {
                    multiDimRelationScheme =
                            multiDimRelationList.getSchemeMap().get(entryEntityKey);
                }
            }
            // When the entry has a relation scheme, every returned map is replaced by one merged
            // copy per matched relation. A map that matches no relation is dropped. The copies are
            // appended after the loop so the list is not changed while it is being iterated.
            Iterator<Map<String, String>> iterator = resultDimMapList.iterator();
            while (iterator.hasNext()) {
                Map<String, String> map = iterator.next();
                if (multiDimRelationScheme != null) {
                    List<Map<String, String>> selectDimMap = getSelectDimMap(multiDimRelationScheme, map);
                    if (CollectionUtils.isNotEmpty(selectDimMap)) {
                        for (Map<String, String> stringStringMap : selectDimMap) {
                            Map<String, String> relationMap = Maps.newLinkedHashMap();
                            relationMap.putAll(map);
                            relationMap.putAll(stringStringMap);
                            relationMapList.add(relationMap);
                        }
                    }
                    iterator.remove();
                }
            }
            if (CollectionUtils.isNotEmpty(relationMapList)) {
                resultDimMapList.addAll(relationMapList);
            }
            List<Map<String, Object>> applyBillInitData = ApplyBillServiceHelper.getInstance().getApplyBillInitData(getModelId(), entryTemplateConfig
                    , resultDimMapList);
            /**
             * 先把数据去重。
             */
            removeExistEntryDimCombination(applyBillInitData, entryTemplateConfig, entryEntityKey);

            if (CollectionUtils.isNotEmpty(applyBillInitData)) {
                // 单位数据
                BigDecimal unitData = this.getUnitData(entryTemplateConfig.getUnit());
                int rowCount = this.getModel().getEntryRowCount(entryEntityKey);
                // Covers the existing rows and the new ones, indices 0 to rowCount + n - 1, so all
                // rows get locked again after the load.
                int[] lockRowIndex =  new int[applyBillInitData.size()+rowCount];
                for(int i = 0; i< applyBillInitData.size()+rowCount; i++){
                    lockRowIndex[i] = i;
                }
                // Values are set inside beginInit/endInit so each setValue does not fire change
                // handling. Dependent columns are updated explicitly, and the view is refreshed
                // once at the end.
                getModel().beginInit();

                // New rows are appended after the existing ones, so data row i - rowCount goes to
                // grid row i.
                this.getModel().batchCreateNewEntryRow(entryEntityKey, applyBillInitData.size());
                Map<String, MeasureColumn> moneyMeasureColumnMap = new HashMap<>(16);
                for (int i = rowCount; i < applyBillInitData.size()+rowCount; i++) {
                    Map<String, Object> data = applyBillInitData.get(i-rowCount);
                    for (Map.Entry<String, Object> mapEntry : data.entrySet()) {
                        String key = mapEntry.getKey();
                        Object value = mapEntry.getValue();
                        if (StringUtils.isEmpty(key)) {
                            continue;
                        }
                        // Only currency columns are cached; for any other key getMoneyColumn is
                        // called again on every row.
                        MeasureColumn measureColumn = moneyMeasureColumnMap.get(key);
                        if (measureColumn == null) {
                            MeasureColumn moneyColumn = getMoneyColumn(key, entryTemplateConfig.getEntryColumns());
                            if (moneyColumn != null) {
                                value = changeValByDivideUnit(value, unitData);
                                moneyMeasureColumnMap.put(key, moneyColumn);
                            }
                        } else {
                            value = changeValByDivideUnit(value, unitData);
                        }
                        getModel().setValue(key, value, i);
                        // 更新字段更新处理
                        setDataInitColumnUpdate(key, entryTemplateConfig, i, entryEntityKey);
                    }
                }
                lockCellsByRows(entryEntityKey, lockRowIndex,false, true);
                getModel().endInit();
                getView().updateView(entryEntityKey);
            }
            // Shown whenever data came back, even if deduplication left nothing to add.
            getView().showSuccessNotification(ResManager.loadKDString("数据初始化完成",
                    "BgApplyBillBasePlugin_21", "epm-eb-formplugin",new Object[0]));

        }
    }


    /**
     * Dimension and relation dimension columns only; a null or empty list gives an empty list.
     */
    private List<BaseColumn> getAllDimCols(List<BaseColumn> columns) {
        if (CollectionUtils.isEmpty(columns)) {
            return new ArrayList<>(16);
        }
        return columns.stream().filter(t -> {
            return t.getType() == ColumnEnum.Dimension || t.getType() == ColumnEnum.RelationDimension;
        }).collect(Collectors.toList());
    }

    private void removeExistEntryDimCombination(List<Map<String, Object>> resultDimMapList, EntryTemplateConfig entryTemplateConfig, String entryEntityKey) {
        List<BaseColumn> dimensionColumns = getAllDimCols(entryTemplateConfig.getEntryColumns());
        Map<String, String> dimNumberKeyMap = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        for (BaseColumn dimensionColumn : dimensionColumns) {
            if (dimensionColumn instanceof DimensionColumn) {
                DimensionColumn dimensionColumn1 = (DimensionColumn) dimensionColumn;
                dimNumberKeyMap.put(dimensionColumn1.getDimNumber(), dimensionColumn1.getKey());
            } else if (dimensionColumn instanceof RelationDimensionColumn) {
                RelationDimensionColumn dimensionColumn1 = (RelationDimensionColumn) dimensionColumn;
                Dimension dimension = modelCacheHelper.getDimension(dimensionColumn1.getDimensionId());
                // Relation dimension columns whose dimension is not in the model cache are left
                // out of the comparison.
                if (dimension == null) {
                    continue;
                }
                dimNumberKeyMap.put(dimension.getNumber(), dimensionColumn1.getKey());
            }
        }

        Map<String, Map<Long, Set<Integer>>> entryColMap = new HashMap<>(16);

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryEntityKey);
        // With no existing rows nothing is removed.
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = (DynamicObject) entryEntity.get(i);
                for (Map.Entry<String, String> entry : dimNumberKeyMap.entrySet()) {
                    String colKey = entry.getValue();
                    DynamicObject dynamicObject1 = dynamicObject.getDynamicObject(colKey);

                    // Index of column key to member id to the row indices holding it. An empty
                    // cell is recorded under id 0.
                    Map<Long, Set<Integer>> memberIndexMap = entryColMap.computeIfAbsent(colKey, t -> new HashMap<>(16));
                    if (dynamicObject1 == null) {
                        Set<Integer> integers = memberIndexMap.computeIfAbsent(0L, t -> new HashSet<>(16));
                        integers.add(i);
                    } else {
                        Set<Integer> integers = memberIndexMap.computeIfAbsent(dynamicObject1.getLong("id"), t -> new HashSet<>(16));
                        integers.add(i);
                    }

                }
            }

            // A candidate is dropped when some existing row holds the same member on every
            // dimension column it carries. Values that are not Long ids, and keys that are not
            // dimension columns, are left out of the comparison. For example, a candidate with two
            // dimension ids that both sit on row 2 gives row 2 two hits, equal to the compared
            // size of 2, so it is removed.
            Iterator<Map<String, Object>> iterator = resultDimMapList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> map = iterator.next();
                boolean flag = true;
                Map<Integer,List<Integer>> indexCountMap = new HashMap<>(16);
                int count = 0;
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    String colKey = entry.getKey();
                    Object memberNumber = entry.getValue();
                    if (!(memberNumber instanceof Long)) {
                        count++;
                        continue;
                    }
                    Map<Long, Set<Integer>> memberIndexSetMap = entryColMap.get(colKey);
                    if (memberIndexSetMap == null) {
                        count++;
                        continue;
                    }
                    Set<Integer> integers = memberIndexSetMap.get(memberNumber);
                    // One compared member that is on no row proves the candidate is new, so it is
                    // kept.
                    if (CollectionUtils.isEmpty(integers)) {
                        flag = false;
                        break;
                    }
                    for(Integer integer: integers){
                        List<Integer> integers1 = indexCountMap.computeIfAbsent(integer, t -> new ArrayList<>(16));
                        integers1.add(integer)    ;
                    }

                }
                // A candidate with no comparable dimension values leaves indexCountMap empty and
                // is always kept.
                if(flag && indexCountMap.size()>0){
                    int size = map.size() - count;

                    boolean flag1 = false;
                    for(Map.Entry<Integer,List<Integer>> entry: indexCountMap.entrySet()){
                        List<Integer> value = entry.getValue();
                        if(value.size() == size){
                            flag1 = true;
                            break;
                        }
                    }
                    if(flag1){
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * 判断是不是有金额类型、币种类型的度量列
     * 意义就是发现有金额列，就需要去进行单位转化
     */
    private MeasureColumn getMoneyColumn(String columnKey, List<BaseColumn> entryColumns) {
        // Returns the first column with this key only if it is a measure column mapped to a Metric
        // member whose data type is currency. Any other column returns null, and its value keeps
        // its unit.
        for (BaseColumn entryColumn : entryColumns) {
            if (StringUtils.equals(columnKey, entryColumn.getKey())) {
                if (entryColumn.getType() == ColumnEnum.Measure) {
                    MeasureColumn measureColumn = (MeasureColumn) entryColumn;
                    List<DataMapDimension> dataMapDimensions = measureColumn.getDataMapDimensions();
                    for (DataMapDimension dataMapDimension : dataMapDimensions) {
                        long dimensionRememberId = dataMapDimension.getDimensionRememberId();
                        long dimensionId = dataMapDimension.getDimensionId();
                        Dimension dimension = getIModelCacheHelper().getDimension(dimensionId);
                        if (StringUtils.equals(SysDimensionEnum.Metric.getNumber(), dimension.getNumber())) {
                            Member member = getIModelCacheHelper().getMember(dimension.getNumber(), dimensionRememberId);
                            String datatype = member.getDatatype();
                            if (MetricDataTypeEnum.CURRENCY.getIndex().equals(datatype)) {
                                return measureColumn;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * For a monitored column, recomputes each distinct dependent column on the same row. Only
     * calculated and number columns are handled; other types are skipped.
     */
    private void setDataInitColumnUpdate(String key, EntryTemplateConfig entryTemplateConfig, int rowIndex, String entryentityName) {
        // Both lists are read from the page cache on every call, that is, once for each cell set
        // during data init.
        String monitorColumnKeyListStr = (String) getPageCache().get("monitorColumnKeyList");
        List<String> monitorColumnKeyList = (List) SerializationUtils.fromJsonString(monitorColumnKeyListStr,
                List.class);

        Map<String, List<String>> updateColumnKeyMap =
                (Map) SerializationUtils.fromJsonString(getPageCache().get("updateColumnKeyMap"),
                        Map.class);

        if (monitorColumnKeyListStr != null && monitorColumnKeyList.contains(key)) {
            List<String> updateKeyList = updateColumnKeyMap.get(key).stream()
                    .distinct()
                    .collect(Collectors.toList());
            for (String updateKey : updateKeyList) {
                List<BaseColumn> list = entryTemplateConfig.getEntryColumns();
                for (BaseColumn column : list) {
                    String columnKey = column.getKey();
                    if (columnKey.equals(updateKey)) {
                        ColumnEnum type = column.getType();
                        int value1 = type.getValue();
                        // 6: 计算列, 7: 数字列
                        switch (value1) {
                            case 6:
                                handleCalculateColumnUpdate(rowIndex, updateKey, column, entryentityName, entryTemplateConfig);
                                break;
                            case 7:
                                handleNumberColumnUpdate(rowIndex, updateKey, column, entryentityName, entryTemplateConfig);
                                break;
                            default:
                                continue;
                        }

                    }
                }
            }
        }

    }

    private List<Map<String, String>> getSelectDimMap(MultiDimRelationScheme multiDimRelationScheme,
                                                      Map<String, String> map) {
        List<Map<String, String>> result = Lists.newArrayList();
        if (multiDimRelationScheme == null) {
            return result;
        }
        List<MultiDimRelationItem> oneToOneItems = new ArrayList<>(16);
        List<MultiDimRelationItem> multiToOneItems = new ArrayList<>(16);

        List<MultiDimRelationItem> dimRelationItems = multiDimRelationScheme.getDimRelationItems();
        for (MultiDimRelationItem dimRelationItem : dimRelationItems) {
            List<MultiDimRelationMember> relationDimMemberList = dimRelationItem.getRelationDimMemberList();
            int flag = 0;
            int flag2 = 0;
            for (MultiDimRelationMember multiDimRelationMember : relationDimMemberList) {
                String dimColumnKey = multiDimRelationMember.getDimColumnKey();
                String dimNumber = multiDimRelationMember.getDimNumber();
                if (StringUtils.isEmpty(dimColumnKey)) {
                    continue;
                }
                String dimMemberNum = map.get(dimNumber);
                String dimMemberNumber = multiDimRelationMember.getDimMemberNumber();
                if (StringUtils.equals(dimMemberNum, dimMemberNumber)) {
                    flag++;
                }else{
                    if(StringUtils.isEmpty(dimMemberNumber)){
                        flag2++;
                    }
                }
            }
            // 一对一
            if (flag == 1 && flag2 == 1) {
                oneToOneItems.add(dimRelationItem);
            } else if (flag == relationDimMemberList.size()) {
                int size = multiDimRelationScheme.getDimNumberIdMap().size();
                if (size - 1 > relationDimMemberList.size()) {
                    oneToOneItems.add(dimRelationItem);
                } else {
                    multiToOneItems.add(dimRelationItem);
                }
            }
        }

        // The same map instance is added once per matched item, so every entry in the result is
        // that one map, and a later item overwrites an earlier one with the same dimension number.
        Map<String, String> relationMap = Maps.newHashMap();
        // Many-to-one items take precedence; one-to-one items are used only when no many-to-one
        // item matched.
        if (CollectionUtils.isNotEmpty(multiToOneItems)) {
            for (MultiDimRelationItem multiDimRelationItem : multiToOneItems) {
                MultiDimRelationMember mainDimMember = multiDimRelationItem.getMainDimMember();
                relationMap.put(mainDimMember.getDimNumber(),
                        mainDimMember.getDimMemberNumber());
                result.add(relationMap);

            }
        } else if (CollectionUtils.isNotEmpty(oneToOneItems)) {
            for (MultiDimRelationItem multiDimRelationItem : oneToOneItems) {
                MultiDimRelationMember mainDimMember = multiDimRelationItem.getMainDimMember();
                relationMap.put(mainDimMember.getDimNumber(),
                        mainDimMember.getDimMemberNumber());
                result.add(relationMap);
            }
        }

        return result;
    }

    /**
     * 格式化前缀
     */
    protected  String formatSign(String sign, Object cellBaseData)  {
        if ( cellBaseData == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        if (cellBaseData instanceof EntityCellBaseData) {
            int level = ((EntityCellBaseData) cellBaseData).getLevel();
            if (level > 1) {
                for (int i = 1; i < level; i++) {
                    sb.append(' ').append(' ');
                }
            }
        }

        sb.append(sign);
        sb.append(getCellData(cellBaseData));
        return sb.toString();
    }




}
