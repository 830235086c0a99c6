package kd.epm.eb.formplugin.executeanalyse;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.DynamicKeyMapping;
import kd.epm.eb.common.execanalyse.ExecAnalyseConstant;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin {

    private DynamicObject scheme= null;
    private SchemeDimension schemeDimension= null;
    private DynamicKeyMapping dynamicKeyMapping = null;
    // 方案配置的列
    private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);
    private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();

    /**
     * 获取区间
     */
    private Set<String> getBetweenPeriods(IModelCacheHelper modelCacheHelper, String minNumber, String maxNumber) {
        SchemeDimension schemeDimension = getSchemeDimension();
        // Only the column dimensions are searched, so a period dimension placed in rows or page
        // fails here.
        Dimension dimension = getPeriodDimension(schemeDimension.getColDimensions());
        if (dimension == null) {
            throw new KDBizException(ResManager.loadKDString("获取期间维度失败", "ExecuteAnalyseReportPlugin_14", "epm-eb-formplugin"));
        }
        Set<String> periods = new HashSet<>(16);
        List<Member> members = dimension.getMembers();
        members.forEach(e -> {
            List<kd.epm.eb.common.cache.impl.Member> detailMembers = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(),
                    e.getNumber(), RangeEnum.ALL_DETAIL.getIndex());
            // Both bounds are exclusive and compared as strings, so minNumber and maxNumber
            // themselves are never returned. A period reached from several column members is kept
            // once because the result is a set.
            detailMembers.stream().filter(k -> k.getNumber().compareTo(minNumber) > 0
                    &&  k.getNumber().compareTo(maxNumber) < 0).forEach(k ->{
                periods.add(k.getNumber());
            });
        });
        return periods;
    }


    /*
     * 设置动态列
     */
    private void updateGridColumns() {
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        EntryAp entryAp = getEntryAp(getModelId(), dynamicKeyMapping, getSchemeDimension(), schemeColSettings);
        executeAnalyseUtil.updateGridColumns(entryAp, getView(), "entryentity1");
        // The dimension key mapping is cached after the grid columns are rebuilt from it.
        cacheDimKeyToMap(dynamicKeyMapping);
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        // When the check reports a problem, the F7 is cancelled before any dimension lookup.
        if (check(null)) {
            event.setCancel(true);
            return;
        }
        String controlKey = event.getProperty().getName();
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();

        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
        String dimKey = queryParam.get(controlKey);
        String afterRange = null;
        boolean isPreRange = false;
        boolean isAfterRange = false;
        // 期间区间特殊处理
        if (dimKey == null && (controlKey.equals("range_pre")
                || controlKey.equals("range_after"))) {
            dimKey = SysDimensionEnum.BudgetPeriod.getNumber();
            if ("range_pre".equals(controlKey)) {
                isPreRange = true;
                Object range_after = getModel().getValue("range_after");
                if (range_after instanceof DynamicObject) {
                    afterRange = ((DynamicObject) range_after).getString("number");
                }
            } else {
                isAfterRange = true;
            }
        }
        if (dimKey == null) {
            return;
        }
        Long modelId = getModelId();
        Long bizModelId = getBizModelId();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimKey);
        Object source = event.getSource();
        if (source instanceof BasedataEdit) {
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimKey), ListSelectedRow.class.getName());
            f7Param.setBusModelId(bizModelId);
            f7Param.setDatasetId(getDataSetId());
            // 纬度不是预置纬度的时候可选中根节点
            f7Param.setCanSelectRoot(!dimension.isPreset());
            // Range fields are limited by a number interval instead of the view-resolved member
            // ids used for other dimensions.
            if (isPreRange || isAfterRange) {
                f7Param.addCustomCommFilter(getPreRangeQFilter(afterRange, isPreRange));
            } else {
                f7Param.setSelectRangeIds(getViewDimMembers(dimKey, bizModelId));
            }
            // 特殊维度
            List<QFilter> cusFilters = new ArrayList<>();
            // The special member filter is applied on top of the range or view limits above, so
            // both must match.
            this.addSpecialQFilter(cusFilters, dimKey);
            if (!cusFilters.isEmpty()) {
                f7Param.addCustomCommFilter(cusFilters);
            }
            NewF7Utils.openF7(event, f7Param);
        }
    }

    private QFilter getPreRangeQFilter(String afterRange, boolean isPreRange) {
        Long modelId = getModelId();
        QFilter rangeQFilter;
        if (isPreRange) {
            rangeQFilter = getPreRangeQFilter(afterRange, modelId);
        } else {
            // range_after is bounded by the largest single-year member, and a missing value stops
            // the selection with an error.
            String singleYearMaxMember = getSingleYearMaxMember(null);
            if (singleYearMaxMember == null) {
                throw new KDBizException("error");
            }
            rangeQFilter = getPreRangeQFilter(singleYearMaxMember, modelId);
        }
        return rangeQFilter;
    }

    /**
     * 特殊维度特殊处理
     */
    private void addSpecialQFilter(List<QFilter> qs, String dimKey) {
        Map<String, List<String>> specialMemberMap = getSpecialMemberMap();
        if (specialMemberMap == null) {
            return;
        }
        List<String> memberList = specialMemberMap.get(dimKey);
        if (memberList == null) {
            return;
        }
        qs.add(new QFilter("number", "in", memberList));
    }

    private Map<String, List<String>> getSpecialMemberMap() {
        String specialMemberMapJson = this.getPageCache().get("specialMemberMap");
        if (StringUtils.isEmpty(specialMemberMapJson)) {
            return null;
        }
        // A cached map that is empty is reported as null, so callers only need one test for "no
        // special members".
        Map<String, List<String>> specialMemberMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(specialMemberMapJson, HashMap.class);
        if (specialMemberMap.size() == 0) {
            return null;
        }
        return specialMemberMap;
    }

    private long getDataSetId() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object dataset = formShowParameter.getCustomParam("dataset");
        return ConvertUtils.toLong(dataset);
    }

    /**
     * 获取从所在年份01期到最大明细期间的过滤条件
     */
    private QFilter getPreRangeQFilter(String afterRange, long modelId) {
        String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMember(periodNumber,
                afterRange, RangeEnum.ALL_DETAIL.getIndex());
        kd.epm.eb.common.cache.impl.Member maxMember = getMaxMember(members);
        if (maxMember == null) {
            throw new KDBizException(ResManager.loadKDString("获取最上层成员失败", "ExecuteAnalyseReportPlugin_6", "epm-eb-formplugin"));
        }
        String maxMemberNumber = maxMember.getNumber();
        // Drops the last two characters of the largest detail member and appends "01", so a number
        // ending in "12" gives the same prefix ending in "01". The number must be at least two
        // characters long, otherwise substring throws.
        String minMemberNumber = maxMemberNumber.substring(0, maxMemberNumber.length() - 2) + "01";
        // Both bounds are inclusive and compared as strings, so the range only holds when period
        // numbers sharing a prefix have equal length.
        QFilter qFilter = new QFilter("number", ">=", minMemberNumber);
        qFilter.and("number", "<=", maxMemberNumber);
        return qFilter;
    }

    /**
     * 根据方案维度和视图解析维度可选成员
     */
    private Set<Long> getViewDimMembers(String dimKey, Long bizModelId) {
        // The linked set keeps the member order and drops ids that several scheme members resolve
        // to. The result is empty when the dimension is not in the scheme.
        Set<Long> idSet = Sets.newLinkedHashSet();
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        SchemeDimension schemeDimension = this.getSchemeDimension();
        // The cached scheme dimension is passed on, so any replacement it makes is seen by later
        // callers too.
        this.replaceEmptyDimensionMembers(schemeDimension);
        Dimension dimension = getContainDimension(schemeDimension, dimKey);
        if (dimension == null) {
            return idSet;
        }
        Long viewId = executeAnalyseUtil.getViewIdByDim(dimKey, bizModelId);
        List<Member> members = dimension.getMembers();
        for (Member member : members) {
            List<kd.epm.eb.common.cache.impl.Member> memberList = modelCacheHelper.getMember(dimKey, viewId, member.getNumber(), member.getRange());
            memberList.forEach(e -> idSet.add(e.getId()));
        }
        return idSet;
    }

    /**
     * 获取纬度对应的维度对象
     */
    private Dimension getContainDimension(SchemeDimension schemeDimension, String dimKey) {
        // Lookup order is rows, then columns, then page, and the first match wins.
        Dimension dimension = getDimension(schemeDimension.getRowDimensions(), dimKey);
        if (dimension == null) {
            dimension = getDimension(schemeDimension.getColDimensions(), dimKey);
            if (dimension == null) {
                dimension = getDimension(schemeDimension.getPageDimensions(), dimKey);
            }
        }
        return dimension;
    }

    /**
     * 从指定集合中获取维度对象
     */
    private Dimension getDimension(List<Dimension> dimensions, String dimKey) {
        return executeAnalyseUtil.getDimension(dimensions, dimKey);
    }

    public DynamicObject getCurScheme(FormShowParameter formShowParameter){
         if (formShowParameter == null){
             formShowParameter = getView().getFormShowParameter();
         }
        // The scheme is read once per plugin instance. When only the id is passed, the loaded
        // record is written back into the show parameter as Base64, so later instances skip the
        // database load.
        if (this.scheme == null){
            String schemeJson = (String) formShowParameter.getCustomParam("scheme");
            if (StringUtils.isNotEmpty(schemeJson)) {
                this.scheme = SerializationUtils.deSerializeFromBase64(schemeJson);
            } else {
                Object schemeId = formShowParameter.getCustomParam("schemeId");
                this.scheme = BusinessDataServiceHelper.loadSingle(schemeId, "eb_execschemeentity");
                formShowParameter.setCustomParam("scheme",SerializationUtils.serializeToBase64(this.scheme));
            }
        }
        return this.scheme;
    }
    private Long getSchemeId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object schemeId = formShowParameter.getCustomParam("schemeId");
        return ConvertUtils.toLong(schemeId);
    }

    /**
     * 获取方案成员信息
     *
     * @param memberJson 方案成员json信息
     * @return 方案成员对象
     */
    private SchemeDimension getSchemeDimension(String memberJson) {
        SchemeDimension schemeDimension = SerializationUtils.deSerializeFromBase64(memberJson);
        if (schemeDimension == null) {
            throw new KDBizException(ResManager.loadKDString("获取维度成员信息失败", "ExecuteAnalyseReportPlugin_15", "epm-eb-formplugin"));
        }
        return schemeDimension;
    }

    public SchemeDimension getSchemeDimensionFromParam(FormShowParameter formShowParameter) {
        // Custom dimensions are added only on the first build; later calls return the same cached
        // instance.
        if (this.schemeDimension == null) {
            DynamicObject curScheme =  getCurScheme(formShowParameter);
            this.schemeDimension = this.getSchemeDimension(curScheme.getString("memberjson"));
            this.addNewCustomDim(this.schemeDimension, curScheme, formShowParameter);
        }
        return schemeDimension;
    }

    public SchemeDimension getSchemeDimension() {
        // Lookup order is the field, then the page cache, then the scheme parameter, and the last
        // result is written to the page cache.
        if (this.schemeDimension == null) {
            String schemeDimensionJson = getPageCache().get("schemeDimension");
            if (StringUtils.isNotEmpty(schemeDimensionJson)) {
                this.schemeDimension = SerializationUtils.deSerializeFromBase64(schemeDimensionJson);
            } else {
                this.schemeDimension = getSchemeDimensionFromParam(null);
                cacheSchemeDimension(schemeDimension);
            }
        }
        return this.schemeDimension;
    }

    public void cacheSchemeDimension(SchemeDimension schemeDimension) {
        this.schemeDimension = schemeDimension;
        putBase64Cache("schemeDimension", schemeDimension );
    }
    
    private List<SchemeColSetting> getSchemeColSettings(FormShowParameter formShowParameter) {
        // The list is refilled only while empty, so a scheme without column settings is looked up
        // again on every call.
        if (schemeColSettings.size() == 0) {
            List<SchemeColSetting> schemeColSettingCache = getBase64Cache("schemeColSettings",
                    ()-> new ArrayList<>(0));
            if (CollectionUtils.isNotEmpty(schemeColSettingCache)) {
                this.schemeColSettings.addAll(schemeColSettingCache);
            } else {
                DynamicObject curScheme = getCurScheme(formShowParameter);
                // Without a scheme, id 0 is passed and the settings come from that id.
                long schemeId = 0L;
                if (curScheme != null){
                    schemeId = curScheme.getLong("id");
                }
                this.schemeColSettings.addAll(executeAnalyseUtil.getSchemeColSettingsById(schemeId));
                // The page cache is written only when a view exists.
                if (this.getView() != null) {
                    this.putBase64Cache("schemeColSettings", this.schemeColSettings);
                }
            }
        }
        return this.schemeColSettings;
    }
    public Long getModelId(FormShowParameter formShowParameter) {
        if (formShowParameter == null){
            formShowParameter = this.getView().getFormShowParameter();
        }
        return ConvertUtils.toLong(formShowParameter.getCustomParam("model"));
    }
    @Override
    public Long getModelId() {
        return getModelId(null);
    }

    /**
     * 初始化动态生成的控件
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String controlKey = e.getKey();
        // Exact keys and prefixes are tested before the "_path" suffix, so a key such as
        // "panel_x_path" is built as a panel item, not a label.
        if (controlKey.equals("entryentity1")) {
            initEntityControl(e);
        } else if (controlKey.startsWith("panel_")) {
            initPanelItemControl(e);
        } else if (controlKey.equals("querypanel")) {
            initPanelControl(e);
        } else if (controlKey.startsWith("entryentity_")) {
            initEntityItemControl(e);
        } else if (controlKey.endsWith("_path")) {
            Label label = new Label();
            label.setKey(controlKey);
            label.setView(getView());
            label.setModel(getModel());
            label.addClickListener(this);
            e.setControl(label);
        } else if (ExecAnalyseConstant.FIX_ROWS.contains(controlKey)) {
            EntryGrid grid = this.getControl("entryentity1");
            ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.TextField);
        }
    }

    // 初始化表格中单元格临时列控件类型
    private void initEntityItemControl(OnGetControlArgs e) {
        String controlKey = e.getKey();
        EntryGrid grid = this.getControl("entryentity1");
        // "_text" columns are always text and need no key mapping entry.
        if (controlKey.endsWith("_text")) {
            ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.TextField);
            return;
        }
        DynamicKeyMapping dynamicKeyMapping = this.getDynamicKeyMapping();
        Map<String, String> colKeys = dynamicKeyMapping.getEntryKeyMapping();
        String dimNumber = colKeys.get(controlKey);
        // Every other dynamic column must be in the entry key mapping, or initialisation stops.
        if (StringUtils.isEmpty(dimNumber)) {
            throw new KDBizException(ResManager.loadKDString("单据体列初始化失败", "ExecuteAnalyseReportPlugin_16", "epm-eb-formplugin"));
        }
        SchemeDimension schemeDimension = getSchemeDimensionFromParam(null);
        // Row dimension columns show member text, while measure columns are numeric.
        if (containDimension(schemeDimension.getRowDimensions(), dimNumber)) {
            ApplyTemplateUtils.initControl(e, controlKey,"entryentity1", grid, FieldTypeEnum.TextField);
        } else {
            AnalysePreColType preColType = AnalysePreColType.getColByNumber(dimNumber);
            // 执行率类型为文本类型
            if (AnalysePreColType.BUD_ACT_RATE == preColType
                    || (preColType == null && executeAnalyseUtil.isRateFormula(dimNumber, getSchemeColSettingMap()))) {
                ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.TextField);
            } else {
                ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.NumberField);
            }
        }
    }

    private void initPanelControl(OnGetControlArgs e) {
        Control entryControl = e.getControl();
        if (entryControl != null) {
            Container entryGrid = (Container) entryControl;
            DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
            // 此时entryGrid上无添加的控件
            if (entryGrid.getItems().isEmpty()) {
                // 根据查询条件生成控件并添加到查询面板中
                FlexPanelAp flexPanelAp = executeAnalyseUtil.getFlexPanelAp(dynamicKeyMapping, getSchemeDimension());
                List<Control> fieldEdits = ((Container) flexPanelAp.buildRuntimeControl()).getItems();
                executeAnalyseUtil.addThisViewToContainer(entryGrid, fieldEdits, getView());
            }
        }
    }
    private void initPanelItemControl(OnGetControlArgs e) {
        String controlKey = e.getKey();
        Container container = this.getControl("querypanel");
        IFormView view = ((IFormView) e.getSource());
        // The show parameter comes from the view that raised the event, not from this plugin's
        // view.
        FormShowParameter formShowParameter = view.getFormShowParameter();
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping(formShowParameter);
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
        String dimNumber = queryParam.get(controlKey);
        if (StringUtils.isEmpty(dimNumber)) {
            throw new KDBizException(ResManager.loadKDString("查询面板初始化失败", "ExecuteAnalyseReportPlugin_17", "epm-eb-formplugin"));
        }
        SchemeDimension schemeDimension = getSchemeDimensionFromParam(formShowParameter);
        // 从schemeDimension中查找控件类型
        if (containDimension(schemeDimension.getRowDimensions(), dimNumber)
                || containDimension(schemeDimension.getColDimensions(), dimNumber)) {
            initContainerPanel(e, controlKey, container, FieldTypeEnum.TextField);
        } else if (containDimension(schemeDimension.getPageDimensions(), dimNumber)) {
            initContainerPanel(e, controlKey, container, FieldTypeEnum.BaseDataField);
        } else {
            throw new KDBizException(ResManager.loadKDString("未知的控件类型", "ExecuteAnalyseReportPlugin_18", "epm-eb-formplugin"));
        }
    }

    private boolean containDimension(List<Dimension> dimensions, String dimNumber) {
        boolean isContain = false;
        for (Dimension dimension : dimensions) {
            String number = dimension.getNumber();
            // dimNumber must not be null, since equals is called on it.
            if (dimNumber.equals(number)) {
                isContain = true;
                break;
            }
        }
        return isContain;
    }

    private void initContainerPanel(OnGetControlArgs e, String controlKey, Container container, FieldTypeEnum fieldType) {
        if (FieldTypeEnum.TextField == fieldType) {
            TextEdit bsEdit = new TextEdit();
            bsEdit.setKey(controlKey);
            bsEdit.setModel(container.getModel());
            bsEdit.setView(container.getView());
            bsEdit.setFieldKey(controlKey);
            container.getItems().add(bsEdit);
            e.setControl(bsEdit);
        } else if (FieldTypeEnum.BaseDataField == fieldType) {
            BasedataEdit bsEdit = new BasedataEdit();
            bsEdit.setKey(controlKey);
            bsEdit.setModel(container.getModel());
            bsEdit.setView(container.getView());
            bsEdit.setFieldKey(controlKey);
            bsEdit.setDisplayProp("name");
            container.getItems().add(bsEdit);
            e.setControl(bsEdit);
        }
    }

}
