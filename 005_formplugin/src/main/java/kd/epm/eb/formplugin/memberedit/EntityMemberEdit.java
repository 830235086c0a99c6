/*
 * Drives the edit form for a member of the entity (organization) dimension tree, on top of the
 * shared dimension-member base form. When the form opens, afterCreateNewData or afterLoadData sets
 * up currency filters, defaults and field visibility, and afterBindData then builds the
 * name-change record entry and shows the currency conversion schemes. While the user edits,
 * propertyChanged keeps the inner-org, outer-org and merge-node flags consistent and chains the
 * effective and expiry dates of name-change rows. itemClick adds or removes those rows.
 * beforeDoOperation runs the save validator and refuses to clear the merge-node flag once offset
 * data exists. Owner and executor are custom controls built in onGetControl with their own
 * fuzzy-search columns.
 */
package kd.epm.eb.formplugin.memberedit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.currencyConvert.CurrencyConvertSchemeServiceImpl;
import kd.epm.eb.business.currencyConvert.CurrencyConvertSchemeVo;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.currencyConvert.CurrencyConvertCache;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.OffsetEntrySourceEnum;
import kd.epm.eb.common.enums.OrgBizChangeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.model.utils.EntityVersioningUtil;
import kd.epm.eb.model.utils.ModelUtil;

public class EntityMemberEdit extends DimensionMemberBaseEdit {

    /**
     * Key of the tab container; itemClick reads its current tab to decide whether to act, and
     * afterBindData activates the name-change tab.
     */
    private static final String change_tab = "changetab";

    private static final String namechangerds_tab = "namechangerdstab";

    /**
     * Entry key of the name-change records, ordered by seq; row 0 is the initial record and is
     * locked in afterBindData.
     */
    private static final String namechangerds = "namechangerds";

    /**
     * Entry key of the business-change records; afterBindData fills only its first row, for new
     * members.
     */
    private static final String bizchangerds = "bizchangerds";

    /*
     页面缓存：是否有新增未完善的变更记录。
     */
    private static final String hasnamerow = "hasnamerow";

    /**
     * Page-cache key for the business-change flag; setNewRowCache always writes it together with
     * hasnamerow and the same value.
     */
    private static final String hasbizrow = "hasbizerow";


    /**
     * Field key; propertyChanged never leaves this flag and isouterorg both true, nor this flag
     * and mergernode both true.
     */
    public static final String isinnerorg = "isinnerorg";

    public static final String isouterorg = "isouterorg";

    public static final String mergernode = "mergernode";

    /**
     * Used both as a field key, which shows the joined scheme names, and as a click-listener key
     * that opens the scheme list.
     */
    private static final String CONVERTSCHEME = "convertscheme";


    /**
     * For the owner and executor keys, which initialize registers as custom controls, this
     * supplies a hand-built BasedataEdit. Its default fuzzy lookup searches number, name and, when
     * one is found, a department field. The field key, key, display property, view and model are
     * set by hand, so the control works like one built from metadata.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (key.equals("executor") || key.equals("owner")) {
            BasedataEdit b = new BasedataEdit() {
                @Override
                protected FuzzySearch buildDefLookUpSetting(BasedataEntityType refBDType) {
                    FuzzySearch setting = new FuzzySearch();
                    String number = refBDType.getNumberProperty();
                    String name = refBDType.getNameProperty();
                    String dpt = getDptProperty(refBDType);
                    if (StringUtils.isNotBlank(number)) {
                        ParameterHelper.addItem(setting, number, ResManager.loadKDString("编码", "EntityMemberEdit_0", "epm-eb-formplugin", new Object[0]), 156);
                    }
                    // Name is skipped when it is the same property as number, so the lookup does
                    // not list the same column twice.
                    if (StringUtils.isNotBlank(name) && !name.equals(number)) {
                        ParameterHelper.addItem(setting, name, ResManager.loadKDString("名称", "EntityMemberEdit_1", "epm-eb-formplugin", new Object[0]), 156);
                    }
                    if (StringUtils.isNotBlank(dpt)) {
                        ParameterHelper.addItem(setting, dpt, ResManager.loadKDString("部门或公司", "EntityMemberEdit_2", "epm-eb-formplugin", new Object[0]), 156);
                    }
                    return setting;
                }
            };
            b.setFieldKey(key);
            b.setKey(key);
            b.setDisplayProp("name");
            b.setView(getView());
            b.setModel(getModel());
            e.setControl(b);
        }

    }

    /**
     * Returns the first field found in iteration order whose display name equals the localized
     * "部门" text and that has a parent. The result is the path "entryentity.<field>.name" only when
     * that parent is named entryentity. The loop stops at the first match either way, so a match
     * under another parent gives null, and so does no match at all.
     */
    public String getDptProperty(BasedataEntityType refBDType) {
        String dptPropName = null;
        Map<String, IDataEntityProperty> fields = refBDType.getAllFields();
        IDataEntityProperty fieldProp = null;
        for (Map.Entry<String, IDataEntityProperty> entry : fields.entrySet()) {
            fieldProp = entry.getValue();
            String displayName = fieldProp.getDisplayName().toString();
            if (displayName.equals(ResManager.loadKDString("部门", "EntityMemberEdit_3", "epm-eb-formplugin", new Object[0]))
                    && fieldProp.getParent() != null) {
                String prantName = fieldProp.getParent().getName();
                if (prantName.equals("entryentity")) {
                    dptPropName = "entryentity" + "." + fieldProp.getName() + ".name";
                }
                break;
            }
        }
        return dptPropName;
    }


