package kd.epm.eb.formplugin.executeanalyse;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.executeanalyse.ReportShareHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.DynamicKeyMapping;
import kd.epm.eb.common.execanalyse.LoadRowParameter;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;
import kd.epm.eb.common.utils.convert.Convert;

/**
 * 执行分析表单插件
 **/
public class ExecuteAnalyseReportPlugin extends ReportFormPlugin {

    private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();

    /**
     * 获取基础资料字段的id，非基础资料时返回null
     */
    private Long getBaseDataId(String propName) {
        Object member = this.getModel().getValue(propName);
        if (member instanceof DynamicObject) {
            return ((DynamicObject) member).getLong("id");
        }
        return null;
    }

    private boolean checkSchemeExist() {
        return QueryServiceHelper.exists("eb_execschemeentity",
                new QFilter[]{new QFilter("id", "=", getSchemeId())});
    }

    /**
     * Returns true when a tip page has been opened instead of continuing. The "close" item is
     * never checked, so closing still works after the scheme is gone.
     */
    private boolean check(String itemKey) {
        if ("close".equals(itemKey)) {
            return false;
        }
        if (!checkSchemeExist()) {
            // 提示方案已删除
            this.openTipPage(null);
            return true;
        }
        if (!checkShared()) {
            this.openTipPage(ResManager.loadKDString("该执行分析表已被取消分享", "ExecuteAnalyseReportPlugin_23",
                    "epm-eb-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    private boolean checkShared() {
        // Any non-null isFormEnjoy parameter counts as an opening by sharing, even a value of
        // false. Other openings skip the share check.
        if (!isFormEnjoy()) {
            return true;
        }
        return ReportShareHelper.checkSingleEnjoyed(getSchemeId());
    }

    /**
     * 是否享用情况下的单据打开
     */
    private boolean isFormEnjoy() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object isFormEnjoy = formShowParameter.getCustomParam("isFormEnjoy");
        return isFormEnjoy != null;
    }

    private void openTipPage(String tipInfo) {
        if (tipInfo == null) {
            // A null tip means the scheme was deleted, and the default message is used for that
            // case.
            tipInfo = ResManager.loadKDString("执行分析表对应的方案已被删除", "ExecuteAnalyseReportPlugin_24",
                    "epm-eb-formplugin", new Object[0]);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
        executeAnalyseUtil.openTipPage(tipInfo, this.getView(), closeCallBack);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (name.startsWith("panel_")) {
            this.filterPanelDimFilterChanged(name, newValue);
        } else if (name.startsWith("range_")) {
            this.amountRangePeriodPropertyChanged(name, newValue);
        } else if ("amountrange".equals(name)) {
            this.amountRangeStatusPropertyChanged(newValue);
        }
    }

    private void amountRangeStatusPropertyChanged(Object newValue) {
        Boolean amountCountStatus = Convert.toBool(newValue, false);
        if (amountCountStatus) {
            // The total setting is only staged here under needTotal_change. dealQueryString copies
            // it into needTotal on the next "search" request.
            getPageCache().put("needTotal_change", "true");
        } else {
            this.getPageCache().remove("needTotal_change");
        }
        // The cached column key map is cleared whenever the amount-range switch changes.
        this.getPageCache().remove("curColKeyMap");
        // The switch is saved as a single MemberCondition with id 1 when on and 0 when off.
        this.updateSchemeFilterJson("amountrange",
                Collections.singletonList(new MemberCondition(amountCountStatus ? 1L : 0L)), false);
    }

    /**
     * 过滤面板维度改变
     */
    private void filterPanelDimFilterChanged(String dimControlKey, Object newValue) {
        String dimNumber = this.getDynamicKeyMapping().getPanelKeyMapping().get(dimControlKey);
        List<Dimension> pageDimensions = this.getSchemeDimension().getPageDimensions();
        Set<String> pageDimNumbers = pageDimensions.stream()
                .map(Dimension::getNumber)
                .collect(Collectors.toSet());
        // A selection on a page dimension is saved under its dimension number. For any other panel
        // control, only a cleared value is written, and it is keyed by the control key.
        if (pageDimNumbers.contains(dimNumber)) {
            List<MemberCondition> memberConditions = null;
            if (newValue instanceof DynamicObject) {
                Long periodMemberId = ((DynamicObject) newValue).getLong("id");
                memberConditions = Collections.singletonList(new MemberCondition(periodMemberId));
            }
            this.updateSchemeFilterJson(dimControlKey, memberConditions, true);
        } else if (newValue == null) {
            this.updateSchemeFilterJson(dimControlKey, null, false);
        }
    }

    private void amountRangePeriodPropertyChanged(String rangePeriodControlKey, Object newValue) {
        List<MemberCondition> memberConditions = null;
        if (newValue instanceof DynamicObject) {
            Long periodMemberId = ((DynamicObject) newValue).getLong("id");
            memberConditions = Collections.singletonList(new MemberCondition(periodMemberId));
        }
        this.updateSchemeFilterJson(rangePeriodControlKey, memberConditions, false);
    }

    /**
     * Rewrites the whole schemefilter_tag JSON on every change. For a panel dimension, the key is
     * the dimension number taken from the panel key mapping. Otherwise the control key itself is
     * the key. A null member list is stored under the key rather than removing it.
     */
    private void updateSchemeFilterJson(String controlKey, List<MemberCondition> members, boolean isDim) {
        String filterKey = isDim ? this.getDynamicKeyMapping().getPanelKeyMapping().get(controlKey) : controlKey;
        Map<String, List<MemberCondition>> queryRange = new HashMap<>(16);
        String schemeFilterJson = (String) this.getModel().getValue("schemefilter_tag");
        if (StringUtils.isNotEmpty(schemeFilterJson)) {
            queryRange = ObjectSerialUtil.parseObject(schemeFilterJson,
                    new TypeReference<Map<String, List<MemberCondition>>>() {
                    }, new Feature[0]);
        }
        queryRange.put(filterKey, members);
        this.getModel().setValue("schemefilter_tag", SerializationUtils.toJsonString(queryRange));
    }

    private Map<String, List<MemberCondition>> getSchemeFilterMap() {
        String cache = (String) this.getModel().getValue("schemefilter_tag");
        if (StringUtils.isNotEmpty(cache)) {
            return ObjectSerialUtil.parseObject(cache,
                    new TypeReference<Map<String, List<MemberCondition>>>() {
                    }, new Feature[0]);
        }
        // An empty or absent schemefilter_tag gives an empty map.
        return new HashMap<>(0);
    }

    /**
     * 获取方案中查询维度和值
     */
    private Map<String, List<MemberCondition>> getSchemeDimFilterMap() {
        // Keeps only panel dimensions that have at least one condition, keyed by dimension number.
        Map<String, List<MemberCondition>> schemeFilterMap = this.getSchemeFilterMap();
        Map<String, String> queryParam = this.getDynamicKeyMapping().getPanelKeyMapping();
        Map<String, List<MemberCondition>> dimQueryInfo = new HashMap<>(16);
        for (Map.Entry<String, String> param : queryParam.entrySet()) {
            String dimKey = param.getValue();
            List<MemberCondition> memberConditions = schemeFilterMap.get(dimKey);
            if (CollectionUtils.isNotEmpty(memberConditions)) {
                dimQueryInfo.put(dimKey, memberConditions);
            }
        }
        return dimQueryInfo;
    }

    private List<MemberCondition> getDimMemberQueryFilter(String dimNumber) {
        // Never returns null, so callers can test for emptiness directly.
        List<MemberCondition> memberConditions = this.getSchemeFilterMap().get(dimNumber);
        if (memberConditions == null) {
            return new ArrayList<>(0);
        }
        return memberConditions;
    }

    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        super.afterSetModelValue(scheme);
        String schemeFilterJson = scheme.getString("schemefilter_tag");
        // An empty result from upgradeCurScheme leaves both the page cache and the filter panel
        // untouched.
        Map<String, List<MemberCondition>> memberQueryRange = executeAnalyseUtil.upgradeCurScheme(schemeFilterJson);
        if (CollectionUtils.isEmpty(memberQueryRange)) {
            return;
        }
        // 更新保存的值To PageCache
        setSavedMembers(memberQueryRange, null);
        // 更新过滤面板
        setSchemeFilterJson(memberQueryRange, null);
        // 点击重置
        if (getPageCache().get("isReset") != null) {
            // The reset flag is consumed once, so later model loads do not reload the rows again.
            getPageCache().remove("isReset");
            List<PathItem> pathItems = getPathItems();
            int size = pathItems.size();
            if (size == 0) {
                return;
            }
            AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(), getDataSetId(),
                    getCache("amountPeriods", HashSet.class, () -> new HashSet<>(16)),
                    getCache("maxMonthMap", HashMap.class, () -> new HashMap<>(16)),
                    getRowDimKeys(), getPageIndex(), isShowEmpty());
            // Only the last path item matters. The default item reloads rows from the cached
            // initial query parameters, and any other item is replayed as a click.
            PathItem pathItem = pathItems.get(size - 1);
            if (isDefaultPathItem(pathItem)) {
                queryParameter.setQueryParam(
                        getCache("initQueryParam", HashMap.class, () -> new HashMap<>(16)));
                initRows(queryParameter, new LoadRowParameter());
                // 更新了维度行的selected
                updateDefaultPathPanel();
            } else {
                clickPathItem(queryParameter, pathItem);
            }
        }
    }

    private boolean isDefaultPathItem(PathItem pathItem) {
        return executeAnalyseUtil.isDefaultPathItem(pathItem.getKey());
    }

    private boolean needShowTotal() {
        // A total is shown only when the amount-range switch is on, BudgetPeriod is on the
        // columns, and the selected periods fall within one year.
        Object amountRange = getModel().getValue("amountrange");
        return Convert.toBool(amountRange, false) && showTotal();
    }

    private Boolean showTotal() {
        return showTotal(null);
    }

    private Boolean showTotal(List<MemberCondition> memberConditions) {
        return isPeriodCol()
                && getSingleYearMaxMember(memberConditions) != null;
    }

    // 列上是否有周期
    private Boolean isPeriodCol() {
        String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        SchemeDimension schemeDimension = getSchemeDimension();
        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        return getDimension(colDimensions, periodNumber) != null;
    }

    /**
     * Returns the latest budget period that the selected period members share within one year. If
     * the panel value is a String, the answer is built from the filter conditions. If it is a base
     * data object, that object's number is used as it is. If the selected members span more than
     * one year, the result is null.
     */
    private String getSingleYearMaxMember(List<MemberCondition> memberConditions) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());

