package kd.epm.eb.formplugin.applybill;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dimension.multidimrelation.domain.BillAllMultiRelationDomain;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationItem;
import kd.epm.eb.common.entity.memberF7.SingleTreeF7Parameter;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener, CellClickListener, TabSelectListener,
        BeforeF7SelectListener, RowClickEventListener, UploadListener, AttachmentDownloadListener, AttachmentOperaClickListener, SelectRowsEventListener, IApplyBill {

        //获取显示格式
    protected String getCellData(String name, String number) {
        String cellData = name;
        MemberShowType memberShowType = getMemberShowType();
        // A show type that matches no case keeps the name.
        switch (memberShowType) {
            case NAME:
                cellData = name;
                break;
            case NUMBER:
                cellData = number;
                break;
            case NAME_NUMBER:
                // For example, number "A01" and name "Cash" give "A01#Cash".
                cellData = number + "#" + name;
            default:
                break;
        }
        // With NAME_NUMBER and both parts empty, only the separator would remain, so an empty cell
        // is shown instead.
        if ("#".equals(cellData)){
            cellData = "";
        }
        return cellData;
    }

    //获取显示格式
    protected String getCellData(Object object) {
        String name = null;
        String number = null;
        if (object instanceof EntityCellBaseData){
            EntityCellBaseData cellBaseData = (EntityCellBaseData) object;
            name = cellBaseData.getName();
            number = cellBaseData.getNumber();
        }else if (object instanceof ListSelectedRow) {
            ListSelectedRow selectedRow = (ListSelectedRow)object;
            name = selectedRow.getName();
            number = selectedRow.getNumber();
        }else if (object instanceof DynamicObject) {
            DynamicObject dyn = (DynamicObject)object;
            name = dyn.getString("name");
            number = dyn.getString("number");
        }else{
            return null;
        }
        return getCellData(name, number);
    }

    /**
     * 是否隐藏不可录入行
     * @param templateModel
     */
    private boolean setHiddenDimensionCache(DynamicObject templateModel){
        boolean hiddenisLock = false;
        if (templateModel == null){
            return hiddenisLock;
        }
        String json = templateModel.getString("cachedata_Tag");
        if(StringUtils.isNotEmpty(json)){
            List<Map<String,String>> allList =  SerializationUtils.fromJsonString(json, List.class);
            if (allList != null && !allList.isEmpty()){
                List<Map<String,String>> finds = allList.stream().filter(s -> s.get("panel").equals("panel1")).collect(Collectors.toList());
                if (!finds.isEmpty()){
                    Map<String,String> dimIdMapMemberId = new HashMap<>(16);
                    for (Map<String,String> map: finds){
                        // If a dimension id appears twice, the later member id wins.
                        dimIdMapMemberId.put(map.get("dimensionId"),map.get("memberId"));
                    }
                    // Ids are converted to long only for the query. Map keys stay strings, which
                    // is why the lookup below uses the string id.
                    QFilter qFilter = new QFilter("id", "in", dimIdMapMemberId.keySet().stream().map(IDUtils::toLong).collect(Collectors.toSet()));
                    DynamicObject[] datas = BusinessDataServiceHelper.load("epm_dimension","id,membermodel", new QFilter[]{qFilter});
                    if (datas != null && datas.length > 0){
                        List<Boolean> states = new ArrayList<>(16);
                        for (DynamicObject data: datas){
                            String memberId = dimIdMapMemberId.get(data.getString("id"));
                            // Members that no longer exist are skipped rather than counted as leaf
                            // or non-leaf.
                            if (QueryServiceHelper.exists(data.getString("membermodel"), memberId)){
                                DynamicObject memberModel = BusinessDataServiceHelper.loadSingle(memberId, data.getString("membermodel"));
                                if (memberModel != null){
                                    states.add(memberModel.getBoolean("isleaf"));
                                }
                            }
                        }

                        if (!states.isEmpty() && states.contains(false)){
                            hiddenisLock = true;
                        }
                    }
                }
            }
        }
        return hiddenisLock;
    }

    /**
     * The flag goes straight to setEnable, so true makes the cells editable and false locks them.
     * Dimension and FixedValue columns, and the listed keys, are never touched.
     */
    private void lockRow(List<BaseColumn> columns, boolean islock,int rowIndex,List<String> notIncloudkeys){
        if (columns != null && !columns.isEmpty()){
            List<String> keys = new ArrayList<>(10);
            for (BaseColumn s: columns){
                boolean filter = s.getType() != ColumnEnum.Dimension && s.getType() != ColumnEnum.FixedValue
                        && !notIncloudkeys.contains(s.getKey());
                if (filter){
                    keys.add(s.getKey());
                }
            }

            if (keys.size() > 0){
                getView().setEnable(islock,rowIndex,keys.toArray(new String[0]));
            }
        }
    }


    /**
     * Returns null rather than an empty list for null or empty input. Callers check for both.
     */
    private List<BaseColumn> getDimensionColumns(List<BaseColumn> columns){
        if (columns != null && !columns.isEmpty()){
            List<BaseColumn> finds = columns.stream().filter(s -> s.getType() == ColumnEnum.Dimension).collect(Collectors.toList());
            return finds;
        }
        return null;
    }

    //缓存可否录入信息
    private void setCacheLock(FormShowParameter formShowParameter,Map<String,Boolean> entryMap){
        // Stored as JSON in the show parameter. getCacheLock reads it back under the same name.
        formShowParameter.setCustomParam("hiddenisLock",SerializationUtils.toJsonString(entryMap));
    }
    //获取可否录入信息
    private Map<String,Boolean> getCacheLock(){
        // When nothing is cached, an empty map is returned instead of null.
        String cachstr = (String)getView().getFormShowParameter().getCustomParam("hiddenisLock");
        if (StringUtils.isNotEmpty(cachstr)){
            return SerializationUtils.fromJsonString(cachstr, HashMap.class);
        }
        return new HashMap<>();
    }
    //缓存需要锁定字段
    private void setDissmenColumnKeys(FormShowParameter formShowParameter){
        List<String> dissKeys =  new ArrayList<>();
        BgApplyENtryInfo mApplyENtryInfo = null;
        String paramStr = (String)formShowParameter.getCustomParam("bgApplyENtryInfo");
        if(paramStr != null) {
            mApplyENtryInfo = SerializationUtils.fromJsonString(paramStr, BgApplyENtryInfo.class);
        }
        if(mApplyENtryInfo != null) {
            Map<String, EntryTemplateConfig> result = mApplyENtryInfo.getEntryTemplateConfig();
            if (result != null) {
                Collection<List<BaseColumn>> values = new ArrayList<>(16);
                for (Map.Entry<String, EntryTemplateConfig> entry : result.entrySet()) {
                    values.add(entry.getValue().getEntryColumns());
                }

                for (List<BaseColumn> list: values){
                    // Both dimension column types count, so a change in either one triggers the
                    // lock and duplicate checks.
                    List<String> keys = list.stream().filter(s -> s.getType() == ColumnEnum.Dimension
                            || s.getType() == ColumnEnum.RelationDimension).map(BaseColumn::getKey).collect(Collectors.toList());
                    dissKeys.addAll(keys);
                }

            }
        }
        formShowParameter.setCustomParam("dissKeys",SerializationUtils.toJsonString(dissKeys));
    }

    //获取需要锁定字段
    private List<String> getDissmenColumnKeys(){
        String cachstr = (String)getView().getFormShowParameter().getCustomParam("dissKeys");
        if (StringUtils.isNotEmpty(cachstr)){
            return SerializationUtils.fromJsonString(cachstr, List.class);
        }
        return new ArrayList<>();
    }

    //校验字段锁定
    protected void updateLock(String key,Object value,int rowIndex){
        if (value == null){
            return;
        }
        List<String> dissKeys = getDissmenColumnKeys();
        if(dissKeys.contains(key)){
            Map<String, String> keys = getCacheColumnKeyMapEntryKey();
            if (keys != null){
                String entrykey = keys.get(key);
                Map<String,Boolean> states = getCacheLock();
                if (states != null){
                    boolean state = states.get(entrykey);
                    BgApplyENtryInfo mApplyENtryInfo = getEntryInfoFromFormParam();
                    if(mApplyENtryInfo != null) {
                        Map<String, EntryTemplateConfig> result = mApplyENtryInfo.getEntryTemplateConfig();
                        if (result != null){
                            List<BaseColumn> columns =  result.get(entrykey).getEntryColumns();
                            List<String> notLockKeys = new ArrayList<>(16);
                            notLockKeys.add(result.get(entrykey).getBusPlanDetailKey());
                            // A true cached flag for the entry disables every editable column in
                            // the row. Otherwise a column becomes editable only when each filled
                            // dimension member is a leaf. The bus plan detail column is always
                            // left untouched.
                            if (state){
                                lockRow(columns,false,rowIndex,notLockKeys);
                            }else{
                                List<BaseColumn> disColumns = getDimensionColumns(columns);
                                List<Boolean> rowstates = new ArrayList<>();
                                if (disColumns != null && !disColumns.isEmpty()){
                                    for (BaseColumn baseColumn: disColumns){
                                        String disKey = baseColumn.getKey();
                                        DynamicObject disModel = (DynamicObject)getModel().getValue(disKey);
                                        if (disModel != null){
                                            long id = disModel.getLong("id");
                                            String entityId = baseColumn.getBaseEntityId();
                                            DynamicObject memberModel = BusinessDataServiceHelper.loadSingle(id, entityId);
                                            if (memberModel != null){
                                                boolean fieldState =memberModel.getBoolean("isleaf");
                                                rowstates.add(fieldState);
                                            }
                                        }
                                    }
                                }

                                // When no dimension member is filled or none can be loaded, the
                                // row's enabled state is not changed.
                                if (!rowstates.isEmpty()){
                                    long count = rowstates.stream().filter(s -> s ==false).count();
                                    // One non-leaf member (count 1) disables the row. All leaves
                                    // (count 0) enable it.
                                    lockRow(columns,count <= 0,rowIndex,notLockKeys);
                                }
                            }

                        }

                    }
                }
            }
        }
    }

    //校验维度重复
    private void validateDimensionCombIsRepeat(String key,Object value,int rowIndex){
        if (value == null){
            return;
        }
        List<String> dissKeys = getDissmenColumnKeys();
        if(dissKeys.contains(key)){
            Map<String, String> keys = getCacheColumnKeyMapEntryKey();
            if (keys != null){
                String entrykey = keys.get(key);
                BgApplyENtryInfo mApplyENtryInfo = getEntryInfoFromFormParam();
                if (mApplyENtryInfo != null){
                    Map<String, EntryTemplateConfig> result = mApplyENtryInfo.getEntryTemplateConfig();
                    EntryTemplateConfig templateConfig = result.get(entrykey);
                    if (templateConfig != null){
                        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
                        List<BaseColumn> disColumns = new LinkedList<>();
                        List<BaseColumn> measureColumns = new LinkedList<>();
                        for (BaseColumn column:templateConfig.getEntryColumns()){
                            if (column.getType() == ColumnEnum.Dimension ||column.getType() == ColumnEnum.RelationDimension){
                                disColumns.add(column);
                            }else if(column.getType() == ColumnEnum.Measure){
                                measureColumns.add(column);
                            }
                        }

                        if (!disColumns.isEmpty()){
                            // The combination key is the member ids joined in column order with no
                            // separator. For example, ids 101 and 202 give "101202".
                            StringBuilder currentValue = new StringBuilder();
                            boolean hasValue= isHasValueForDimensionColumn(disColumns,rowIndex,currentValue);
                            if (hasValue){
                                boolean isReturn =  compareDimensionValue(entrykey,currentValue.toString(),disColumns,rowIndex,key);
                                // Measure values are recomputed for this row only when no
                                // duplicate was found, so a cleared field does not trigger a
                                // recalculation.
                                if (!isReturn && !measureColumns.isEmpty()){
                                    BgApplyBillUtils.getInstance().updateMeasureValue(modelCacheHelper,templateConfig,getModel(),Collections.singleton(rowIndex),getUnitData(templateConfig.getUnit()));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops at the first empty dimension cell and returns false. The builder may already hold part
     * of the key at that point, so callers use it only when true is returned.
     */
    private boolean isHasValueForDimensionColumn(List<BaseColumn> columns,int rowIndex,StringBuilder stringBuilder){
        for (BaseColumn baseColumn: columns){
            String disKey = baseColumn.getKey();
            DynamicObject disModel = (DynamicObject)getModel().getValue(disKey,rowIndex);
            if (disModel == null){
                return false;
            }
            stringBuilder.append(disModel.getString("id"));
        }
        return true;
    }

    private boolean isHasValueForDimensionColumn(List<BaseColumn> columns,DynamicObject entry,StringBuilder stringBuilder){
        for (BaseColumn baseColumn: columns){
            String disKey = baseColumn.getKey();
            DynamicObject disModel = entry.getDynamicObject(disKey);
            if (disModel == null){
                return false;
            }
            stringBuilder.append(disModel.getString("id"));
        }
        return true;
    }


    /**
     * Looks for another row of the entry with the same dimension combination. The row being edited
     * is skipped by position, and rows with any empty dimension cell never match. On the first
     * match it shows the 1-based row number, clears the edited field in this row and returns true.
     * Otherwise it returns false.
     */
    protected boolean compareDimensionValue(String entrykey,String currentvalue,List<BaseColumn> columns,int rowIndex,String key){
        DynamicObjectCollection entrys = getModel().getEntryEntity(entrykey);
        if (entrys != null && !entrys.isEmpty()){
            for (DynamicObject entry:entrys){
                int index = entrys.indexOf(entry);
                if (rowIndex == index){
                    continue;
                }
                StringBuilder stringBuilder = new StringBuilder();
                boolean isall = isHasValueForDimensionColumn(columns,entry,stringBuilder);
                if (isall && StringUtils.equals(currentvalue,stringBuilder.toString())){
                    // The index is 0-based, while users see rows counted from 1.
                    this.getView().showErrorNotification(ResManager.loadResFormat("维度组合中，与第%1行存在重复", "BgApplyBillPlugin_11", "epm-eb-formplugin", index+1));
                    getModel().setValue(key,null,rowIndex);
                    return true;

                }
            }
        }
        return false;

    }

    // 格式key:字段key,value:entrykey
    private void setCacheColumnKeyMapEntryKey(FormShowParameter formShowParameter,Map<String,String> keyMapKey){
        formShowParameter.setCustomParam("fieldKeyMapEntryKey",SerializationUtils.toJsonString(keyMapKey));
    }

    private Map<String,String> getCacheColumnKeyMapEntryKey(){
        String cachstr = (String)getView().getFormShowParameter().getCustomParam("fieldKeyMapEntryKey");
        if (StringUtils.isNotEmpty(cachstr)){
            return SerializationUtils.fromJsonString(cachstr, HashMap.class);
        }
        return new HashMap<>();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent){
        String key = beforeF7SelectEvent.getProperty().getName();
        BasedataEdit source = (BasedataEdit)beforeF7SelectEvent.getSource();
        String entryKey = source.getEntryKey();
        // collectorg only gets a close callback. All other fields go through the relation filter
        // first.
        if (StringUtils.equals("collectorg",key)){
            ListShowParameter showParameter= (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            CloseCallBack closeCallBack = new CloseCallBack(this, "collectorg");
            showParameter.setCloseCallBack(closeCallBack);
        }else{
            // 处理多维关联录入F7字段值选过滤
            handleMultiMainDimColumnF7(beforeF7SelectEvent);
        }
        Long bizCtrlRangeId = getBizCtrlRangeId();
        // A business model id of 0 means none is set. Every F7 except collectorg would then have
        // no model to filter by, so selection is refused.
        if (bizCtrlRangeId == 0){
            throw new KDBizException(ResManager.loadKDString("业务模型为空。", "BgApplyBillBasePlugin_16", "epm-eb-formplugin", new Object[0]));
        }
         // The F7 tree is limited to the dataset bound to the entry that owns this field.
         Long datasetId = getDatasetId(entryKey);
        SingleTreeF7Parameter singleTreeF7Parameter = new SingleTreeF7Parameter();
        singleTreeF7Parameter.getDataSetIds().add(datasetId);
        switchF7(beforeF7SelectEvent,bizCtrlRangeId,singleTreeF7Parameter);
    }

    // 处理多维关联录入F7字段值选过滤
    private void handleMultiMainDimColumnF7(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        int rowIndex = beforeF7SelectEvent.getRow();
        BasedataEdit source = (BasedataEdit) beforeF7SelectEvent.getSource();
        String entryKey = source.getEntryKey();

        List<Long> mainDimMemberIds = new ArrayList<>(16);
        String mainDimNumber = "";

        BillAllMultiRelationDomain multiDimRelationList = getMultiDimRelationList();
        if (multiDimRelationList != null) {
            if (multiDimRelationList.columnKeyIsMainColumn(key)) {// 是主维度列
                // Cached main-dimension ids for this entry take precedence over rebuilding from
                // relation items. On that path mainDimNumber stays empty, so the dataset filter
                // below is not added.
                String cacheRelationItemsStr = getPageCache().get("cacheRelationMainDimIds#" + entryKey);
                if (StringUtils.isNotEmpty(cacheRelationItemsStr)) {
                    mainDimMemberIds = SerializationUtils.fromJsonString(cacheRelationItemsStr, List.class);
                } else {
                    List<MultiDimRelationItem> multiDimRelationItems = getMultiDimRelationItems( multiDimRelationList.getSchemeMap().get(entryKey), rowIndex, entryKey);
                    for (MultiDimRelationItem multiDimRelationItem : multiDimRelationItems) {
                        // Only leaf main-dimension members are offered in the F7 list.
                        if (multiDimRelationItem.getMainDimMember().isLeaf()) {
                            mainDimNumber = multiDimRelationItem.getMainDimMember().getDimNumber();
                            mainDimMemberIds.add(multiDimRelationItem.getMainDimMember().getDimMemberId());
                        }
                    }
                }
            }
        }else{
            // Without a multi-dimension relation domain, the relation-dimension keys come from the
            // page cache instead.
            List<String> relationDimKeys = SerializationUtils.fromJsonString(getPageCache().get("relationDimKeys"), List.class);
            if (relationDimKeys.contains(key)){
                mainDimMemberIds = relationDimensionF7Select(beforeF7SelectEvent, key);
            }
        }

        // 构建 QFilter
        QFilter filter = new QFilter("id", "in", mainDimMemberIds);

        // 设置过滤条件
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        Long datasetId = getDatasetId(entryKey);

        DynamicObject datasetObj = BusinessDataServiceHelper.loadSingle(datasetId, "eb_dataset");
        // The dataset restriction applies only when the main dimension is Account.
        if (datasetObj != null && StringUtils.equals(mainDimNumber,SysDimensionEnum.Account.getNumber())) {
            filter.and("dataset", "=", datasetObj.getLong("id"));
        }
        List<QFilter> qFilterList = new ArrayList<>(16);
        qFilterList.add(filter);
        // This replaces the list filter parameter of the F7 with the id filter built above.
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }

}