    @Override
    public void initialize() {
        super.initialize();

        // Registers the change-record toolbar so its addrow and deleterow items reach itemClick.
        this.addItemClickListeners("orgchangetoolbarap");

        //自定义人员字段
        this.getView().addCustomControls(new String[]{"owner", "executor"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The currency F7 listener routes to beforeF7Select, which replaces the standard list with
        // a member picker.
        BasedataEdit basedataEdit = (BasedataEdit) getControl("currency");
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }

        addClickListeners(CONVERTSCHEME);
    }

    /**
     * 变更记录分录的新增行、删除行处理
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only the name-change tab is handled; clicks while another tab is active do nothing here.
        Tab tab = this.getControl(change_tab);
        String currentTab = tab.getCurrentTab();
        IDataModel iDataModel = this.getModel();
        if ("addrow".equals(key)) {
            if (namechangerds_tab.equals(currentTab)) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(namechangerds);
                // Relies on the entry having at least one row, which afterBindData ensures. A last
                // row with no namemodifier is treated as an unsaved new record, so at most one
                // such row can be pending at a time.
                DynamicObject endRow = entryEntity.get(entryEntity.size() - 1);
                if (endRow.getDynamicObject("namemodifier") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("您有一条新增的名称变更记录未处理，请先保存。", "EntityMemberEdit_4", "epm-eb-formplugin", new Object[0]));
                    return;
                }

                iDataModel.createNewEntryRow(namechangerds);
            }

        } else if ("deleterow".equals(key)) {
            if (namechangerds_tab.equals(currentTab)) {
                int nameRowCount = iDataModel.getEntryRowCount(namechangerds);
                // Row 0 is the initial record and cannot be deleted.
                if (nameRowCount == 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不能删除首条数据。", "EntityMemberEdit_5", "epm-eb-formplugin", new Object[0]));
                    return;
                }

                // Only the last row is removed. The new last row loses its expiry date, because
                // checkDate had set it from the deleted row's effective date. For example, with 3
                // rows, row 2 is deleted and row 1's nameexpdate is cleared.
                iDataModel.deleteEntryRow(namechangerds, nameRowCount - 1);
                iDataModel.setValue("nameexpdate", null, (nameRowCount - 2));

            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case CONVERTSCHEME:
                openConvertPage();
                break;
        }
    }

    /**
     * Opens the scheme list as a modal child of this page. It passes the model id and the scheme
     * ids as a Base64-serialized set, which is empty for an unsaved member.
     */
    private void openConvertPage() {
        Set<String> schemeIds = getSchemes();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_currconvertschemelist");
        showParameter.setCustomParam("modelid", getModelId());
        showParameter.setCustomParam("schemeIds", SerializationUtils.serializeToBase64(schemeIds));
        showParameter.setCaption(ResManager.loadKDString("折算方案列表", "EntityMemberEdit_6", "epm-eb-formplugin", new Object[0]));
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(Boolean.TRUE);

        getView().showForm(showParameter);
    }

    /**
     * Writes both flags in one put with the same value; afterBindData sets "true" for a new
     * member.
     */
    private void setNewRowCache(String hasNewRow) {
        IPageCache pageCache = getPageCache();
        Map<String, String> cache = new HashMap<>();
        cache.put(hasnamerow, hasNewRow);
        cache.put(hasbizrow, hasNewRow);
        pageCache.put(cache);
    }

    /**
     * 监听变更记录分录-生效日期输入时进行日期校验
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if ("nameeffdate".equals(propName)) {
            /** 日期校验 */
            this.checkDate(namechangerds, "nameeffdate", "nameexpdate");
        } else if (isinnerorg.equals(propName) || isouterorg.equals(propName)) {
            // Both casts need the flags to hold non-null booleans. If a tick makes both true, the
            // other flag is cleared: ticking isinnerorg while isouterorg is true sets isouterorg
            // to false.
            boolean isOuter = (boolean) getModel().getValue(isouterorg);
            boolean isInner = (boolean) getModel().getValue(isinnerorg);
            if (isOuter && isInner) {
                if (isinnerorg.equals(propName)) {
                    getModel().setValue(isouterorg, false);
                } else {
                    getModel().setValue(isinnerorg, false);
                }
            }
            // An inner org cannot be a merge node, and the merge-node branch below applies the
            // same rule the other way round.
            if (isInner) {
                getModel().setValue(mergernode, false);
            }
        } else if (mergernode.equals(propName)) {
            boolean isMergerNode = (boolean) getModel().getValue(mergernode);
            if (isMergerNode) {
                getModel().setValue(isinnerorg, false);
            }
        }


    }

    /**
     * 日期输入并校验，须晚于前一条记录的生效日期，并将前一条记录的失效日期设为其前一天；首条记录按模型日期校验。
     */
    private void checkDate(String tableName, String effdate, String expdate) {
        // The index is -1 when no row is focused; row 0 is then checked instead.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(tableName);
        DynamicObjectCollection records = this.getModel().getEntryEntity(tableName);
        if (records.size() == 0) {
            return;
        }
        currentRowIndex = currentRowIndex < 0 ? 0 : currentRowIndex;
        Date toChangeDate = records.get(currentRowIndex).getDate(effdate);

        // For later rows, the new effective date must be strictly after the previous row's.
        // Otherwise only a tip is shown, and the entered date is kept. A valid date D sets the
        // previous row's expiry to the day before D.
        if (currentRowIndex > 0) {
            DynamicObject beforeData = records.get(currentRowIndex - 1);
            Date beforeDate = beforeData.getDate(effdate);
            if (toChangeDate != null && beforeDate != null && toChangeDate.compareTo(beforeDate) <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("要更改记录的生效日期必须晚于上一条记录的生效日期", "EntityMemberEdit_7", "epm-eb-formplugin", new Object[0]));
            } else if (toChangeDate != null) {
                this.getModel().setValue(expdate, new CalendarHelper().getDayBefore(toChangeDate), currentRowIndex - 1);
            }
        } else {
            // Row 0 is checked against the model's dates by EntityVersioningUtil; a non-empty
            // message means the date is rejected and is only shown.
            long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
            String message = EntityVersioningUtil.checkModelDate(modelId, toChangeDate);
            if (StringUtils.isNotEmpty(message)) {
                this.getView().showTipNotification(message);
            } else if (bizchangerds.equals(tableName)) {
                this.getModel().setValue("nameeffdate", toChangeDate, currentRowIndex);
            }
        }

    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        // Only in the BGMD application. The member's isleaf and mergernode come from the tree
        // entity by the id passed in the show parameters.
        if (ApplicationTypeEnum.BGMD.getAppnum().equals(ModelUtil.queryApp(getView()).getAppnum())) {
            Long id = (Long) getView().getFormShowParameter().getCustomParam("id");
            String selectFields = "isleaf,mergernode";
            QFilter fdimenId = new QFilter("id", "=", id);
            QFilter[] filters = {fdimenId};
            DynamicObject dcs = QueryServiceHelper.queryOne(getTreeModelType(), selectFields,
                    filters);
            // 是否叶子节点
            if (dcs.getBoolean("isleaf")) {
                this.getView().setEnable(false, mergernode);
            }

            // 是否合并范围节点
            if (!dcs.getBoolean("isleaf") && !dcs.getBoolean("mergernode")) {
                QFilter parentFilter = new QFilter("parent", "=", id);
                QFilter qf = new QFilter("offsetsource", "=", OffsetEntrySourceEnum.BASE_MEMBER.getIndex());
                boolean exist = false;
                DynamicObjectCollection doc = QueryServiceHelper.query(getTreeModelType(), "isoffsetentry",
                        new QFilter[]{parentFilter, qf});
                for (DynamicObject object : doc) {
                    if (object.getBoolean("isoffsetentry")) {
                        exist = true;
                        break;
                    }
                }
                if (exist) {
                    this.getModel().setValue("mergernode", true);//在编制视图中，编辑成员时，合并范围的节点加载数据后，合并节点显示默认勾选True .
                }
            }
        }


        // Renumbers seq from 1 in stored order, so the entry shows a gap-free sequence.
        DynamicObjectCollection namechangerdstab = this.getModel().getEntryEntity(namechangerds);
        int i = 1;
        for (DynamicObject object : namechangerdstab) {
            object.set("seq", i);
            i++;
        }
        filterCurrency();
        hiddentFields();
        // Resets the dirty flag so the values set while loading do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // In BGMD a new member starts without the merge-node option enabled.
        if (this.isBGMD()) {
             this.getView().setEnable(false, mergernode);
        }

        filterCurrency();
        String openTarget = (String) getView().getFormShowParameter().getCustomParam("addcontinue");
        //新增+页面
        if ("0".equals(openTarget)) {
            DynamicObject CNYCurrency = DimensionServiceHelper.queryMemberIdByNumber("epm_currencymembertree",
                    this.getModelId(), "CNY");
            if (CNYCurrency != null) {
                getModel().setValue("currency", CNYCurrency.getLong("id"));
            }
        }
        hiddentFields();
        IDataModel iDataModel = this.getModel();
        iDataModel.setDataChanged(false);

    }

    /**
     * 新建：初始化默认数据
     * 编辑：初始化默认数据
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel iDataModel = this.getModel();
        IFormView iFormView = this.getView();
        // An id of "0" marks an unsaved new member, the same test getSchemes uses.
        String orgMemberId = iDataModel.getValue("id").toString();
        String appNum = ModelUtil.queryApp(this.getView()).getAppnum();
        this.hideOrShowControl(false, "orgcode", "parentname", "simplenamerds", "bizchangerdstab", "advconap2");
        //初始化展示折算方案
        dealCurrencySchemeField(orgMemberId, appNum);
        iFormView.setVisible(true, "owner", "executor");
        Tab tab = this.getControl(change_tab);
        tab.activeTab(namechangerds_tab);

        long modelId = this.getModelId();
        Date beginDate = EntityVersioningUtil.getModelBeginDate(modelId);
        if ("0".equals(orgMemberId)) {//新增成员
            // Assumes both entries already hold a row 0. The name row and business row start at
            // the model begin date, and the business row gets the initial-add change type.
            DynamicObject nameRow = iDataModel.getEntryEntity(namechangerds).get(0);
            nameRow.set("nameeffdate", beginDate);
            nameRow.set("seq", 1);

            iFormView.updateView(namechangerds);

            DynamicObject bizRow = iDataModel.getEntryEntity(bizchangerds).get(0);
            bizRow.set("bizeffdate", beginDate);
            bizRow.set("changetype", OrgBizChangeTypeEnum.initNewlyAdded.getValue());
            iFormView.updateView(bizchangerds);

            this.setNewRowCache("true");
        } else {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(namechangerds);
            // For an existing member, every name row is discarded and one row is rebuilt when the
            // entry is empty or any row lacks a name or effective date. The rebuilt row uses the
            // current name, short name and model begin date.
            List<DynamicObject> namerds = entryEntity.stream().filter(t -> StringUtils.isEmpty(t.getString("namerds")) || t.getDate("nameeffdate") == null).collect(Collectors.toList());
            if (entryEntity.size() == 0 || namerds.size() > 0) {
                getModel().deleteEntryData(namechangerds);
                getModel().createNewEntryRow(namechangerds);
                //修改已有成员，若尚未建立名称变更分录，则自动生成一条记录。
                DynamicObject nameRow = iDataModel.getEntryEntity(namechangerds).get(0);
                nameRow.set("namerds", this.getModel().getValue("name"));
                nameRow.set("simplenamerds", this.getModel().getValue("simplename"));
                nameRow.set("nameeffdate", beginDate);
                nameRow.set("seq", 1);
                iFormView.updateView(namechangerds);
            }
        }
        //名称变更首条记录不可编辑
        iFormView.setEnable(false, 0, "namerds", "simplenamerds", "nameeffdate");


        if (this.isBGMD()) {
            // The cast needs isoffsetentry to hold a non-null boolean.
            boolean isoffsetentry = (boolean) iDataModel.getValue("isoffsetentry");
            // 是否抵消分录
            if (isoffsetentry) {
                // 抵消成员时，隐藏合并节点、负责人、执行人、内外部字段。
                this.hideOrShowControl(false, "mergernode", "owner", "executor", "isinnerorg", "isouterorg");
            }
        }
        this.getModel().setDataChanged(false);
    }

    private void dealCurrencySchemeField(String orgMemberId, String appNum) {
        // Only for BGMD or new EB models. The scheme names are collected into a set, so duplicate
        // names appear once and their order is not fixed. With no schemes, the field shows the
        // localized "不折算" text and is disabled, so it cannot open the list.
        if (ApplicationTypeEnum.BGMD.getAppnum().equals(appNum) || NewEbAppUtil.isNewEbModel(getModelId())) {
            this.getView().setVisible(true, CONVERTSCHEME);
            Set<String> schemeIds = getSchemes();
            if (schemeIds != null && !schemeIds.isEmpty()) {
                List<CurrencyConvertSchemeVo> schemes = CurrencyConvertSchemeServiceImpl.getInstance().getSchemeVoByIds(schemeIds);
                Set<String> collect = schemes.stream().map(CurrencyConvertSchemeVo::getName).collect(Collectors.toSet());
                String join = String.join(",", collect);
                getModel().setValue(CONVERTSCHEME, join);
                this.getView().setEnable(true, CONVERTSCHEME);
            } else {
                getModel().setValue(CONVERTSCHEME, ResManager.loadKDString("不折算", "EntityMemberEdit_8", "epm-eb-formplugin", new Object[0]));
                this.getView().setEnable(false, CONVERTSCHEME);
            }
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Returns an empty set for a new member ("0") or for a member missing from the model cache.
     * Otherwise the conversion cache is looked up by model id and member number.
     */
    private Set<String> getSchemes() {
        String orgMemberId = getModel().getValue("id").toString();
        Set<String> schemes = Collections.emptySet();
        if (!"0".equals(orgMemberId)) {
            long modelId = this.getModelId();
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            Member member = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), Long.parseLong(orgMemberId));
            if (member != null) {
                schemes = CurrencyConvertCache.getInstance().getSchemeIdFromCacheByModelIdAndEntityNumber(modelId, member.getNumber());
            }
        }

        return schemes;
    }


    /**
     * 保存及保存并新增前校验
     * @param e
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String operateKey = ((FormOperate) e.getSource()).getOperateKey();
        // Both save and save-and-new run the before-save validator, which may cancel the event.
        if ("save".equals(operateKey) || "addcontinue".equals(operateKey)) {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            EntityMemberBeforeSaveValidate validate = new EntityMemberBeforeSaveValidate(this.getModel(), this.getView(), getModelId());
            validate.validate(e);
            DynamicObject dot = this.getModel().getDataEntity();
            // When editing a member whose merge-node flag is now off, the save is cancelled if it
            // has an offset entity and eb_offsetentry holds rows for this model with cslorg equal
            // to the member id.
            if (OperationStatus.EDIT == status && !dot.getBoolean("mergernode")) {//编辑
                long id = dot.getLong("id");
                long modelId = dot.getDynamicObject("model").getLong("id");
                DynamicObject offsetEntity = DimensionServiceHelper.getOffsetEntity(id, modelId);
                if (offsetEntity!=null) {
                    QFilter qfModel = new QFilter("model", "=", modelId);
                    QFilter qfId = new QFilter("cslorg", "=", id);
                    boolean existOffsetData = QueryServiceHelper.exists("eb_offsetentry", new QFilter[]{qfModel, qfId});
                    if (existOffsetData){
                        //该合并范围组织（基准或编制视图）已生成抵销数据不能关闭合并节点属性。
                        this.getView().showTipNotification(ResManager.loadKDString("该合并范围组织（基准或编制视图）已生成抵销数据不能关闭合并节点属性。", "EntityMemberEdit_9", "epm-eb-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Nothing is refreshed after a failed validation; a successful save redraws the
        // name-change entry.
        if (!e.getOperationResult().getValidateResult().isSuccess()) {
            return;
        }
        String key = e.getOperateKey();
        if ("save".equals(key)) {
            this.getView().updateView(namechangerds);
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    @Override
    protected void setContinueAddDefaultValue(Map<String, Object> temp) {
        super.setContinueAddDefaultValue(temp);
        getModel().setValue("currency", ((DynamicObject) temp.get("currency")).getString("id"));
        getModel().setValue("isinnerorg", temp.get("isinnerorg"));
        getModel().setValue("isouterorg", temp.get("isouterorg"));
        getModel().setValue("executor", temp.get("executor"));
        getModel().setValue("owner", temp.get("owner"));
    }

    @Override
    protected String getTreeModelType() {
        // Tree entity name used by the afterLoadData queries and by the base form.
        return "epm_entitymembertree";
    }

    private void hideOrShowControl(boolean show, String... controlKeys) {
        IFormView view = this.getView();
        for (String key : controlKeys) {
            view.setVisible(show, key);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Currency uses a single-select member F7 over this model's Currency dimension, and only
        // leaf members can be chosen.
        super.beforeF7Select(evt);
        String key = evt.getProperty().getName();
        if ("currency".equals(key)) {
            Long modelId = this.getModelId();
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
                    NewF7Utils.getDimension(modelId, SysDimensionEnum.Currency.getNumber()),
                    ListSelectedRow.class.getName());
            f7Param.setOnlySelLeaf(true);
            NewF7Utils.openF7(evt, f7Param);
        }
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // Only the parent control is mapped to this form's dimension number; every other key gets
        // null.
        if ("parent".equals(controlKey)) {
            return getDimensionNumber();
        } else {
            return null;
        }
    }

    @Override
    protected void setParentFilter(BeforeF7SelectEvent evt) {
        List<QFilter> qFilters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        QFilter qfOffset = new QFilter("isoffsetentry", "=", false);
        qFilters.add(qfOffset);
    }

    /**
     * 货币限制编码
     */
    private void filterCurrency() {
        // Adds model and number filters to whatever the currency control already holds: only this
        // model's members, excluding the one numbered "Currency".
        BasedataEdit currency = (BasedataEdit) this.getControl("currency");
        List<QFilter> qFilters = currency.getQFilters();
        if (qFilters == null) {
            qFilters = new ArrayList<>();
        }
        qFilters.add(new QFilter("model", "=", getModelId()));
        qFilters.add(new QFilter("number", "!=", "Currency"));
        currency.setQFilters(qFilters);
    }

    private void hiddentFields() {
        // EB models hide merge node and conversion scheme. Otherwise, new EB models hide merge
        // node and both org-type flags.
        if (isEB()) {
            this.getView().setVisible(false, mergernode, CONVERTSCHEME);
        } else if (NewEbAppUtil.isNewEbModel(getModelId())) {
            this.getView().setVisible(false, mergernode);
            this.getView().setVisible(false, isinnerorg);
            this.getView().setVisible(false, isouterorg);
        }
    }

}