        DynamicKeyMapping dynamicKeyMapping = this.getDynamicKeyMapping();
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
        String controlKey = executeAnalyseUtil.getControlKey(SysDimensionEnum.BudgetPeriod.getNumber(), queryParam);

        if (memberConditions == null) {
            memberConditions = this
                    .getDimMemberQueryFilter(SysDimensionEnum.BudgetPeriod.getNumber());
        }
        if (CollectionUtils.isEmpty(memberConditions)) {
            return null;
        }
        Object memberObj = this.getModel().getValue(controlKey);
        if (memberObj instanceof String) {
            String yearNumber = null;
            String periodNumber = null;
            for (MemberCondition member : memberConditions) {
                kd.epm.eb.common.cache.impl.Member periodMember = modelCacheHelper
                        .getMember(SysDimensionEnum.BudgetPeriod.getNumber(), IDUtils.toLong(member.getId()));
                // Members that are not found in the model cache are skipped. If none are found,
                // yearNumber stays null and the method returns null.
                if (periodMember == null) {
                    continue;
                }
                String number = periodMember.getNumber();
                // A member number is split at the first dot into a year part and a period part.
                // For example, "A.x" and "A.y" give year "A" and period comparePeriod("x", "y").
                // If a later member has no period part, the result drops back to the year alone.
                String[] split = number.split("\\.");
                if (yearNumber == null) {
                    yearNumber = split[0];
                    if (split.length > 1) {
                        periodNumber = split[1];
                    }
                } else {
                    // 年不一致
                    if (!yearNumber.equals(split[0])) {
                        return null;
                    }
                    if (split.length == 1) {
                        periodNumber = null;
                    } else {
                        periodNumber = executeAnalyseUtil.comparePeriod(periodNumber, split[1]);
                    }
                }
            }
            String budgetPeriodNumber;
            if (periodNumber == null) {
                budgetPeriodNumber = yearNumber;
            } else {
                budgetPeriodNumber = yearNumber + "." + periodNumber;
            }
            return budgetPeriodNumber;
        }
        if (memberObj instanceof DynamicObject) {
            return ((DynamicObject) memberObj).getString("number");
        }
        return null;
    }

    // 获取期间维度
    private Dimension getPeriodDimension(List<Dimension> colDimensions) {
        String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        return getDimension(colDimensions, periodNumber);
    }

    @Override
    public void initialize() {
        super.initialize();
        dealQueryString();
    }

    /**
     * Reads the action from the text after "&ac=" in the request query string. Anything other than
     * exactly one such marker is ignored. On "search", the staged _change values become the live
     * colMembers and needTotal entries, and needTotal is removed when nothing is staged.
     */
    private void dealQueryString() {
        RequestContext requestContext = RequestContext.getOrCreate();
        String queryString = requestContext.getQueryString();
        if (StringUtils.isEmpty(queryString)) {
            return;
        }
        String[] split = queryString.split("&ac=");
        if (split.length != 2) {
            return;
        }
        IPageCache pageCache = this.getView().getPageCache();
        if ("search".equals(split[1])) {
            String colMembers_change = pageCache.get("colMembers_change");
            if (StringUtils.isNotEmpty(colMembers_change)) {
                pageCache.put("colMembers", colMembers_change);
            }
            String needTotal_change = pageCache.get("needTotal_change");
            if (StringUtils.isNotEmpty(needTotal_change)) {
                pageCache.put("needTotal", needTotal_change);
            } else {
                pageCache.remove("needTotal");
            }
        } else if ("loadScheme".equals(split[1])) {
            pageCache.put("loadScheme", "true");
        }
    }

    /**
     * Uses the same "&ac=" parsing as dealQueryString and is true only for the "reset" action.
     */
    private boolean isFilterSchemeLoadOp() {
        RequestContext requestContext = RequestContext.getOrCreate();
        String queryString = requestContext.getQueryString();
        if (StringUtils.isEmpty(queryString)) {
            return false;
        }
        String[] split = queryString.split("&ac=");
        if (split.length != 2) {
            return false;
        }
        return "reset".equals(split[1]);
    }

    /**
     * 从工作流页面打开时，按体系取对应的应用
     */
    @Override
    public String getBizAppId() {
        String bizAppId = super.getBizAppId();
        // Only a parent view whose entity id starts with "wf_" switches the app to the one that
        // matches the model type.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return bizAppId;
        }
        String entityId = parentView.getEntityId();
        if (entityId.startsWith("wf_")) {
            Long modelId = getModelId();
            bizAppId = getRealAppId(modelId);
        }
        return bizAppId;
    }

    public String getRealAppId(Long modelId) {
        if (NewEbAppUtil.isNewEbModel(modelId)) {
            return ApplicationTypeEnum.BG.getAppnum();
        }
        return ApplicationTypeEnum.BGM.getAppnum();
    }

    public String getAppIdFromMsgCentral(String appId, Long modelId) {
        return this.getRealAppId(modelId);
    }

    public boolean notCheckPermInWorkFlow() {
        return false;
    }

    private void updateBtnShow(String btnKey, String emptyTypeShow) {
        Map<String, Object> language = new HashMap<>();
        Map<String, Object> param = new HashMap<>();
        // Only the zh_CN text of the control is replaced.
        language.put(LanguageUtils.getLang(Lang.zh_CN).toString(), emptyTypeShow);
        param.put("text", language);
        this.getView().updateControlMetadata(btnKey, param);
    }

    /**
     * 新增非事前配置的维度 e.g. 合并
     */
    private void addNewCustomDim(SchemeDimension schemeDimension, DynamicObject curScheme,
                                 FormShowParameter formShowParameter) {
        long dataset = curScheme.getLong("bizmodel.id");
        long modelId = curScheme.getLong("model.id");
        List<Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByDatasetId_Exec(dataset);
        // 1.只获取支持联动的维度
        Long bizModelId = DatasetServiceHelper.getInstance().queryBizmodelByDatasetId(dataset);
        List<Long> controlDimension = executeAnalyseUtil.getControlDimension(bizModelId);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        List<Dimension> pageDimensions = schemeDimension.getPageDimensions();
        for (Dimension dimension : dimensions) {
            Long dimensionId = dimension.getId();
            // 2.过滤事前方案已包含的维度
            // 2.1 包含在行维度上
            if (!controlDimension.contains(dimensionId)
                    || checkContain(schemeDimension.getRowDimensions(), dimensionId)
                    // 2.2 包含在列维度上
                    || checkContain(schemeDimension.getColDimensions(), dimensionId)
                    // 2.3 包含在页面维度上
                    || checkContain(pageDimensions, dimensionId)
                    // 2.4 跳过内部公司维度
                    || SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                continue;
            }
            pageDimensions.add(dimension);
            String number = dimension.getNumber();
            // Each added dimension gets its root member, looked up by the dimension number, with
            // range ALL. A missing root member stops the load with an error.
            Member member = Member
                    .loadFormCache(modelCacheHelper.getMember(number, number));
            if (member == null) {
                throw new KDBizException(ResManager.loadKDString("获取成员信息失败", "ExecuteAnalyseSchemeEditPlugin_4",
                        "epm-eb-formplugin", new Object[0]));
            }
            member.setRange(RangeEnum.ALL.getIndex());
            List<Member> members = Collections.singletonList(member);
            dimension.setMembers(members);
        }
        // Because && binds tighter than ||, this is true when the custom param newEbForm is the
        // text "true", or when NewEbAppUtil reports a new form.
        boolean newEbForm =
                formShowParameter != null && "true".equals(formShowParameter.getCustomParam("newEbForm")) || NewEbAppUtil
                        .isNewEbForm(this.getView());
        // 是否新界面
        if (!newEbForm) {
            return;
        }
        // 3. 新版去除内部公司维度
        Dimension dimension = null;
        for (Dimension pageDimension : pageDimensions) {
            if (SysDimensionEnum.InternalCompany.getNumber().equals(pageDimension.getNumber())) {
                dimension = pageDimension;
                break;
            }
        }
        if (dimension != null) {
            pageDimensions.remove(dimension);
        }
    }

    private boolean checkContain(List<Dimension> dimensions, Long dimensionId) {
        // A null id or an empty list counts as not contained.
        if (dimensions.size() == 0 || dimensionId == null) {
            return false;
        }
        for (Dimension dimension : dimensions) {
            if (dimension.getId().equals(dimensionId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds display text such as "Name_RangeName" for each condition and joins them with ";".
     * With the ONLY range, the suffix is left out. A condition whose name cannot be resolved and
     * whose range is ONLY adds nothing.
     */
    private String memberConditionToString(List<MemberCondition> conditions, IModelCacheHelper modelCacheHelper,
                                           MemberPropCache memberPropCache, String dimNumber) {
        if (CollectionUtils.isEmpty(conditions)) {
            // Null or empty conditions give an empty string, never null.
            return "";
        }
        List<String> list = new ArrayList<>(conditions.size());
        for (MemberCondition condition : conditions) {
            StringBuilder showItemValue = new StringBuilder();
            if (condition.isProp()) {
                CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(IDUtils.toLong(condition.getId()));
                if (propertyValue != null) {
                    showItemValue.append(propertyValue.getName());
                }
            } else {
                kd.epm.eb.common.cache.impl.Member member = modelCacheHelper
                        .getMember(dimNumber, IDUtils.toLong(condition.getId()));
                if (member != null) {
                    showItemValue.append(member.getName());
                }
            }
            RangeEnum rangeEnum = RangeEnum.getRangeByVal(condition.getRange());
            if (rangeEnum != null && RangeEnum.ONLY != rangeEnum) {
                showItemValue.append("_").append(rangeEnum.getName());
            }
            if (showItemValue.length() > 0) {
                list.add(showItemValue.toString());
            }
        }
        return StringUtils.join(list.toArray(), ";");
    }

    /**
     * 读取showlevel字段的默认值，字段不存在时为false
     */
    private boolean isShowLevel() {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("eb_execanalysereport");
        DynamicProperty property = dataEntityType.getProperty("showlevel");
        if (property == null) {
            return false;
        }
        Object defaultValue = property.getDefaultValue();
        return Convert.toBool(defaultValue, false);
    }
}
