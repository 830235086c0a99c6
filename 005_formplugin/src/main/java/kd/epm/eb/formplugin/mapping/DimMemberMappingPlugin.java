/*
 * Maintains a mapping bill that pairs business base data records with budget model dimension
 * members. Each entry row holds a business record, an optional assist record, an actual dimension
 * member, a budget dimension member, a range and a wildcard status. Header selections fill the
 * combo lists: registered base data comes from eb_registmappingbill and dimensions from
 * epm_dimension. Clicking a row cell opens a picker, and closedCallBack writes the picked record
 * into the selected row. Header changes that would leave rows stale ask for confirmation;
 * confirmCallBack either clears the rows or restores the value kept in the page cache. State is
 * shared through the page cache keys oldData, index, clearEntryRow, leafMapCache,
 * numberAndlongnumber and dim_cache, and through the islevel field, which isLevelData must set
 * before getSelectFiled, isLeaf or getNoLeafIds read it.
 */
package kd.epm.eb.formplugin.mapping;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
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
import kd.bos.form.field.ItemClassTypeEdit;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeMappingEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.WildcardStatusEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgMemMappingServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;

/**
 * 维度成员映射表插件
 */
public class DimMemberMappingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ClickListener, BasedataFuzzySearchListener {
    /**
     * System dimension numbers that initDimension leaves out of the dimension combo, so these
     * dimensions can never be chosen as a mapping target.
     */
    private static final Set<String> exclude;
    /**
     * 成员名称最大长度
     */
    private static final int MAX_NAME_LENGTH = 99;

    static {
        // Ten system dimensions are excluded here. Entity, Account, Currency, ChangeType and the
        // custom dimensions are not in the set, so they can still be offered.
        exclude = Sets.newHashSet(SysDimensionEnum.Scenario.getNumber(), SysDimensionEnum.Version.getNumber(), SysDimensionEnum.Year.getNumber(), SysDimensionEnum.Period.getNumber(), SysDimensionEnum.Process.getNumber(), SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.AuditTrail.getNumber(), SysDimensionEnum.InternalCompany.getNumber(), SysDimensionEnum.Metric.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber());
    }

    /**
     * 维度编码
     */
    private static final String DIMENSION = "dimnumber";


    /**
     * 在缓存中维度对应的标识
     */
    private static final String DIMENSION_CACHE = "dim_cache";
    /**
     * 业务基础资料标识
     */
    private static final String BIZBASEDATA = "businessbasedata";
    /**
     * 维度成员分录
     */
    private static final String ENTRY_DIMMEMBER = "dimmember";
    /**
     * 业务基础成员分录
     */
    private static final String ENTRY_BIZMEMBER = "bizmember";
    /**
     * 辅助业务基础资料成员分录
     */
    private static final String ENTRY_BIZMEMBEREXT = "bizmemberext";
    /**
     * 工具栏标识
     */
    private static final String BTN_TOOLBAR = "advcontoolbarap";
    /**
     * 增加分录按钮标识
     */
    private static final String BTN_ADDLINE = "addentry";
    /**
     * 删除分录按钮标识
     */
    private static final String BTN_DELLINE = "deleteentry";
    /**
     * 添加通配符按钮标识
     */
    private static final String BTN_WILDCARD = "wildcardentry";
    /**
     * 取消通配符按钮标识
     */
    private static final String BTN_CANCEL_WILDCARD = "cancelwildcardentry";

    /**
     * 按钮标识
     */
    private static final String BTN_TBMAIN = "tbmain";

    /**
     * 注册按钮标识
     */
    private static final String BTN_REIGST = "reigst";
    /**
     * 业务基础资料字段
     */
    private static final String BASEDATAFIELD = "basedatafield";

    /**
     * 业务基础资料名称
     */
    private static final String BASENAME = "basename";
    /**
     * 业务基础成员字段
     */
    private static final String SHOWBIZMEMBER = "showbizmember";
    /**
     * 维度成员字段
     */
    private static final String SHOWDIMMEMBER = "showdimmember";
    /**
     * 辅助业务基础资料字段
     */
    private static final String BUSINESSBASEDATAEXT = "businessbasedataext";

    /**
     * 是否使用辅助业务基础资料
     */
    private static final String USEASSISTDATA = "useassistdata";

    /**
     * 辅助业务基础成员
     */
    private static final String SHOWBIZMEMBEREXT = "showbizmemberext";


    /**
     * 业务基础资料编码
     */
    private static final String BIZNUMBER = "biznumber";
    /**
     * 辅助业务基础资料编码
     */
    private static final String BIZNUMBEREXT = "biznumberext";
    /**
     * 多类别业务基础资料
     */
    private static final String MOREBUSSDATA = "morebussdata";
    /**
     * 是否使用多类别基础资料
     */
    private static final String USEMOREBUSSDATA = "usemorebussdata";
    /**
     * 是否使用多类别辅助基础资料
     */
    private static final String USEMOREASSISTDATA = "usemoreassistdata";
    /**
     * 辅助多类别业务基础
     */
    private static final String ASSISTMOREBUSSDATA = "assistmorebussdata";

    /**
     * 弹出窗口回调关闭标识常量
     */
    private static final String DIM_ENTRY_CLEAR = "dim_clear_line";
    /**
     * Confirm callback id used when the main business base data is chosen again over existing
     * rows; confirmCallBack answers Yes by clearing the rows and the assist data.
     */
    private static final String BIZ_ENTRY_CLEAR = "biz_clear_line";
    /**
     * Confirm callback id used when the assist-data switch is toggled over existing rows;
     * confirmCallBack either refreshes visibility and clears, or flips the switch back.
     */
    private static final String BIZ_ENTRYEXT_CLEAR = "biz_clearext_line";

    /**
     * Set by isLevelData whenever a base data form has a parent or parentid property.
     * getSelectFiled, isLeaf and getNoLeafIds read it, so each of them must run after isLevelData
     * has been called for the same form id.
     */
    private boolean islevel;

    /**
     * 预算维度成员字段
     */
    private static final String ACSHOWDIMMEMBER = "bushowdimmember";


    /**
     * 预算维度成员分录
     */
    private static final String ENTRY_ACDIMMEMBER = "budimmember";


    /**
     * 业务模型
     */
    private static final String BUSSMODEL = "bussmodel";

    /**
     * Suffix that turns a business number into a prefix pattern. Numbers ending with it are
     * highlighted, keep no range, are left out of range enabling and are checked against each
     * other for prefix overlap instead of exact duplicates.
     */
    private static final String WILDCARD = "%";
    /**
     * 范围
     */
    private static final String RANGE = "range";
    /**
     * 通配符状态
     */
    private static final String WILDCARD_STATUS = "wildcardstatus";

    /**
     * Localised caption of the business number column, passed as the type text to
     * checkWildCardContains so the overlap error names the column involved.
     */
    private static String getBizNumberCn(){
        return ResManager.loadKDString("业务基础资料编码","DimMemberMappingPlugin_62","epm-eb-formplugin", new Object[0]);
    }
    /**
     * Localised caption of the assist number column, used the same way for assist-number wildcard
     * overlaps.
     */
    private static String getBizNumberExtCn(){
        return ResManager.loadKDString("辅助业务基础资料编码","DimMemberMappingPlugin_63","epm-eb-formplugin", new Object[0]);
    }
    /**
     * Registering "model" as a custom control makes the platform ask onGetControl for it, where a
     * BasedataEdit with an extra reporttype fuzzy-search column is built.
     */
    @Override
    public void initialize() {
        super.initialize();
        getView().addCustomControls(new String[]{"model"});
    }

    /**
     * The four text cells open pickers through click instead of being typed into, the business
     * model field gets a filtered F7, and the toolbar items and row buttons are routed to
     * itemClick and click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit showbiz = (TextEdit) getControl(SHOWBIZMEMBER);
        showbiz.addClickListener(this);
        TextEdit showbizExt = (TextEdit) getControl(SHOWBIZMEMBEREXT);
        showbizExt.addClickListener(this);
        BasedataEdit basedataEdit = (BasedataEdit) getControl("bussmodel");
        basedataEdit.addBeforeF7SelectListener(this);
        TextEdit showdim = (TextEdit) getControl(SHOWDIMMEMBER);
        showdim.addClickListener(this);
        TextEdit acshowdim = (TextEdit) getControl(ACSHOWDIMMEMBER);
        acshowdim.addClickListener(this);
        addItemClickListeners(new String[]{BTN_TOOLBAR, BTN_TBMAIN});
        addClickListeners(new String[]{BTN_ADDLINE, BTN_DELLINE, BTN_WILDCARD, BTN_CANCEL_WILDCARD});
    }
    /**
     * firstAddPreset runs first so the registration bill already holds the preset rows when the
     * three category combos and the assist combo are built from it.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        firstAddPreset();
        initBusinessbasedata(BIZBASEDATA);
        initBusinessbasedata(MOREBUSSDATA);
        initBusinessbasedata(ASSISTMOREBUSSDATA);
        initBusinessbasedataExt();
        setDTAndATVisible();
        // Outside add-new status the dimension combo is rebuilt from the saved model, and the
        // business model is locked once budget control records exist for this model and business
        // model pair.
        BaseShowParameter param = (BaseShowParameter) getView().getFormShowParameter();
        if (param != null && BillOperationStatus.ADDNEW.getValue() != param.getStatus().getValue()) {
            // 编辑状态时，根据模型id重新构建维度
            DynamicObject model = (DynamicObject) getModel().getValue("model");
            if (model != null) {
                initDimension(model);
            }
            // 已经配置过控制，不能修改控制范围
            boolean isExit = BgControlUtils.hasBgControlRecord(getModelId(), getBussModelId());
            if (isExit) {
                this.getView().setEnable(false, new String[]{BUSSMODEL});
            }
        }
    }
    /**
     * The order matters: visibility and locks come first, the dimension combo is rebuilt so the
     * saved dimension number has a matching item, and wildcard colouring and range enabling run
     * last because they depend on the row values and on the multi-category switch.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setUssaitAble();
        this.getView().setVisible(false, new String[]{"bar_new"});
        if (this.getModel().getValue("model") != null) {
            this.initDimension((DynamicObject) this.getModel().getValue("model"));
        }
        showdata();
        this.setEnable();
        showBnussData();
        this.setEntryEntityWildcardForm();
        this.setRangeEnable();
    }
    /**
     * 业务基础资料通配符背景设置
     */
    private void setEntryEntityWildcardForm() {
        // Gives every non-empty business and assist number cell a background: pale for numbers
        // ending with the wildcard, white otherwise. The white style resets a cell whose wildcard
        // has just been removed, and empty cells get no style at all.
        EntryGrid entry = this.getControl("entryentity");
        int count = this.getModel().getEntryRowCount("entryentity");
        String bizNumberStr;
        if (count > 0) {
            // The whole style list for the grid is built in one pass and sent in one setCellStyle
            // call; nothing is sent when the entry has no rows.
            List<CellStyle> list = new ArrayList(16);
            CellStyle cellStyle;
            for (int i = 0; i < count; ++i) {
                bizNumberStr = (String) this.getModel().getValue("biznumber", i);
                if (StringUtils.isNotEmpty(bizNumberStr)) {
                    if (bizNumberStr.endsWith(WILDCARD)) {
                        cellStyle = new CellStyle();
                        cellStyle.setRow(i);
                        cellStyle.setFieldKey(BIZNUMBER);
                        cellStyle.setBackColor("#FFF8E1");
                        list.add(cellStyle);
                    } else {
                        cellStyle = new CellStyle();
                        cellStyle.setRow(i);
                        cellStyle.setFieldKey(BIZNUMBER);
                        cellStyle.setBackColor("#FFFFFF");
                        list.add(cellStyle);
                    }
                }

                // The same rule is applied to the assist number column of the same row, so one row
                // can add up to two styles.
                bizNumberStr = (String) this.getModel().getValue("biznumberext", i);
                if (StringUtils.isNotEmpty(bizNumberStr)) {
                    if (bizNumberStr.endsWith(WILDCARD)) {
                        cellStyle = new CellStyle();
                        cellStyle.setRow(i);
                        cellStyle.setFieldKey(BIZNUMBEREXT);
                        cellStyle.setBackColor("#FFF8E1");
                        list.add(cellStyle);
                    } else {
                        cellStyle = new CellStyle();
                        cellStyle.setRow(i);
                        cellStyle.setFieldKey(BIZNUMBEREXT);
                        cellStyle.setBackColor("#FFFFFF");
                        list.add(cellStyle);
                    }
                }
            }

            entry.setCellStyle(list);
        }
    }
    /**
     * 是否启用单个业务基础资料和多个业务基础资料
     */
    private void showBnussData() {
        // Only one of the single business data combo and the per-row category column is visible at
        // a time, chosen by the multi-category switch.
        boolean usebuss = this.getAssistDataValue(USEMOREBUSSDATA);
        if (usebuss) {
            this.getView().setVisible(false, new String[]{BIZBASEDATA});
            this.getView().setVisible(true, new String[]{MOREBUSSDATA});
        } else {
            this.getView().setVisible(true, new String[]{BIZBASEDATA});
            this.getView().setVisible(false, new String[]{MOREBUSSDATA});
        }

    }

