/*
 * Edits a scheme that maps members of one chosen dimension from a source business model to a
 * receiving business model inside one model, one mapping per row of the entry grid "entryentity".
 * When both business-model pickers hold a value, initMixedDimension fills the dimension combo with
 * the dimensions both models share and caches them, base64-serialized, in the page cache under
 * dim_cache. The chosen dimension then relabels the grid columns and, for Account only, shows the
 * sub-dimension columns. Member cells open a single-select member F7 whose result returns through
 * closedCallBack; import and export move rows through a modal import page and an Excel template.
 * Before save, validate checks the header, duplicate schemes in stored data, and each row's
 * members for emptiness, existence and overlap.
 */
package kd.epm.eb.formplugin.decompose.plugin.target;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.target.TargetSchemeDimMapperPojo;
import kd.epm.eb.common.dao.target.TargetSchemeDimMemberMapPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Plugin of the mapping form; registerListener attaches it to the three base-data pickers, the
 * three member-name text fields, the toolbar buttons and the grid. Most handlers read the model id
 * through getModelId, which prefers the id cached in the page under KEY_MODEL_ID over the base
 * class value.
 */
public class TargetSchemeDimMapperPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ClickListener, BasedataFuzzySearchListener, CellClickListener {
    private static final String BAR_NEW = "bar_new";
    private static final String BAR_DELETE = "bar_delete";
    private static final String SCR_BUSS_MODEL = "scrbussmodel";
    private static final String TAR_BUSS_MODEL = "tarbussmodel";
    private static final String SELECT_DIMENSION = "select_dimension";
    private static final String SELECT_DIMENSION_NAME = "dimensionname";
    private static final String SCR_MEMBER_NAME = "scrmembername";
    private static final String SCR_MEMBER = "scrmember";
    private static final String TAR_MEMBER_NAME = "tarmembername";
    private static final String TAR_MEMBER = "tarmember";
    private static final String SUB_DIMENSION = "subdimensionid";
    private static final String SUB_DIMENSION_NUMBER = "subdimension";
    private static final String SUB_MEMBER_NAME = "submembername";
    private static final String SUB_MEMBER = "submember";

    /**
     * Scenario number that the source business model picker requires in
     * "scenarioentry.appscenario.number"; the receiving picker has no such filter.
     */
    private static final String TARGET_SCENARIO_NUMBER = "Target_sys";

    /**
     * 记录源业务模型id
     */
    private static final String KEY_SCR_BUSMODEL_ID = "KEY_SCR_BUSMODEL_ID";
    /**
     * Page cache key for the map from dimension number to Dimension of the dimensions both
     * business models share. Only initMixedDimension writes it; updateSelectDimName,
     * changeEntryEntityTableHead and getSubDimNumber deserialize it on each use.
     */
    private static final String DIMENSION_CACHE = "dim_cache";
    private static final String BTN_ADDLINE = "addentry";
    private static final String BTN_DELLINE = "deleteentry";
    private static final String SAVE = "save";
    private static final String YES = "Yes";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String USE_STATUS = "usestatus";
    private static final String IMPORT = "import";
    private static final String EXPORT = "export";
    /**
     * Appended after ".number" in the first column header that the non-Account export writes.
     */
    private static final String OPER = "*";
    /**
     * Localized label appended to the dimension name in the export header for the name columns;
     * getNumberCn supplies the label for the number columns and for the grid number headers.
     */
    private static String getNameCn(){
        return ResManager.loadKDString("名称","TargetSchemeDimMapperPlugin_15","epm-eb-formplugin");
    }
    private static String getNumberCn(){
        return ResManager.loadKDString("编码","TargetSchemeDimMapperPlugin_17","epm-eb-formplugin");
    }
    /**
     * Close-callback action id of the modal import page; its return data is the list of imported
     * mappings that refreshDataEntity merges into the grid.
     */
    private static final String IMPORT_CLOSE = "import_close";
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // All three base-data pickers route into beforeF7Select, which picks the filter by the
        // control key.
        BasedataEdit scrBussModel = this.getControl(SCR_BUSS_MODEL);
        scrBussModel.addBeforeF7SelectListener(this);

        BasedataEdit tarBussModel = this.getControl(TAR_BUSS_MODEL);
        tarBussModel.addBeforeF7SelectListener(this);

        BasedataEdit subDim = this.getControl(SUB_DIMENSION);
        subDim.addBeforeF7SelectListener(this);

        // Member columns are plain text fields, so clicking one goes to click(), which opens the
        // member F7; the chosen member comes back through closedCallBack.
        TextEdit scrMember = this.getControl(SCR_MEMBER_NAME);
        scrMember.addClickListener(this);

        TextEdit tarMember = this.getControl(TAR_MEMBER_NAME);
        tarMember.addClickListener(this);

        TextEdit subMember = this.getControl(SUB_MEMBER_NAME);
        subMember.addClickListener(this);

