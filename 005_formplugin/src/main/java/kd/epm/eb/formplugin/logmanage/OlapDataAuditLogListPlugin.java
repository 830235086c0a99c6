/*
 * Runs the query page for OLAP data audit logs of one model and one dataset. When new data is
 * created, it sets defaults: the start of today, the model saved for the user, and that model's
 * "default" dataset. It then fills the operation-type combo and builds one text field per dataset
 * dimension in the "selmemberap" panel. Each field key maps to a dimension number, held in
 * dim_f7Key and the page cache. Clicking a field opens a range selector whose picks are cached as
 * JSON under the field key. Show and refresh merge those picks with read permissions into one
 * audit query and load up to 10000 rows into the grid.
 */
package kd.epm.eb.formplugin.logmanage;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.olapdataaudit.AuditLogBill;
import kd.epm.eb.business.olapdataaudit.OlapDataAuditLogSearchOP;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.Page;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractBaseListPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.utils.PluginUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;

/**
 * OLAP数据操作审计日志查询
 */
public class OlapDataAuditLogListPlugin extends AbstractBaseListPlugin implements CommonMethod, BeforeF7SelectListener {
    private static final Log log = LogFactory.getLog(OlapDataAuditLogListPlugin.class);

    private static final String START_DATETIME = "startdatetime";
    private static final String END_DATETIME = "enddatetime";
    private static final String ENTRYENTITY = "entryentity";
    private static final String MODEL = "model";
    private static final String DATASET = "dataset";
    private static final String TRANSACTIONTYPE = "transactiontype";
    private static final String BARITEMSHOWLOG = "baritemshowlog";
    private static final String BARITEMREFRESH = "baritemrefresh";
    private static final String BARITEMRESET = "baritemreset";
    private static final String BARITEMDOWNLOAD = "baritemdownload";
    /**
     * Only the first page is ever requested, with this page size; putInPage shows both the total
     * and the listed count when the total is larger.
     */
    private static final int DEFAULT_PAGE = 1;
    private static final int DEFAULT_PAGESIZE = 10000;

    /**
     * 筛选条件option
     */
    private static final String SEL_MEMBER_AP = "selmemberap";
    /**
     * Grid column keys for non-preset dimensions, handed out in order by createDimComponents: the
     * first non-preset dimension takes c1, the second c2, and so on up to eleven columns.
     */
    private static final List<String> hide_list = Arrays.asList("c1", "c2", "c3", "c4", "c5", "c6", "c7", "c8","c9","c10","c11");

    /**
     * Every dynamic dimension field key starts with this prefix; onGetControl, click,
     * closedCallBack and clearDimSelect use it to recognise those fields among all other controls.
     */
    public static final String all_f7_key_prefix = "ebf7_";

    /**
     * Non-preset dimensions get keys such as "ebf7_customize1", "ebf7_customize2" instead of a key
     * built from their number.
     */
    public static final String userdefined_F7_Key_prefix = "customize";

    /**
     * Entity whose fields clearDimSelect walks to find the dynamic dimension fields.
     */
    private static final String EPM_AUDIT_LOG = "eb_olapdataauditlog";

    /**
     * Maps each dynamic field key to its dimension number. addF7Items puts into it without a null
     * check, so getDimMapping must have initialised it earlier. When it is empty, getDimMapping
     * rebuilds it from the page cache or the show parameter.
     */
    private Map<String, String> dim_f7Key;

    /**
     * Page-cache key holding the serialized dim_f7Key, written by cacheF7MappingKey and read by
     * getDimMapping.
     */
    public static final String F7_MAPPING_CACHE = "f7_mapping_cache";