    /**
     * Always locks the model. When editing, it also checks whether any eb_dimmaterule sub-entry
     * refers to this mapping's primary key in the column for the current dimension. If one does,
     * the switches, business data and dimension are locked, because changing them would break that
     * rule.
     */
    private void setUssaitAble() {
        BaseShowParameter param = (BaseShowParameter) this.getView().getFormShowParameter();
        this.getView().setEnable(false, new String[]{"model"});
        if (param != null && BillOperationStatus.ADDNEW.getValue() != param.getStatus().getValue()) {
            // When no dimension is set yet, nothing more is checked or locked, and only the model
            // lock applies.
            Object message = this.getModel().getValue("dimnumber") == null ? null : this.getModel().getValue("dimnumber").toString();
            if (message == null) {
                return;
            }

            String name = "";
            Long pkId = IDUtils.toLong(((BaseShowParameter) this.getView().getFormShowParameter()).getPkId());
            QFBuilder qfBuilder = new QFBuilder();
            // The custom-dimension filter starts from column 1; the loop below ORs in columns 2 to
            // 6, so a custom dimension matches a reference in any of six columns.
            QFilter qFilter = new QFilter("eb_dimmaterule.entryentity.subentryentity.userdefined1dimsionmap", "=", pkId);
            List<String> list = Lists.newArrayList(new String[]{SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Account.getNumber(), SysDimensionEnum.Currency.getNumber()});
            // Entity, Account and Currency each have their own column. Entity maps to
            // entrydimsionmap, and the other two use their dimension number followed by
            // dimsionmap.
            if (list.contains(message)) {
                if (message.equals("Entity")) {
                    name = "entrydimsionmap";
                } else {
                    name = message + "dimsionmap";
                }

                qfBuilder.add(new QFilter("eb_dimmaterule.entryentity.subentryentity." + name, "=", pkId));
            } else {
                // Any other dimension is treated as custom. For example i = 4 adds
                // userdefined4dimsionmap = pkId to the OR chain.
                for (int i = 2; i <= 6; ++i) {
                    name = "userdefined" + i + "dimsionmap";
                    QFilter qFilter_l = new QFilter("eb_dimmaterule.entryentity.subentryentity." + name, "=", pkId);
                    qFilter.or(qFilter_l);
                }

                qfBuilder.add(qFilter);
            }

            // The bill number is locked in every non-add-new status, whatever the rule query
            // returns.
            this.getView().setEnable(false, new String[]{"number"});
            if (QueryServiceHelper.exists("eb_dimmaterule", qfBuilder.toArrays())) {
                this.getView().setEnable(false, new String[]{"useassistdata", "businessbasedata", "dimnumber", "usemorebussdata", "usemoreassistdata"});
            } else {
                this.getView().setEnable(true, new String[]{"useassistdata", "businessbasedata", "dimnumber", "usemorebussdata", "usemoreassistdata"});
            }
        }

    }
    /**
     * A new bill starts with the assist columns and the category column hidden. The model is
     * preset from the KEY_MODEL_ID custom parameter; a missing or zero id leaves the model empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(false, new String[]{"businessbasedataext", "showbizmemberext", "biznumberext", "morebussdata"});
        Long modelId = (Long) PluginUtils.getCustomParams(this.getView(), "KEY_MODEL_ID");
        if (modelId != null && modelId != 0L) {
            this.getModel().setValue("model", modelId);
        }

        setDTAndATVisible();
    }
    /**
     * In view status the save button and both row buttons are disabled; other statuses keep their
     * current state.
     */
    private void setEnable() {
        if (this.getView().getFormShowParameter().getStatus().getValue() == OperationStatus.VIEW.getValue()) {
            this.getView().setEnable(false, new String[]{"bar_save", "addentry", "deleteentry"});
        }

    }
    /**
     * Before import, copies the registered caption of the source business data into
     * businessbasedataname. Each element of the source entryentity array then gets a new row, with
     * its bizName, dimName, bizid and dimid keys written into the display and id fields.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        String businessbasedata = (String) e.getSourceData().get("businessbasedata");
        // Relies on a registration row whose basedatafield equals the imported value; its basename
        // becomes the header caption.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_registmappingbill", "basename", new QFilter[]{new QFilter("basedatafield", "=", businessbasedata)});
        this.getModel().setValue("businessbasedataname", dynamicObject.getString("basename"));
        JSONArray entryentityArray = (JSONArray) e.getSourceData().get("entryentity");

        for (int i = 0; i < entryentityArray.size(); ++i) {
            // A row is created and then read back at index i, which assumes the entry was empty
            // when the import began so that row i is the row just created.
            this.getModel().createNewEntryRow("entryentity");
            JSONObject entryentityJason = (JSONObject) entryentityArray.get(i);
            DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", i);
            entryentity.set("showbizmember", entryentityJason.getString("bizName"));
            entryentity.set("showdimmember", entryentityJason.getString("dimName"));
            entryentity.set("bizmember", entryentityJason.getString("bizid"));
            entryentity.set("dimmember", entryentityJason.getString("dimid"));
        }

    }

    /**
     * Removing this cache entry after import makes later readers rebuild the control mapping data
     * from storage.
     */
    public void afterImportData(ImportDataEventArgs e) {
        CacheServiceHelper.remove("CONTROL_MAPPING_CACHE1");
    }

    /**
     * Rebuilds the item list of one category combo (main, per-row or assist per-row) from the
     * registration bill.
     */
    private void initBusinessbasedata(String data) {
        ItemClassTypeEdit itemc = (ItemClassTypeEdit) this.getControl(data);
        List<ComboItem> com = new ArrayList(16);
        queryBaseDataAndSetItem(com, data);
        itemc.setComboItems(com);
    }

    /**
     * Same as initBusinessbasedata, but for the assist combo, which queryBaseDataAndSetItem builds
     * without the current main business data.
     */
    private void initBusinessbasedataExt() {
        ItemClassTypeEdit itemc = (ItemClassTypeEdit) this.getControl(BUSINESSBASEDATAEXT);
        List<ComboItem> com = new ArrayList(16);
        queryBaseDataAndSetItem(com, BUSINESSBASEDATAEXT);
        itemc.setComboItems(com);
    }