        //单独处理按钮
        this.addClickListeners(SELECT_DIMENSION, BTN_ADDLINE, BTN_DELLINE, IMPORT, EXPORT);
        // Grid cell clicks reach cellClick, which forwards them to the base class click, not to
        // this class's click.
        EntryGrid entry = this.getControl("entryentity");
        entry.addCellClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Model id from the custom parameters is both cached, so that getModelId returns it, and
        // written to the "model" field; a null or zero id leaves both untouched.
        BaseShowParameter param = (BaseShowParameter) this.getView().getFormShowParameter();
        if (param != null) {
            IPageCache pageCache = this.getPageCache();
            Long modelId = (Long) PluginUtils.getCustomParams(this.getView(), "KEY_MODEL_ID");
            if (modelId != null && modelId != 0L) {
                pageCache.put("KEY_MODEL_ID", String.valueOf(modelId));
                this.getModel().setValue("model", modelId);
            }

            // For any status other than ADDNEW the combo options are rebuilt from the loaded
            // business models with defaultFlag false, so the stored dimension is not replaced by
            // Account and the number field is locked.
            if (BillOperationStatus.ADDNEW.getValue() != param.getStatus().getValue()) {
                initMixedDimension(false);
            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The standard new and delete bar buttons are hidden; rows are added and removed through
        // the addentry and deleteentry buttons, handled in click().
        this.getView().setVisible(false, BAR_NEW, BAR_DELETE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new record takes its model id and, when given, its source business model id from the
        // custom parameters. The source id arrives as text and goes through Long.valueOf, so a
        // non-numeric value throws NumberFormatException.
        super.afterCreateNewData(e);
        IPageCache pageCache = this.getPageCache();
        Long modelId = (Long) PluginUtils.getCustomParams(this.getView(), "KEY_MODEL_ID");
        if (modelId != null && modelId != 0L) {
            pageCache.put("KEY_MODEL_ID", String.valueOf(modelId));
            this.getModel().setValue("model", modelId);
        }

        String customParams = (String)PluginUtils.getCustomParams(this.getView(), "KEY_SCR_BUSMODEL_ID");
        if (StringUtils.isNotBlank(customParams)) {
            Long scrBussModelId = Long.valueOf(customParams);
            pageCache.put(KEY_SCR_BUSMODEL_ID, String.valueOf(scrBussModelId));
            this.getModel().setValue(SCR_BUSS_MODEL, scrBussModelId);
        }
    }

    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
    }

    public void afterImportData(ImportDataEventArgs e) {
        // Drop the cached control mapping after import
        CacheServiceHelper.remove("CONTROL_MAPPING_CACHE1");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (SCR_MEMBER_NAME.equals(actionId)) {
            this.fillDimMember(e, actionId);
        }

        if (TAR_MEMBER_NAME.equals(actionId)) {
            this.fillDimMember(e, actionId);
        }

        if (SUB_MEMBER_NAME.equals(actionId)) {
            this.fillDimMember(e, actionId);
        }

        if (IMPORT_CLOSE.equals(actionId)) {
            // The import page returns a list of TargetSchemeDimMemberMapPojo; a null return leaves
            // the grid as it was.
            List<TargetSchemeDimMemberMapPojo> mapObjList = (List<TargetSchemeDimMemberMapPojo>) e.getReturnData();
            if (mapObjList != null){
                //重新设定数据源
                refreshDataEntity(mapObjList);
            }
        }
    }

    /**
     * Merges imported mappings into the grid by source member number. Each existing row takes the
     * first mapping with the same source number, and that mapping is removed from the list, so
     * each mapping updates at most one row; mappings left over are appended as new rows. Example:
     * rows A and B with imports B and C update row B, append C and leave A as it was.
     * Sub-dimension columns are written only while Account is the selected dimension. The writes
     * are bracketed by beginInit and endInit, and the grid is refreshed once with updateView at
     * the end.
     */
    private void refreshDataEntity(List<TargetSchemeDimMemberMapPojo> mapObjList) {
        this.getModel().beginInit();

        IDataModel dataModel = this.getModel();
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity("entryentity");
        String dimNumber = (String) this.getModel().getValue(SELECT_DIMENSION);
        if (CollectionUtils.isNotEmpty(entryEntity)){
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject row = entryEntity.get(i);
                String scrMemberNumber = row.getString(SCR_MEMBER);
                Iterator<TargetSchemeDimMemberMapPojo> ite = mapObjList.iterator();
                while (ite.hasNext()) {
                    TargetSchemeDimMemberMapPojo obj = ite.next();
                    // An existing row whose source number matches no mapping keeps its values;
                    // because of the break, a source number that appears twice in the import
                    // updates one row and appends the second copy.
                    if (!obj.getScrMember().equals(scrMemberNumber)){
                        continue;
                    }

                    dataModel.setValue(SCR_MEMBER, obj.getScrMember(), i);
                    dataModel.setValue(SCR_MEMBER_NAME, obj.getScrMemberName(), i);
                    dataModel.setValue(TAR_MEMBER, obj.getTarMember(), i);
                    dataModel.setValue(TAR_MEMBER_NAME, obj.getTarMemberName(), i);

                    if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                        dataModel.setValue(SUB_DIMENSION, obj.getSubDimensionId(), i);
                        dataModel.setValue(SUB_DIMENSION_NUMBER, obj.getSubDimension(), i);
                        dataModel.setValue(SUB_MEMBER, obj.getSubMember(), i);
                        dataModel.setValue(SUB_MEMBER_NAME, obj.getSubMemberName(), i);
                    }
                    ite.remove();
                    break;
                }
            }
        }
        for (TargetSchemeDimMemberMapPojo obj : mapObjList) {
            int newRowIndex = this.getModel().createNewEntryRow("entryentity");
            dataModel.setValue(SCR_MEMBER, obj.getScrMember(), newRowIndex);
            dataModel.setValue(SCR_MEMBER_NAME, obj.getScrMemberName(), newRowIndex);
            dataModel.setValue(TAR_MEMBER, obj.getTarMember(), newRowIndex);
            dataModel.setValue(TAR_MEMBER_NAME, obj.getTarMemberName(), newRowIndex);
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                dataModel.setValue(SUB_DIMENSION, obj.getSubDimensionId(), newRowIndex);
                dataModel.setValue(SUB_DIMENSION_NUMBER, obj.getSubDimension(), newRowIndex);
                dataModel.setValue(SUB_MEMBER, obj.getSubMember(), newRowIndex);
                dataModel.setValue(SUB_MEMBER_NAME, obj.getSubMemberName(), newRowIndex);
            }
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * Writes the member picked in the single-select F7 into the first selected grid row. Only
     * element 0 of the returned rows is used; an empty or null return changes nothing. Values go
     * straight onto the row object with set, and updateView then redraws the grid.
     */
    private void fillDimMember(ClosedCallBackEvent e, String key) {
        ListSelectedRowCollection selectedRowCollection =  (ListSelectedRowCollection) e.getReturnData();
        String dimNumber = (String) this.getModel().getValue(SELECT_DIMENSION);
        if (selectedRowCollection != null && selectedRowCollection.size() != 0) {
            ListSelectedRow returnData = selectedRowCollection.get(0);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            EntryGrid entryGrid =  this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // Requires a selected grid row; the F7 is opened from a click on a cell of the grid.
            DynamicObject dynamicObject = entryEntity.get(selectRows[0]);
            if (SCR_MEMBER_NAME.equals(key)) {
                dynamicObject.set(SCR_MEMBER_NAME, returnData.getName());
                dynamicObject.set(SCR_MEMBER, returnData.getNumber());
            } else if (TAR_MEMBER_NAME.equals(key)) {
                dynamicObject.set(TAR_MEMBER_NAME, returnData.getName());
                dynamicObject.set(TAR_MEMBER, returnData.getNumber());
                // A new receiving Account member clears the row's sub-dimension and sub-member,
                // because beforeF7Select derives the allowed sub-dimensions from that account
                // member's dataset.
                if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                    int i = this.getSelectRowNumber();
                    this.getModel().setValue(SUB_DIMENSION, null, i);
                    this.getModel().setValue(SUB_DIMENSION_NUMBER, null, i);
                    this.getModel().setValue(SUB_MEMBER_NAME, null, i);
                    this.getModel().setValue(SUB_MEMBER, null, i);
                }
            } else if (SUB_MEMBER_NAME.equals(key)) {
                dynamicObject.set(SUB_MEMBER_NAME, returnData.getName());
                dynamicObject.set(SUB_MEMBER, returnData.getNumber());
            }
            this.getView().updateView("entryentity");
        }
    }

    /**
     * Returns the first selected row index, or 0 when nothing is selected, so callers then act on
     * row 0.
     */
    private int getSelectRowNumber() {
        EntryGrid entryEntity =  this.getControl("entryentity");
        int[] selectRows = entryEntity.getSelectRows();
        int i = 0;
        if (selectRows.length != 0) {
            i = selectRows[0];
        }
        return i;
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String action = e.getCallBackId();
        if ((SCR_BUSS_MODEL.equals(action) || TAR_BUSS_MODEL.equals(action) || SELECT_DIMENSION.equals(action)) && YES.equals(e.getResultValue())) {
            clearLine();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Restricts each picker to the current model. Source business models must carry the target
        // scenario and differ from the chosen receiving model; receiving models must differ from
        // the source, and with no source chosen getBussModelId gives 0, so the filter becomes id
        // != 0. Sub-dimensions must be non-system dimensions whose number is in the candidate list
        // built below.
        if (e.getSource() instanceof BasedataEdit) {
            BasedataEdit basedataEdit = (BasedataEdit) e.getSource();
            if (SCR_BUSS_MODEL.equals(basedataEdit.getKey())) {
                ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit)this.getControl(SCR_BUSS_MODEL)).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList(16);
                }
                qFilterList.add(new QFilter("model", "=", getModelId()));
                qFilterList.add(new QFilter("scenarioentry.appscenario.number", "=", TARGET_SCENARIO_NUMBER));
                Object tarBussModel = this.getModel().getValue(TAR_BUSS_MODEL);
                if (tarBussModel != null) {
                    Long tarBussModelId = getBussModelId(tarBussModel);
                    qFilterList.add(new QFilter("id", "!=", tarBussModelId));
                }
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, (String)null));
            } else if (TAR_BUSS_MODEL.equals(basedataEdit.getKey())) {
                ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit)this.getControl(TAR_BUSS_MODEL)).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList(16);
                }
                qFilterList.add(new QFilter("model", "=", getModelId()));
                Object scrBussModel = this.getModel().getValue(SCR_BUSS_MODEL);
                Long scrBussModelId = getBussModelId(scrBussModel);
                qFilterList.add(new QFilter("id", "!=", scrBussModelId));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, (String)null));
            } else if (SUB_DIMENSION.equals(basedataEdit.getKey())) {
                ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit)this.getControl(SUB_DIMENSION)).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList(16);
                }
                qFilterList.add(new QFilter("model", "=", getModelId()));
                qFilterList.add(new QFilter("issysdimension", "=", "0"));
                // The candidates are the non-preset dimensions of the dataset of the row's
                // receiving Account member when the model cache finds it, otherwise those of the
                // receiving business model. getSubDimNumber then removes the shared dimensions:
                // with non-preset Product and Channel and Product in dim_cache, only Channel is
                // offered, and an empty list yields an "in" filter over no numbers.
                int i = this.getSelectRowNumber();
                String number = (String) this.getModel().getValue(TAR_MEMBER, i);
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
                Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), number);
                List<String> dimNumbers = new ArrayList<>(16);
                if (member != null){
                    //获取科目成员所在数据集下的非预设维度
                    Long datasetId = member.getDatasetId();
                    dimNumbers = modelCache.getDimensionList(datasetId).stream().filter(dimension -> !dimension.isPreset()).map(BaseCache::getNumber).collect(Collectors.toList());
                }else{
                    Object tarBussModel = this.getModel().getValue(TAR_BUSS_MODEL);
                    Long tarBussModelId = getBussModelId(tarBussModel);
                    dimNumbers = modelCache.getDimensionListByBusModel(tarBussModelId).stream().filter(d -> !d.isPreset()).map(BaseCache::getNumber).collect(Collectors.toList());
                }
                getSubDimNumber(dimNumbers);
                qFilterList.add(new QFilter("number", "in", dimNumbers));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, (String)null));
            }

        }
    }

    /**
     * Removes from the given list, in place, every dimension number that is a key of the dim_cache
     * map, so a dimension offered in the main combo does not remain as a sub-dimension candidate.
     * An empty list or a blank cache leaves the list unchanged.
     */
    private void getSubDimNumber(List<String> dimNumbers) {
        if (CollectionUtils.isNotEmpty(dimNumbers)){
            String dimCache = this.getPageCache().get(DIMENSION_CACHE);
            if (StringUtils.isNotBlank(dimCache)) {
                Map<String, Dimension> dimensionMap = (Map)SerializationUtils.deSerializeFromBase64(dimCache);
                Set<String> retain = dimensionMap.keySet();
                dimNumbers.removeAll(retain);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName){
            case SCR_BUSS_MODEL:
            case TAR_BUSS_MODEL:
                initMixedDimension(true);
                this.checkEntryEntity(propName);
                break;
            case SELECT_DIMENSION:
                changeEntryEntityTableHead();
                updateSelectDimName();
                this.checkEntryEntity(propName);
                break;
            case SCR_MEMBER_NAME:
            case TAR_MEMBER_NAME:
            case SUB_MEMBER_NAME:
                this.setNameAndNumberNull(propName, e);
                break;
            case SUB_DIMENSION:
                int i = this.getSelectRowNumber();
                updateSubDimensionNumber(i);
                this.getModel().setValue(SUB_MEMBER_NAME, null, i);
                this.getModel().setValue(SUB_MEMBER, null, i);
                break;
        }
    }

    /**
     * Clears both the name and number of a member pair when the name changes from empty to
     * non-empty or from non-empty to empty; a change between two non-empty values keeps both.
     * Example: typing "abc" into an empty name cell clears the name and its number, and deleting
     * "abc" also clears the number. Only the first ChangeData is read; the first selected row is
     * used, and with no selection setValue is called without a row index.
     */
    private void setNameAndNumberNull(String key, PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        String newValueS = "";
        String oldValueS = "";
        if (newValue != null) {
            newValueS = newValue.toString();
        }
        if (oldValue != null) {
            oldValueS = oldValue.toString();
        }

        EntryGrid entryEntity = this.getControl("entryentity");
        int[] selectRows = entryEntity.getSelectRows();

        int index = 0;
        if ((newValueS.isEmpty() && !oldValueS.isEmpty()) || (!newValueS.isEmpty() && oldValueS.isEmpty())) {
            if (SCR_MEMBER_NAME.equals(key)) {
                if (selectRows.length > 0){
                    index = selectRows[0];
                    this.getModel().setValue(SCR_MEMBER_NAME, null, index);
                    this.getModel().setValue(SCR_MEMBER, null, index);
                }else{
                    this.getModel().setValue(SCR_MEMBER_NAME, null);
                    this.getModel().setValue(SCR_MEMBER, null);
                }
            } else if (TAR_MEMBER_NAME.equals(key)) {
                if (selectRows.length > 0){
                    index = selectRows[0];
                    this.getModel().setValue(TAR_MEMBER_NAME, null, index);
                    this.getModel().setValue(TAR_MEMBER, null, index);
                }else{
                    this.getModel().setValue(TAR_MEMBER_NAME, null);
                    this.getModel().setValue(TAR_MEMBER, null);
                }
            }else if (SUB_MEMBER_NAME.equals(key)) {
                if (selectRows.length > 0){
                    index = selectRows[0];
                    this.getModel().setValue(SUB_MEMBER_NAME, null, index);
                    this.getModel().setValue(SUB_MEMBER, null, index);
                }else{
                    this.getModel().setValue(SUB_MEMBER_NAME, null);
                    this.getModel().setValue(SUB_MEMBER, null);
                }
            }
        }
    }

    /**
     * An incomplete header (model, both business models and dimension, checked without tips) or a
     * grid with no row data resets the grid at once. Otherwise a confirmation is shown whose OK
     * answer is handled in confirmCallBack; by then the changed field already holds its new value.
     */
    private void checkEntryEntity(String key) {
        if (!this.checkSelect(false)) {
            clearLine();
        } else {
            int count = this.getModel().getEntryRowCount("entryentity");
            if (!this.checkEntryOneRowValue(count)) {
                clearLine();
            } else {
                switch (key){
                    case SCR_BUSS_MODEL:
                        if (this.getModel().getValue(SCR_BUSS_MODEL) != null) {
                            this.getView().showConfirm(ResManager.loadKDString("重新选择目标业务模型会清除当前的所有维度承接成员映射，是否继续?",
                                            "TargetSchemeDimMapperPlugin_4", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(SCR_BUSS_MODEL, this));
                        }
                        break;
                    case TAR_BUSS_MODEL:
                        if (this.getModel().getValue(TAR_BUSS_MODEL) != null) {
                            this.getView().showConfirm(ResManager.loadKDString("重新选择承接业务模型会清除当前的所有维度承接成员映射，是否继续?",
                                            "TargetSchemeDimMapperPlugin_5", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(TAR_BUSS_MODEL, this));
                        }
                        break;
                    case SELECT_DIMENSION:
                        if (this.getModel().getValue(SELECT_DIMENSION) != null) {
                            this.getView().showConfirm(ResManager.loadKDString("重新选择维度会清除当前的所有维度承接成员映射，是否继续?",
                                            "TargetSchemeDimMapperPlugin_6", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(SELECT_DIMENSION, this));
                        }
                        break;
                }
            }
        }
    }

    /**
     * Two or more rows count as data whatever they contain; a single row counts only if any of its
     * eight mapping columns is filled; zero rows never count. A one-row grid left by clearLine
     * therefore resets without a prompt.
     */
    private boolean checkEntryOneRowValue(int count) {
        if (count > 1) {
            return true;
        } else if (count == 1) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            if (entryEntity != null && entryEntity.get(0) != null) {
                DynamicObject dynamicObject = entryEntity.get(0);
                return StringUtils.isNotBlank(dynamicObject.getString(SCR_MEMBER)) || StringUtils.isNotBlank(dynamicObject.getString(SCR_MEMBER_NAME))
                        || StringUtils.isNotBlank(dynamicObject.getString(TAR_MEMBER)) || StringUtils.isNotBlank(dynamicObject.getString(TAR_MEMBER_NAME))
                        || dynamicObject.get(SUB_DIMENSION) != null
                        || StringUtils.isNotBlank(dynamicObject.getString(SUB_DIMENSION_NUMBER))
                        || StringUtils.isNotBlank(dynamicObject.getString(SUB_MEMBER))
                        || StringUtils.isNotBlank(dynamicObject.getString(SUB_MEMBER_NAME));
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Deleting all rows and then adding one leaves a single blank row, so the grid is never empty
     * after a reset.
     */
    private void clearLine() {
        this.getModel().deleteEntryData("entryentity");
        this.getModel().batchCreateNewEntryRow("entryentity", 1);
    }

    /**
     * Copies the chosen dimension's name from the dim_cache map, not from the model cache, into
     * the dimensionname field; a blank dimension or blank cache changes nothing.
     */
    private void updateSelectDimName() {
        String selectDim = (String) this.getModel().getValue(SELECT_DIMENSION);
        if (StringUtils.isNotBlank(selectDim)) {
            String dimCache = this.getPageCache().get(DIMENSION_CACHE);
            if (StringUtils.isNotBlank(dimCache)) {
                Map<String, Dimension> dimensionMap = (Map)SerializationUtils.deSerializeFromBase64(dimCache);
                String dimName = dimensionMap.get(selectDim).getName();
                this.getModel().setValue(SELECT_DIMENSION_NAME, dimName);
            }
        }

    }

    /**
     * Rebuilds the dimension combo from the two selected business models; it returns with no
     * change when there is no model id or either business model is missing, since a missing one
     * gives id 0. From each model it keeps Account, Entity and every non-preset dimension, then
     * intersects in source order. Example: source Account, Entity, a preset Period and Product
     * against receiving Account, Entity and Channel gives Account and Entity. With defaultFlag
     * true Account is selected when shared; with false the number field is locked, and quoteFlag
     * "1" also locks both pickers and the combo.
     */
    private void initMixedDimension(boolean defaultFlag) {
        Long modelId = this.getModelId();
        if (modelId == null) {
            return;
        }
        ComboEdit combo = (ComboEdit)this.getControl(SELECT_DIMENSION);
        List<ComboItem> items = new ArrayList<>(16);
        Object scrBussModel = this.getModel().getValue(SCR_BUSS_MODEL);
        Long scrBussModelId =getBussModelId(scrBussModel);
        Object tarBussModel = this.getModel().getValue(TAR_BUSS_MODEL);
        Long tarBussModelId = getBussModelId(tarBussModel);
        if (scrBussModelId > 0 && tarBussModelId > 0) {
            IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            List<Dimension> srcDimensions =  cacheHelper.getDimensionListByBusModel(scrBussModelId);
            List<Dimension> tarDimensions =  cacheHelper.getDimensionListByBusModel(tarBussModelId);
            Map<String, Dimension> dimMap = cacheHelper.getDimensionMap();
            List<String> scrDimNumber = srcDimensions.stream().filter(e -> {
                return  SysDimensionEnum.Account.getNumber().equals(e.getNumber()) || SysDimensionEnum.Entity.getNumber().equals(e.getNumber()) ||!e.isPreset();
            }).map(BaseCache::getNumber).collect(Collectors.toList());
            List<String> tarDimNumber = tarDimensions.stream().filter(e -> {
                return  SysDimensionEnum.Account.getNumber().equals(e.getNumber()) || SysDimensionEnum.Entity.getNumber().equals(e.getNumber()) ||!e.isPreset();
            }).map(BaseCache::getNumber).collect(Collectors.toList());
            scrDimNumber.retainAll(tarDimNumber);
            // The map is serialized into dim_cache even when empty, replacing the map of any
            // earlier pair of business models.
            Map<String, Dimension> retainMap = new HashMap(scrDimNumber.size());
            if (!scrDimNumber.isEmpty()) {
                for (String dimNumber : scrDimNumber) {
                    Dimension dimension = dimMap.get(dimNumber);
                    String dimName = dimension.getName();
                    retainMap.put(dimNumber, dimension);
                    items.add(new ComboItem(new LocaleString(dimName), dimNumber));
                    if (defaultFlag && SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                        this.getModel().setValue(SELECT_DIMENSION, dimNumber);
                        this.getModel().setValue(SELECT_DIMENSION_NAME, dimName);
                    }
                }
            }
            combo.setComboItems(items);
            this.getPageCache().put(DIMENSION_CACHE, SerializationUtils.serializeToBase64(retainMap));
            changeEntryEntityTableHead();
            updateSelectDimName();
            if (!defaultFlag) {
                this.getView().setEnable(false, new String[]{NUMBER});
                String quoteFlag = (String) this.getView().getFormShowParameter().getCustomParam("quoteFlag");
                if ("1".equalsIgnoreCase(quoteFlag)){
                    this.getView().setEnable(false, new String[]{NUMBER,SCR_BUSS_MODEL,TAR_BUSS_MODEL,SELECT_DIMENSION});
                }
            }
        }
    }

    /**
     * Relabels the grid for the chosen dimension: both name columns take the dimension name and
     * both number columns take the name plus the localized number label. The four sub-dimension
     * columns are shown only for Account and hidden otherwise, even when dim_cache is blank; with
     * no dimension chosen nothing changes.
     */
    private void changeEntryEntityTableHead() {
        String selectDim = (String) this.getModel().getValue(SELECT_DIMENSION);
        if (StringUtils.isNotBlank(selectDim)) {
            EntryGrid grid = (EntryGrid)this.getControl("entryentity");
            String dimCache = this.getPageCache().get(DIMENSION_CACHE);
            if (StringUtils.isNotBlank(dimCache)) {
                Map<String, Dimension> dimensionMap = (Map) SerializationUtils.deSerializeFromBase64(dimCache);
                String dimName = dimensionMap.get(selectDim).getName();
                String dimNumber = dimName+getNumberCn();
                grid.setColumnProperty(SCR_MEMBER_NAME, "header", new LocaleString(dimName));
                grid.setColumnProperty(SCR_MEMBER, "header", new LocaleString(dimNumber));
                grid.setColumnProperty(TAR_MEMBER_NAME, "header", new LocaleString(dimName));
                grid.setColumnProperty(TAR_MEMBER, "header", new LocaleString(dimNumber));
            }
            if (!SysDimensionEnum.Account.getNumber().equals(selectDim)) {
                this.getView().setVisible(false, new String[]{SUB_DIMENSION, SUB_DIMENSION_NUMBER, SUB_MEMBER_NAME, SUB_MEMBER});
            } else {
                this.getView().setVisible(true, new String[]{SUB_DIMENSION, SUB_DIMENSION_NUMBER, SUB_MEMBER_NAME, SUB_MEMBER});
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    /**
     * A click on a member-name field opens a single-select member F7 for the selected row. Source
     * members use the source business model and the selected dimension; receiving and sub members
     * use the receiving business model, and sub members use the row's sub-dimension number. The F7
     * is limited to the business model's view and, when its id is set, to its datasets; the
     * current members are preselected and the root cannot be chosen.
     */
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        if (source.getKey().equals(SCR_MEMBER_NAME) || source.getKey().equals(TAR_MEMBER_NAME)|| source.getKey().equals(SUB_MEMBER_NAME)) {
            String dimNumber = (String) this.getModel().getValue(SELECT_DIMENSION);
            CloseCallBack closeCallBack = new CloseCallBack(this, source.getKey());
            Long modelId = this.getModelId();
            Object bussModel = new Object();
            String value = "";
            int selectRowNumber;
            switch (source.getKey()){
                case SCR_MEMBER_NAME:
                    bussModel = this.getModel().getValue(SCR_BUSS_MODEL);
                    value = (String) this.getModel().getValue(SCR_MEMBER, this.getSelectRowNumber());
                    break;
                case TAR_MEMBER_NAME:
                    bussModel = this.getModel().getValue(TAR_BUSS_MODEL);
                    value = (String) this.getModel().getValue(TAR_MEMBER, this.getSelectRowNumber());
                    break;
                case SUB_MEMBER_NAME:
                    selectRowNumber = this.getSelectRowNumber();
                    DynamicObject subDimension = (DynamicObject) this.getModel().getValue(SUB_DIMENSION, selectRowNumber);
                    dimNumber = (String) this.getModel().getValue(SUB_DIMENSION_NUMBER, selectRowNumber);
                    // A sub member can be picked only when the row has a sub-dimension and the
                    // stored sub-dimension number equals that object's number;
                    // updateSubDimensionNumber keeps the two in step.
                    if (subDimension != null && !(StringUtils.isBlank(dimNumber)) && subDimension.get(NUMBER).equals(dimNumber)) {
                        bussModel = this.getModel().getValue(TAR_BUSS_MODEL);
                        value = (String) this.getModel().getValue(SUB_MEMBER, this.getSelectRowNumber());
                    }else{
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择辅助承接维度", "TargetSchemeDimMapperPlugin_18",
                                "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    break;
                default:
                    break;
            }

            Long busModelId = getBussModelId(bussModel);
            Long viewId = BusinessModelServiceHelper.getInstance().getViewId(busModelId, dimNumber, this.getModelId());
            MemberF7Parameter f7param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
            f7param.setBusModelId(busModelId);
            f7param.setViewId(viewId);
            if (IDUtils.isNotNull(f7param.getBusModelId())) {
                f7param.setDatasetIds(DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(f7param.getBusModelId()));
            }
            // The stored number may hold several comma-separated numbers; each one found in the
            // model cache is preselected.
            f7param.setSelectIds(getMemberEchoIds(dimNumber,value));
            f7param.setCanSelectRoot(false);
            NewF7Utils.openF7(this.getView(), f7param, closeCallBack);
        }

        // Add line first checks the header with tips shown; delete and export run without header
        // checks, and import checks inside openImportPage.
        if (source.getKey().equals(BTN_ADDLINE) && this.checkSelect(true)) {
            this.addLine();
        }

        if (source.getKey().equals(BTN_DELLINE)) {
            this.delLine();
        }

        if (source.getKey().equals(IMPORT)) {
            this.openImportPage();
        }

        if (source.getKey().equals(EXPORT)) {
            this.exportExcel();
        }

    }

    /**
     * Splits the value on commas and maps each number to its member id through the model cache,
     * skipping numbers not found. The linked set keeps the order of the numbers and drops
     * duplicates; a blank value gives an empty set, so the F7 opens with nothing preselected.
     */
    private Set<Long> getMemberEchoIds(String dimNumber, String value) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        Set<Long> objects = Sets.newLinkedHashSet();
        if (StringUtils.isNotBlank(value)) {
            String[] split = value.split(",");
            for (String s : split) {
                Member member = modelCacheHelper.getMember(dimNumber, s);
                if (member != null) {
                    objects.add(member.getId());
                }
            }
        }
        return objects;
    }


    /**
     * Opens the generic epm_import form modally with TargetSchemeDimMapperImportPlugin added,
     * passing the model id, the selected dimension number and name, and both business model ids (0
     * when absent). The imported mappings come back through the IMPORT_CLOSE callback; nothing
     * opens unless checkSelect passes.
     */
    private void openImportPage() {
        if (this.checkSelect(true)) {
            Map<String, Object> openParameter = new HashMap(16);
            openParameter.put("formId", "epm_import");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            Long modelId = this.getModelId();
            showParameter.setCustomParam("model", modelId);
            String dimNumber = (String) this.getModel().getValue(SELECT_DIMENSION);
            showParameter.setCustomParam("selectDimNumber", dimNumber);
            String dimName = (String) this.getModel().getValue(SELECT_DIMENSION_NAME);
            showParameter.setCustomParam("selectDimName", dimName);
            Object scrBussModel = this.getModel().getValue(SCR_BUSS_MODEL);
            Long scrBussModelId = getBussModelId(scrBussModel);
            Object tarBussModel = this.getModel().getValue(TAR_BUSS_MODEL);
            Long tarBussModelId = getBussModelId(tarBussModel);
            showParameter.setCustomParam("scrBussModel", scrBussModelId);
            showParameter.setCustomParam("tarBussModel", tarBussModelId);
            FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
            showParameter.setFormConfig(formConfig);
            showParameter.addCustPlugin("kd.epm.eb.formplugin.decompose.plugin.target.TargetSchemeDimMapperImportPlugin");
            showParameter.setCloseCallBack(new CloseCallBack(this, IMPORT_CLOSE));
            showParameter.setCaption(ResManager.loadKDString("维度承接成员映射引入","TargetSchemeDimMapperPlugin_16","epm-eb-formplugin"));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Exports every grid row to an Excel download. Account uses the eight-column template and
     * writes from row index 3; other dimensions use the four-column template, write from row index
     * 2 and add a header row first. The file name carries today's date as yyyyMMdd, and the URL
     * goes to the client as a download action.
     */
    private void exportExcel() {
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        if (rowCount == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("维度承接成员映射无数据可引出", "TargetSchemeDimMapperPlugin_6",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }

        String dimNumber = (String) this.getModel().getValue(SELECT_DIMENSION);
        BgExcelWriter excelWriter;
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            excelWriter = createRowsWithAccount(rowCount);
        } else {
            excelWriter = createRowsWithOutAccount(rowCount);
        }
        String fileName = ResManager.loadResFormat("维度承接成员映射清单_%1.xlsx",
                "TargetSchemeDimMapperPlugin_14",
                "epm-eb-formplugin", new Object[]{DateFormatUtils.format(new Date(), "yyyyMMdd")});
        String url = excelWriter.getDownloadUrl(fileName);
        this.getView().getService(IClientViewProxy.class).addAction("download", url);
    }

    private BgExcelWriter createRowsWithOutAccount(int rowCount) {
        BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath("target/targetDimMappingWithOutAccount.xlsx");
        excelWriter.setStarPosition(2, 0);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject entryData = this.getModel().getEntryRowEntity("entryentity", i);
            // Before the first data row, one header row is written. Example: with a dimension
            // named "Org" and number "Entity" the number columns read "Org" plus the number label,
            // then "#Entity.number*", and the name columns read "Org" plus the name label, then
            // "#Entity.name".
            if (i == 0) {
                String dimName = (String) this.getModel().getValue(SELECT_DIMENSION_NAME);
                String dimNumber = (String) this.getModel().getValue(SELECT_DIMENSION);
                StringBuilder dimNumberSb = new StringBuilder();
                dimNumberSb.append(dimName).append(getNumberCn()).append("#").append(dimNumber).append(".").append(NUMBER).append(OPER);
                StringBuilder dimNameSb = new StringBuilder();
                dimNameSb.append(dimName).append(getNameCn()).append("#").append(dimNumber).append(".").append(NAME);
                excelWriter.createRow(dimNumberSb.toString(), dimNameSb.toString(), dimNumberSb.toString(), dimNameSb.toString());
            }

            String scrMember = entryData.getString(SCR_MEMBER);
            String scrMemberName = entryData.getString(SCR_MEMBER_NAME);
            String tarMember = entryData.getString(TAR_MEMBER);
            String tarMemberName = entryData.getString(TAR_MEMBER_NAME);
            excelWriter.createRow(scrMember, scrMemberName, tarMember, tarMemberName);
        }

        return excelWriter;
    }

    private BgExcelWriter createRowsWithAccount(int rowCount) {
        BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath("target/targetDimMappingWithAccount.xlsx");
        // No header row is written here, unlike the non-Account export; the sub-dimension name is
        // read from the referenced sub-dimension object and stays empty when no sub-dimension is
        // set.
        excelWriter.setStarPosition(3, 0);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject entryData = this.getModel().getEntryRowEntity("entryentity", i);
            String scrMember = entryData.getString(SCR_MEMBER);
            String scrMemberName = entryData.getString(SCR_MEMBER_NAME);
            String tarMember = entryData.getString(TAR_MEMBER);
            String tarMemberName = entryData.getString(TAR_MEMBER_NAME);
            String subDimensionNumber = entryData.getString(SUB_DIMENSION_NUMBER);
            DynamicObject subDimension = entryData.getDynamicObject(SUB_DIMENSION);
            String subDimensionName = "";
            if (subDimension != null) {
                subDimensionName = subDimension.getString("name");
            }
            String subMember = entryData.getString(SUB_MEMBER);
            String subMemberName = entryData.getString(SUB_MEMBER_NAME);
            excelWriter.createRow(scrMember, scrMemberName, tarMember, tarMemberName, subDimensionNumber, subDimensionName, subMember, subMemberName);
        }

        return excelWriter;
    }

    /**
     * Checks model, source business model, receiving business model and dimension in that order
     * and stops at the first missing one, so at most one tip appears.
     */
    private boolean checkSelect(boolean showTip) {
        return this.checkModel(showTip) && this.checkSelectScrBussModel(showTip) && this.checkSelectTarBussModel(showTip) && this.checkSelectDim(showTip);
    }

    private boolean checkSelectDim(boolean showTip) {
        boolean re = true;
        String dimNumber = (String) this.getModel().getValue(SELECT_DIMENSION);
        if (StringUtils.isBlank(dimNumber)) {
            re = false;
            if (showTip) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择维度", "TargetSchemeDimMapperPlugin_0",
                        "epm-eb-formplugin", new Object[0]));
            }
        }

        return re;
    }

    private boolean checkSelectTarBussModel(boolean showTip) {
        boolean re = true;
        DynamicObject tarBussModel = (DynamicObject) this.getModel().getValue(TAR_BUSS_MODEL);
        if (tarBussModel == null) {
            re = false;
            if (showTip) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择承接业务模型", "TargetSchemeDimMapperPlugin_1",
                        "epm-eb-formplugin", new Object[0]));
            }
        }
        return re;
    }

    private boolean checkSelectScrBussModel(boolean showTip) {
        boolean re = true;
        DynamicObject scrBussModel = (DynamicObject) this.getModel().getValue(SCR_BUSS_MODEL);
        if (scrBussModel == null) {
            re = false;
            if (showTip) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择目标业务模型", "TargetSchemeDimMapperPlugin_2",
                        "epm-eb-formplugin", new Object[0]));
            }
        }

        return re;
    }

    private boolean checkModel(boolean showTip) {
        boolean re = true;
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model == null) {
            re = false;
            if (showTip) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "TargetSchemeDimMapperPlugin_3",
                        "epm-eb-formplugin", new Object[0]));
            }
        }
        return re;
    }

    /**
     * The id cached under KEY_MODEL_ID by beforeBindData or afterCreateNewData wins; a blank entry
     * falls back to the base class.
     */
    public Long getModelId() {
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isBlank(modelId)) {
            return super.getModelId();
        } else {
            return Long.valueOf(modelId);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        if (SAVE.equals(operate.getOperateKey())) {
            Object numberValue = this.getModel().getValue(NUMBER);
            String tips = NumberCheckUtils.checkNumberRule(numberValue == null ? null : numberValue.toString());
            if (StringUtils.isNotEmpty(tips)) {
                throw new KDBizException(tips);
            }
            if (BooleanUtils.isFalse(this.validate())) {
                args.setCancel(true);
            }
        }

    }

    /**
     * Validates the whole form before save and returns false on any problem, showing a
     * notification for each. In order it checks the number and name, a duplicate source, receiving
     * and dimension combination among the model's other saved schemes, a non-empty grid, and then
     * each row. Some row checks also clear invalid cells so the user must pick the member again.
     */
    private boolean validate() {
        boolean result = true;
        IDataModel model = this.getModel();
        Object value = model.getValue(NUMBER);
        Object name = model.getValue(NAME);
        if (Objects.nonNull(value)) {
            // The pattern matches only when the number consists entirely of CJK ideographs; a
            // mixed value such as "A中" passes this check.
            if (value.toString().matches("[\\u4e00-\\u9fa5]+")) {
                result = false;
                this.getView().showErrorNotification(
                        ResManager.loadKDString("编码不能输入中文", "TargetSchemeDimMapperPlugin_22", "epm-eb-formplugin", new Object[0]));
            } else if(StringUtils.isEmpty(value.toString().trim()) || StringUtils.isEmpty(name.toString())) {
                result = false;
                this.getView().showErrorNotification(
                        ResManager.loadKDString("编码或名称不能仅输入空格", "TargetSchemeDimMapperPlugin_23", "epm-eb-formplugin", new Object[0]));
            }
        }

        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        DynamicObject scrBussModel = (DynamicObject) model.getValue(SCR_BUSS_MODEL);
        DynamicObject tarBussModel = (DynamicObject) model.getValue(TAR_BUSS_MODEL);
        String dimNumber = (String) model.getValue(SELECT_DIMENSION);
        // Other schemes of the same model are loaded, leaving out this record when it already has
        // an id, and compared through contains, which relies on the equals method of
        // TargetSchemeDimMapperPojo.
        if (scrBussModel != null && tarBussModel != null && StringUtils.isNotBlank(dimNumber)) {
            TargetSchemeDimMapperPojo pojo = new TargetSchemeDimMapperPojo(scrBussModel.getLong("id"), tarBussModel.getLong("id"), dimNumber);
            QFilter filter = new QFilter("model", "=", this.getModelId());
            QFilter[] qFilters;
            Long id = (Long) model.getValue("id");
            if (id != null && id != 0L) {
                QFilter idFilter = new QFilter("id", "!=", id);
                qFilters = new QFilter[]{filter, idFilter};
            } else {
                qFilters = new QFilter[]{filter};
            }

            DynamicObject[] tarDimMapper = BusinessDataServiceHelper.load("bgm_targetschemedimmapper", "scrbussmodel.id, tarbussmodel.id, select_dimension", qFilters);
            List<TargetSchemeDimMapperPojo> pojos = new ArrayList(tarDimMapper.length);
            if (tarDimMapper.length > 0) {
                for (DynamicObject object : tarDimMapper) {
                    pojos.add(new TargetSchemeDimMapperPojo((Long) object.getLong("scrbussmodel.id"), (Long)object.getLong("tarbussmodel.id"), object.getString("select_dimension")));
                }

                if (pojos.contains(pojo)) {
                    result = false;
                    this.getView().showTipNotification(ResManager.loadKDString("有重复的目标业务模型、承接业务模型、维度组合", "TargetSchemeDimMapperPlugin_8", "epm-eb-formplugin", new Object[0]));
                }
            }
        }


        DynamicObjectCollection entrys = model.getEntryEntity("entryentity");
        if (entrys.size() == 0) {
            result = false;
            this.getView().showTipNotification(ResManager.loadKDString("单据体至少存在一条记录", "TargetSchemeDimMapperPlugin_7", "epm-eb-formplugin", new Object[0]));
        }

        Map<String, Integer> scrMemberMap = new HashMap(16);
        Map<String, Integer> tarMemberMap = new HashMap(16);
        Map<Integer, List<List<Member>>> leafMemberDescartesMap = new HashMap(16);

        // The flag result is shared across rows: once any earlier check fails, the existence and
        // overlap checks are skipped for this row and every later one, while the empty-name checks
        // still run and report for every row.
        for (int i = 0; i < entrys.size(); ++i) {
            DynamicObject entry = entrys.get(i);
            String scrMemberName = entry.getString(SCR_MEMBER_NAME);
            String tarMemberName = entry.getString(TAR_MEMBER_NAME);
            // A blank name also clears the stored number, so a number without a visible name is
            // not kept.
            if (StringUtils.isBlank(scrMemberName) && StringUtils.isBlank(tarMemberName)) {
                result = false;
                entry.set(SCR_MEMBER, "");
                entry.set(TAR_MEMBER, "");
                this.getView().showTipNotification(ResManager.loadResFormat("第%1行目标测算维度成员和目标承接维度成员不能为空",
                        "TargetSchemeDimMapperPlugin_19", "epm-eb-formplugin", new Object[]{i + 1}));
            } else if (StringUtils.isBlank(scrMemberName)) {
                result = false;
                entry.set(SCR_MEMBER, "");
                this.getView().showTipNotification(ResManager.loadResFormat("第%1行目标测算维度成员不能为空",
                        "TargetSchemeDimMapperPlugin_20", "epm-eb-formplugin", new Object[]{i + 1}));
            } else if (StringUtils.isBlank(tarMemberName)) {
                result = false;
                entry.set(TAR_MEMBER, "");
                this.getView().showTipNotification(ResManager.loadResFormat("第%1行目标承接维度成员不能为空",
                        "TargetSchemeDimMapperPlugin_21", "epm-eb-formplugin", new Object[]{i + 1}));
            }

            if (result) {
                String scrMemberNumber = entry.getString(SCR_MEMBER);
                String tarMemberNumber = entry.getString(TAR_MEMBER);
                DynamicObject subDim = entry.getDynamicObject(SUB_DIMENSION);
                String subDimNumber = entry.getString(SUB_MEMBER);
                // Members are looked up by number in the selected dimension; a number no longer
                // found in the model cache clears that row's name and number.
                Member scrMember = cacheHelper.getMember(dimNumber, scrMemberNumber);
                Member tarMember = cacheHelper.getMember(dimNumber, tarMemberNumber);
                if (scrMember == null) {
                    result = false;
                    this.getModel().setValue(SCR_MEMBER_NAME, null, i);
                    this.getModel().setValue(SCR_MEMBER, null, i);
                    this.getView().showTipNotification(ResManager.loadResFormat("第%1行目标测算维度成员不能为空",
                            "TargetSchemeDimMapperPlugin_20", "epm-eb-formplugin", new Object[]{i + 1}));
                }

                if (tarMember == null) {
                    result = false;
                    this.getModel().setValue(TAR_MEMBER_NAME, null, i);
                    this.getModel().setValue(TAR_MEMBER, null ,i);
                    this.getView().showTipNotification(ResManager.loadResFormat("第%1行目标承接维度成员不能为空",
                            "TargetSchemeDimMapperPlugin_21", "epm-eb-formplugin", new Object[]{i + 1}));
                }

                if (subDim != null && StringUtils.isBlank(subDimNumber)) {
                    result = false;
                    this.getView().showTipNotification(ResManager.loadResFormat("第%1行已选择辅助维度，请选择对应辅助维度成员",
                            "TargetSchemeDimMapperPlugin_24", "epm-eb-formplugin", new Object[]{i + 1}));
                }

                if (result) {
                    // Source members are checked for duplicates and hierarchy overlap in every
                    // dimension. For Account, receiving members are compared as sets of leaf
                    // combinations with the sub-dimension; for other dimensions they go through
                    // the same check as source members.
                    result = checkMemberContains(result, cacheHelper, dimNumber, scrMember, scrMemberMap, i, scrMemberNumber, "scrmember");
                    if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                        // The new row's combinations are compared with those of each earlier
                        // accepted row, and any shared combination fails. Example: row 1 with
                        // account A, leaves a1 and a2, and sub member P, leaf p1, gives [a1,p1]
                        // and [a2,p1]; row 2 with account a2 and P gives [a2,p1] and collides,
                        // while a2 with another sub member Q does not.
                        List<List<Member>> leafMemberDescartes = getDescartesByAccountAndSubDim(cacheHelper, entry, tarMember, i);
                        if (leafMemberDescartesMap.size() > 0){
                            for (Map.Entry<Integer, List<List<Member>>> leafEntry : leafMemberDescartesMap.entrySet()) {
                                int row = leafEntry.getKey().intValue();
                                List<List<Member>> leafList = leafEntry.getValue();
                                if (!Collections.disjoint(leafMemberDescartes, leafList)) {
                                    result = false;
                                    String subMemberNumber = entry.getString(SUB_MEMBER);
                                    if (StringUtils.isNotBlank(subMemberNumber)) {
                                        this.getView().showTipNotification(ResManager.loadResFormat("第%1行和第%2行的目标承接维度成员和辅助维度成员明细节点组合存在重复",
                                                "TargetSchemeDimMapperPlugin_10", "epm-eb-formplugin", new Object[]{i + 1, row + 1}));
                                    } else {
                                        this.getView().showTipNotification(ResManager.loadResFormat("第%1行和第%2行的目标承接维度成员重复或存在上下级关系",
                                                "TargetSchemeDimMapperPlugin_13", "epm-eb-formplugin", new Object[]{i + 1, row + 1}));
                                    }
                                    break;
                                }
                            }

                            // Only rows that passed are stored, so later rows are compared with
                            // accepted rows only; the first Account row is stored without
                            // comparison.
                            if (result) {
                                leafMemberDescartesMap.put(i, leafMemberDescartes);
                            }
                        }else{
                            leafMemberDescartesMap.put(i, leafMemberDescartes);
                        }
                    } else {
                        result = checkMemberContains(result, cacheHelper, dimNumber, tarMember, tarMemberMap, i, tarMemberNumber, "tarmember");
                    }
                }
            }
        }

        return result;
    }

    /**
     * Builds the leaf combinations an Account row covers. With a sub member found in the cache, it
     * is every receiving leaf paired with every leaf of the sub member. Otherwise each receiving
     * leaf is combined with the none member of every non-preset dimension of the member's dataset
     * that is not in dim_cache. Example: leaves a1 and a2 with Product and Channel left give [a1,
     * Product none, Channel none] and [a2, Product none, Channel none]. A blank sub name clears
     * the sub number, and a sub member not found clears both cells.
     */
    private List<List<Member>> getDescartesByAccountAndSubDim(IModelCacheHelper cacheHelper, DynamicObject entry, Member member, int i) {
        List<Member> tarLeafMembers = cacheHelper.getLeaf(member);
        String subDimNumber = entry.getString(SUB_DIMENSION_NUMBER);
        String subMemberName = entry.getString(SUB_MEMBER_NAME);
        if (StringUtils.isBlank(subMemberName)) {
            entry.set(SUB_MEMBER, "");
        }
        String subMemberNumber = entry.getString(SUB_MEMBER);
        Member subMember = cacheHelper.getMember(subDimNumber, subMemberNumber);
        if (subMember == null) {
            this.getModel().setValue(SUB_MEMBER_NAME, null, i);
            this.getModel().setValue(SUB_MEMBER, null, i);
        }
        List<List<Member>> leafLists;
        // Any blank or unknown sub member falls to the none-member branch, so such a row is
        // treated like a row with no sub-dimension.
        if (StringUtils.isNotBlank(subDimNumber) && StringUtils.isNotBlank(subMemberNumber) && subMember != null) {
            List<Member> subLeafMembers = cacheHelper.getLeaf(subMember);
            leafLists = Lists.cartesianProduct(tarLeafMembers, subLeafMembers);
        } else {
            List<List<Member>> subNoneLeafMembers = new ArrayList(16);
            subNoneLeafMembers.add(tarLeafMembers);
            Long datasetId = member.getDatasetId();
            List<String> dimNumbers = cacheHelper.getDimensionList(datasetId).stream().filter(dimension -> !dimension.isPreset()).map(BaseCache::getNumber).collect(Collectors.toList());
            getSubDimNumber(dimNumbers);
            List<Member> subNoneMembers;
            if (CollectionUtils.isNotEmpty(dimNumbers)) {
                for(Iterator dimIterator = dimNumbers.iterator(); dimIterator.hasNext();) {
                    String dimNumber = (String)dimIterator.next();
                    subNoneMembers = new ArrayList(16);
                    Dimension dimension =  cacheHelper.getDimension(dimNumber);
                    String noneNumber = dimension.getNoneNumber();
                    Member noneMember = cacheHelper.getMember(dimNumber, noneNumber);
                    subNoneMembers.add(noneMember);
                    subNoneLeafMembers.add(subNoneMembers);
                }
            }

            leafLists = Lists.cartesianProduct(subNoneLeafMembers);
        }
        return leafLists;
    }

    /**
     * Compares a member with each member recorded so far in the map, which maps member number to
     * row index. An equal number fails as a duplicate; otherwise, if either member's getAllMembers
     * numbers contain the other's number, it fails as a hierarchy relation. Example: row 1 holds
     * "A" and row 2 holds "A1", found in A's list, so the message names rows 2 and 1. The loop
     * stops at the first conflict, and the member is recorded only when the result stays true.
     */
    private boolean checkMemberContains(boolean result, IModelCacheHelper cacheHelper, String dimNumber,  Member member, Map<String, Integer> tarMemberMap, int i, String memberNumber, String memberType) {
        List<String> curLeafMemberNumbers = member.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toList());
        Iterator entryIterator = tarMemberMap.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry<String, Integer> tarMemberEntry = (Map.Entry)entryIterator.next();
            String beforeMemberNumber = tarMemberEntry.getKey();
            Member beforeMember = cacheHelper.getMember(dimNumber, beforeMemberNumber);
            List<String> beforeLeafMemberNumbers = beforeMember.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toList());
            int row = tarMemberEntry.getValue();
            // memberType only chooses between the source and receiving messages; both branches
            // apply the same two tests.
            if ("scrmember".equals(memberType)) {
                if (memberNumber.equals(beforeMemberNumber)) {
                    result = false;
                    this.getView().showTipNotification(ResManager.loadResFormat("第%1行和第%2行的目标测算维度成员重复"
                            , "TargetSchemeDimMapperPlugin_27", "epm-eb-formplugin", new Object[]{i + 1, row + 1}));
                    break;
                }

                if (curLeafMemberNumbers.contains(beforeMemberNumber) || beforeLeafMemberNumbers.contains(memberNumber)) {
                    result = false;
                    this.getView().showTipNotification(ResManager.loadResFormat("第%1行和第%2行的目标测算维度成员存在上下级关系",
                            "TargetSchemeDimMapperPlugin_9", "epm-eb-formplugin", new Object[]{i + 1, row + 1}));
                    break;
                }
            } else if ("tarmember".equals(memberType)) {
                if (memberNumber.equals(beforeMemberNumber)) {
                    result = false;
                    this.getView().showTipNotification(ResManager.loadResFormat("第%1行和第%2行的目标承接维度成员重复",
                            "TargetSchemeDimMapperPlugin_11", "epm-eb-formplugin", new Object[]{i + 1, row + 1}));
                    break;
                }

                if (curLeafMemberNumbers.contains(beforeMemberNumber) || beforeLeafMemberNumbers.contains(memberNumber)) {
                    result = false;
                    this.getView().showTipNotification(ResManager.loadResFormat("第%1行和第%2行的目标承接维度成员存在上下级关系",
                            "TargetSchemeDimMapperPlugin_12", "epm-eb-formplugin", new Object[]{i + 1, row + 1}));
                    break;
                }
            }
        }

        if (result) {
            tarMemberMap.put(memberNumber, i);
        }
        return result;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        // After a successful save the number field is locked, as it is when an existing record
        // opens.
        if (SAVE.equals(operate.getOperateKey()) && args.getOperationResult().isSuccess()) {
            this.getView().setEnable(false, new String[]{NUMBER});
        }
    }

    /**
     * Appends one empty row at the end of the grid; the click handler calls it only after
     * checkSelect passes.
     */
    protected void addLine() {
        this.getModel().createNewEntryRow("entryentity");
    }

    protected void delLine() {
        EntryGrid entry = this.getControl("entryentity");
        // The focused row is used, not the selected rows; a negative focus index means no row, and
        // a tip is shown instead.
        int rowIndex = entry.getEntryState().getFocusRow();
        if (rowIndex >= 0) {
            this.getModel().deleteEntryRow("entryentity", rowIndex);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择要删除的行", "TargetSchemeDimMapperPlugin_25",
                    "epm-eb-formplugin", new Object[0]));
        }

    }

    @Override
    public String getBizEntityNumber() {
        // The entity number comes from the data model's entity type name; writeLog passes it with
        // the app id to OperationLogUtil.
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public void writeLog(String opName, String opDescription) {
        OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), opName, opDescription);
    }

    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }

    public void handleData(BasedataFuzzySearchEvent searchEvent) {}

    /**
     * Returns the id of a business-model object, or 0 for null; callers test for a value above 0
     * or use 0 in an id != filter. A non-null argument must be a DynamicObject.
     */
    private Long getBussModelId(Object bussModel) {
        if (bussModel != null) {
            return ((DynamicObject)bussModel).getLong("id");
        }
        return 0L;
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // Forwarded to the base class click, so a cell click does not run the member F7 or button
        // handling of this class's click.
        super.click(cellClickEvent);
    }

    /**
     * Keeps the sub-dimension number column equal to the picked sub-dimension's number, or null
     * when it is cleared; click() compares the two before opening the sub member F7, and export
     * writes this column.
     */
    private void updateSubDimensionNumber(int i) {
        DynamicObject subDim = (DynamicObject) this.getModel().getValue(SUB_DIMENSION, i);
        if (subDim != null) {
            String subDimNumber = subDim.getString(NUMBER);
            this.getModel().setValue(SUB_DIMENSION_NUMBER, subDimNumber, i);
        } else {
            this.getModel().setValue(SUB_DIMENSION_NUMBER, null, i);
        }

    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }
}