    /**
     * 注册监听
     *
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks go to itemClick, and F7 lookups on dataset and model go to
        // beforeF7Select.
        this.addItemClickListeners("toolbarap");
        this.addF7SelectListener(this, DATASET);
        this.addF7SelectListener(this, MODEL);
    }

    @Override
    public void onGetControl(final OnGetControlArgs e) {
        super.onGetControl(e);
        String ctrlKey = e.getKey();
        // The ebf7_ fields are added at runtime by createDimComponents, so their control is built
        // here on demand. It is a TextEdit bound to this model and view, with this plugin as click
        // listener, so clicking the field reaches click() and opens the range selector.
        if (ctrlKey.startsWith(all_f7_key_prefix)) {
            TextEdit edit = new TextEdit();
            edit.setKey(ctrlKey);
            edit.setModel(this.getModel());
            edit.setView(this.getView());
            edit.setDraggable(true);
            edit.addClickListener(this);
            e.setControl(edit);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        // The model lookup is limited to report-type models, with any further filters added by
        // PluginUtils.setModelFilter.
        if (MODEL.equals(key)) {
            List<QFilter> filters = new ArrayList<>();
            // 默认取报告模型
            filters.add(new QFilter("ReportType", "=", ApplicationTypeEnum.BGMD.getIndex()));
            PluginUtils.setModelFilter(event, filters, this.getView());
        }else if (DATASET.equals(key)) {
            // The dataset lookup lists only datasets of the current model; with no model selected,
            // getModelId gives 0, so the filter compares against 0.
            Long modelId = getModelId();
            QFilter qF1 = new QFilter("model", "=", modelId);
            event.getCustomQFilters().add(qF1);
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // The original entity type is cloned, and a text property is registered on the clone
            // for every known dynamic field key. This lets the model hold values for the runtime
            // fields. A clone failure is rethrown as a KDException.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("CheckItemParamSetFormPlugin", exp.getMessage()));
        }
        this.registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    /**
     * 初始化方法
     *
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Order matters here. setDefaultValue fills model and dataset, which createDimComponents
        // reads. hideRow hides every dimension column first, so createDimComponents can reveal
        // only the columns the dataset uses.
        this.setDefaultValue();
        this.getView().setEnable(Boolean.FALSE, ENTRYENTITY);
        this.hideRow();
        this.createEventCombo();
        this.createDimComponents();
    }

    /**
     * 创建操作类型下拉框
     */
    private void createEventCombo() {
        ComboEdit comboEdit = (ComboEdit) getView().getControl(TRANSACTIONTYPE);
        List<ComboItem> data = new ArrayList<>(16);
        // One item per audit event enum value, with the enum index as the stored value;
        // loadEntityData later passes that value as the transaction tag.
        for (OlapDataAuditEventEnum value : OlapDataAuditEventEnum.values()) {
            data.add(new ComboItem(new LocaleString(value.getName().loadKDString()), value.getIndex()));
        }
        comboEdit.setComboItems(data);
    }