    /**
     * Fills com with one item per distinct registered basedatafield, keeping the first caption
     * seen. For the assist key the value currently chosen as main business data is skipped. For
     * example, with registrations bos_org, bd_project, bos_org and main = bos_org, the assist list
     * is [bd_project].
     */
    private void queryBaseDataAndSetItem(List<ComboItem> com, String key) {
        DynamicObjectCollection query = QueryServiceHelper.query("eb_registmappingbill", "basedatafield,basename", null);
        Object value = this.getModel().getValue(BIZBASEDATA);

        for (DynamicObject dynamicObject : query) {
            // Duplicate registrations of the same form id are dropped by comparing against the
            // items already collected.
            if (com.stream().anyMatch((k) -> {
                return k.getValue().equals(dynamicObject.getString("basedatafield"));
            })) {
                continue;
            }
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(dynamicObject.getString("basename")));
            comboItem.setValue(dynamicObject.get("basedatafield").toString());
            // This skip comes after the duplicate check, so the main form id never reaches the
            // assist list however often it is registered.
            if (key.equals(BUSINESSBASEDATAEXT) && value != null && value.toString().equals(dynamicObject.getString("basedatafield"))) {
                continue;
            }
            com.add(comboItem);
        }

    }

    /**
     * Routes each picker or list result by the action id given to its CloseCallBack. Business
     * picks are written to the selected row, and the main and assist picks are then checked for
     * duplicates on the row index that click stored in the page cache.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The registration list returns "success" after a change, so the main combo is rebuilt to
        // include newly registered forms.
        if (BASEDATAFIELD.equals(actionId) && "success".equals(e.getReturnData())) {
            this.initBusinessbasedata(BIZBASEDATA);
        }

        if (SHOWBIZMEMBER.equals(actionId)) {
            this.fillBizmember(e, actionId);
            String index = this.getPageCache().get("index");
            this.checkAssistNumber(SHOWBIZMEMBER, index);
        }

        if (SHOWDIMMEMBER.equals(actionId)) {
            this.fillDimmember(e, actionId);
        }

        if (ACSHOWDIMMEMBER.equals(actionId)) {
            this.fillDimmember(e, actionId);
        }

        if (SHOWBIZMEMBEREXT.equals(actionId)) {
            this.fillBizmember(e, actionId);
            String index = this.getPageCache().get("index");
            this.checkAssistNumber(SHOWBIZMEMBEREXT, index);
        }

        if (ASSISTMOREBUSSDATA.equals(actionId)) {
            this.fillBizmember(e, actionId);
        }

        // A "save" result from the registration list only shows a notification; the combo is not
        // reloaded on that path.
        if (BASEDATAFIELD.equals(actionId) && "save".equals(e.getReturnData())) {
            this.getView().showSuccessNotification(ResManager.loadKDString("注册成功", "DimMemberMappingPlugin_35", "epm-eb-formplugin", new Object[0]));
        }

    }

    /**
     * 维度选择回调
     */
    private void fillDimmember(ClosedCallBackEvent e, String key) {
        // Writes the first picked member into the first selected grid row: id, number and a name
        // of at most 99 characters. The actual or budget columns are chosen by key. The
        // containment flag, wildcard colours and range enabling are then refreshed. An empty or
        // cancelled pick changes nothing.
        ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection) e.getReturnData();
        if (selectedRowCollection != null && selectedRowCollection.size() != 0) {
            ListSelectedRow returnData = selectedRowCollection.get(0);
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // Requires a selected grid row; the picker was opened from that row's cell.
            DynamicObject dynamicObject = entryentity.get(selectRows[0]);
            if (SHOWDIMMEMBER.equals(key)) {
                dynamicObject.set(ENTRY_DIMMEMBER, returnData.getPrimaryKeyValue());
                dynamicObject.set("dimmemnumber", returnData.getNumber());
                dynamicObject.set(SHOWDIMMEMBER, this.trimName(returnData.getName()));
            } else {
                dynamicObject.set(ENTRY_ACDIMMEMBER, returnData.getPrimaryKeyValue());
                dynamicObject.set("budimmemnumber", returnData.getNumber());
                dynamicObject.set(ACSHOWDIMMEMBER, this.trimName(returnData.getName()));
            }
            this.setBudgetAndActualRelation(dynamicObject);
            this.setEntryEntityWildcardForm();
            this.getView().updateView("entryentity");
            setRangeEnable();
        }
    }

    /**
     * Cuts names longer than MAX_NAME_LENGTH to their first 99 characters; for example a
     * 120-character name keeps characters 0 to 98. A null or short name is returned unchanged.
     */
    private Object trimName(String name) {
        int maxLen = MAX_NAME_LENGTH;
        if (name != null && name.length() > maxLen) {
            return name.substring(0, maxLen);
        }
        return name;
    }

    /**
     * 根据维度成员的长编码判断预算维度成员是否在其路径上，并设置包含标识
     */
    private void setBudgetAndActualRelation(DynamicObject dynamicObject) {
        // Sets iscontain to "0" when the budget member's number is one of the segments of the
        // actual member's long number, and to "1" otherwise. Nothing is set unless both numbers
        // are present. For example, longnumber Root!A!A01 with budget number A gives segments
        // Root, A, A01, so iscontain becomes "0".
        String dimmer = dynamicObject.getString("dimmemnumber");
        String bu_dimmer = dynamicObject.getString("budimmemnumber");
        if (dimmer != null && !dimmer.isEmpty()) {
            if (bu_dimmer != null && !bu_dimmer.isEmpty()) {
                boolean iscontain = true;
                // The number to long-number map is normally cached when the dimension changes; if
                // the page cache lost it, it is built again here before use.
                String numberAndlongnumber = this.getPageCache().get("numberAndlongnumber");
                if (numberAndlongnumber == null) {
                    this.setLongumberAndNumberToPageChache("dimnumber");
                    numberAndlongnumber = this.getPageCache().get("numberAndlongnumber");
                }

                Map<String, String> numberAndlongnumberMap = (Map) SerializationUtils.deSerializeFromBase64(numberAndlongnumber);
                String s = numberAndlongnumberMap.get(dimmer);
                if (s != null && !s.isEmpty()) {
                    // The regex is a character class containing only '!', so the long number is
                    // split at each '!'.
                    String[] number = s.split("[\\!!]");
                    for (String s1 : number) {
                        if (s1.equals(bu_dimmer)) {
                            iscontain = false;
                        }
                    }
                }

                if (iscontain) {
                    dynamicObject.set("iscontain", "1");
                } else {
                    dynamicObject.set("iscontain", "0");
                }
            }
        }

    }

    /**
     * 业务基础资料回调
     */
    private void fillBizmember(ClosedCallBackEvent e, String action) {
        // Writes a picked business record into the first selected row. It resolves the form the
        // record came from, loads its number and name when the picker row cannot supply them, and
        // for the main column sets the range from leaf status. It then refreshes colours and range
        // enabling.
        ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection) e.getReturnData();
        // The leaf map is read from the page cache before any lookup, so isLeaf can reuse answers
        // already found for the same ids.
        Map<Long, Boolean> leafMap = this.getLeafMapFromCache();
        if (selectedRowCollection != null && selectedRowCollection.size() != 0) {
            ListSelectedRow returnData = selectedRowCollection.get(0);
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObject dynamicObject = entryentity.get(selectRows[0]);
            Long primaryKeyValue = 0L;

            // Picker keys may arrive as String or Long. A string that is not an integer stops the
            // fill with a tip, and nothing has been written to the row at that point.
            try {
                if (returnData.getPrimaryKeyValue() instanceof String) {
                    primaryKeyValue = Long.parseLong(returnData.getPrimaryKeyValue().toString());
                } else {
                    primaryKeyValue = (Long) returnData.getPrimaryKeyValue();
                }
            } catch (Exception ex) {
                this.getView().showTipNotification(ResManager.loadKDString("该数据的的ID不是整形", "DimMemberMappingPlugin_0", "epm-eb-formplugin", new Object[0]));
                return;
            }

            String FormId = "";
            Object formIdValue = this.getModel().getValue(BIZBASEDATA);
            if (formIdValue != null) {
                FormId = (String) formIdValue;
            }

            // In multi-category mode the main column takes the form from the row's category;
            // getBussdataNumber throws when that cell is empty.
            if (this.useMorebussData() && SHOWBIZMEMBER.equals(action)) {
                String bussdataNumber = this.getBussdataNumber();
                FormId = bussdataNumber;
            }

            // The assist column stores its id in bizmemberext and takes the form from the row's
            // assist category or from the header assist data. Every other action stores the id in
            // bizmember.
            if (action.equals(SHOWBIZMEMBEREXT)) {
                dynamicObject.set(ENTRY_BIZMEMBEREXT, primaryKeyValue);
                if (this.getAssistDataValue(USEMOREASSISTDATA)) {
                    FormId = this.getASssistDataNumber();
                } else {
                    FormId = this.getModel().getValue(BUSINESSBASEDATAEXT).toString();
                }
            } else {
                dynamicObject.set(ENTRY_BIZMEMBER, primaryKeyValue);
            }

            List<String> filed = new ArrayList(16);
            // Org forms are swapped for their structure forms before isLevelData runs, so islevel
            // and filed describe the form that is actually loaded below.
            FormId = this.changeFormId(FormId);
            this.islevel = this.isLevelData(FormId, filed);
            String selectFiled = this.getSelectFiled(filed);
            DynamicObject doj = null;

            try {
                // The first load is by id. Structure forms are loaded again by org.number, because
                // the picked id belongs to the org and not to the structure row. The admin-org
                // structure is limited to view number 01, and org.id is added so isLeaf can read
                // it.
                doj = BusinessDataServiceHelper.loadSingle(FormId, selectFiled, new QFilter[]{new QFilter("id", "=", IDUtils.toLong(returnData.getPrimaryKeyValue()))});
                if (FormId.equals("bos_org_structure")) {
                    selectFiled = selectFiled + ",org.id";
                    doj = BusinessDataServiceHelper.loadSingle(FormId, selectFiled, new QFilter[]{new QFilter("org.number", "=", returnData.getNumber())});
                }

                if ("bos_adminorg_structure".equals(FormId)) {
                    selectFiled = selectFiled + ",org.id";
                    doj = BusinessDataServiceHelper.loadSingle(FormId, selectFiled, new QFilter[]{(new QFilter("org.number", "=", returnData.getNumber())).and("view.number", "=", "01")});
                }
            } catch (Exception exception) {
                // Any load failure is rethrown as a business exception carrying the original
                // message.
                throw new KDBizException(exception.getMessage());
            }

            // When the picker key is not a long, the number and name come from the loaded record
            // instead of the picker row, and both must be non-empty or the fill stops with a tip.
            // The id written above stays on the row.
            if (!returnData.isPkLongType()) {
                try {
                    if (doj.getString("number") == null || doj.getString("number").isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("该数据没有编码字段或编码为空，请联系管理员添加", "DimMemberMappingPlugin_2", "epm-eb-formplugin", new Object[0]));
                        return;
                    }

                    if (doj.getString("name") == null || doj.getString("name").isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("该数据没有名称字段或名称为空，请联系管理员添加", "DimMemberMappingPlugin_3", "epm-eb-formplugin", new Object[0]));
                        return;
                    }

                    if (action.equals(SHOWBIZMEMBEREXT)) {
                        dynamicObject.set(BIZNUMBEREXT, doj.getString("number"));
                        dynamicObject.set(SHOWBIZMEMBEREXT, doj.getString("name"));
                    } else if (ASSISTMOREBUSSDATA.equals(action)) {
                        dynamicObject.set(ASSISTMOREBUSSDATA, doj.getString("number"));
                    } else {
                        dynamicObject.set(BIZNUMBER, doj.getString("number"));
                        dynamicObject.set(SHOWBIZMEMBER, doj.getString("name"));
                    }
                } catch (Exception ex) {
                    this.getView().showTipNotification(ResManager.loadKDString("该数据没有编码字段或编码为空，或者没有名称字段或名称为空，请联系管理员", "DimMemberMappingPlugin_4", "epm-eb-formplugin", new Object[0]));
                    return;
                }
            } else if (returnData.getNumber() == null) {
                try {
                    if (doj.getString("number") == null || doj.getString("number").isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("该数据没有编码字段或编码为空，请联系管理员添加", "DimMemberMappingPlugin_2", "epm-eb-formplugin", new Object[0]));
                        return;
                    }

                    if (doj.getString("name") == null || doj.getString("name").isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("该数据没有名称字段或名称为空，请联系管理员添加", "DimMemberMappingPlugin_3", "epm-eb-formplugin", new Object[0]));
                        return;
                    }

                    if (action.equals(SHOWBIZMEMBEREXT)) {
                        dynamicObject.set(BIZNUMBEREXT, doj.getString("number"));
                        dynamicObject.set(SHOWBIZMEMBEREXT, doj.getString("name"));
                    } else if (ASSISTMOREBUSSDATA.equals(action)) {
                        dynamicObject.set(ASSISTMOREBUSSDATA, doj.getString("number"));
                    } else {
                        dynamicObject.set(BIZNUMBER, doj.getString("number"));
                        dynamicObject.set(SHOWBIZMEMBER, doj.getString("name"));
                    }
                } catch (Exception ex) {
                    this.getView().showTipNotification(ResManager.loadKDString("该数据没有编码字段或编码为空，或者没有名称字段或名称为空，请联系管理员", "DimMemberMappingPlugin_4", "epm-eb-formplugin", new Object[0]));
                    return;
                }
            } else if (action.equals(SHOWBIZMEMBEREXT)) {
                dynamicObject.set(BIZNUMBEREXT, returnData.getNumber());
                dynamicObject.set(SHOWBIZMEMBEREXT, returnData.getName());
            } else if (ASSISTMOREBUSSDATA.equals(action)) {
                dynamicObject.set(ASSISTMOREBUSSDATA, returnData.getNumber());
            } else {
                dynamicObject.set(BIZNUMBER, returnData.getNumber());
                dynamicObject.set(SHOWBIZMEMBER, returnData.getName());
            }
            // Only the main business column derives its range, because the range is tied to the
            // main record's position in its hierarchy.
            if (action.equals(SHOWBIZMEMBER)) {
                boolean leaf = this.isLeaf(doj, FormId, filed, leafMap);
                this.setMessageData(leaf, dynamicObject,doj,filed);
            }


            setEntryEntityWildcardForm();
            getView().updateView("entryentity");
            setRangeEnable();
        }
    }
    /**
     * Enables the range cell only on rows whose business record has children. In multi-category
     * mode every range cell is disabled. Otherwise a row is enabled when it is not a wildcard,
     * holds a non-zero Long bizmember and that id is among the non-leaf ids. For example, rows
     * with ids 10 (has children), 11 (leaf) and a wildcard row give enabled, disabled, disabled.
     */
    private void setRangeEnable() {
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        boolean usemorebussdata = this.useMorebussData();
        Set<Long> ids = new HashSet(10);
        if (!usemorebussdata) {
            String FormId = "";
            Object formIdValue = this.getModel().getValue(BIZBASEDATA);
            if (formIdValue != null) {
                FormId = (String) formIdValue;
            }
            List<String> filed = new ArrayList(16);
            FormId = this.changeFormId(FormId);
            // islevel is refreshed for the current form here so getNoLeafIds reads the right
            // hierarchy setting.
            this.islevel = this.isLevelData(FormId, filed);
            ids = new HashSet(rowCount);
            for (int i = 0; i < rowCount; ++i) {
                Object id = this.getModel().getValue(ENTRY_BIZMEMBER, i);

                String bizNumberStr = (String) this.getModel().getValue(BIZNUMBER, i);
                boolean isWildcard = StringUtils.isNotEmpty(bizNumberStr) && bizNumberStr.endsWith(WILDCARD);

                // Wildcard rows and rows without a Long id are never sent to the non-leaf lookup.
                if (!isWildcard && id instanceof Long) {
                    ids.add((Long) id);
                }
            }
            // getNoLeafIds returns only ids with children, and an empty set when the form is not
            // hierarchical, so every range cell is then disabled.
            if (!ids.isEmpty()) {
                ids = this.getNoLeafIds(ids, FormId, filed);
            } else {
                ids.clear();
            }

        }
        for (int i = 0; i < rowCount; ++i) {
            if (usemorebussdata) {
                this.getView().setEnable(false, i, new String[]{"range"});
            } else {
                Object id = this.getModel().getValue(ENTRY_BIZMEMBER, i);
                String bizNumberStr = (String) this.getModel().getValue(BIZNUMBER, i);
                boolean isWildcard = StringUtils.isNotEmpty(bizNumberStr) && bizNumberStr.endsWith(WILDCARD);
                // The row's id must also pass IDUtils.isNotEmptyLong, so a stored 0 keeps the
                // range disabled.
                if (!isWildcard &&id instanceof Long && IDUtils.isNotEmptyLong(IDUtils.toLong(id)) && ids.contains(id)) {
                    this.getView().setEnable(true, i, new String[]{"range"});
                } else {
                    this.getView().setEnable(false, i, new String[]{"range"});
                }
            }
        }

    }

    /**
     * Maps bos_org to bos_org_structure and bos_adminorg to bos_adminorg_structure; any other form
     * id, including an empty one, is returned unchanged.
     */
    private String changeFormId(String formId) {
        return "bos_org".equals(formId) ? "bos_org_structure" : ("bos_adminorg".equals(formId) ? "bos_adminorg_structure" : formId);
    }

    /**
     * 根据是否叶子节点设置分录的范围
     *
     * @param leaf
     * @param dynamicObject
     */
    private void setMessageData(boolean leaf, DynamicObject dynamicObject,DynamicObject doj,List<String> filed) {
        if (leaf) {
            dynamicObject.set(RANGE, RangeMappingEnum.ONLY.getIndex());
        } else {
            Object usemorebussdata = this.getModel().getValue(USEMOREBUSSDATA);
            if (Boolean.TRUE.equals(usemorebussdata)) {
                dynamicObject.set(RANGE, RangeMappingEnum.ONLY.getIndex());
            } else {
                dynamicObject.set(RANGE, RangeMappingEnum.ALL_EXCLUDE.getIndex());
                this.getModel().setValue("isexitnoleaf", true);
            }
        }

    }

    /**
     * For a hierarchical form the first parent column found by isLevelData is appended; for
     * example with "parent" the result is "id,name,number,parent". Non-hierarchical forms load
     * only id, name and number.
     */
    private String getSelectFiled(List<String> levelData) {
        if (this.islevel) {
            String value = levelData.get(0);
            return "id,name,number," + value;
        } else {
            return "id,name,number";
        }
    }
    /**
     * The leaf map lives in the page cache as a Base64 serialised id to leaf-flag map. An absent
     * or unreadable entry yields a new empty map, so callers never receive null.
     */
    private Map<Long, Boolean> getLeafMapFromCache() {
        String strLeaf = this.getPageCache().get("leafMapCache");
        Map<Long, Boolean> leafMap = null;
        if (strLeaf != null) {
            leafMap = (Map)SerializationUtils.deSerializeFromBase64(strLeaf);
        }

        if (leafMap == null) {
            leafMap = new HashMap(16);
        }

        return (Map)leafMap;
    }
    /**
     * Serialises the whole map back into the page cache, replacing the previous entry; a null map
     * is stored as an empty one.
     */
    private void updateLeafMapToCache(Map<Long, Boolean> leafMap) {
        if (leafMap == null) {
            leafMap = new HashMap(16);
        }

        this.getPageCache().put("leafMapCache", SerializationUtils.serializeToBase64(leafMap));
    }
    /**
     * Returns the subset of ids that have child rows. Cached flags are used first. The rest are
     * found with one query for rows whose parent column is in the id set, since every parent value
     * returned marks a non-leaf id. For example ids {10, 11} with 10 cached as non-leaf and 11
     * unknown query both; if only 10 comes back, 11 is cached as a leaf.
     */
    private Set<Long> getNoLeafIds(Set<Long> ids, String formId, List<String> filed) {
        Set<Long> result = new HashSet(10);
        // Without a hierarchy, or with no ids or no parent column, the result is empty and the
        // cache is untouched.
        if (this.islevel && ids != null && !ids.isEmpty() && filed != null && !filed.isEmpty()) {
            Set<Long> queryIds = new HashSet();
            Map<Long, Boolean> leafMap = this.getLeafMapFromCache();
            Boolean leaf = null;
            for (Long id : ids) {
                leaf = leafMap.get(id);
                if (leaf == null) {
                    queryIds.add(id);
                } else if (!leaf) {
                    result.add(id);
                }
            }
            if (!queryIds.isEmpty()) {
                String value = filed.get(0);
                QFBuilder qfBuilder = new QFBuilder();
                // The filter uses the full id set, not just the uncached ids; every parent value
                // returned is added to the result.
                qfBuilder.add(new QFilter(value, "in", ids));
                // Structure forms are limited to the org view that DimMappingImportUtils gives for
                // the form and to unfrozen rows, so children in other views or frozen ones do not
                // count.
                if ("bos_org_structure".equals(formId) || "bos_adminorg_structure".equals(formId)) {
                    qfBuilder.add(new QFilter("view", "=", DimMappingImportUtils.getOrgView(formId)));
                    qfBuilder.add(new QFilter("isfreeze", "=", '0'));
                }

                // The data set is closed in the finally block; if both reading and closing fail,
                // the close error is added as suppressed to the first one.
                DataSet ds = QueryServiceHelper.queryDataSet("queryNoLeaf", formId, value, qfBuilder.toArray(), (String)null);
                Throwable e = null;

                try {
                    while(ds.hasNext()) {
                        result.add(ds.next().getLong(value));
                    }
                } catch (Throwable e1) {
                    e = e1;
                    throw e1;
                } finally {
                    if (ds != null) {
                        if (e != null) {
                            try {
                                ds.close();
                            } catch (Throwable e1) {
                                e.addSuppressed(e1);
                            }
                        } else {
                            ds.close();
                        }
                    }

                }

                // Only ids that were actually queried get new cache flags; ids with cached flags
                // keep them.
                for (Long id : queryIds) {
                    leafMap.put(id, !result.contains(id));
                }
                this.updateLeafMapToCache(leafMap);
            }
        }

        return result;
    }

    /**
     * Reports whether the picked record has no children. Non-hierarchical forms always count as
     * leaves. Otherwise the key is the record id, or org.id for structure forms, and a cached flag
     * is returned when present. If not, an exists query for any row whose parent column equals
     * that key decides, and the answer is cached.
     */
    private boolean isLeaf(DynamicObject doj, String formId, List<String> filed, Map<Long, Boolean> leafMap) {
        if (this.islevel) {
            if (leafMap == null) {
                leafMap = new HashMap(10);
            }
            Long id = null;
            if (!formId.equals("bos_org_structure") && !formId.equals("bos_adminorg_structure")) {
                id = doj.getLong("id");
            } else {
                id = doj.getLong("org.id");
            }
            // An id cached earlier by getNoLeafIds or by this method is answered without a query.
            if (leafMap.containsKey(id)) {
                return leafMap.get(id);
            } else {
                String value = filed.get(0);
                QFBuilder qfBuilder = new QFBuilder();
                if (!formId.equals("bos_org_structure") && !formId.equals("bos_adminorg_structure")) {
                    qfBuilder.add(new QFilter(value, "=", doj.getLong("id")));
                } else {
                    qfBuilder.add(new QFilter(value, "=", doj.getLong("org.id")));
                }
                if (QueryServiceHelper.exists(formId, qfBuilder.toArrays())) {
                    leafMap.put(id, false);
                    this.updateLeafMapToCache(leafMap);
                    return false;
                }
                leafMap.put(id, true);
                this.updateLeafMapToCache(leafMap);
                return true;
            }
        } else {
            return true;
        }
    }
    /**
     * Handles the Yes or other answer of every confirm that initDimMember and initBizMember raise.
     * Yes clears the rows (and, for assist changes, resets visibility and the assist data). Any
     * other answer restores the previous header value: choice fields from the cached old value,
     * switches by flipping them back.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String action = e.getCallBackId();
        if ("dim_clear_line".equals(action)) {
            if (e.getResultValue().equals("Yes")) {
                clearLine();
            } else {
                this.setOldData(DIMENSION);
            }
        } else if ("biz_clear_line".equals(action)) {
            if (e.getResultValue().equals("Yes")) {
                clearLine();
                clearValue();
            } else {
                this.setOldData(BIZBASEDATA);
            }
        } else if ("biz_clearext_line".equals(action)) {
            if (e.getResultValue().equals("Yes")) {
                // For the assist switch, visibility is updated first, then the assist data is
                // emptied, then the rows are removed.
                showdata();
                clearValue();
                clearLine();
            } else {
                this.setUssistValue(USEASSISTDATA);
            }
        } else if (BUSINESSBASEDATAEXT.equals(action)) {
            if (e.getResultValue().equals("Yes")) {
                clearLine();
            } else {
                this.setOldData(BUSINESSBASEDATAEXT);
            }
        } else if (USEMOREBUSSDATA.equals(action)) {
            if (e.getResultValue().equals("Yes")) {
                // Turning multi-category on or off swaps the category column and the main combo,
                // then clears the rows, since row values came from the other mode.
                this.showMorebussdata();
                this.showBnussData();
                clearLine();
            } else {
                this.setUssistValue(USEMOREBUSSDATA);
                this.showBnussData();
            }
        } else if (USEMOREASSISTDATA.equals(action)) {
            if (e.getResultValue().equals("Yes")) {
                showdata();
                clearValue();
                clearLine();
            } else {
                this.setUssistValue(USEMOREASSISTDATA);
            }
        }

    }
    /**
     * 用户点取消按钮时恢复上一次录入的值
     */
    private void setOldData(String businessbasedataext) {
        this.getModel().beginInit();
        String oldData = this.getPageCache().get("oldData");
        if (oldData != null) {
            this.getModel().setValue(businessbasedataext, oldData);
        }

        this.getView().updateView(businessbasedataext);
        this.getModel().endInit();
    }
    /**
     * Flips a switch back to the state it had before the user toggled it, inside init mode, and
     * refreshes it on screen.
     */
    private void setUssistValue(String key) {
        this.getModel().beginInit();
        if (this.getAssistDataValue(key)) {
            this.getModel().setValue(key, false);
        } else {
            this.getModel().setValue(key, true);
        }
        this.getView().updateView(key);
        this.getModel().endInit();
    }

    /**
     * Only base data fields are handled. The model picker gets the model filter, and the business
     * model list keeps the control's existing filters plus model = current model id.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        if (e.getSource() instanceof BasedataEdit) {
            BasedataEdit basedataEdit = (BasedataEdit) e.getSource();
            if ("model".equals(basedataEdit.getKey())) {
                this.beforeF7Select_model(e);
            } else if (BUSSMODEL.equals(basedataEdit.getKey())) {
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit) this.getControl(BUSSMODEL)).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList(16);
                }

                qFilterList.add(new QFilter("model", "=", this.getModelId()));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, (String) null));
            }
        }

    }

    protected void beforeF7Select_model(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("model".equals(key)) {
            PluginUtils.setModelFilter(e, this.getView());
        }

    }
    /**
     * Reacts to header and row field changes. A new model or business model rebuilds the dimension
     * combo. A dimension, business data, switch or category change caches the old value and may
     * ask to clear rows. Edits to the four row name fields reset the hidden ids.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propNmae = e.getProperty().getName();
        switch (propNmae) {
            case "model":
                this.initDimension((DynamicObject) this.getModel().getValue("model"));
                break;
            case DIMENSION:
                // The long-number map and the old value are cached before the confirm is raised,
                // so a No answer can restore the dimension and setBudgetAndActualRelation finds
                // the map.
                this.setLongumberAndNumberToPageChache(propNmae);
                this.setDataToPageChache(e);
                DynamicObject dimMapping = this.getDimMapping(e);
                this.initDimMember(dimMapping);
                break;
            case BIZBASEDATA:
                this.setDataToPageChache(e);
                this.initBizMember(BIZBASEDATA);
                this.initBusinessbasedataExt();
                break;
            case USEASSISTDATA:
                this.initBizMember(USEASSISTDATA);
                break;
            case USEMOREASSISTDATA:
                this.initBizMember("usemoreassistdata");
                break;
            case ASSISTMOREBUSSDATA:
                this.checkAssistMoreBussData(ASSISTMOREBUSSDATA);
                this.setAssistDataValue();
                break;
            case BUSINESSBASEDATAEXT:
                this.setDataToPageChache(e);
                this.initBizMember(BUSINESSBASEDATAEXT);
                this.showTips();
                break;
            case USEMOREBUSSDATA:
                this.setDataToPageChache(e);
                this.initBizMember("usemorebussdata");
                this.showBnussData();
                break;
            case MOREBUSSDATA:
                this.checkAssistMoreBussData(MOREBUSSDATA);
                this.setDataToPageChache(e);
                this.setbussdatavalue();
                break;
            case BUSSMODEL:
                // A different business model changes which dimensions are allowed, so the
                // dimension and all rows are wiped before the combo is rebuilt.
                this.setValueNull();
                this.initDimension(this.getSelModel());
                break;
            case ACSHOWDIMMEMBER:
            // Hand edits of a row name cell reach setNumberAndIdNull, which keeps the hidden id
            // and number consistent with the name.
            case SHOWDIMMEMBER:
            case SHOWBIZMEMBEREXT:
            case SHOWBIZMEMBER:
                this.setNumberAndIdNull(propNmae, e);
                break;
            default:
                break;
        }

    }

    /**
     * After the row's assist category changes, the assist member picked under the old category is
     * removed from the first selected row; nothing is done when no row is selected.
     */
    private void setAssistDataValue() {
        EntryGrid entryentity = this.getControl("entryentity");
        int[] selectRows = entryentity.getSelectRows();
        if (selectRows.length < 1) {
            return;
        }

        this.getModel().setValue(SHOWBIZMEMBEREXT, null, selectRows[0]);
        this.getModel().setValue(BIZNUMBEREXT, null, selectRows[0]);
        this.getModel().setValue(ENTRY_BIZMEMBEREXT, null, selectRows[0]);
    }

    /**
     * Runs after a business or assist pick on row index. If that row has both numbers, all rows
     * are keyed by biznumber + range + biznumberext, and each repeated key is reported with both
     * row numbers. The just-picked column on row index is then cleared. For example 1001, 1 and
     * A01 give the key 10011A01.
     */
    private void checkAssistNumber(String key, String index) {
        int index_int = Integer.parseInt(index);
        String bizMemberRangeExtKey = null;
        Object biznumber = this.getModel().getValue("biznumber", index_int);
        Object biznumberext = this.getModel().getValue("biznumberext", index_int);
        if (biznumber != null && biznumberext != null) {
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
            Map<String, Integer> bizMemberRangeExtMap = new HashMap(16);
            if (!CollectionUtils.isEmpty(entrys)) {
                for (int i = 0; i < entrys.size(); ++i) {
                    DynamicObject entry = entrys.get(i);
                    String bizNumber = entry.getString("biznumber");
                    String range = entry.getString("range");
                    String bizNumberExt = entry.getString("biznumberext");
                    if (StringUtils.isNotEmpty(bizNumber) && StringUtils.isNotEmpty(bizNumberExt)) {
                        bizMemberRangeExtKey = bizNumber + range + bizNumberExt;
                        if (bizMemberRangeExtMap.containsKey(bizMemberRangeExtKey)) {
                            int rowIndex = bizMemberRangeExtMap.get(bizMemberRangeExtKey);
                            this.getView().showErrorNotification(ResManager.loadResFormat("第%1行与第%2行的业务基础资料编码+范围和辅助业务基础资料编码重复，请修改", "DimMemberMappingPlugin_14", "epm-eb-formplugin", new Object[]{i + 1, rowIndex + 1}));
                            // The row to clear is cached before the setValue calls below, so the
                            // change handler they trigger can find the row even when no grid row
                            // is selected.
                            this.getPageCache().put("clearEntryRow", IDUtils.toString(index_int));
                            if ("showbizmemberext".equals(key)) {
                                this.getModel().setValue(key, null, index_int);
                                this.getModel().setValue("biznumberext", null, index_int);
                            } else if ("showbizmember".equals(key)) {
                                this.getModel().setValue(key, null, index_int);
                                this.getModel().setValue("biznumber", null, index_int);
                                // Clearing the main member also clears its range, because the
                                // range was derived from that member.
                                this.getModel().setValue("range", null, index_int);
                            }
                        } else {
                            bizMemberRangeExtMap.put(bizMemberRangeExtKey, i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps a row's category and assist category apart. In single-category mode the assist
     * category must differ from the main business data; in multi-category mode it must differ from
     * the row's category. A row category must differ from both the header assist data and the
     * row's assist category. A conflicting value is reset to null on the first selected row, or on
     * row 0 when none is selected.
     */
    private void checkAssistMoreBussData(String key) {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        int i = 0;
        if (selectRows.length != 0) {
            i = selectRows[0];
        }
        Object assistData;
        if (ASSISTMOREBUSSDATA.equals(key)) {
            assistData = this.getModel().getValue(ASSISTMOREBUSSDATA, i);
            if (assistData != null) {
                Object bizBaseData = this.getModel().getValue(BIZBASEDATA);
                Object moreBussData = this.getModel().getValue(MOREBUSSDATA, i);
                if (bizBaseData != null && !this.getAssistDataValue(USEMOREBUSSDATA)) {
                    if (StringUtils.equals(bizBaseData.toString(), assistData.toString())) {
                        this.getView().showTipNotification(ResManager.loadKDString("辅助基础资料类别不能与业务基础资料一致", "DimMemberMappingPlugin_56", "epm-eb-formplugin", new Object[0]));
                        this.getModel().setValue(ASSISTMOREBUSSDATA, null, i);
                    }
                } else if (moreBussData != null && StringUtils.equals(assistData.toString(), moreBussData.toString())) {
                    this.getView().showTipNotification(ResManager.loadKDString("辅助基础资料类别不能与基础资料类别一致", "DimMemberMappingPlugin_57", "epm-eb-formplugin", new Object[0]));
                    this.getModel().setValue(ASSISTMOREBUSSDATA, null, i);
                }
            }
        } else if (MOREBUSSDATA.equals(key)) {
            assistData = this.getModel().getValue(MOREBUSSDATA, i);
            if (assistData != null) {
                if (this.getModel().getValue(BUSINESSBASEDATAEXT) != null && assistData.equals(this.getModel().getValue(BUSINESSBASEDATAEXT))) {
                    this.getView().showTipNotification(ResManager.loadKDString("辅助基础资料类别不能与基础资料类别一致", "DimMemberMappingPlugin_57", "epm-eb-formplugin", new Object[0]));
                    this.getModel().setValue(MOREBUSSDATA, null, i);
                }

                Object secondData = this.getModel().getValue(ASSISTMOREBUSSDATA, i);
                if (secondData != null && StringUtils.equals(assistData.toString(), secondData.toString())) {
                    this.getView().showTipNotification(ResManager.loadKDString("辅助基础资料类别不能与基础资料类别一致", "DimMemberMappingPlugin_57", "epm-eb-formplugin", new Object[0]));
                    this.getModel().setValue(MOREBUSSDATA, null, i);
                }
            }
        }

    }

    /**
     * Acts only when a name cell changes between empty and non-empty. Then it clears the matching
     * id and number, and for the main column also the range. Changes between two non-empty names
     * leave the hidden fields alone.
     */
    private void setNumberAndIdNull(String key, PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        String newValue_s = "";
        String oldValue_s = "";
        if (newValue != null) {
            newValue_s = newValue.toString();
        }

        if (oldValue != null) {
            oldValue_s = oldValue.toString();
        }

        EntryGrid entryentity = this.getControl("entryentity");
        int[] selectRows = entryentity.getSelectRows();
        int index = 0;
        // Row resolution for the business columns: the first selected row, else the row cached by
        // checkAssistNumber, else setValue without a row index.
        if (newValue_s.isEmpty() && !oldValue_s.isEmpty() || !newValue_s.isEmpty() && oldValue_s.isEmpty()) {
            if (ACSHOWDIMMEMBER.equals(key)) {
                this.getModel().setValue("budimmember", (Object) null);
                this.getModel().setValue("budimmemnumber", (Object) null);
            } else if (SHOWDIMMEMBER.equals(key)) {
                this.getModel().setValue("dimmember", (Object) null);
                this.getModel().setValue("dimmemnumber", (Object) null);
            } else if (SHOWBIZMEMBEREXT.equals(key)) {
                if (selectRows.length > 0) {
                    index = selectRows[0];
                    this.getModel().setValue("biznumberext", null, index);
                    this.getModel().setValue(ENTRY_BIZMEMBEREXT, null, index);
                } else if (StringUtils.isNotEmpty(this.getPageCache().get("clearEntryRow"))) {
                    index = Integer.parseInt(this.getPageCache().get("clearEntryRow"));
                    this.getModel().setValue("biznumberext", null, index);
                    this.getModel().setValue(ENTRY_BIZMEMBEREXT, null, index);
                } else {
                    this.getModel().setValue("biznumberext", (Object) null);
                    this.getModel().setValue(ENTRY_BIZMEMBEREXT, (Object) null);
                }
            } else if (SHOWBIZMEMBER.equals(key)) {
                if (selectRows.length > 0) {
                    index = selectRows[0];
                    this.getModel().setValue("biznumber", null, index);
                    this.getModel().setValue(ENTRY_BIZMEMBER, null, index);
                    this.getModel().setValue(RANGE, null, index);
                } else if (StringUtils.isNotEmpty(this.getPageCache().get("clearEntryRow"))) {
                    index = Integer.parseInt(this.getPageCache().get("clearEntryRow"));
                    this.getModel().setValue("biznumber", null, index);
                    this.getModel().setValue(ENTRY_BIZMEMBER, null, index);
                    this.getModel().setValue(RANGE, null, index);
                } else {
                    this.getModel().setValue("biznumber", (Object) null);
                    this.getModel().setValue(ENTRY_BIZMEMBER, (Object) null);
                    this.getModel().setValue(RANGE, (Object) null);
                }
                // Once the main member is gone, the row no longer qualifies for an editable range,
                // so enabling is recomputed.
                setRangeEnable();
            }
        }
    }

    /**
     * Clearing the dimension and deleting every row happen together, because members of the old
     * dimension would not match the new combo.
     */
    private void setValueNull() {
        this.getModel().setValue(DIMENSION, (Object) null);
        this.getModel().deleteEntryData("entryentity");
    }

    /**
     * A new category invalidates the member picked under the old one, so its name, number and id
     * are cleared on the first selected row; a selected row is required.
     */
    private void setbussdatavalue() {
        EntryGrid entryentity = this.getControl("entryentity");
        int[] selectRows = entryentity.getSelectRows();
        this.getModel().setValue("showbizmember", null, selectRows[0]);
        this.getModel().setValue(BIZNUMBER, null, selectRows[0]);
        this.getModel().setValue(ENTRY_BIZMEMBER, null, selectRows[0]);
    }

    /**
     * 根据多类别开关切换业务基础资料和多类别基础资料的显示
     */
    private void showMorebussdata() {
        Object value = this.getModel().getValue(USEMOREBUSSDATA);
        if (value != null) {
            if ((Boolean) value) {
                this.getView().setVisible(true, new String[]{MOREBUSSDATA});
                this.getView().setVisible(false, new String[]{BIZBASEDATA});
                this.initBusinessbasedata(MOREBUSSDATA);
            } else {
                this.getView().setVisible(false, new String[]{MOREBUSSDATA});
                this.getView().setVisible(true, new String[]{BIZBASEDATA});
                this.getModel().setValue(BIZBASEDATA, "");
            }
        }
    }


    /**
     * Builds a number to long-number map for the current dimension's members and caches it for
     * setBudgetAndActualRelation. A system dimension other than Project reads its own member tree.
     * Project and custom dimensions read epm_userdefinedmembertree, filtered by the dimension id
     * found for the number, or by 0 when none is found.
     */
    private void setLongumberAndNumberToPageChache(String propNmae) {
        Object value = this.getModel().getValue(propNmae);
        if (value != null) {
            String FormId = this.getModel().getValue(DIMENSION).toString();
            String dimNumber = null;
            SysDimensionEnum fixDim = SysDimensionEnum.getEnumByNumber(FormId);
            // getEnumByNumber returns null for custom dimension numbers, which sends them to the
            // user-defined tree together with Project.
            if (fixDim != null && !fixDim.getNumber().equals(SysDimensionEnum.Project.getNumber())) {
                dimNumber = fixDim.getMemberTreemodel();
            } else {
                dimNumber = "epm_userdefinedmembertree";
            }
            QFilter qFilter = new QFilter("model", "=", ((DynamicObject) this.getModel().getValue("model")).getLong("id"));
            List<QFilter> filters = new ArrayList(16);
            filters.add(qFilter);
            QFBuilder builder = new QFBuilder();
            if (dimNumber.equals("epm_userdefinedmembertree")) {
                builder.add(qFilter);
                builder.add(new QFilter("number", "=", this.getModel().getValue(DIMENSION)));
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_userdefinedmembertree", "dimension", builder.toArrays());
                if (dynamicObject != null) {
                    filters.add(new QFilter("dimension", "=", dynamicObject.get("dimension")));
                } else {
                    filters.add(new QFilter("dimension", "=", 0L));
                }
            }
            // The builder used for the dimension lookup is reused, so it is cleared before the
            // model and dimension filters for the member query are added.
            builder.clear();
            builder.add(filters);
            DynamicObjectCollection query = QueryServiceHelper.query(dimNumber, "id,number,longnumber", builder.toArrays());
            Map<String, String> numberAndLongnumber = new HashMap(16);
            for (DynamicObject dynamicObject : query) {
                numberAndLongnumber.put(dynamicObject.getString("number"), dynamicObject.getString("longnumber"));
            }

            this.getPageCache().put("numberAndlongnumber", SerializationUtils.serializeToBase64(numberAndLongnumber));
        }

    }

    /**
     * 将修改前的值放入页面缓存
     */
    private void setDataToPageChache(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet != null && changeSet[0].getOldValue() != null) {
            this.getPageCache().put("oldData", changeSet[0].getOldValue().toString());
        }

    }

    /**
     * Assist data needs main business data unless multi-category is on; otherwise the assist
     * choice is removed with a tip. The assist name and number columns are shown when assist data
     * is set or the assist switch is on.
     */
    private void showTips() {
        Object value = this.getModel().getValue(BIZBASEDATA);
        Object valueExt = this.getModel().getValue(BUSINESSBASEDATAEXT);
        if (value == null && valueExt != null && !this.useMorebussData()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择业务基础资料", "DimMemberMappingPlugin_36", "epm-eb-formplugin", new Object[0]));
            this.getModel().setValue(BUSINESSBASEDATAEXT, (Object) null);
        }

        if (valueExt != null || this.getAssistDataValue(USEASSISTDATA)) {
            this.getView().setVisible(true, new String[]{SHOWBIZMEMBEREXT, BIZNUMBEREXT});
        } else {
            this.getView().setVisible(false, new String[]{SHOWBIZMEMBEREXT, BIZNUMBEREXT});
        }

    }

    private void clearValue() {
        this.getModel().setValue(BUSINESSBASEDATAEXT, (Object) null);
    }

    /**
     * 根据辅助基础资料开关控制相关字段的显示
     */
    private void showdata() {
        if (this.getAssistDataValue(USEASSISTDATA) && this.getAssistDataValue(USEMOREASSISTDATA)) {
            this.getView().setVisible(true, new String[]{"usemoreassistdata", "assistmorebussdata", SHOWBIZMEMBEREXT, BIZNUMBEREXT});
            this.getView().setVisible(false, new String[]{BUSINESSBASEDATAEXT});
        } else if (this.getAssistDataValue(USEASSISTDATA) && !this.getAssistDataValue(USEMOREASSISTDATA)) {
            this.getView().setVisible(true, new String[]{"usemoreassistdata", BUSINESSBASEDATAEXT, SHOWBIZMEMBEREXT, BIZNUMBEREXT});
            this.getView().setVisible(false, new String[]{ASSISTMOREBUSSDATA});
        } else {
            this.getView().setVisible(false, new String[]{"usemoreassistdata", ASSISTMOREBUSSDATA, BUSINESSBASEDATAEXT, SHOWBIZMEMBEREXT, BIZNUMBEREXT});
        }

    }

    /**
     * Toolbar add row first checks model, dimension, business data and assist data (with tips),
     * and reloads the main combo before adding. Delete row removes the focused row, and register
     * opens the registration list.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case BTN_ADDLINE:
                if (this.checkSelect(true)) {
                    this.initBusinessbasedata(BIZBASEDATA);
                    this.addLine();
                }
                break;
            case BTN_DELLINE:
                this.delLine();
                break;
            case BTN_REIGST:
                this.openReigstBaseDataListPage();
                break;
            default:
                break;
        }

    }

    /**
     * 添加通配符
     */
    private void addWildcard() {
        EntryGrid entryEntity = this.getControl("entryentity");
        String fieldKey = entryEntity.getEntryState().getFocusField();
        if (StringUtils.isEmpty(fieldKey)) {
            throw new KDBizException(ResManager.loadKDString("未选择单元格", "DimMemberMappingPlugin_47", "epm-eb-formplugin", new Object[0]));
        }
        int row = entryEntity.getEntryState().getFocusRow();
        DynamicObject entryData = this.getModel().getEntryRowEntity("entryentity", row);
        if (entryData == null) {
            throw new KDBizException(ResManager.loadKDString("所选择单元格为空", "DimMemberMappingPlugin_49", "epm-eb-formplugin", new Object[0]));
        }
        String bizNumberStr;
        if (BIZNUMBER.equalsIgnoreCase(fieldKey)) {
            bizNumberStr = entryData.getString(BIZNUMBER);
            if (StringUtils.isEmpty(bizNumberStr)) {
                throw new KDBizException(ResManager.loadKDString("所选择业务基础资料编码为空", "DimMemberMappingPlugin_50", "epm-eb-formplugin", new Object[0]));
            }
            if (bizNumberStr.endsWith(WILDCARD)) {
                throw new KDBizException(ResManager.loadKDString("所选择单元格已有通配符", "DimMemberMappingPlugin_52", "epm-eb-formplugin", new Object[0]));
            }
            this.getModel().setValue(BIZNUMBER, bizNumberStr + WILDCARD, row);
            // A business pattern has no range, so the range is emptied and its cell disabled
            // before the row is marked as holding a wildcard.
            this.getModel().setValue(RANGE, null, row);
            this.setRangeEnable();
            this.getModel().setValue(WILDCARD_STATUS, WildcardStatusEnum.HAVE_WILDCARD.getIndex(), row);
            this.setEntryEntityWildcardForm();
        } else if (BIZNUMBEREXT.equalsIgnoreCase(fieldKey)) {
            String bizNumberExtStr = entryData.getString(BIZNUMBEREXT);
            if (StringUtils.isEmpty(bizNumberExtStr)) {
                throw new KDBizException(ResManager.loadKDString("所选择辅助业务基础资料编码为空", "DimMemberMappingPlugin_51", "epm-eb-formplugin", new Object[0]));
            }
            if (bizNumberExtStr.endsWith(WILDCARD)) {
                throw new KDBizException(ResManager.loadKDString("所选择单元格已有通配符", "DimMemberMappingPlugin_52", "epm-eb-formplugin", new Object[0]));
            }
            this.getModel().setValue(BIZNUMBEREXT, bizNumberExtStr + WILDCARD, row);
            this.getModel().setValue(WILDCARD_STATUS, WildcardStatusEnum.HAVE_WILDCARD.getIndex(), row);
            this.setEntryEntityWildcardForm();
        } else {
            throw new KDBizException(ResManager.loadKDString("请选择业务基础资料编码或者辅助业务基础资料编码对应的单元格", "DimMemberMappingPlugin_48", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 取消通配符
     */
    private void cancelWildcard() {
        EntryGrid entryEntity = this.getControl("entryentity");
        String fieldKey = entryEntity.getEntryState().getFocusField();
        if (StringUtils.isEmpty(fieldKey)) {
            throw new KDBizException(ResManager.loadKDString("未选择单元格", "DimMemberMappingPlugin_47", "epm-eb-formplugin", new Object[0]));
        }
        int row = entryEntity.getEntryState().getFocusRow();
        DynamicObject entryData = this.getModel().getEntryRowEntity("entryentity", row);
        if (entryData == null) {
            throw new KDBizException(ResManager.loadKDString("所选择单元格为空", "DimMemberMappingPlugin_49", "epm-eb-formplugin", new Object[0]));
        }
        String bizNumberStr = entryData.getString(BIZNUMBER);
        String bizNumberExtStr = entryData.getString(BIZNUMBEREXT);

        if (BIZNUMBER.equalsIgnoreCase(fieldKey)) {
            if (StringUtils.isEmpty(bizNumberStr)) {
                throw new KDBizException(ResManager.loadKDString("所选择业务基础资料编码为空", "DimMemberMappingPlugin_50", "epm-eb-formplugin", new Object[0]));
            }
            if (!bizNumberStr.endsWith(WILDCARD)) {
                throw new KDBizException(ResManager.loadKDString("所选择单元格没有设置通配符，不能取消", "DimMemberMappingPlugin_53", "epm-eb-formplugin", new Object[0]));
            }
            // Only the last character is cut; the check above guarantees it is the wildcard.
            bizNumberStr = bizNumberStr.substring(0, bizNumberStr.length() - 1);
            this.getModel().setValue(BIZNUMBER, bizNumberStr, row);
            this.setEntryEntityWildcardForm();
        } else if (BIZNUMBEREXT.equalsIgnoreCase(fieldKey)) {
            if (StringUtils.isEmpty(bizNumberExtStr)) {
                throw new KDBizException(ResManager.loadKDString("所选择辅助业务基础资料编码为空", "DimMemberMappingPlugin_51", "epm-eb-formplugin", new Object[0]));
            }
            if (!bizNumberExtStr.endsWith(WILDCARD)) {
                throw new KDBizException(ResManager.loadKDString("所选择单元格没有设置通配符，不能取消", "DimMemberMappingPlugin_53", "epm-eb-formplugin", new Object[0]));
            }
            bizNumberExtStr = bizNumberExtStr.substring(0, bizNumberExtStr.length() - 1);
            this.getModel().setValue(BIZNUMBEREXT, bizNumberExtStr, row);
            this.setEntryEntityWildcardForm();
        } else {
            throw new KDBizException(ResManager.loadKDString("请选择业务基础资料编码或者辅助业务基础资料编码对应的单元格", "DimMemberMappingPlugin_48", "epm-eb-formplugin", new Object[0]));
        }
        if (!bizNumberStr.endsWith(WILDCARD) && !bizNumberExtStr.endsWith(WILDCARD)) {
            this.getModel().setValue(WILDCARD_STATUS, WildcardStatusEnum.NONE_WILDCARD.getIndex(), row);
        } else {
            this.getModel().setValue(WILDCARD_STATUS, WildcardStatusEnum.HAVE_WILDCARD.getIndex(), row);
        }
        // A business number that is exact again needs a range, so an empty range is set to ONLY
        // before the range cell is re-evaluated.
        if (BIZNUMBER.equalsIgnoreCase(fieldKey)) {
            if (this.getModel().getValue(RANGE, row) == null || StringUtils.isEmpty(String.valueOf(this.getModel().getValue(RANGE, row)))) {
                this.getModel().setValue(RANGE, String.valueOf(RangeMappingEnum.ONLY.getIndex()), row);
            }
            setRangeEnable();
        }
    }


    /**
     * Opens the picker for the clicked cell. Business and assist cells open the F7 list of the
     * resolved form: the main data or row category for the business cell, the assist category or
     * header assist data for the assist cell. The close callback id tells closedCallBack which
     * column to fill. Dimension cells open the member F7. Row buttons and wildcard buttons are
     * also handled here.
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        if (source.getKey().equals(SHOWBIZMEMBER) || source.getKey().equals(SHOWBIZMEMBEREXT) || source.getKey().equals(ASSISTMOREBUSSDATA)) {
            try {
                String FormId = "";
                Object formIdValue = this.getModel().getValue(BIZBASEDATA);
                if (formIdValue != null) {
                    FormId = (String) formIdValue;
                }

                if (this.useMorebussData() && source.getKey().equals(SHOWBIZMEMBER)) {
                    String bussdataNumber = this.getBussdataNumber();
                    FormId = bussdataNumber;
                }

                CloseCallBack closeCallBack = new CloseCallBack(this, SHOWBIZMEMBER);
                if (source.getKey().equals(SHOWBIZMEMBEREXT)) {
                    if (this.getAssistDataValue(USEMOREASSISTDATA)) {
                        FormId = this.getASssistDataNumber();
                    } else if (this.getModel().getValue(BUSINESSBASEDATAEXT) != null) {
                        FormId = this.getModel().getValue(BUSINESSBASEDATAEXT).toString();
                    }

                    closeCallBack = new CloseCallBack(this, SHOWBIZMEMBEREXT);
                } else if (ASSISTMOREBUSSDATA.equals(source.getKey())) {
                    closeCallBack = new CloseCallBack(this, ASSISTMOREBUSSDATA);
                }

                ListShowParameter showParameter = new ListShowParameter();
                // The user-defined member tree has its own list form, which receives the model id;
                // every other form uses the F7 list from its list configuration, in single-select
                // lookup mode.
                if (!FormId.equals("epm_userdefinedmembertree")) {
                    showParameter.setBillFormId(FormId);
                    FormConfig formConfig = FormMetadataCache.getListFormConfig(FormId);
                    // A form without list configuration cannot be picked from, so a tip is shown
                    // and no picker opens.
                    if (formConfig == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("列表不存在，请通知管理员设置当前基础资料的列表", "DimMemberMappingPlugin_5", "epm-eb-formplugin", new Object[0]));
                        return;
                    }

                    String f7ListFormId = formConfig.getF7ListFormId();
                    showParameter.setFormId(f7ListFormId);
                    showParameter.setLookUp(true);
                    showParameter.setMultiSelect(false);
                    showParameter.setShowApproved(false);
                    showParameter.setShowTitle(false);
                } else {
                    showParameter.setCaption(ResManager.loadKDString("自定义维度", "DimMemberMappingPlugin_6", "epm-eb-formplugin", new Object[0]));
                    showParameter.setCustomParam("modelId", ((DynamicObject) this.getModel().getValue("model")).get("id"));
                    showParameter.setFormId("eb_userdefinedtreelist");
                }

                showParameter.setCloseCallBack(closeCallBack);
                showParameter.setStatus(OperationStatus.ADDNEW);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                StyleCss css = new StyleCss();
                css.setHeight("570");
                css.setWidth("900");
                showParameter.getOpenStyle().setInlineStyleCss(css);
                this.getView().showForm(showParameter);
            } catch (Exception ex) {
                // Every failure while opening, including a missing row category, is rethrown as a
                // business exception with the same message.
                throw new KDBizException(ex.getMessage());
            }
        }

        // The member F7 is scoped to the model and dimension, and to the business model's data
        // sets when a business model is set. The actual side also uses the business model's view
        // and allows leaves only. The current row's member is preselected, which requires a
        // selected grid row.
        if (source.getKey().equals(SHOWDIMMEMBER) || source.getKey().equals(ACSHOWDIMMEMBER)) {
            String FormId = this.getModel().getValue(DIMENSION).toString();
            CloseCallBack closeCallBack = new CloseCallBack(this, source.getKey());
            Long viewId = null;
            if (source.getKey().equals(SHOWDIMMEMBER)) {
                viewId = BusinessModelServiceHelper.getInstance().getViewId(this.getBussModelId(), FormId, this.getModelId());
            }

            Long modelId = this.getModelId();
            Long busModelId = this.getBussModelId();
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, FormId), ListSelectedRow.class.getName());
            if (IDUtils.isNotNull(busModelId)) {
                f7Param.setBusModelId(busModelId);
                f7Param.setDatasetIds(BusinessModelServiceHelper.getInstance().queryDataSetIds(f7Param.getBusModelId()));
            }

            if (IDUtils.isNotNull(viewId)) {
                f7Param.setViewId(viewId);
            }

            Set<Long> selectIds = new HashSet(16);
            EntryGrid entryentity = (EntryGrid) this.getView().getControl("entryentity");
            int[] selectRows = entryentity.getSelectRows();
            if (source.getKey().equals(SHOWDIMMEMBER)) {
                selectIds.add((Long) this.getModel().getValue("dimmember", selectRows[0]));
                f7Param.setOnlySelLeaf(true);
            } else {
                selectIds.add((Long) this.getModel().getValue("budimmember", selectRows[0]));
            }

            String changeTypeNumber = SysDimensionEnum.ChangeType.getNumber();
            // For ChangeType, the members returned by getAllMembers of EBChanges are removed from
            // the picker by number.
            if (changeTypeNumber.equals(FormId)) {
                List<QFilter> qFilters = new ArrayList(16);
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
                Member ebChangesMember = modelCacheHelper.getMember(changeTypeNumber, "EBChanges");
                if (ebChangesMember != null) {
                    List<String> allMembers = (List)ebChangesMember.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toList());
                    qFilters.add(new QFilter("number", "not in", allMembers));
                    f7Param.addCustomFilter(qFilters);
                }
            }

            f7Param.setSelectIds(selectIds);
            NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
        }

        if (source.getKey().equals(BTN_ADDLINE) && this.checkSelect(true)) {
            this.initBusinessbasedata(BIZBASEDATA);
            this.addLine();
        }

        if (source.getKey().equals(BTN_DELLINE)) {
            this.delLine();
        }

        if (source.getKey().equals(BTN_WILDCARD)) {
            addWildcard();
        }

        if (source.getKey().equals(BTN_CANCEL_WILDCARD)) {
            cancelWildcard();
        }

        // Stores the clicked row index, or 0 when no row is selected, for checkAssistNumber in
        // closedCallBack after the picker closes.
        if (source.getKey().equals(SHOWBIZMEMBEREXT) || source.getKey().equals(SHOWBIZMEMBER)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            int index = 0;
            if (selectRows.length != 0) {
                index = selectRows[0];
            }

            this.getPageCache().put("index", String.valueOf(index));
        }

    }

    /**
     * Returns 0 when no model is chosen, which callers treat as no model.
     */
    @Override
    public Long getModelId() {
        Long modelId = 0L;
        DynamicObject model = this.getSelModel();
        if (model != null) {
            modelId = model.getLong("id");
        }

        return modelId;
    }

    /**
     * On save, a failed validate cancels the operation, but the remaining steps still run. A
     * number that breaks the number rule throws, and that stops the save. The steps then finalise
     * header flags and names, tidy the category columns, clear the cached mapping and notify the
     * parent view.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if ("save".equals(operate.getOperateKey())) {
            boolean validate = this.validate();
            if (!validate) {
                args.setCancel(true);
            }
            Object number = getModel().getValue("number");
            String tips = NumberCheckUtils.checkNumberRule(number == null ? null : number.toString());
            if (StringUtils.isNotEmpty(tips)) {
                throw new KDBizException(tips);
            }
            this.setExitNoLeafValue();
            this.setbusinessbaseDataNameValue(BIZBASEDATA, "businessbasedataname");
            this.setbusinessbaseDataNameValue(BUSINESSBASEDATAEXT, "businessbasedatanameext");
            this.setMorebusnessData();
            this.clearMappingChache();
            this.clearNoneValue();
            this.getView().returnDataToParent("updata");
            setEntryEntityWildcardForm();
        }
    }

    /**
     * 辅助业务基础成员为空时清除辅助多类别业务基础
     */
    private void clearNoneValue() {
        EntryGrid entryentity = this.getControl("entryentity");
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        String showbizmemberext;
        for (int i = 0; i < rowCount; ++i) {
            showbizmemberext = (String) entryentity.getModel().getValue(SHOWBIZMEMBEREXT, i);
            if (StringUtils.isEmpty(showbizmemberext)) {
                entryentity.getModel().setValue(ASSISTMOREBUSSDATA, null, i);
            }
        }
        getView().updateView("entryentity");
        setRangeEnable();
    }
    /**
     * After a successful save the bill number becomes read-only, and colours and range enabling
     * are reapplied to the saved rows.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        if ("save".equals(operate.getOperateKey()) && args.getOperationResult().isSuccess()) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
            setEntryEntityWildcardForm();
            setRangeEnable();
        }

    }
    /**
     * Inside init mode, saves only the field that matches the mode: single-category clears the row
     * category column when rows exist, and multi-category clears the main business data.
     */
    private void setMorebusnessData() {
        this.getModel().beginInit();
        Object value = this.getModel().getValue(USEMOREBUSSDATA);
        if (value != null) {
            int entryentity = this.getModel().getEntryEntity("entryentity").size();
            if (!(Boolean) value) {
                if (entryentity > 0) {
                    this.getModel().setValue(MOREBUSSDATA, null, 0, entryentity);
                }
            } else {
                this.getModel().setValue(BIZBASEDATA, null);
            }
        }

        this.getModel().endInit();
    }
    private boolean useMorebussData() {
        Object value = this.getModel().getValue(USEMOREBUSSDATA);
        if (value != null && (Boolean) value) {
            return true;
        }
        return false;
    }
    /**
     * Returns the category of the first selected row, or of row 0 when nothing is selected, as the
     * form id to pick from; an empty cell throws with a prompt to choose a category.
     */
    public String getBussdataNumber() {
        EntryGrid entryentity = this.getControl("entryentity");
        int[] selectRows = entryentity.getSelectRows();
        int i = 0;
        if (selectRows.length != 0) {
            i = selectRows[0];
        }

        Object value = this.getModel().getValue(MOREBUSSDATA, i);
        if (value == null) {
            throw new KDBizException(ResManager.loadKDString("请选择基础资料类别", "DimMemberMappingPlugin_37", "epm-eb-formplugin", new Object[0]));
        } else {
            return value + "";
        }
    }
    /**
     * Same as getBussdataNumber, but for the per-row assist category, with its own prompt.
     */
    public String getASssistDataNumber() {
        EntryGrid entryentity = this.getControl("entryentity");
        int[] selectRows = entryentity.getSelectRows();
        int i = 0;
        if (selectRows.length != 0) {
            i = selectRows[0];
        }

        String value = (String)this.getModel().getValue(ASSISTMOREBUSSDATA, i);
        if (StringUtils.isEmpty(value)) {
            throw new KDBizException(ResManager.loadKDString("请选择辅助基础资料类别", "DimMemberMappingPlugin_58", "epm-eb-formplugin", new Object[0]));
        } else {
            return value + "";
        }
    }

    /**
     * In edit status with a primary key, clears the cache kept for this mapping id so that saved
     * changes take effect; other statuses do nothing.
     */
    private void clearMappingChache() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter.getStatus().getValue() == (OperationStatus.EDIT.getValue())) {
            Object pkId = ((BaseShowParameter) formShowParameter).getPkId();
            if (pkId == null || pkId.toString().isEmpty()) {
                return;
            }
            BgMemMappingServiceHelper.clearCacheByMapping(Long.parseLong(pkId.toString()));
        }

    }

    /**
     * Writes isexitnoleaf back with its current value inside init mode and refreshes the view; the
     * field must hold a non-null Boolean.
     */
    private void setExitNoLeafValue() {
        this.getModel().beginInit();
        Boolean value = (Boolean) this.getModel().getValue("isexitnoleaf");
        if (!value) {
            this.getModel().setValue("isexitnoleaf", false);
        } else {
            this.getModel().setValue("isexitnoleaf", true);
        }

        this.getView().updateView("isexitnoleaf");
        this.getModel().endInit();
    }

    /**
     * 拿业务基础资料中注册的名称设置
     */
    private void setbusinessbaseDataNameValue(String key, String setValue) {
        Object s = this.getModel().getValue(key);
        if (s != null && !s.toString().isEmpty()) {
            DataSet rows = QueryServiceHelper.queryDataSet("basedatafield", "eb_registmappingbill", "basename", new QFilter[]{new QFilter("basedatafield", "=", this.getModel().getValue(key))}, "", 1);
            Throwable e = null;
            try {
                if (rows != null) {
                    Iterator memberIt = rows.iterator();
                    while (memberIt.hasNext()) {
                        Row memberRow = (Row) memberIt.next();
                        String basename = memberRow.getString("basename");
                        this.getModel().setValue(setValue, basename);
                    }
                }
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (rows != null) {
                    if (e != null) {
                        try {
                            rows.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        rows.close();
                    }
                }

            }
        } else {
            this.getModel().setValue(setValue, null);
        }

    }
    /**
     * Reads a switch field as a primitive boolean, so the field must hold a non-null Boolean.
     */
    private boolean getAssistDataValue(String key) {
        return (Boolean) this.getModel().getValue(key);
    }
    protected DynamicObject getSelModel() {
        return (DynamicObject) getModel().getValue("model");
    }

    /**
     * Returns false when no model is chosen, showing the prompt only when showTip is true.
     */
    protected boolean checkModel(boolean showTip) {
        boolean re = true;
        DynamicObject model = this.getSelModel();
        if (model == null) {
            re = false;
            if (showTip) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "DimMemberMappingPlugin_7", "epm-eb-formplugin", new Object[0]));
            }
        }

        return re;
    }

    protected String getSelDimension() {
        return (String) this.getModel().getValue(DIMENSION);
    }

    /**
     * Returns false when the dimension is empty, showing the prompt only when showTip is true.
     */
    protected boolean checkDimension(boolean showTip) {
        boolean re = true;
        String dimension = this.getSelDimension();
        if (StringUtils.isEmpty(dimension)) {
            re = false;
            if (showTip) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择维度", "DimMemberMappingPlugin_8", "epm-eb-formplugin", new Object[0]));
            }
        }

        return re;
    }

    protected String getSelBizBaseData() {
        return (String) this.getModel().getValue(BIZBASEDATA);
    }

    /**
     * Empty main business data fails only in single-category mode; multi-category takes categories
     * per row.
     */
    protected boolean checkBizBaseData(boolean showTip) {
        boolean re = true;
        String bizBaseData = this.getSelBizBaseData();
        if (StringUtils.isEmpty(bizBaseData) && !this.useMorebussData()) {
            re = false;
            if (showTip) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择业务基础资料", "DimMemberMappingPlugin_9", "epm-eb-formplugin", new Object[0]));
            }
        }

        return re;
    }
    /**
     * The assist data is required only when assist is on and multi-category assist is off, and it
     * is checked only when showTip is true, so a silent call always passes.
     */
    protected boolean checkBizBaseDataExt(boolean showTip) {
        boolean re = true;
        if (this.getAssistDataValue(USEASSISTDATA) && showTip && !this.getAssistDataValue(USEMOREASSISTDATA)) {
            Object businessDataExt = this.getModel().getValue(BUSINESSBASEDATAEXT);
            if (businessDataExt == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择辅助业务基础资料", "DimMemberMappingPlugin_38", "epm-eb-formplugin", new Object[0]));
                re = false;
            }
        }

        return re;
    }
    /**
     * Checks run in order and stop at the first failure, so at most one prompt is shown.
     */
    protected boolean checkSelect(boolean showTip) {
        return this.checkModel(showTip) && this.checkDimension(showTip) && this.checkBizBaseData(showTip) && this.checkBizBaseDataExt(showTip);
    }

    /**
     * Fills the dimension combo with the model's dimensions in dseq order, leaving out excluded
     * system dimensions and, for EB models, ChangeType. When the model uses business models, only
     * the dimensions configured for the chosen business model are kept. Number-to-name pairs are
     * cached under dim_cache for updateDimName.
     */
    protected void initDimension(DynamicObject model) {
        if (model == null) {
            return;
        }
        boolean bgmdOrbgModel = CommonUtils.hasBusinessModel(this.getModelId());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());

        boolean ebModel = false;
        if (modelCacheHelper != null) {
            ebModel = modelCacheHelper.getModelobj().isModelByEB();
        }

        List<String> businessModel = null;
        QFilter filter = new QFilter("model", "=", model.getPkValue());
        if (bgmdOrbgModel) {
            // A model with business models but none chosen leaves the combo as it was.
            if (this.getBussModelId() == 0L) {
                return;
            }

            businessModel = this.getBusinessModel(String.valueOf(this.getModelId()), this.getBussModelId());
        }

        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "epm_dimension", "id, name, number", filter.toArray(), "dseq");
        Throwable e = null;
        try {
            if (ds != null) {
                Row row = null;
                Map<String, String> dimensionMap = new HashMap(16);
                List<ComboItem> items = new ArrayList(16);
                ComboItem item = null;

                while (ds.hasNext()) {
                    row = ds.next();
                    // When business models apply, the id must be in the configured list; an empty
                    // list from getBusinessModel therefore removes every dimension.
                    if (!exclude.contains(row.getString("number")) && (businessModel == null || !bgmdOrbgModel || businessModel.contains(row.getString("id")))) {
                        if (ebModel && SysDimensionEnum.ChangeType.getNumber().equals(row.getString("number"))) {
                            continue;
                        }

                        item = new ComboItem(new LocaleString(row.getString("name")), row.getString("number"));
                        items.add(item);
                        dimensionMap.put(row.getString("number"), row.getString("name"));
                    }
                }

                ComboEdit control = (ComboEdit) this.getControl(DIMENSION);
                control.setComboItems(items);
                this.getPageCache().put("dim_cache", SerializationUtils.serializeToBase64(dimensionMap));
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (ds != null) {
                if (e != null) {
                    try {
                        ds.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    ds.close();
                }
            }
        }
    }

    /**
     * Returns the control dimension ids set for this model and business model as strings, and an
     * empty list when the model's report type is neither BGMD nor BG.
     */
    private List<String> getBusinessModel(String modelid, Long bussnessmodelId) {
        DynamicObject model = ModelUtils.getModel(Long.parseLong(modelid));
        List<String> dimId = new ArrayList(16);
        if (ApplicationTypeEnum.BGMD.getIndex().equals(model.get("reporttype")) || ApplicationTypeEnum.BG.getIndex().equals(model.get("reporttype"))) {
            DynamicObjectCollection query = QueryServiceHelper.query("eb_bgmcontroldimension", "entryentity.dimensionid", new QFilter[]{(new QFilter("model", "=", model.getLong("id"))).and("businessmodel", "=", bussnessmodelId)});
            for (DynamicObject dynamicObject : query) {
                dimId.add(dynamicObject.getString("entryentity.dimensionid"));
            }
        }

        return dimId;
    }

    protected DynamicObject getDimMapping(PropertyChangedArgs e) {
        if (e != null && e.getChangeSet() != null && e.getChangeSet().length != 0) {
            return e.getChangeSet()[0].getDataEntity();
        } else {
            return null;
        }
    }

    /**
     * Updates the cached dimension name. If the header is complete and rows hold mappings, the
     * user is asked before they are cleared; otherwise the rows are cleared at once. A single row
     * with neither member counts as empty.
     */
    protected void initDimMember(DynamicObject dimMapping) {
        this.updateDimName(dimMapping);
        if (this.checkSelect(false)) {
            int count = this.getModel().getEntryRowCount("entryentity");
            if (count == 1) {
                DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", 0);
                if (entry != null && entry.get("dimmember") == null && entry.get("bizmember") == null) {
                    count = 0;
                }
            }

            if (count > 0) {
                this.getView().showConfirm(ResManager.loadKDString("重新选择维度会清除当前的所有维度成员映射关系，是否继续?", "DimMemberMappingPlugin_10", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("dim_clear_line", this));
            } else {
                this.clearLine();
            }
        } else {
            this.clearLine();
        }

    }

    /**
     * Sets dimname from the dim_cache map built by initDimension; an unknown number or a missing
     * cache leaves dimname unchanged.
     */
    protected void updateDimName(DynamicObject dimMapping) {
        if (dimMapping == null) {
            return;
        }
        String dimNumber = dimMapping.getString("dimnumber");
        if (StringUtils.isNotEmpty(dimNumber)) {
            String dimCacahe = this.getPageCache().get("dim_cache");
            if (dimCacahe != null) {
                Map<String, String> dimensionMap = (Map) SerializationUtils.deSerializeFromBase64(dimCacahe);
                if (dimensionMap != null && dimensionMap.containsKey(dimNumber)) {
                    this.getModel().setValue("dimname", dimensionMap.get(dimNumber));
                }
            }
        }

    }

    /**
     * Reacts to business data, assist data and switch changes. An incomplete header clears rows at
     * once, except for the three switches. With real rows present a confirm specific to the key is
     * raised; with no rows the switch side effects are applied and the entry is emptied.
     */
    protected void initBizMember(String key) {
        if (!this.checkSelect(false) && !key.equals(USEASSISTDATA) && !key.equals(USEMOREBUSSDATA) && !key.equals(USEMOREASSISTDATA)) {
            this.clearLine();
        } else {
            int count = this.getModel().getEntryRowCount("entryentity");
            // A lone row with neither member is the blank row, so it does not trigger a confirm.
            if (count == 1) {
                DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", 0);
                if (entry != null && entry.get("dimmember") == null && entry.get("bizmember") == null) {
                    count = 0;
                }
            }

            if (count > 0) {
                if (key.equals(BUSINESSBASEDATAEXT)) {
                    if (this.getModel().getValue(BUSINESSBASEDATAEXT) != null) {
                        this.getView().showConfirm(ResManager.loadKDString("重新选择辅助业务基础资料会清除当前的所有维度成员映射关系，是否继续?", "DimMemberMappingPlugin_39", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BUSINESSBASEDATAEXT, this));
                    }
                } else if (key.equals(USEASSISTDATA)) {
                    if ((Boolean) this.getModel().getValue(USEASSISTDATA)) {
                        this.getView().showConfirm(ResManager.loadKDString("打开辅助业务基础资料会清除当前的所有维度成员映射关系，是否继续?", "DimMemberMappingPlugin_40", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BIZ_ENTRYEXT_CLEAR, this));
                    } else if (this.getModel().getValue(BUSINESSBASEDATAEXT) != null || this.getAssistDataValue(USEMOREASSISTDATA)) {
                        this.getView().showConfirm(ResManager.loadKDString("关闭辅助业务基础资料会清除当前的所有维度成员映射关系，是否继续?", "DimMemberMappingPlugin_41", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BIZ_ENTRYEXT_CLEAR, this));
                    }
                } else if (key.equals(USEMOREBUSSDATA)) {
                    if ((Boolean) this.getModel().getValue(USEMOREBUSSDATA)) {
                        this.getView().showConfirm(ResManager.loadKDString("打开多类别基础资料会清除当前的所有维度成员映射关系，是否继续?", "DimMemberMappingPlugin_42", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(USEMOREBUSSDATA, this));
                    } else if (this.getModel().getValue(USEMOREBUSSDATA) != null) {
                        this.getView().showConfirm(ResManager.loadKDString("关闭多类别基础资料会清除当前的所有维度成员映射关系，是否继续?", "DimMemberMappingPlugin_43", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(USEMOREBUSSDATA, this));
                    }
                } else if (key.equals(USEMOREASSISTDATA)) {
                    if ((Boolean) this.getModel().getValue(USEMOREASSISTDATA)) {
                        this.getView().showConfirm(ResManager.loadKDString("打开多类别辅助基础资料会清除当前的所有维度成员映射关系，是否继续?", "DimMemberMappingPlugin_54", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(USEMOREASSISTDATA, this));
                    } else if (this.getModel().getValue(USEMOREASSISTDATA) != null) {
                        this.getView().showConfirm(ResManager.loadKDString("关闭多类别辅助基础资料会清除当前的所有维度成员映射关系，是否继续?", "DimMemberMappingPlugin_55", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(USEMOREASSISTDATA, this));
                    }
                } else {
                    this.getView().showConfirm(ResManager.loadKDString("重新选择业务基础资料会清除当前的所有维度成员映射关系，是否继续?", "DimMemberMappingPlugin_11", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BIZ_ENTRY_CLEAR, this));
                }
            } else {
                // With no rows to protect, the assist switches update visibility and drop the
                // assist data directly, and the multi-category switch empties the main business
                // data.
                if (key.equals(USEASSISTDATA) || USEMOREASSISTDATA.equals(key)) {
                    this.showdata();
                    this.clearValue();
                }

                if (key.equals(USEMOREBUSSDATA)) {
                    this.getModel().setValue(BIZBASEDATA, "");
                }

                this.clearLine();
            }

        }
    }

    protected void clearLine() {
        this.getModel().deleteEntryData("entryentity");
    }

    /**
     * The first row in single-category mode shows a tip when no business data is chosen, but the
     * row is still added and range enabling is refreshed.
     */
    protected void addLine() {
        if (this.getModel().getEntryEntity("entryentity").isEmpty() && !this.useMorebussData()) {
            String bizType = (String) this.getModel().getValue(BIZBASEDATA);
            if (!StringUtils.isNotEmpty(bizType)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择业务基础资料", "DimMemberMappingPlugin_9", "epm-eb-formplugin", new Object[0]));
            }
        }

        this.getModel().createNewEntryRow("entryentity");
        setRangeEnable();
    }

    /**
     * Deletes the focused row; a focus row below 0 means nothing is focused and only a tip is
     * shown.
     */
    protected void delLine() {
        int rowIndex = ((EntryGrid) this.getControl("entryentity")).getEntryState().getFocusRow();
        if (rowIndex >= 0) {
            this.getModel().deleteEntryRow("entryentity", rowIndex);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的行", "DimMemberMappingPlugin_60", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Validates before save. The number must not be all CJK ideographs and must not be blank. The
     * entry needs at least one row, and every row needs a business name and number. Exact rows
     * must be unique by number + range (+ assist number), wildcard numbers must not overlap by
     * prefix, and exact rows need a range. Each row's wildcard status is written as a side effect.
     */
    protected boolean validate() {
        boolean result = true;
        IDataModel model = this.getModel();
        Object value = model.getValue("number");
        Object name = model.getValue("name");
        if (Objects.nonNull(value)) {
            // matches needs the whole string in the range 一 to 龥, so 编码 is rejected while A编码
            // passes this check.
            if (value.toString().matches("[一-龥]+")) {
                result = false;
                this.getView().showErrorNotification(ResManager.loadKDString("编码不能输入中文", "DimMemberMappingPlugin_12", "epm-eb-formplugin", new Object[0]));
            } else if (StringUtils.isEmpty(value.toString().trim()) || StringUtils.isEmpty(name.toString())) {
                result = false;
                this.getView().showErrorNotification(ResManager.loadKDString("编码或名称不能仅输入空格", "DimMemberMappingPlugin_44", "epm-eb-formplugin", new Object[0]));
            }
        }
        String FormId = "";
        Object formIdValue = this.getModel().getValue(BIZBASEDATA);
        if (formIdValue != null) {
            FormId = (String) formIdValue;
        }

        if (this.useMorebussData()) {
            String bussdataNumber = this.getBussdataNumber();
            FormId = bussdataNumber;
        }

        List<String> filed = new ArrayList(16);
        // The level lookup is done here, but its result and filedValue are not used later in this
        // method.
        boolean levelData = this.isLevelData(FormId, filed);
        String filedValue = "";
        if (levelData) {
            filedValue = filed.get(0);
        }

        String msg;
        if (result) {
            String bizMember = null;
            String dimMember = null;
            String bizMemberExt = null;
            String bizMemberRangeKey = null;
            String bizMemberRangeExtKey = null;
            DynamicObjectCollection entrys = model.getEntryEntity("entryentity");
            Map<String, Integer> bizMemberRangeMap = new HashMap(entrys.size());
            Map<String, Integer> bizMemberRangeExtMap = new HashMap(entrys.size());
            Map<String, Integer> bizMemberWildCardMap = new HashMap(entrys.size());
            Map<String, Map<String, Integer>> bizMemberExtWildCardMap = new HashMap(entrys.size());
            if (entrys.size() == 0) {
                result = false;
                this.getView().showTipNotification(ResManager.loadKDString("单据体至少存在一条记录", "DimMemberMappingPlugin_13", "epm-eb-formplugin", new Object[0]));
            }

            int in = entrys.size();
            for (int i = 0; i < in; ++i) {
                DynamicObject entry = entrys.get(i);
                dimMember = entry.getString(SHOWDIMMEMBER);
                bizMember = entry.getString(SHOWBIZMEMBER);
                bizMemberExt = entry.getString(SHOWBIZMEMBEREXT);

                if (bizMember == null || StringUtils.isEmpty(bizMember)) {
                    result = false;
                    this.getView().showErrorNotification(ResManager.loadResFormat("第%1行的业务基础资料不能为空", "DimMemberMappingPlugin_16", "epm-eb-formplugin", new Object[]{i + 1}));
                    // A missing business name or number stops validation at that row, so only the
                    // first such error is reported.
                    return result;
                }
                boolean hasWildcards = false;
                if (StringUtils.isEmpty(entry.getString(BIZNUMBER))) {
                    result = false;
                    this.getView().showErrorNotification(ResManager.loadResFormat("第%1行的业务基础资料编码不能为空", "DimMemberMappingPlugin_64", "epm-eb-formplugin", new Object[]{i + 1}));
                    return result;
                } else {
                    if (entry.getString(BIZNUMBER).endsWith(WILDCARD)) {
                        hasWildcards = true;
                    }
                }
                if (!hasWildcards) {
                    // Exact rows are keyed as number + range + assist number; for example 1001, 1
                    // and A01 give 10011A01. An empty range is concatenated as the text null.
                    // Wildcard rows get a null key, which is never stored and so never matches.
                    bizMemberRangeExtKey = entry.getString(BIZNUMBER) + entry.getString(RANGE) + entry.getString(BIZNUMBEREXT);
                } else {
                    bizMemberRangeExtKey = null;
                }
                int rowIndex;
                if (bizMemberRangeExtMap.containsKey(bizMemberRangeExtKey)) {
                    rowIndex = bizMemberRangeExtMap.get(bizMemberRangeExtKey).intValue();
                    result = false;
                    this.getView().showErrorNotification(ResManager.loadResFormat("第%1行与第%2行的业务基础资料编码+范围和辅助业务基础资料重复，请修改", "DimMemberMappingPlugin_46", "epm-eb-formplugin", new Object[]{i + 1, rowIndex + 1}));
                    return result;
                }

                // Only rows that have an assist number register this three-part key; rows without
                // one are checked through the number + range map below.
                if (bizMemberRangeExtKey != null && !entry.getString(BIZNUMBEREXT).isEmpty()) {
                    bizMemberRangeExtMap.put(bizMemberRangeExtKey, i);
                }

                if (!hasWildcards) {
                    bizMemberRangeKey = entry.getString(BIZNUMBER) + entry.getString(RANGE);
                } else {
                    bizMemberRangeKey = null;
                }

                // Without an assist number, number + range must be unique, because one business
                // record and range may map to only one dimension member.
                if (entry.getString(BIZNUMBEREXT).isEmpty()) {
                    if (bizMemberRangeMap.containsKey(bizMemberRangeKey)) {
                        rowIndex = bizMemberRangeMap.get(bizMemberRangeKey).intValue();
                        result = false;
                        msg = ResManager.loadResFormat("第%1行与第%2行的业务基础资料编码+范围重复，同一业务基础资料及其范围不允许映射多个维度成员", "DimMemberMappingPlugin_18", "epm-eb-formplugin", new Object[]{i + 1, rowIndex + 1});
                        this.getView().showErrorNotification(msg);
                        return result;
                    }

                    if (bizMemberRangeKey != null) {
                        bizMemberRangeMap.put(bizMemberRangeKey, i);
                    }
                } else {
                    // An assist pattern is checked against other assist patterns of the same
                    // number + range group only, and it also marks the row as a wildcard row.
                    String bizNumberExtRow = entry.getString(BIZNUMBEREXT);
                    if (bizNumberExtRow.endsWith(WILDCARD)) {
                        hasWildcards = true;
                        result = this.checkWildCardContains(result, bizMemberExtWildCardMap.computeIfAbsent(entry.getString(BIZNUMBER) + entry.getString(RANGE), f -> Maps.newHashMap()),i,bizNumberExtRow,getBizNumberExtCn());
                    }
                }
                entry.set(WILDCARD_STATUS, hasWildcards ? WildcardStatusEnum.HAVE_WILDCARD.getIndex() : WildcardStatusEnum.NONE_WILDCARD.getIndex());
                // Exact rows need a range. Rows whose business or assist number is a pattern skip
                // this check.
                if (!hasWildcards && StringUtils.isEmpty(entry.getString(RANGE))) {
                    result = false;
                    this.getView().showErrorNotification(ResManager.loadResFormat("第%1行的范围不能为空", "DimMemberMappingPlugin_65", "epm-eb-formplugin", new Object[]{i + 1}));
                }
                String bizNumberRow = entry.getString(BIZNUMBER);
                // Every row's business number is run through the business pattern overlap check;
                // exact numbers return without any change.
                result = this.checkWildCardContains(result, bizMemberWildCardMap,i,bizNumberRow,getBizNumberCn());
            }
        }
        return result;
    }
    /**
     * 检测通配符编码之间是否存在包含关系
     *
     * @param result      当前校验结果
     * @param wildCardMap 已登记的通配符编码及其行号
     * @param i           当前行号
     * @param numberRow   当前行编码
     * @param type        编码类型名称
     * @return 校验结果
     */
    private boolean checkWildCardContains(boolean result, Map<String, Integer> wildCardMap,int i, String numberRow,String type) {
        if (numberRow.endsWith(WILDCARD)) {
            numberRow = numberRow.substring(0, numberRow.length() - 1);
            if (wildCardMap.size() > 0) {
                boolean containsFlag = false;
                for (Map.Entry<String, Integer> entry : wildCardMap.entrySet()) {
                    String number = entry.getKey();
                    containsFlag = number.length() > numberRow.length() ? number.startsWith(numberRow) : numberRow.startsWith(number);
                    if (containsFlag) {
                        int row = entry.getValue();
                        result = false;
                        getView().showErrorNotification(ResManager.loadResFormat("第%1行和第%2行的%3有包含关系，不能同时设置通配符", "DimMemberMappingPlugin_61", "epm-eb-formplugin", new Object[]{i+1, row+1, type}));
                        break;
                    }
                }
                if(BooleanUtils.isFalse(containsFlag)){
                    wildCardMap.put(numberRow, i);
                }
            }else{
                wildCardMap.put(numberRow, i);
            }
        }
        return result;
    }

    /**
     * Opens the registration list in a new main tab; its close result returns through the
     * BASEDATAFIELD action to reload or confirm the combo.
     */
    private void openReigstBaseDataListPage() {
        ListShowParameter param = new ListShowParameter();
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setBillFormId("eb_registmappingbill");
        param.setCloseCallBack(new CloseCallBack(this, BASEDATAFIELD));
        this.getView().showForm(param);
    }

    /**
     * Eight preset forms, each with a localised caption, that firstAddPreset registers when the
     * bill has no bos_org row.
     */
    private Map<Object, Object> addInitMap() {
        Map<Object, Object> initMap = new HashMap(16);
        initMap.put("bos_org", ResManager.loadKDString("业务单元", "DimMemberMappingPlugin_19", "epm-eb-formplugin", new Object[0]));
        initMap.put("bd_accountview", ResManager.loadKDString("会计科目", "DimMemberMappingPlugin_20", "epm-eb-formplugin", new Object[0]));
        initMap.put("bd_supplier", ResManager.loadKDString("供应商", "DimMemberMappingPlugin_21", "epm-eb-formplugin", new Object[0]));
        initMap.put("bd_customer", ResManager.loadKDString("客户", "DimMemberMappingPlugin_22", "epm-eb-formplugin", new Object[0]));
        initMap.put("pa_microenterprisedf", ResManager.loadKDString("小微定义", "DimMemberMappingPlugin_23", "epm-eb-formplugin", new Object[0]));
        initMap.put("er_expenseitemedit", ResManager.loadKDString("费用项目", "DimMemberMappingPlugin_24", "epm-eb-formplugin", new Object[0]));
        initMap.put("bos_org_biz", ResManager.loadKDString("组织业务职能", "DimMemberMappingPlugin_25", "epm-eb-formplugin", new Object[0]));
        initMap.put("bd_project", ResManager.loadKDString("项目", "DimMemberMappingPlugin_26", "epm-eb-formplugin", new Object[0]));
        return initMap;
    }

    /**
     * 第一次初始化添加预设值
     */
    private void firstAddPreset() {
        if (!QueryServiceHelper.exists("eb_registmappingbill", new QFilter[]{new QFilter("BASEDATAFIELD", "=", "bos_org")})) {
            Map<Object, Object> objectObjectMap = this.addInitMap();
            int i = 0;
            DynamicObject[] dynamicObjects = new DynamicObject[objectObjectMap.size()];
            for (Map.Entry<Object, Object> entry : objectObjectMap.entrySet()) {
                Object o = entry.getKey();
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_registmappingbill");
                dynamicObject.set("basedatafield", o);
                dynamicObject.set("basename", entry.getValue());
                dynamicObjects[i] = dynamicObject;
                ++i;
            }

            TXHandle tx = TX.required();
            Throwable txError = null;
            try {
                try {
                    SaveServiceHelper.save(dynamicObjects);
                    this.writeLog(ResManager.loadKDString("保存", "DimMemberMappingPlugin_27", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("保存成功", "DimMemberMappingPlugin_28", "epm-eb-formplugin", new Object[0]));
                } catch (Exception e1) {
                    tx.markRollback();
                    this.writeLog(ResManager.loadKDString("保存", "DimMemberMappingPlugin_27", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("保存失败", "DimMemberMappingPlugin_29", "epm-eb-formplugin", new Object[0]));
                    throw new KDBizException(e1.getMessage());
                }
            } catch (Throwable e1) {
                txError = e1;
                throw e1;
            } finally {
                if (tx != null) {
                    if (txError != null) {
                        try {
                            tx.close();
                        } catch (Throwable e1) {
                            txError.addSuppressed(e1);
                        }
                    } else {
                        tx.close();
                    }
                }

            }
        }

    }

    /**
     * The business entity number used in operation logs is the name of this form's data entity
     * type.
     */
    @Override
    public String getBizEntityNumber() {
        return this.getModel().getDataEntityType().getName();
    }

    /**
     * Writes an operation log entry under this app and entity.
     */
    @Override
    public void writeLog(String opName, String opDescription) {
        OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), opName, opDescription);
    }

    /**
     * Supplies the custom model control registered in initialize. Its fuzzy search shows number,
     * name and reporttype columns, and handleData replaces the reporttype values with captions.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (key.equals("model")) {
            BasedataEdit b = new BasedataEdit() {
                protected FuzzySearch buildDefLookUpSetting(BasedataEntityType refBDType) {
                    FuzzySearch setting = new FuzzySearch();
                    String number = refBDType.getNumberProperty();
                    String name = refBDType.getNameProperty();
                    String reportType = "reporttype";
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(number)) {
                        ParameterHelper.addItem(setting, number, ResManager.loadKDString("编码", "DimMemberMappingPlugin_30", "epm-eb-formplugin", new Object[0]), 100.0F);
                    }

                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(name)) {
                        ParameterHelper.addItem(setting, name, ResManager.loadKDString("名称", "DimMemberMappingPlugin_31", "epm-eb-formplugin", new Object[0]), 100.0F);
                    }

                    ParameterHelper.addItem(setting, reportType, ResManager.loadKDString("应用类型", "DimMemberMappingPlugin_32", "epm-eb-formplugin", new Object[0]), 100.0F);
                    return setting;
                }
            };
            b.setFieldKey(key);
            b.setKey(key);
            b.setDisplayProp("name");
            b.setView(this.getView());
            b.setModel(this.getModel());
            b.addBeforeF7SelectListener(this);
            b.addBasedataFuzzySearchListener(this);
            e.setControl(b);
        }

    }

    /**
     * Reports whether a form is hierarchical by reading the metadata of a new empty object. A
     * parent or parentid property with a non-empty alias counts. On success, one column name is
     * added to filed, with parent preferred over parentid. An empty form id returns false and
     * leaves filed unchanged.
     */
    public boolean isLevelData(String form, List<String> filed) {
        if (StringUtils.isEmpty(form)) {
            return false;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(form);
        IDataEntityProperty parent = dynamicObject.getDynamicObjectType().getProperties().get("parent");
        IDataEntityProperty parentid = dynamicObject.getDynamicObjectType().getProperties().get("parentid");
        if (parent != null && !parent.getAlias().isEmpty() || parentid != null && !parentid.getAlias().isEmpty()) {
            if (parent != null) {
                filed.add("parent");
            } else if (parentid != null) {
                filed.add("parentid");
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Rewrites each fuzzy-search result row of the model control. The reporttype value at index 3
     * is removed and a caption is appended: value 4 gets the expense budget caption, and any other
     * value gets the budget system caption.
     */
    public void handleData(BasedataFuzzySearchEvent searchEvent) {
        List<Object> queryData = searchEvent.getQueryData();
        if (queryData != null && queryData.size() > 0) {
            for (int i = 0; i < queryData.size(); ++i) {
                List<String> list = (ArrayList) queryData.get(i);
                String reporttype = list.get(3);
                list.remove(3);
                if ("4".equals(reporttype)) {
                    list.add(ResManager.loadKDString("费用预算", "DimMemberMappingPlugin_33", "epm-eb-formplugin", new Object[0]));
                } else {
                    list.add(ResManager.loadKDString("预算体系", "DimMemberMappingPlugin_34", "epm-eb-formplugin", new Object[0]));
                }
            }
        }

    }

    /**
     * For a BGMD model the business model field is shown and the model field hidden; for any other
     * report type the business model field is hidden.
     */
    private void setDTAndATVisible() {
        DynamicObject model = ModelUtils.getModel(this.getModelId());
        String reportType = model.getString("reporttype");
        if (ApplicationTypeEnum.BGMD.getIndex().equals(reportType)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bussmodel"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"model"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bussmodel"});
        }

    }

    /**
     * Returns the chosen business model id, or 0 when none is chosen, which initDimension treats
     * as no business model selected.
     */
    private Long getBussModelId() {
        Object bussmodel = this.getModel().getValue("bussmodel");
        return bussmodel != null ? ((DynamicObject) bussmodel).getLong("id") : 0L;
    }

    /**
     * Names the header field that the business control range is keyed on.
     */
    public String getBizCtrlRangeKey() {
        return "bussmodel";
    }

    /**
     * Returns true unconditionally for the base class.
     */
    public boolean triggerPropChange() {
        return true;
    }
}