    /**
     * 为false时不再处理属性变化
     */
    private boolean dataChange = true;

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // While false, a programmatic setValue in this handler does not run the branches again.
        if (!dataChange) {
            return;
        }
        String key = e.getProperty().getName();
        if (MODEL.equals(key)) {
            Long modelId = getModelId();
            // Clearing the model is refused by putting the old value back.
            if (modelId == 0) {
                this.getModel().setValue(MODEL, e.getChangeSet()[0].getOldValue());
                return;
            } else {
                // A new model is saved as the user's selection, old dimension picks are cleared,
                // and the model's "default" dataset is set. When that dataset change re-enters
                // this handler, the DATASET branch rebuilds the dimension fields.
                UserSelectUtils.saveUserSelectModelId(getView(), getModelId());
                clearDimSelect();
                putInDataSet(modelId);
            }
        } else if (DATASET.equals(key)) {
            Long dataSetId = getDataSetId();
            if (dataSetId == 0) {
                // Turning the flag off stops the setValue on the next line from re-entering this
                // handler. It is set back to true once the old value is restored.
                dataChange = false;
                this.getModel().setValue(DATASET, e.getChangeSet()[0].getOldValue());
                dataChange = true;
                return;
            }
            // The grid is emptied and all columns are hidden. Old picks are cleared while the old
            // field keys still exist. The fields and visible columns are then rebuilt for the new
            // dataset.
            clearEntity();
            hideRow();
            clearDimSelect();
            createDimComponents();
        } else if (START_DATETIME.equals(key)) {
            //开始时间不能大于结束时间, 设置结束时间的最小值=开始日期
            Date startTime = (Date) this.getModel().getValue(START_DATETIME);
            DateTimeEdit dateEdit = this.getControl(END_DATETIME);
            // Keeps the end picker from going before the chosen start; a null start passes null as
            // the minimum.
            dateEdit.setMinDate(startTime);
        } else if (END_DATETIME.equals(key)) {
            //设置开始时间的最大值= 结束日期
            Date endTime = (Date) this.getModel().getValue(END_DATETIME);
            DateTimeEdit dateEdit = this.getControl(START_DATETIME);
            // Mirrors the start-time branch: the start picker may not go past the chosen end.
            dateEdit.setMaxDate(endTime);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        Long modelId = getModelId();
        // With no model, super is not called, so the base class gets no before-click handling.
        if (IDUtils.isEmptyLong(modelId)) {
            // 体系未选择 不允许操作按钮
            return;
        }
        super.beforeItemClick(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Long modelId = getModelId();
        // Same guard as beforeItemClick: with no model, the base class gets no before-operation
        // handling.
        if (IDUtils.isEmptyLong(modelId)) {
            // 体系未选择 不允许操作按钮
            return;
        }
        super.beforeDoOperation(args);
    }

    /**
     * 按钮点击事件
     *
     */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BARITEMSHOWLOG:
                // Checks run first; on any failure only a tip is shown and nothing is queried or
                // logged.
                Optional<String> validateMsg = validate();
                if (validateMsg.isPresent()) {
                    getView().showTipNotification(validateMsg.get());
                    return;
                }
                // A fresh show skips the comparison with the cached query and then writes an
                // operation log entry.
                loadEntityData(false);
                writeLog(ResManager.loadKDString("显示日志", "AbstractMultiReportPlugin_77", "epm-eb-budget", new Object[0]), ResManager.loadKDString("查询成功", "AbstractMultiReportPlugin_85", "epm-eb-budget", new Object[0]));
                break;
            case BARITEMREFRESH:
                // Refresh needs a query cached by an earlier show; reset removes that cache, so a
                // refresh right after reset is refused.
                if(this.getPageCache().get("lastTimeQueryParam") == null){
                    getView().showTipNotification(ResManager.loadKDString("请先选择查询条件后点击显示日志。", "OlapDataAuditLogListPlugin_5", "epm-eb-formplugin"));
                    return;
                }
                validateMsg = validate();
                if (validateMsg.isPresent()) {
                    getView().showTipNotification(validateMsg.get());
                    return;
                }
                // With isRefresh true, loadEntityData reruns the query only when the current
                // conditions equal the cached ones.
                loadEntityData(true);
                break;
            case BARITEMRESET:
                // After clearing the form, the cached last query is dropped as well.
                reset();
                this.getPageCache().remove("lastTimeQueryParam");
                break;
            case BARITEMDOWNLOAD:
                break;
        }
    }

    private void reset() {
        //初始化开始时间,结束时间
        LocalDate now = LocalDate.now();
        // Start time becomes local midnight today. End time is left empty, which validate and
        // loadEntityData treat as the current time when the query runs.
        ZonedDateTime zonedDateTime = now.atStartOfDay().atZone(ZoneId.systemDefault());
        Date startTime = Date.from(zonedDateTime.toInstant());
        this.getModel().setValue(START_DATETIME, startTime);
        this.getModel().setValue(END_DATETIME, null);
        //清空人员
        this.getModel().setValue("users", null);
        //清空操作类型
        this.getModel().setValue(TRANSACTIONTYPE, null);
        //清空维度过滤
        clearDimSelect();
        //清空日志展示
        clearEntity();
        //全局刷新
        this.getView().updateView();
    }

    private void clearDimSelect() {
        //清空已选择维度
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        EntityType epmAuditLogFields = allEntities.get(EPM_AUDIT_LOG);
        Map<String, IDataEntityProperty> fieldsMap = epmAuditLogFields.getFields();
        fieldsMap.forEach((key, v) -> {
            if(key.startsWith(all_f7_key_prefix)){
                this.getPageCache().remove(key);
                this.getModel().setValue(key, null);
            }
        });
    }

    /**
     * 控件点击事件
     *
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only the runtime dimension fields open the range selector; other clicks end at super.
        if (key.startsWith(all_f7_key_prefix)) {
            Long modelId = this.getModelId();
            Long datasetId = this.getDataSetId();
            Map<String, String> dimMapping = this.getDimMapping();
            IModelCacheHelper modelCache = getIModelCacheHelper();
            // View id per dimension for this dataset, used to open the selector on the right
            // member tree.
            Map<String, Long> viewMap = modelCache.getViewsByDataSet(datasetId);
            String dimNumber = dimMapping.get(key);

            RangeF7Param rangeF7Param = new RangeF7Param();
            rangeF7Param.setBizModelId(modelCache.getBusModelByDataSet(datasetId));
            rangeF7Param.setRangeType(F7RangeTypeEnum.MINI);
            rangeF7Param.setCloseCallBack(new CloseCallBack(this, key));
            // Only the Account dimension passes the dataset id to the selector.
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                rangeF7Param.setDatasetId(datasetId);
            }
            rangeF7Param.setOpenProperty(true);
            Object key1 = this.getModel().getValue(key);
            // When the field already shows a pick, the selector opens with the conditions cached
            // earlier.
            if (key1 != null && StringUtils.isNotEmpty(key1.toString())) {
                List<MemberCondition> con_list = getConListFromCache(key);
                if (con_list != null) {
                    MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
                    for (MemberCondition memberCondition : con_list) {
                        // Property conditions get a long number of the form
                        // propertyNumber!valueNumber, for example "P1!V2", taken from the model's
                        // property cache; a value missing from the cache leaves the condition as
                        // it is.
                        if (memberCondition.isProp()) {
                            CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, Long.valueOf(Long
                                    .parseLong(memberCondition.getId())));
                            if (customPropertyValue != null) {
                                memberCondition.setLongnumber(customPropertyValue.getProp().getNumber() + "!" + customPropertyValue.getNumber());
                            }
                        }
                    }
                }
                rangeF7Param.setCon_list(con_list);
            }
            rangeF7Param.setNeedPermCheck(true);
            // The CloseCallBack carries the field key as action id, so closedCallBack knows which
            // field to fill.
            CustomF7utils.openCustomF7Range(modelId, dimNumber, viewMap.get(dimNumber), this.getView(), rangeF7Param);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cbe) {
        super.closedCallBack(cbe);
        String key = cbe.getActionId();
        if (key.startsWith(all_f7_key_prefix)) {
            Object returnData = cbe.getReturnData();
            // A cancelled or empty return keeps the previous pick unchanged.
            if (ObjectUtils.isEmpty(returnData)) {
                return;
            }
            DynamicObjectCollection memverDynamicObjectCollection = (DynamicObjectCollection) returnData;
            List<MemberCondition> memberConditions = Lists.newArrayListWithExpectedSize(memverDynamicObjectCollection.size());

            //遍历区域选择器返回的值
            for (DynamicObject memberDynamicObject : memverDynamicObjectCollection) {
                // Each returned row gives the member id ("mid"), name, number and scope; the scope
                // is stored as the range and later parsed as an int in fetchMemberNumbersByRange.
                long id = memberDynamicObject.getLong("mid");
                String name = memberDynamicObject.getString("name");
                String number = memberDynamicObject.getString("number");
                String scope = memberDynamicObject.getString("scope");
                MemberCondition memberCondition = new MemberCondition();
                memberCondition.setId(Long.toString(id));
                memberCondition.setRange(scope);
                memberCondition.setName(name);
                memberCondition.setNumber(number);
                memberConditions.add(memberCondition);
                //特征值/属性
                String typeString = memberDynamicObject.getString("type");
                // Rows whose type equals the Property category are flagged, so they are resolved
                // through property values rather than the member tree.
                if (RangeF7PropertyCataEnum.Property.getIndex().equals(typeString)) {
                    memberCondition.setProp(true);
                }
            }

            // The field text is only the list's toString for display, and it also flags that a
            // pick exists. The full conditions go to the page cache as JSON under the same key.
            getModel().setValue(key, memberConditions.toString());
            this.getPageCache().put(key, JsonUtils.getJsonString(memberConditions));
        }
    }

    private List<MemberCondition> getConListFromCache(String key) {
        // Returns null when nothing is cached under the key; click then leaves the selector's
        // condition list unset.
        String conListString = this.getPageCache().get(key);
        if (StringUtils.isNotEmpty(conListString)) {
            return JsonUtils.readValue(conListString, new TypeReference<List<MemberCondition>>() {
            });
        }
        return null;
    }

    private void setDefaultValue() {
        //初始化开始时间,结束时间
        LocalDate now = LocalDate.now();
        // Start is set to local midnight of today and becomes the end picker's minimum.
        ZonedDateTime zonedDateTime = now.atStartOfDay().atZone(ZoneId.systemDefault());
        Date startTime = Date.from(zonedDateTime.toInstant());
        this.getModel().setValue(START_DATETIME, startTime);

        DateTimeEdit dateEdit = this.getControl(END_DATETIME);
        dateEdit.setMinDate(startTime);

        // The model is the one saved for the user in the budget application; if that gives 0,
        // putInDataSet clears the dataset.
        long modelId =  UserSelectUtils.getUserSelectModelId(this.getView(), ApplicationTypeEnum.BGMD.getAppnum());
        this.getModel().setValue(MODEL, modelId);
        putInDataSet(modelId);
    }

    private void putInDataSet(Long modelId) {
        // A zero id clears the dataset. Otherwise the model's dataset numbered "default" is looked
        // up; if there is none, the dataset field is left unchanged.
        if(modelId == 0){
            this.getModel().setValue(DATASET, null);
        }else {
            QFilter qFilter =  new QFilter("model", "=",modelId);
            QFilter qFilter1 =  new QFilter("number", "=","default");
            DynamicObject datasetDoj = QueryServiceHelper.queryOne("eb_dataset", "id",
                    new QFilter[]{qFilter,qFilter1});
            if(datasetDoj != null){
                Long dataSetId = datasetDoj.getLong("id");
                this.getModel().setValue(DATASET, dataSetId);
            }
        }
    }

    private void hideRow() {
        // 默认隐藏
        this.getView().setVisible(false, SysDimensionEnum.InternalCompany.getNumber().toLowerCase());
        // Hides the internal company column and all eleven custom columns; createDimComponents
        // shows the ones this dataset needs.
        hide_list.forEach(rol -> this.getView().setVisible(false, rol));
    }

    private void createDimComponents() {
        Long modelId = getModelId();
        // Without both a model and a dataset, no fields are built, so the panel stays as it was.
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        Long dataSetId = this.getDataSetId();
        if (IDUtils.isEmptyLong(dataSetId)) {
            return;
        }
        IModelCacheHelper modelCache = getIModelCacheHelper();

        //具体维度成员,动态创建f7 begin
        FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
        fieldsetpanelap.setKey(SEL_MEMBER_AP);
        fieldsetpanelap.setGrow(0);
        fieldsetpanelap.setName(new LocaleString(ResManager.loadKDString("通用维度", "BcmAuditLogListPlugin_8", "epm-eb-formplugin")));
        // Dimensions come from the model cache for this dataset. The queried dimension records
        // only supply display names, keyed by number, and keep the first record when a number
        // repeats.
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);

        List<DynamicObject> dims = DimensionServiceHelper.queryAllDim(modelId,
                "id,name,number,shortnumber,membermodel,issysdimension,dseq");
        //设置维度参照编号
        Map<String, DynamicObject> dimDojMap = dims.stream()
                .collect(Collectors.toMap(doj -> doj.getString("number"), v -> v, (v1, v2) -> v1));
        addF7Items((ContainerAp) fieldsetpanelap, dimensionList, dimDojMap);
        // The panel is rebuilt from scratch and replaces the control metadata of "selmemberap" in
        // the view.
        this.getView().updateControlMetadata(SEL_MEMBER_AP, fieldsetpanelap.createControl());
        //缓存下 维度f7key 映射
        cacheF7MappingKey();
        this.getView().updateView(SEL_MEMBER_AP);
        //添加自定义字段
        this.registDynamicProps(this.getModel().getDataEntityType());
        //展示维度列到日志上面
        int index = 0;
        for (Dimension dimension : dimensionList) {
            // Internal company has its own grid column, which is shown and takes no slot from the
            // custom list.
            if(SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())){
                this.getView().setVisible(true, SysDimensionEnum.InternalCompany.getNumber().toLowerCase());
                continue;
            }
            // Non-preset dimensions take c1, c2 and onward in order. For example, dimensions
            // Entity (preset), DimA, InternalCompany and DimB give DimA c1 and DimB c2. Preset
            // dimensions other than internal company get no column.
            if (!dimension.isPreset()) {
                EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
                String cnProp = hide_list.get(index);
                getView().setVisible(true, cnProp);
                // The property display name is set to the dimension number, while the grid header
                // below shows the name.
                this.getModel().getProperty(cnProp).getDisplayName().setLocaleValue(dimension.getNumber());

                DynamicObject dynamicObject = dimDojMap.get(dimension.getNumber());
                if(dynamicObject == null){
                    entryGrid.setColumnProperty(cnProp, "header", new LocaleString(dimension.getName()));
                }else{
                    entryGrid.setColumnProperty(cnProp, "header",
                            new LocaleString(dynamicObject.getString("name")));
                }
                index++;
            }
        }
        //强制执行全页面刷新
        getModel().getDataEntity().getLastDirty().set(1,true);
        getModel().updateCache();
    }

    private void addF7Items(ContainerAp<Container> pageViewPanel, List<Dimension> dimensionList, Map<String, DynamicObject> dimDojMap) {
        //用户自定义维度索引
        AtomicInteger userdefined_index = new AtomicInteger(1);
        for (Dimension dimension : dimensionList) {
            EntryFieldAp f7Field = new EntryFieldAp();
            DynamicObject dimDoj = dimDojMap.get(dimension.getNumber());
            if(dimDoj != null){
                f7Field.setName(new LocaleString(dimDoj.getString("name")));
            }else{
                f7Field.setName(new LocaleString(dimension.getName()));
            }

            // Preset dimensions use their lower-cased number; for example, a number "Entity" gives
            // the key "ebf7_entity".
            String f7key = all_f7_key_prefix + dimension.getNumber().toLowerCase();
            if (!dimension.isPreset()) {
                f7key = all_f7_key_prefix + userdefined_F7_Key_prefix + userdefined_index.get();
                userdefined_index.incrementAndGet();
            }

            // Every created field is recorded against its dimension number; loadEntityData and
            // click resolve the dimension through this map.
            dim_f7Key.put(f7key, dimension.getNumber());
            f7Field.setKey(f7key);
            // v 代表垂直布局，h 代表水平布局，默认水平
            f7Field.setLabelDirection("v");
            f7Field.setShowTitle(false);
            TextField basedata = new TextField();
            basedata.setId(f7key);
            basedata.setKey(f7key);
            basedata.setEditStyle(1);

            f7Field.setShowTitle(true);
            f7Field.setField(basedata);
            f7Field.setFieldTextAlign("center");
            f7Field.setAlignSelf("center");

            f7Field.setTextAlign("left");
            f7Field.setFontSize(12);

            Style style = new Style();
            Margin margin = new Margin();
            margin.setRight("10px");
            margin.setTop("20px");
            margin.setBottom("10px");
            style.setMargin(margin);
            f7Field.setStyle(style);
            // fireUpdEvt 实时传值，需要启的话需要加上
            f7Field.setFireUpdEvt(true);
            pageViewPanel.getItems().add(f7Field);
            // Registers clicks on the runtime field key, so click() receives them.
            this.addClickListeners(f7key);
        }
    }

    /**
     * 注册动态维度字段，用于页面临时使用
     *
     *
     */
    private void registDynamicProps(MainEntityType newMainType) {
        // One text property per mapped field key; with an empty mapping nothing is registered. It
        // is called for the cloned type in getEntityType and for the live type in
        // createDimComponents.
        for (String key : this.getDimMapping().keySet()) {
            TextProp fieldprop = new TextProp();
            fieldprop.setName(key);
            fieldprop.setDbIgnore(false);
            newMainType.registerSimpleProperty(fieldprop);
        }
    }

    /**
     * Checks run in a fixed order, and the first failure's message is returned: model, dataset,
     * start time, start not in the future, then start not after end.
     */
    private Optional<String> validate() {
        IDataModel model = this.getModel();
        DynamicObject modelValue = (DynamicObject) model.getValue(MODEL);
        if (Objects.isNull(modelValue)) {
            return Optional.of(ResManager.loadKDString("请选择体系。", "AbstractBaseListPlugin_0", "epm-eb-budget"));
        }

        DynamicObject datasetValue = (DynamicObject) model.getValue(DATASET);
        if (Objects.isNull(datasetValue)) {
            return Optional.of(ResManager.loadKDString("请选择数据集。", "DiffAnalyzePlugin_14", "epm-eb-formplugin"));
        }

        Date startTime = (Date) model.getValue(START_DATETIME);
        if (Objects.isNull(startTime)) {
            return Optional.of(ResManager.loadKDString("请指定开始时间。", "OlapDataAuditLogListPlugin_2", "epm-eb-formplugin"));
        }

        Date endTime = (Date) model.getValue(END_DATETIME);
        // A missing end counts as now only for this check; the model value stays null.
        if(endTime == null){
            endTime = new Date();
        }
        // A start later than now is rejected even when a later end time is set.
        if(startTime.getTime() > new Date().getTime()){
            return Optional.of(ResManager.loadKDString("开始时间不能大于当前系统时间。", "OlapDataAuditLogListPlugin_4", "epm-eb-formplugin"));
        }
        if(startTime.getTime() > endTime.getTime()){
            return Optional.of(ResManager.loadKDString("开始时间不能大于结束时间。", "OlapDataAuditLogListPlugin_3", "epm-eb-formplugin"));
        }

        return Optional.empty();
    }

    /**
     * 根据查询条件,加载审计日志
     *
     */
	private void loadEntityData(boolean isRefresh) {
        //清空原有数据
        clearEntity();

        Long modelId = this.getModelId();
        Long dataSetId = this.getDataSetId();
        IDataModel model = this.getModel();
        Date startTime = (Date) model.getValue(START_DATETIME);
        Date endTime = (Date) model.getValue(END_DATETIME);
        Map<String, String> dimMapping = this.getDimMapping();

        // The model cache supplies views, the business model, dimensions and members for this
        // query.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The query targets the cube of the selected dataset, through its cube number.
        String cubeNumber = ShrekOlapUtils.getCubeNumber(Dataset.of(DatasetServiceHelper.loadDatasets(dataSetId)));
        OlapDataAuditLogSearchOP.AuditLogQueryParam queryParam = new OlapDataAuditLogSearchOP.AuditLogQueryParam(modelId, cubeNumber, startTime, endTime);
        DynamicObjectCollection userDojs = (DynamicObjectCollection) model.getValue("users");
        // The users field is a multi-select collection; each row's fbasedataid_id is a user id
        // sent in the query.
        if(!userDojs.isEmpty()){
            long[] userIds = new long[userDojs.size()];
            for (int i = 0; i < userDojs.size(); i++) {
                DynamicObject userDoj = userDojs.get(i);
                userIds[i] = userDoj.getLong("fbasedataid_id");
            }
            queryParam.setUserIds(userIds);
        }
        if(Objects.nonNull(model.getValue("transactiontype"))){
            queryParam.setTransactionTag((String) model.getValue("transactiontype"));
        }

        //查询(各维度) 默认加上成员权限
        Map<String, Set<String>> dimMemberMap = Maps.newHashMapWithExpectedSize(dimMapping.size());
        queryParam.setDimMemberMap(dimMemberMap);
        //获取维度集合方便遍历
        Map<String, Long> views = modelCache.getViewsByDataSet(dataSetId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        //先加载权限
        Map<String, Set<String>> permissionMap = Maps.newHashMapWithExpectedSize(16);
        Long bizCtrlRangeId = modelCache.getBusModelByDataSet(dataSetId);
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            Set<String> permMemberNumbers = DimMembPermHelper.getPermMembNumbers(dimNumber, modelId,
                    bizCtrlRangeId, DimMembPermType.READ, true);
            permissionMap.put(dimNumber, permMemberNumbers);
        }
        for (Map.Entry<String, String> entry : dimMapping.entrySet()) {
            String f7key = entry.getKey();
            String dimNumber = entry.getValue();
            Long viewId = views.get(dimNumber);
            // A null result means the field has no pick; an empty set means the pick resolved to
            // no members.
            final Set<String> memberNumbers = fetchMemberNumbersByRange(f7key, dimNumber, viewId, modelCache, memberPropCache);
            if (memberNumbers != null) {
                // An empty pick can match no log, so the method returns with the grid already
                // cleared and no query cached.
                if (memberNumbers.isEmpty()) {
                    // 区域过滤出来无成员，日志肯定查询不出来
                    log.info("当前用户(" + dimNumber + ")维度过滤出来无成员");
                    return;
                }
                Set<String> permMembNumbers = permissionMap.get(dimNumber);
                if (permMembNumbers == null) {
                    //表示此数据集不设置此维度的权限，因此使用区域里的即可
                    dimMemberMap.put(dimNumber, memberNumbers);
                } else {
                    // Only members that were both picked and readable are queried; an empty
                    // intersection ends the method the same way.
                    Sets.SetView view = Sets.intersection(memberNumbers, permMembNumbers);
                    if (CollectionUtils.isEmpty(view)) {
                        //区域与权限无交集，直接返回
                        log.info("当前用户没有(" + dimNumber + ")维度的成员读取权限");
                        return;
                    }
                    dimMemberMap.put(dimNumber, view);
                }
            } else {
                //校验权限
                Set<String> permissionMembers = permissionMap.get(dimNumber);
                // Without a pick, the readable members limit the dimension. An empty readable set
                // ends the query, and a null set leaves the dimension unfiltered.
                if (permissionMembers != null) {
                    if (permissionMembers.isEmpty()) {
                        //无读取权限
                        log.info("当前用户没有(" + dimNumber + ")维度的成员读取权限");
                        return;
                    }
                    dimMemberMap.put(dimNumber, permissionMembers);
                }
            }
        }
        if (isRefresh) {
            String lastTimeQueryParamString = this.getPageCache().get("lastTimeQueryParam");
            OlapDataAuditLogSearchOP.AuditLogQueryParam lastTimeQueryParam = JsonUtils.readValue(lastTimeQueryParamString, OlapDataAuditLogSearchOP.AuditLogQueryParam.class);
            // Relies on the equals of AuditLogQueryParam, comparing with the JSON-restored last
            // query. Any change keeps the grid empty and asks for a fresh show.
            if (!queryParam.equals(lastTimeQueryParam)) {
                getView().showTipNotification(ResManager.loadKDString("检测到查询条件已发生变化，请点击显示日志按钮显示数据。", "OlapDataAuditLogListPlugin_6", "epm-eb-formplugin"));
                return;
            }
        }
        // The param is cached before a missing end time is replaced with now. This keeps a null
        // end stored, so a later refresh with an empty end still matches.
        this.getPageCache().put("lastTimeQueryParam", JsonUtils.getJsonString(queryParam));
        if(queryParam.getEndTime() == null){
            queryParam.setEndTime(new Date());
        }
        Page<AuditLogBill> pageBill = OlapDataAuditLogSearchOP.search(modelId, dataSetId, queryParam, DEFAULT_PAGE, DEFAULT_PAGESIZE);
        //放入分录
        putInPage(pageBill);
    }

    public void putInPage(Page<AuditLogBill> pageBill) {
        Label title = this.getControl("listtips");
        // For example, total 12500 with getSize 10000 shows "共12500条, 列出10000条"; when the total is
        // not larger, only the total is shown.
        if (pageBill.getTotal() > pageBill.getSize()) {
            title.setText(
                    ResManager.loadResFormat("共%1条, 列出%2条", "OlapDataAuditLogListPlugin_0",
                            "epm-eb-formplugin", pageBill.getTotal(), pageBill.getSize()));
        } else {
            title.setText(
                    ResManager.loadResFormat("共%1条", "OlapDataAuditLogListPlugin_1", "epm-eb-formplugin",
                            pageBill.getTotal()));
        }
        IDataModel model = getModel();
        // Existing rows are removed before one row per record is created; each row i is then
        // filled from record i.
        model.deleteEntryData(ENTRYENTITY);
        model.getDataEntity(true);
        if (!pageBill.getRecords().isEmpty()) {
            model.beginInit();
            model.batchCreateNewEntryRow(ENTRYENTITY, pageBill.getRecords().size());
            model.endInit();
            DynamicObjectCollection entryRows = model.getEntryEntity(ENTRYENTITY);
            // Maps each event index to its localized name; an operate type missing from the map
            // leaves the transaction cell null.
            Map<String, String> operateTypeMap = new HashMap<>(16);
            for (OlapDataAuditEventEnum value : OlapDataAuditEventEnum.values()) {
                String index = value.getIndex();
                MultiLangEnumBridge name = value.getName();
                operateTypeMap.put(index, name.loadKDString());
            }
            for (int i = 0; i < entryRows.size(); i++) {
                DynamicObject entity = entryRows.get(i);
                AuditLogBill auditLogBill = pageBill.getRecords().get(i);
                //事件id
                entity.set("eventid", auditLogBill.getEventId());
                //操作人
                entity.set("opuser", auditLogBill.getUserDy());
                //ip
                entity.set("ipfield", auditLogBill.getIp());
                //事务
                if (auditLogBill.getOperateType() != null) {
                    entity.set("transaction", operateTypeMap.get(auditLogBill.getOperateType()));
                }
                //时间
                entity.set("optime", auditLogBill.getOperateTime());
                //金额
                entity.set("amount", parseAmount(auditLogBill.getNewValue()));
                //维度赋值
                Map<String, DynamicObject> dimMemberToDojMap = auditLogBill.getDimMemberToDojMap();
                // The bill's map keys are used directly as grid property names, so they must match
                // the dimension column keys.
                for (Map.Entry<String, DynamicObject> entry : dimMemberToDojMap.entrySet()) {
                    entity.set(entry.getKey(), entry.getValue());
                }
            }
            this.getView().updateView(ENTRYENTITY);
        }
    }

    private Set<String> fetchMemberNumbersByRange(String f7key,String dimNumber, Long viewId, IModelCacheHelper modelCache, MemberPropCache memberPropCache) {
        String selectedItemStr = this.getPageCache().get(f7key);
        Object key1 = this.getModel().getValue(f7key);
        // A pick counts only when the field shows text and JSON is cached under the same key;
        // otherwise null is returned, meaning no pick.
        if (key1 != null && StringUtils.isNotEmpty(key1.toString()) && StringUtils.isNotEmpty(selectedItemStr)) {
            List<MemberCondition> memberConditionList = JsonUtils.readValue(selectedItemStr, new TypeReference<List<MemberCondition>>() {
            });
            Set<String> memberSet = new HashSet<>(16);
            for (MemberCondition memberCondition : memberConditionList) {
                // A property pick adds every member of this dimension that refers to that property
                // value; unknown values add nothing.
                if (memberCondition.isProp()) {
                    CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(Long.valueOf(Long.parseLong(memberCondition.getId())));
                    if(propertyValue!=null){
                        Set<String> refMembers = memberPropCache.getRefMembers(dimNumber, propertyValue.getProp().getNumber(), propertyValue.getNumber());
                        if (refMembers != null) {
                            memberSet.addAll(refMembers);
                        }
                    }
                    continue;
                }
                // Other picks expand the member number by the stored range code, read as an int,
                // within the dimension's view. All results go into one set, so overlapping picks
                // do not duplicate.
                List<Member> member = modelCache.getMember(dimNumber, viewId, memberCondition.getNumber(), Integer.parseInt(memberCondition.getRange()));
                memberSet.addAll(member.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
            }
            return memberSet;
        }
        return null;
    }

    private String parseAmount(String amount) {
        // Empty and zero amounts show blank: "0.000" gives "". Other amounts round half up to two
        // places, so "12.345" gives "12.35". A non-numeric text is logged and returned unchanged.
        if (StringUtils.isEmpty(amount)) {
            return "";
        }
        try {
            BigDecimal bigDecimal = new BigDecimal(amount);
            int i = bigDecimal.compareTo(new BigDecimal("0"));
            if (i == 0) {
                return "";
            }
            return bigDecimal.setScale(2, RoundingMode.HALF_UP).toString();
        } catch (NumberFormatException e) {
            log.error(e);
        }
        return amount;
    }

    private void cacheF7MappingKey() {
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        // An empty or null mapping stores null, which getDimMapping treats as no cached mapping.
        pageCache.put(F7_MAPPING_CACHE, dim_f7Key != null && dim_f7Key.size() != 0 ? ObjectSerialUtil.toByteSerialized(dim_f7Key) : null);
    }

    public Map<String, String> getDimMapping() {
        // Rebuilt only while the map is empty, so with nothing cached every call reads the caches
        // again. The page cache is read first, then the show parameter "f7_mapping_key"; with
        // neither, a new empty map is used.
        if (MapUtils.isEmpty(dim_f7Key)) {
            String f7serial = this.getPageCache().get(F7_MAPPING_CACHE);
            if (f7serial == null) {
                //动态添加f7,首次加载本页面缓存没有,向父级拿
                f7serial = (String) this.getView().getFormShowParameter().getCustomParam("f7_mapping_key");
            }
            dim_f7Key = new HashMap<>(16);
            if (StringUtils.isNotEmpty(f7serial)) {
                dim_f7Key = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial);
            }
        }
        return dim_f7Key;
    }

    private void clearEntity() {
        // Rows are deleted only if present, and the count label is reset to 0 either way.
        int entryRowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
        if (entryRowCount > 0) {
            this.getModel().deleteEntryData(ENTRYENTITY);
        }

        //更新标题条数
        Label title = this.getControl("listtips");
        title.setText(ResManager.loadResFormat("共%1条", "OlapDataAuditLogListPlugin_1", "epm-eb-formplugin", 0));
    }

    public Long getDataSetId() {
        // Returns 0 when no dataset is selected; callers check for 0 or use IDUtils.isEmptyLong.
        Object dataset = this.getModel().getValue(DATASET);
        if (dataset instanceof DynamicObject) {
            return ((DynamicObject) dataset).getLong("id");
        }
        return 0L;
    }

    @Override
    public Long getModelId() {
        // Returns 0 when no model is selected, which propertyChanged, putInDataSet and the click
        // guards treat as no model.
        Object model = this.getModel().getValue(MODEL);
        if (model instanceof DynamicObject) {
            return ((DynamicObject) model).getLong("id");
        }
        return 0L;
    }

}
