/*
 * Holds the settings of a member-selection dialog for one dimension of a model. These cover the
 * model, dimension, view and business-model ids, display flags, the chosen members and ranges,
 * permission options and serialized extra filters. loadData turns the ids into cached records.
 * setBusModelId, setDimensionId and the map and set forms of setSelectIds also run lookups that
 * can pick a view. filters() builds a QFBuilder from this state and keeps one per tree or list
 * mode, and listFilter() adds ranges, leaf-only and custom filters on top. View flags, permission
 * sets and builders are computed once and memoized, so set the ids and the dimension before the
 * first call.
 */
package kd.epm.eb.common.member.f7;

import com.alibaba.fastjson.annotation.JSONField;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.AuditTrailUseEnum;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Transient fields and members marked JSONField(serialize = false) are not carried across
 * serialization or fastjson. After a round trip, the loaded records, the memoized flags and the
 * cached builders come back empty and are rebuilt on demand. Ids, flags, the encoded selectIds
 * strings and the serialized filter strings do survive.
 */
public class MemberF7Parameter implements Serializable {

    private static final Log log = LogFactory.getLog(MemberF7Parameter.class);
    private static final long serialVersionUID = 8928116518614915727L;

    /**
     * Value of functionType used for the plain selection mode; SHOW_RANGE is the other value this
     * class defines.
     */
    public static final int DEFAULT_SHOW = 0;

    public static final int SHOW_RANGE = 1;


    /**
     * Defaults to DEFAULT_SHOW; this class only stores and returns it.
     */
    private int functionType = DEFAULT_SHOW;

    public void setFunctionType(int functionType) {
        this.functionType = functionType;
    }

    public int getFunctionType() {
        return functionType;
    }

    /**
     * Kept out of both Java and JSON serialization; getModelCacheHelper refills it after
     * deserialization.
     */
    @JSONField(
            serialize = false,
            deserialize = false
    )
    private transient IModelCacheHelper modelCacheHelper = null;

    @JSONField(
            serialize = false,
            deserialize = false
    )
    public IModelCacheHelper getModelCacheHelper() {
        // Fetched once from ModelCacheContext for the current modelId and then reused. Changing
        // modelId afterwards does not replace an already obtained helper unless
        // setModelCacheHelper is called.
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        }
        return modelCacheHelper;
    }

    @JSONField(
            serialize = false,
            deserialize = false
    )
    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    private Long modelId = null;

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }

    /**
     * Business model whose view entries decide viewId and editViewId for the current dimension.
     */
    private Long busModelId = null;

    public Long getBusModelId() {
        return busModelId;
    }

    /**
     * Setting the id loads the business model at once and matches its view entries against
     * dimensionId. setDimensionId does the same, so the match happens whichever of the two is set
     * last.
     */
    public void setBusModelId(Long busModelId) {
        this.busModelId = busModelId;
        loadBusModel();
    }

    /**
     * Datasets that limit Account dimension members in $filters. When this is null, the datasets
     * of the business model are used instead.
     */
    private List<Long> datasetIds = null;

    public List<Long> getDatasetIds() {
        return datasetIds;
    }

    /**
     * A null or unset id is ignored and keeps any earlier list; otherwise the list is replaced by
     * a new one-element list.
     */
    public void setDatasetId(@NotNull Long datasetId) {
        if (IDUtils.isNull(datasetId)) {
            return;
        }
        this.datasetIds = new ArrayList<>();
        this.datasetIds.add(datasetId);
    }

    /**
     * The list reference is stored as given; $filters copies it into a set before adding the
     * dataset 0.
     */
    public void setDatasetIds(@NotNull List<Long> datasetIds) {
        this.datasetIds = datasetIds;
    }

    private Long dimensionId = null;

    /**
     * Clears the loaded dimension record, entityNumber and dimensionNumber so that the next
     * loadData reloads them for the new id. It also re-runs the business-model view matching for
     * the new dimension.
     */
    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
        this.dimension = null;
        this.entityNumber = null;
        this.dimensionNumber = null;
        loadBusModel();
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    /**
     * Most dimension checks compare against this number: hasAccountDim, hasChangeType,
     * isCanSelectRoot, the AuditTrail filters and permission lookups. loadData overwrites it from
     * the dimension record.
     */
    private String dimensionNumber = null;

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    private String dimensionName = null;


    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public String getDimensionName() {
        return dimensionName;
    }


    private Long viewId = null;

    /**
     * Resets the isView memo, so the next isView() call re-evaluates with the new id.
     */
    public void setViewId(Long viewId) {
        this.viewId = viewId;
        this.isView = null;
    }

    public Long getViewId() {
        return viewId;
    }

    /** 编辑视图 */
    private Long editViewId = null;

    public void setEditViewId(Long editViewId) {
        this.editViewId = editViewId;
    }

    public Long getEditViewId() {
        return editViewId;
    }

    /**
     * Null means not yet computed; isView() fills it and setViewId clears it.
     */
    private Boolean isView = null;

    /**
     * For the ChangeType dimension, this loads the default view when no view id is set and then
     * answers false. setDefaultView calls setViewId, which clears the memo, so false is assigned
     * after it. For other dimensions the answer is true only when a view id is set and its view is
     * not a system view.
     */
    public boolean isView() {
        if (this.isView == null) {
            if (hasChangeType()) {
                if (IDUtils.isNull(getViewId())) {
                    setDefaultView();
                }
                this.isView = false;
            } else {
                this.isView = IDUtils.isNotNull(getViewId()) && !isSysView();
            }
        }
        return isView;
    }

    /**
     * Loads and caches the view record when only its id is known. Without a view id or a found
     * record it returns false; otherwise View.checkHasSysView decides.
     */
    private boolean isSysView() {
        DynamicObject _view = getView();
        if (_view == null && IDUtils.isNotNull(getViewId())) {
            _view = queryView(getViewId());
            if (_view != null) {
                setView(_view);
            }
        }
        return getView() != null && View.checkHasSysView(getView());
    }

    private Long memberId = null;

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public Long getMemberId() {
        return memberId;
    }

    /**
     * Selection encoded as "memberId@scope" strings, so it survives serialization as plain text;
     * getSelectedData decodes it.
     */
    private List<String> selectIds = null;

    public void setSelectIds(List<String> selectIds) {
        this.selectIds = selectIds;
    }

    public List<String> getSelectIds() {
        return selectIds;
    }

    //已选数据
    @JSONField(
            serialize = false,
            deserialize = false
    )
    public Map<Long, Integer> getSelectedData() {
        return toMap(getSelectIds());
    }

    @JSONField(
            serialize = false,
            deserialize = false
    )
    public void setSelectIds(Map<Long, Integer> selectIds) {
        Map<Long, Integer> _selectIds = this.filterSelectedData(selectIds);
        this.selectIds = this.toArrays(_selectIds);
        // When every member is filtered out, selectIds becomes null and no view lookup is made.
        if (_selectIds != null && !_selectIds.isEmpty()) {
            //根据已选择的成员, 自动定位视图
            Long viewId;
            if (this.hasChangeType()) {
                viewId = this.queryChangeTypeViewIdByMemberId(_selectIds.keySet());
            } else {
                viewId = this.queryAnalyseViewIdByMemberId(_selectIds.keySet());
            }
            if (IDUtils.isNotNull(viewId)) {
                setViewId(viewId);
            }
        }
    }

    /**
     * Returns an empty map for empty input. The input is returned unchanged when permission checks
     * are off or the permission set is null, which loadPermission logs as admin. Otherwise members
     * found in the cached dimension are kept only if permitted, and unknown ids pass through.
     * Example: {1, 2, 3}, permitted {1}, 3 not in the dimension → {1, 3}, with input order kept.
     */
    protected Map<Long, Integer> filterSelectedData(Map<Long, Integer> selectIds) {
        if (selectIds == null || selectIds.isEmpty()) {
            return Collections.emptyMap();
        }

        if (!isVerifyPermission()) {
            return selectIds;
        }

        // Uses the memoized permission set, so $filters later reuses the same result without
        // another load.
        Set<Long> _permissionIds = this.$loadPermission();
        if (_permissionIds == null) {
            return selectIds;
        }

        IModelCacheHelper modelCache = this.getModelCacheHelper();
        // If the dimension is not in the model cache, every entry counts as outside the dimension
        // and is kept.
        Dimension dimension = modelCache.getDimension(this.getDimensionNumber());
        Map<Long, Integer> _selectIds = Maps.newLinkedHashMapWithExpectedSize(selectIds.size());
        for (Map.Entry<Long, Integer> entry : selectIds.entrySet()) {
            Member member = dimension != null ? dimension.getMember(entry.getKey()) : null;
            //不在维度中的成员不校验权限
            if (member != null) {
                if (_permissionIds.contains(entry.getKey())) {
                    _selectIds.put(entry.getKey(), entry.getValue());
                }
            } else {
                _selectIds.put(entry.getKey(), entry.getValue());
            }
        }
        return _selectIds;
    }

    @JSONField(
            serialize = false,
            deserialize = false
    )
    public void setSelectIds(Set<Long> selectIds) {
        if (selectIds == null) {
            this.selectIds = null;
        } else {
            Map<Long, Integer> _selectIds = Maps.newLinkedHashMapWithExpectedSize(selectIds.size());
            for (Long selectId : selectIds) {
                _selectIds.put(selectId, RangeEnum.ONLY.getIndex());
            }
            this.setSelectIds(_selectIds);
        }
    }

    @JSONField(
            serialize = false,
            deserialize = false
    )
    public void setSelectId(Long selectId) {
        // Null or unset ids are ignored and leave the current selection in place.
        if (IDUtils.isNull(selectId)) {
            return;
        }
        setSelectIds(Collections.singleton(selectId));
    }

    @JSONField(
            serialize = false,
            deserialize = false
    )
    private List<String> toArrays(Map<Long, Integer> selectIds) {
        if (selectIds == null || selectIds.isEmpty()) {
            return null;
        }
        List<String> _selectIds = Lists.newArrayListWithExpectedSize(selectIds.size());
        for (Map.Entry<Long, Integer> entry : selectIds.entrySet()) {
            _selectIds.add(entry.getKey() + "@" + entry.getValue());
        }
        return _selectIds;
    }

    @JSONField(
            serialize = false,
            deserialize = false
    )
    private Map<Long, Integer> toMap(List<String> selectIds) {
        if (selectIds == null || selectIds.isEmpty()) {
            return null;
        }

        Map<Long, Integer> selectIdMap = Maps.newLinkedHashMapWithExpectedSize(selectIds.size());
        for (String entry : selectIds) {
            String[] tmpStr = entry.split("@");
            if (tmpStr.length == 2) {
                try {
                    Long memberId = Long.valueOf(tmpStr[0]);
                    Integer scope = Integer.valueOf(tmpStr[1]);
                    selectIdMap.put(memberId, scope);
                } catch (Exception ex){
                    log.error("selectedIds-trans-error:", entry);
                }
            }
        }
        return selectIdMap;
    }

    @JSONField(
            serialize = false,
            deserialize = false
    )
    public ListSelectedRowCollection selectedListRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        Map<Long, Integer> _selectIds = getSelectedData();
        if (_selectIds == null || _selectIds.isEmpty()) {
            return rows;
        }
        for (Map.Entry<Long, Integer> entry : _selectIds.entrySet()) {
            ListSelectedRow row = new ListSelectedRow(entry.getKey());
            if (entry.getValue() != null) {
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("scope", entry.getValue());
                row.setDataMap(dataMap);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Matches the selected ids against ChangeType member records that belong to a view (view > 0)
     * in this model and dimension. It returns the view of the single record loaded from cache, or
     * null when none matches or the ids are missing.
     */
    @JSONField(
            serialize = false,
            deserialize = false
    )
    /**根据记录 id 查找变动类型的视图id*/
    private Long queryChangeTypeViewIdByMemberId(Set<Long> memberIds) {
        if (memberIds == null || memberIds.isEmpty()) {
            return null;
        }
        if (IDUtils.isNull(getModelId()) || IDUtils.isNull(getDimensionId())) {
            log.warn("modelId or dimensionId is null.");
            return null;
        }
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getModelId());
        builder.add("dimension", "=", getDimensionId());
        builder.add("view", ">", 0L);
        builder.add("id", "in", memberIds);
        Long viewId = null;
        DynamicObject ct = BusinessDataServiceHelper.loadSingleFromCache(SysDimensionEnum.ChangeType.getMemberTreemodel(),
                "id,view.id", builder.toArray());
        if (ct != null) {
            viewId = ct.getLong("view_id");
        }
        return viewId;
    }

    @JSONField(
            serialize = false,
            deserialize = false
    )
    /**根据记录 id 查找分析视图的视图id*/
    private Long queryAnalyseViewIdByMemberId(Set<Long> memberIds) {
        if (memberIds == null || memberIds.isEmpty()) {
            return null;
        }
        if (IDUtils.isNull(getModelId()) || IDUtils.isNull(getDimensionId())) {
            log.warn("modelId or dimensionId is null.");
            return null;
        }
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getModelId());
        builder.add("dimension", "=", getDimensionId());
        builder.add("membersource", "=", '1');
        builder.add("memberid", "in", memberIds);
        if (IDUtils.isNotNull(getBusModelId())) {
            builder.add("view", "in", DimensionViewServiceHelper.queryAnalyseViewIdByUse(getModelId(), getEditViewId(), getDimensionId()));
        }
        Long viewId = null;
        DynamicObject viewMember = BusinessDataServiceHelper.loadSingleFromCache("eb_viewmember",
                "id,view.id", builder.toArray());
        if (viewMember != null) {
            viewId = viewMember.getLong("view_id");
        }
        return viewId;
    }

    /**
     * Member id → range index; listFilter expands each entry into concrete member ids through the
     * model cache.
     */
    private Map<Long, Integer> selectRange = null;

    public void setSelectRange(Map<Long, Integer> selectRange) {
        this.selectRange = selectRange;
    }

    public Map<Long, Integer> getSelectRange() {
        return selectRange;
    }

    /**
     * Null or unset ids are ignored; a repeated id overwrites its earlier range, and insertion
     * order is kept.
     */
    public void addSelectRange(@NotNull Long memberId, int range) {
        if (IDUtils.isNull(memberId)) {
            return;
        }
        if (this.selectRange == null) {
            this.selectRange = Maps.newLinkedHashMap();
        }
        this.selectRange.put(memberId, range);
    }

    public void addSelectRange(@NotNull String memberNumber, int range, @NotNull IModelCacheHelper cacheHelper) {
        this.addSelectRange(memberNumber, range, 0, cacheHelper);
    }

    /**
     * Resolves the number within the current dimensionNumber through the given cache helper.
     * Unknown numbers are skipped, but the map is still created. The level is recorded only when
     * it is above zero, because addRangeLevel drops zero or negative levels.
     */
    public void addSelectRange(@NotNull String memberNumber, int range, int rangeLevel, @NotNull IModelCacheHelper cacheHelper) {
        if (this.selectRange == null) {
            this.selectRange = Maps.newLinkedHashMap();
        }
        Member member = cacheHelper.getMember(this.getDimensionNumber(), memberNumber);
        if (member != null) {
            this.selectRange.put(member.getId(), range);
            this.addRangeLevel(member.getId(), rangeLevel);
        }
    }

    /**
     * Merges with putAll, so ranges given here replace earlier ones for the same member ids.
     */
    public void addSelectRange(Map<Long, Integer> ranges) {
        if (ranges == null || ranges.isEmpty()) {
            return;
        }
        if (this.selectRange == null) {
            this.selectRange = Maps.newLinkedHashMap();
        }
        this.selectRange.putAll(ranges);
    }

    /**
     * Member id → level, filled alongside selectRange; this class only stores and exposes it.
     */
    private Map<Long, Integer> rangeLevel = null;

    public void setRangeLevel(Map<Long, Integer> rangeLevel) {
        this.rangeLevel = rangeLevel;
    }

    public Map<Long, Integer> getRangeLevel() {
        return rangeLevel;
    }

    /**
     * Null ids and levels of zero or below are ignored, so the two-argument addSelectRange with
     * level 0 adds no entry.
     */
    public void addRangeLevel(Long memberId, int level) {
        if (IDUtils.isNull(memberId) || level <= 0) {
            return;
        }
        if (this.rangeLevel == null) {
            this.rangeLevel = Maps.newLinkedHashMap();
        }
        this.rangeLevel.put(memberId, level);
    }

    public void addRangeLevel(Map<Long, Integer> rangeLevels) {
        if (rangeLevels == null || rangeLevels.isEmpty()) {
            return;
        }
        if (this.rangeLevel == null) {
            this.rangeLevel = Maps.newLinkedHashMap();
        }
        this.rangeLevel.putAll(rangeLevels);
    }

    /**
     * Optional limit on selectable ids. Null means no limit. A non-null empty set adds a match on
     * id 0 in tree-mode $filters and in listFilter.
     */
    private Set<Long> selectRangeIds = null;

    public void setSelectRangeIds(Set<Long> selectRangeIds) {
        this.selectRangeIds = selectRangeIds;
    }

    public Set<Long> getSelectRangeIds() {
        return selectRangeIds;
    }

    /**
     * Defaults to true; only stored and returned here.
     */
    private boolean mustSelected = true;

    public void setMustSelected(boolean mustSelected) {
        this.mustSelected = mustSelected;
    }

    public boolean isMustSelected() {
        return mustSelected;
    }

    /**
     * Defaults to true; only stored and returned here, apart from showDisable, which drives the
     * disable filter.
     */
    private boolean showDisableVisible = true;

    public void setShowDisableVisible(boolean showDisableVisible) {
        this.showDisableVisible = showDisableVisible;
    }

    public boolean isShowDisableVisible() {
        return showDisableVisible;
    }

    /**
     * When false, $filters adds disable = false, so disabled members are left out.
     */
    private boolean showDisable = false;

    public void setShowDisable(boolean showDisable) {
        this.showDisable = showDisable;
    }

    public boolean isShowDisable() {
        return showDisable;
    }

    /**
     * When false, $filters keeps only enabled members; InternalCompany is limited to enabled
     * members even when this is true.
     */
    private boolean showNotEnable = false;

    public boolean isShowNotEnable() {
        return showNotEnable;
    }

    public void setShowNotEnable(boolean showNotEnable) {
        this.showNotEnable = showNotEnable;
    }

    private boolean showChildren = true;

    public void setShowChildren(boolean showChildren) {
        this.showChildren = showChildren;
    }

    public boolean isShowChildren() {
        return showChildren;
    }

    private boolean includeChildren = true;

    public void setIncludeChildren(boolean includeChildren) {
        this.includeChildren = includeChildren;
    }

    /**
     * Forced to false whenever showChildren is false, whatever includeChildren holds.
     */
    public boolean isIncludeChildren() {
        if (!isShowChildren()) {
            return false;
        }
        return includeChildren;
    }

    /**
     * Widens $filters to also take analysis-view members: base-view members outside a view, or
     * view members within one. It also adds membersource to fields().
     */
    private boolean isShowAnalyseMember = false;

    public void setShowAnalyseMember(boolean showAnalyseMember) {
        isShowAnalyseMember = showAnalyseMember;
    }

    public boolean isShowAnalyseMember() {
        return isShowAnalyseMember;
    }

    /**
     * Transient memo, computed on the first call as: not a view, or editViewId equals viewId.
     * Later changes to viewId or editViewId do not reset it.
     */
    private transient Boolean dealViewMember = null;

    public boolean dealViewMember() {
        if (this.dealViewMember == null) {
            this.dealViewMember = !this.isView() || (this.getEditViewId() != null
                    && this.getEditViewId().equals(this.getViewId()));
        }
        return this.dealViewMember;
    }

    private boolean enableView = false;

    public void setEnableView(boolean enableView) {
        this.enableView = enableView;
    }

    public boolean isEnableView() {
        return enableView;
    }

    /**
     * Defaults to true; only stored and returned here.
     */
    private boolean multiSelect = true;

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    /**
     * When true, listFilter adds isleaf = "1".
     */
    private boolean onlySelLeaf = false;

    public void setOnlySelLeaf(boolean onlySelLeaf) {
        this.onlySelLeaf = onlySelLeaf;
    }

    public boolean isOnlySelLeaf() {
        return onlySelLeaf;
    }

    private boolean canSelectRoot = true;

    public void setCanSelectRoot(boolean canSelectRoot) {
        this.canSelectRoot = canSelectRoot;
    }

    /**
     * BudgetPeriod has its own root flag. The result decides whether list-mode $filters adds level
     * > 1 to hide the root.
     */
    public boolean isCanSelectRoot() {
        if ("BudgetPeriod".equals(getDimensionNumber())) {
            return isCanSelectBudgetPeriodRoot();
        }
        return canSelectRoot;
    }

    private boolean canSelectBudgetPeriodRoot = true;

    public void setCanSelectBudgetPeriodRoot(boolean canSelectBudgetPeriodRoot) {
        this.canSelectBudgetPeriodRoot = canSelectBudgetPeriodRoot;
    }

    public boolean isCanSelectBudgetPeriodRoot() {
        return canSelectBudgetPeriodRoot;
    }

    private boolean showLeaf = false;

    public void setShowLeaf(boolean showLeaf) {
        this.showLeaf = showLeaf;
    }

    public boolean isShowLeaf() {
        return showLeaf;
    }

    /**
     * With the AuditTrail dimension, true by default makes $filters drop members whose use is
     * DECOMPOSE.
     */
    private boolean hideDecompose = true;

    public void setHideDecompose(boolean hideDecompose) {
        this.hideDecompose = hideDecompose;
    }

    public boolean isHideDecompose() {
        return hideDecompose;
    }

    /**
     * With the AuditTrail dimension, true makes $filters drop the member numbered
     * BudgetOccupation.
     */
    private boolean hideBudgetOccupation = false;

    public void setHideBudgetOccupation(boolean hideBudgetOccupation) {
        this.hideBudgetOccupation = hideBudgetOccupation;
    }

    public boolean isHideBudgetOccupation() {
        return hideBudgetOccupation;
    }

    /**
     * Defaults to false; only stored and returned here.
     */
    private boolean showVariable = false;

    public void setShowVariable(boolean showVariable) {
        this.showVariable = showVariable;
    }

    public boolean isShowVariable() {
        return showVariable;
    }

    private boolean showCustomPropertyColumn = true;

    public void setShowCustomPropertyColumn(boolean showCustomPropertyColumn) {
        this.showCustomPropertyColumn = showCustomPropertyColumn;
    }

    public boolean isShowCustomPropertyColumn() {
        return showCustomPropertyColumn;
    }

    private boolean showCustomProperty = false;

    public void setShowCustomProperty(boolean showCustomProperty) {
        this.showCustomProperty = showCustomProperty;
    }

    public boolean isShowCustomProperty() {
        return showCustomProperty;
    }

    /** 能否显示自定义属性：组织维度、自定义维度和视图成员可以显示 */
    public boolean canShowCustomProperty() {
        boolean showProperty = false;
        if (StringUtils.equals("Entity", getDimensionNumber())) {
            showProperty = true;
        } else {
            if ("epm_userdefinedmembertree".equals(entityNumber())
                    || "eb_viewmember".equals(entityNumber())) {
                showProperty = true;
            }
        }
        return showProperty;
    }

    private boolean showSimpleName = true;

    public void setShowSimpleName(boolean showSimpleName) {
        this.showSimpleName = showSimpleName;
    }

    public boolean isShowSimpleName() {
        return showSimpleName;
    }

    /**
     * Needs both the flag and a dimension listed in F7Constant.SHOW_SIMPLE_NAME_DIMS or a
     * user-defined member table. When true, fields() appends simplename.
     */
    public boolean showSimpleName() {
        return isShowSimpleName() &&
                (F7Constant.SHOW_SIMPLE_NAME_DIMS.contains(getDimensionNumber())
                || hasCustomDim());
    }

    private boolean showDebitAndCredit = false;

    public void setShowDebitAndCredit(boolean showDebitAndCredit) {
        this.showDebitAndCredit = showDebitAndCredit;
    }

    public boolean isShowDebitAndCredit() {
        return showDebitAndCredit;
    }

    /**
     * Only the Account dimension qualifies. fields() adds drcrdirect only when no explicit fields
     * were set.
     */
    public boolean showDebitAndCredit() {
        return isShowDebitAndCredit() && hasAccountDim();
    }

    /**
     * Defaults to false; only stored and returned here.
     */
    private boolean stepLoad = false;

    public void setStepLoad(boolean stepLoad) {
        this.stepLoad = stepLoad;
    }

    public boolean isStepLoad() {
        return stepLoad;
    }

    private String returnClassName = null;

    public void setReturnClassName(String returnClassName) {
        this.returnClassName = returnClassName;
    }

    public String getReturnClassName() {
        return returnClassName;
    }

    /**
     * Defaults to false; only stored and returned here.
     */
    private boolean returnAllData = false;

    public void setReturnAllData(boolean returnAllData) {
        this.returnAllData = returnAllData;
    }

    public boolean isReturnAllData() {
        return returnAllData;
    }

    /**
     * Transient model record, loaded by loadData with id, name, number and reporttype.
     */
    private transient DynamicObject model = null;

    public void setModel(@NotNull DynamicObject model) {
        this.model = model;
    }

    public DynamicObject getModel() {
        return model;
    }

    /**
     * False until loadData has loaded the model; otherwise it maps the reporttype value through
     * ApplicationTypeEnum.
     */
    public boolean isEb() {
        return getModel() != null && ApplicationTypeEnum.isEB(ApplicationTypeEnum.getEnumByIndex(getModel().getString("reporttype")));
    }

    /**
     * Transient dimension record. Only loadData sets it, and setDimensionId clears it.
     */
    private transient DynamicObject dimension = null;

    public DynamicObject getDimension() {
        return dimension;
    }

    private void setDimension(@NotNull DynamicObject dimension) {
        this.dimension = dimension;
    }

    /**
     * Transient; loadData loads it as the member whose number equals the dimension number.
     */
    private transient DynamicObject rootMember = null;

    public void setRootMember(DynamicObject rootMember) {
        this.rootMember = rootMember;
    }

    public DynamicObject getRootMember() {
        return rootMember;
    }

    /**
     * Filled by loadData from the root member record when one is found; it stays unchanged when
     * none is found.
     */
    private Long rootMemberId = null;

    public void setRootMemberId(Long rootMemberId) {
        this.rootMemberId = rootMemberId;
    }

    public Long getRootMemberId() {
        return rootMemberId;
    }

    /**
     * Transient business model record, holding its view entries with dimension and view ids.
     */
    private transient DynamicObject busModel = null;

    public DynamicObject getBusModel() {
        return busModel;
    }

    public void setBusModel(DynamicObject busModel) {
        this.busModel = busModel;
    }

    /**
     * Transient view record; isSysView and loadData load it from viewId on demand.
     */
    private transient DynamicObject view = null;

    public void setView(DynamicObject view) {
        this.view = view;
    }

    public DynamicObject getView() {
        return view;
    }

    /**
     * Base member table of the dimension, taken from its membermodel and cleared by
     * setDimensionId.
     */
    private String entityNumber = null;

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /** 真正的成员表 */
    public String entityNumber() {
        // Returns the view-member table whenever isView() holds; otherwise it returns the
        // dimension's own member table.
        if (isView()) {
            return "eb_viewmember";
        }
        return this.entityNumber;
    }

    /** 维度成员表 */
    public String baseEntityNumber() {
        return this.entityNumber;
    }

    /**
     * Defaults to true, so $filters and filterSelectedData apply read permissions unless turned
     * off.
     */
    private boolean verifyPermission = true;

    public void setVerifyPermission(boolean verifyPermission) {
        this.verifyPermission = verifyPermission;
    }

    public boolean isVerifyPermission() {
        return verifyPermission;
    }

    /**
     * When true, $filters also limits members to those the user manages, checked at model level.
     */
    private boolean verifyManagerPermission = false;

    public void setVerifyManagerPermission(boolean verifyManagerPermission) {
        this.verifyManagerPermission = verifyManagerPermission;
    }

    public boolean isVerifyManagerPermission() {
        return verifyManagerPermission;
    }

    /**
     * Dimension number → member ids, passed to DimMembPermHelper.getPermMembIdsByGroup with the
     * other permission arguments.
     */
    private Map<String, Set<Long>> combPermMap = null;

    public void setCombPermMap(Map<String, Set<Long>> combPermMap) {
        this.combPermMap = combPermMap;
    }

    public Map<String, Set<Long>> getCombPermMap() {
        return combPermMap;
    }

    /**
     * Merges into any existing set for the dimension and keeps insertion order; duplicates
     * collapse.
     */
    public void addCombinationPerm(@NotNull String dimensionNumber, @NotNull Set<Long> memberIds) {
        if (this.combPermMap == null) {
            this.combPermMap = new HashMap<>();
        }
        Set<Long> _memberIds = this.combPermMap.computeIfAbsent(dimensionNumber, f -> Sets.newLinkedHashSet());
        _memberIds.addAll(memberIds);
    }

    /**
     * Defaults to 0; only stored and returned here.
     */
    private int variableType = 0;

    public int getVariableType() {
        return variableType;
    }

    public void setVariableType(int variableType) {
        this.variableType = variableType;
    }

    /**
     * Permission type passed to loadPermission; READ by default.
     */
    private DimMembPermType permType = DimMembPermType.READ;

    public void setPermType(DimMembPermType permType) {
        // Null falls back to READ, so loadPermission never receives null.
        if (permType == null) {
            permType = DimMembPermType.READ;
        }
        this.permType = permType;
    }

    public DimMembPermType getPermType() {
        return permType;
    }
    /**
     * Throws a KDBizException with a localized message when the model or dimension id is missing;
     * the model is checked first.
     */
    public void check() {
        if (IDUtils.isNull(getModelId())) {
            throw new KDBizException(ResManager.loadKDString("体系不能为空", "MemberF7Parameter_0", "epm-eb-common", new Object[0]));
        }
        if (IDUtils.isNull(getDimensionId())) {
            throw new KDBizException(ResManager.loadKDString("维度不能为空", "MemberF7Parameter_1", "epm-eb-common", new Object[0]));
        }
    }

    /**
     * Each part reloads only when its id is set and the cached record is missing or belongs to
     * another id, so repeated calls cost little. The dimension is loaded before the view because
     * setDefaultView reads dimensionNumber.
     */
    public void loadData() {
        if (IDUtils.isNotNull(getModelId())
                && (getModel() == null || !getModelId().equals(getModel().getLong("id")))) {
            setModel(BusinessDataServiceHelper.loadSingleFromCache(getModelId(), "epm_model",
                    "id, name, number, reporttype"));

            //内置模型
            if (BizModel.isEBByModel(getModel())) {
                //内置模型不显示自定义属性
                this.setShowCustomProperty(false);
            }
        }
        if (IDUtils.isNotNull(getDimensionId())
                && (getDimension() == null
                || !getDimensionId().equals(getDimension().getLong("id")))) {
            setDimension(BusinessDataServiceHelper.loadSingleFromCache(getDimensionId(), "epm_dimension",
                    "id, name, number, shortnumber, membermodel"));
            // Takes the member table, number and name from the dimension record, replacing any
            // values set directly.
            this.entityNumber = getDimension().getString("membermodel");
            this.dimensionNumber = getDimension().getString("number");
            this.dimensionName = getDimension().getString("name");

            // The root is the member in the base table whose number equals the dimension number.
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", getModelId());
            builder.add("dimension", "=", getDimensionId());
            builder.add("number", "=", getDimensionNumber());
            this.rootMember = BusinessDataServiceHelper.loadSingleFromCache(this.entityNumber, "id",
                    builder.toArray());
            if (this.rootMember != null) {
                this.rootMemberId = this.rootMember.getLong("id");
            }
        }
        if (IDUtils.isNotNull(getBusModelId())
                && (getBusModel() == null || !getBusModelId().equals(this.getBusModel().getLong("id")))) {
            loadBusModel();
        }

        // With no view id, the default view is looked up. Otherwise the view record is loaded only
        // when missing or stale, and a view that cannot be found leaves the old record in place.
        if (IDUtils.isNull(getViewId())) {
            setDefaultView();
        } else if (IDUtils.isNotNull(getViewId())
                && (getView() == null || !getViewId().equals(getView().getLong("id")))) {
            DynamicObject _view = queryView(getViewId());
            if (_view != null) {
                setView(_view);
            }
        }
    }

    /**
     * Dimensions listed in View.NoViewDimNums get no view. Otherwise the view with source "1" for
     * this model and dimension is taken, and setViewId resets the isView memo.
     */
    private void setDefaultView() {
        if (View.NoViewDimNums.contains(getDimensionNumber())) {
            return;
        }

        DynamicObject _view = queryDefaultView(getModelId(), getDimensionId());
        if (_view != null) {
            setViewId(_view.getLong("id"));
            setView(_view);
        }
    }

    /**
     * Returns one eb_dimensionview record, or null when none matches.
     */
    private DynamicObject queryDefaultView(@NotNull Long modelId, @NotNull Long dimensionId) {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("dimension", "=", dimensionId);
        builder.add("source", "=", "1");
        return BusinessDataServiceHelper.loadSingleFromCache("eb_dimensionview",
                "id,number,name,source,usage,version,baseview.id", builder.toArray());
    }

    /**
     * Loads a view by id with the same fields as the default view lookup.
     */
    private DynamicObject queryView(@NotNull Long viewId) {
        return BusinessDataServiceHelper.loadSingleFromCache(viewId, "eb_dimensionview",
                "id,number,name,source,usage,version,baseview.id");
    }

    private void loadBusModel() {
        if (IDUtils.isNull(getBusModelId())) {
            return;
        }

        // The record is fetched only when none is held yet; an already loaded business model is
        // kept.
        if (getBusModel() == null) {
            setBusModel(BusinessDataServiceHelper.loadSingleFromCache(getBusModelId(), "eb_businessmodel",
                    "id, viewentry.dimension, viewentry.view, viewentry.view.source"));
        }

        if (getBusModel() != null) {
            DynamicObjectCollection views = getBusModel().getDynamicObjectCollection("viewentry");
            // The first entry matching the dimension fills viewId only when it is empty.
            // editViewId takes the view of every match in turn. Example: matches with views 7 then
            // 9 and no viewId yet → viewId 7, editViewId 9.
            for (DynamicObject _viewEntry : views) {
                if (this.getDimensionId() != null
                        && this.getDimensionId().equals(_viewEntry.getLong("dimension_id"))) {
                    if (IDUtils.isNull(getViewId())) {
                        setViewId(_viewEntry.getLong("view_id"));
                    }
                    setEditViewId(_viewEntry.getLong("view_id"));
                }
            }
        }
    }

    /**
     * Same as filters(false), the list-mode builder.
     */
    public QFBuilder filters() {
        return this.filters(false);
    }

    /**
     * One memoized builder per mode, transient. The same instance is returned on each call, so
     * conditions a caller adds stay in it; listFilter adds its conditions to the list-mode
     * builder.
     */
    private transient QFBuilder treeBuilder = null;
    private transient QFBuilder noTreeBuilder = null;

    public QFBuilder filters(boolean isBuildTree) {
        if (isBuildTree) {
            if (this.treeBuilder == null) {
                this.treeBuilder = $filters(true);
            }
            return this.treeBuilder;
        } else {
            if (this.noTreeBuilder == null) {
                this.noTreeBuilder = $filters(false);
            }
            return this.noTreeBuilder;
        }
    }

    /**
     * Builds the base conditions in turn: model and dimension, view scope, Account datasets,
     * source and enable/disable rules, the root level, AuditTrail rules, analysis members, the
     * shared custom filter, read and manager permissions, and the tree-mode range ids. Each part
     * is ANDed onto the builder and the result is logged.
     */
    private QFBuilder $filters(boolean isBuildTree) {
        LogStats stats = new LogStats("budget-log : ");
        stats.add("begin-filters.");
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getModelId());
        builder.add("dimension", "=", getDimensionId());
        // Members of the current view. ChangeType also takes view 0 and the base view when it
        // differs from the current one. Otherwise, with analysis members shown, members whose id
        // is in the view's member set are added.
        if (isView() || this.hasChangeType()) {
            QFilter _filter = new QFilter("view", "=", getViewId());
            if (this.hasChangeType()) {
                _filter.or("view", "=", 0L);
                Long baseViewId = DimensionViewServiceHelper.getInstance().queryBaseViewId(this.getModelId(), this.getDimensionId());
                if (IDUtils.isNotNull(baseViewId) && !IDUtils.equals(this.getViewId(), baseViewId)) {
                    _filter.or("view", "=", baseViewId);
                }
            } else if (this.isShowAnalyseMember()) {
                Set<Long> viewMemberIds = MemberF7Utils.queryViewMemberId(getModelId(), getViewId());
                if (CollectionUtils.isNotEmpty(viewMemberIds)) {
                    _filter.or("id", "in", viewMemberIds);
                }
            }
            builder.add(_filter);
        }
        // Account members are limited to the explicit datasets or, failing that, the business
        // model's datasets. Dataset 0 is always added. Example: datasetIds [5] → dataset in {5,
        // 0}. With neither source, no dataset condition is added.
        if (hasAccountDim()) {
            Set<Long> _datasetIds = null;
            if (getDatasetIds() == null) {
                if (IDUtils.isNotNull(getBusModelId())) {
                    _datasetIds = new LinkedHashSet<>(BusinessModelServiceHelper.getInstance().queryDataSetIds(
                            getBusModelId()));
                }
            } else {
                _datasetIds = new LinkedHashSet<>(getDatasetIds());
            }
            if (_datasetIds != null) {
                _datasetIds.add(0L);
                builder.add("dataset", "in", _datasetIds);
            }
        }
        // Members whose source is COSMIC_INVISIBLE are never offered.
        builder.add(DEFAULT_SOURCE, "!=", MemberSourceEnum.COSMIC_INVISIBLE.getIndex());
        // For Entity within a system view, members with offsetsource "2" are left out.
        if (hasEntityDim() && isSysView()) {
            builder.add(new QFilter("offsetsource", "!=", "2"));
        }
        if (!isShowNotEnable() || SysDimensionEnum.InternalCompany.getNumber().equals(getDimensionNumber())) {
            builder.add("enable", "=", "1");
        }
        if (!isShowDisable()) {
            builder.add(new QFilter("disable", "=", Boolean.FALSE));
        }
        // forDisable and forEnable each add a disable condition that also excludes PRESET members;
        // if both are set, both are ANDed.
        if (isForDisable()) {
            QFilter qFilter =  new QFilter("disable", "=", false);
            qFilter.and(DEFAULT_SOURCE, "!=", MemberSourceEnum.PRESET.getIndex());
            builder.add(qFilter);
        }
        if (isForEnable()) {
            QFilter qFilter =  new QFilter("disable", "=", true);
            qFilter.and(DEFAULT_SOURCE, "!=", MemberSourceEnum.PRESET.getIndex());
            builder.add(qFilter);
        }
        // The tree build keeps the root so the hierarchy can be drawn; only list mode hides
        // members at level 1.
        if (!isCanSelectRoot() && !isBuildTree) {
            builder.add("level", ">", 1);
        }
        if (SysDimensionEnum.AuditTrail.getNumber().equals(this.getDimensionNumber())) {
            if (this.isHideDecompose()) {
                builder.add("use", "!=", AuditTrailUseEnum.DECOMPOSE.getCode());
            }
            if (this.isHideBudgetOccupation()) {
                builder.add("number", "!=", "BudgetOccupation");
            }
        }
        // Outside a view, members from analysis views are left out unless they are in the base
        // view's member set. That set is loaded once and kept in analyseMemberIds.
        if (!isView()) {
            //排除分析视图成员
            QFilter viewFilter = new QFilter(DEFAULT_SOURCE, "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex());
            if (isShowAnalyseMember()) {
                if (analyseMemberIds == null) {
                    analyseMemberIds = MemberF7Utils.queryBaseViewMemberId(getModelId(), getDimensionId());
                }
                if (!analyseMemberIds.isEmpty()) {
                    viewFilter.or(new QFilter("id", "in", analyseMemberIds));
                }
            }
            builder.add(viewFilter);
        }
        // The shared custom filter applies to both tree and list mode, whereas customFilters
        // applies only in listFilter.
        if (getCustomCommFilters() != null) {
            builder.add(customCommFilter());
        }
        // A null permission set means no restriction and is logged as model manager. An empty set
        // adds pkField = 0. Otherwise the primary key must be in the set, using memberid inside a
        // view.
        if (this.isVerifyPermission()) {
            Set<Long> _permissionIds = $loadPermission(stats);
            if (_permissionIds != null) {
                if (_permissionIds.isEmpty()) {
                    log.info("f7-permission-is-null");
                    builder.add(pkField(), "=", 0L);
                } else {
                    builder.add(pkField(), "in", _permissionIds);
                }
            } else {
                log.info("f7-is-model-manager");
            }
        } else {
            log.info("f7-not-verifyPermission");
        }

        // Loaded once per instance; the check flag records that the load ran, because null is a
        // valid unrestricted result.
        if (this.isVerifyManagerPermission()) {
            if (!checkManagerPermission) {
                managerPermissionIds = this.loadManagerPermission(stats);
                checkManagerPermission = true;
            }
            if (managerPermissionIds != null) {
                if (managerPermissionIds.isEmpty()) {
                    log.info("f7-managerPermission-is-null");
                    builder.add(pkField(), "=", 0L);
                } else {
                    builder.add(pkField(), "in", managerPermissionIds);
                }
            } else {
                log.info("f7-is-model-manager");
            }
        } else {
            log.info("f7-not-verifyManagerPermission");
        }
        // Tree mode only. An empty range set becomes {0}, and the column is memberid for view
        // members and id otherwise.
        if (isBuildTree && getSelectRangeIds() != null) {
            Set<Long> tmpIds = new HashSet<>(getSelectRangeIds());
            if (tmpIds.isEmpty()) {
                tmpIds.add(0L);
            }
            if (isView()) {
                builder.add("memberid", "in", tmpIds);
            } else {
                builder.add("id", "in", tmpIds);
            }
        }
        stats.addInfo(builder.toString());
        stats.addInfo("end-filters.");
        log.info(stats.toString());
        return builder;
    }

    /**
     * Marks permissionIds as loaded, because null is itself a valid result meaning unrestricted.
     */
    @JSONField(
            serialize = false,
            deserialize = false
    )
    private boolean checkPermission = false;
    @JSONField(
            serialize = false,
            deserialize = false
    )
    private transient Set<Long> permissionIds = null;

    /**
     * Returns null both before any load and when the user is unrestricted; call $loadPermission to
     * tell these apart.
     */
    public Set<Long> getPermissionIds() {
        return permissionIds;
    }

    @JSONField(
            serialize = false,
            deserialize = false
    )
    private boolean checkManagerPermission = false;
    @JSONField(
            serialize = false,
            deserialize = false
    )
    private transient Set<Long> managerPermissionIds = null;

    //分析视图成员
    @JSONField(
            serialize = false,
            deserialize = false
    )
    private transient Set<Long> analyseMemberIds = null;

    /**
     * View member rows point to base members through memberid, so permission and range id lists
     * are matched on that column inside a view.
     */
    @JSONField(
            serialize = false,
            deserialize = false
    )
    public String pkField() {
        return isView() ? "memberid" : "id";
    }

    /**
     * Kept as a serialized QFilter string so it survives serialization; customCommFilter() parses
     * it again.
     */
    private String customCommFilters = null;

    public void setCustomCommFilters(String customCommFilters) {
        this.customCommFilters = customCommFilters;
    }

    public String getCustomCommFilters() {
        return customCommFilters;
    }

    /**
     * Parses a new QFilter on each call, or returns null when no filter is stored.
     */
    public QFilter customCommFilter() {
        if (customCommFilters != null) {
            return QFilter.fromSerializedString(customCommFilters);
        }
        return null;
    }

    /**
     * Filters are ANDed into the stored filter. When one exists, the first new filter is ANDed
     * to it before the loop, which always starts at 1. Watch this when changing the loop
     * start.
     */
    public void addCustomCommFilter(List<QFilter> filters) {
        if (filters == null || filters.isEmpty()) {
            return;
        }
        QFilter filter;
        if (StringUtils.isNotEmpty(this.customCommFilters)) {
            filter = QFilter.fromSerializedString(this.customCommFilters);
            filter.and(filters.get(0));
        } else {
            filter = filters.get(0);
        }
        int in = filters.size();
        for (int i = 1; i < in; i++) {
            filter.and(filters.get(i));
        }
        // Example: stored A, then [B, C] → A and B and C is serialized back; with nothing stored →
        // B and C.
        this.customCommFilters = filter.toSerializedString();
    }

    /**
     * Null is ignored; otherwise the filter is handled as a one-element list.
     */
    public void addCustomCommFilter(QFilter filter) {
        if (filter == null) {
            return;
        }
        this.addCustomCommFilter(Collections.singletonList(filter));
    }

    /**
     * Serialized QFilter that listFilter ANDs on; tree-mode filters do not use it.
     */
    public String customFilters = null;

    public void setCustomFilters(String customFilters) {
        this.customFilters = customFilters;
    }

    public String getCustomFilters() {
        return customFilters;
    }

    public QFilter customFilter() {
        if (customFilters != null) {
            return QFilter.fromSerializedString(customFilters);
        }
        return null;
    }

    /**
     * Combines the filters in the same way as addCustomCommFilter: the stored filter, if any,
     * ANDed with every new one in order.
     */
    public void addCustomFilter(List<QFilter> filters) {
        if (filters == null || filters.isEmpty()) {
            return;
        }
        QFilter filter;
        if (StringUtils.isNotEmpty(this.customFilters)) {
            filter = QFilter.fromSerializedString(this.customFilters);
            filter.and(filters.get(0));
        } else {
            filter = filters.get(0);
        }
        int in = filters.size();
        for (int i = 1; i < in; i++) {
            filter.and(filters.get(i));
        }
        this.customFilters = filter.toSerializedString();
    }

    /**
     * Null is ignored; otherwise the filter is handled as a one-element list.
     */
    public void addCustomFilter(QFilter filter) {
        if (filter == null) {
            return;
        }
        this.addCustomFilter(Collections.singletonList(filter));
    }

    /** 禁用的 */
    private boolean forDisable = false;

    public void setForDisable(boolean forDisable) {
        this.forDisable = forDisable;
    }

    public boolean isForDisable() {
        return forDisable;
    }

    /** 启用的 */
    private boolean forEnable = false;

    public void setForEnable(boolean forEnable) {
        this.forEnable = forEnable;
    }

    public boolean isForEnable() {
        return forEnable;
    }

    /** 变量过滤条件 */
    private String varFilters = null;

    /**
     * Default column lists for fields(). View rows add memberid, Account adds dataset.id, and the
     * suffixes are appended by flag.
     */
    private static final String DEFAULT_FIELDS = "id,name,number,parent.id,isleaf";
    private static final String DEFAULT_VIEW_FIELDS = "id,name,number,parent.id,isleaf,memberid";
    private static final String DEFAULT_ACCOUNT_FIELDS = DEFAULT_FIELDS + ",dataset.id";
    private static final String DEFAULT_ACCOUNT_SIMPLENAME = ",simplename";
    private static final String DEFAULT_ACCOUNT_DRCRDIRECT = ",drcrdirect";

    private static final String DEFAULT_METRIC_HASAGG = ",isagg";
    /**
     * Member source column, used both in filter conditions and as an extra field when analysis
     * members are shown.
     */
    public static final String DEFAULT_SOURCE = "membersource";

    public void setVarFilters(String varFilters) {
        this.varFilters = varFilters;
    }

    public String getVarFilters() {
        return varFilters;
    }

    /**
     * Parses a new QFilter on each call, or returns null when no variable filter is stored.
     */
    public QFilter varFilters() {
        if (varFilters != null) {
            return QFilter.fromSerializedString(varFilters);
        }
        return null;
    }

    /**
     * ANDs the stored variable filter, if any, with each new filter in order and stores the result
     * serialized.
     */
    public void addVarFilter(List<QFilter> filters) {
        if (filters == null || filters.isEmpty()) {
            return;
        }
        QFilter filter;
        if (StringUtils.isNotEmpty(this.varFilters)) {
            filter = QFilter.fromSerializedString(this.varFilters);
            filter.and(filters.get(0));
        } else {
            filter = filters.get(0);
        }
        int in = filters.size();
        for (int i = 1; i < in; i++) {
            filter.and(filters.get(i));
        }
        this.varFilters = filter.toSerializedString();
    }

    /**
     * Null is ignored; otherwise the filter is handled as a one-element list.
     */
    public void addVarFilter(QFilter filter) {
        if (filter == null) {
            return;
        }

        this.addVarFilter(Collections.singletonList(filter));
    }

    /**
     * Starts from the memoized list-mode builder and adds to it. selectRange, when non-empty,
     * takes precedence over selectRangeIds. Each member and range is expanded through
     * ModelCacheServiceHelper.getMemberById, and 0 is seeded so the IN list is never empty.
     * Example: {10 -> range} expanding to 10, 11, 12 → id in {0, 10, 11, 12}.
     */
    public QFBuilder listFilter() {
        QFBuilder builder = filters();
        if (getSelectRange() != null && !getSelectRange().isEmpty()) {
            LogStats stats = new LogStats("member-log:");
            stats.addInfo("begin-deal-member-range.");
            QFBuilder _builder = new QFBuilder();
            _builder.add("model", "=", getModelId());
            _builder.add("dimension", "=", getDimensionId());
            QFilter filter;
            if (isView()) {
                _builder.add("view", "=", getViewId());
            }

            // Resolved from the model cache by dimensionNumber, so loadData or setDimensionNumber
            // must have run before.
            Dimension dimension = getModelCacheHelper().getDimension(getDimensionNumber());
            Set<Long> memberIds = Sets.newLinkedHashSet();
            memberIds.add(0L);
            // Inside a view, the expansion uses viewId and matches on memberid; outside one it
            // passes no view and matches on id.
            if (isView()) {
                for (Map.Entry<Long, Integer> entry : getSelectRange().entrySet()) {
                    List<Member> _members = ModelCacheServiceHelper.getMemberById(getModelCacheHelper().getModelobj(),
                            dimension, this.getViewId(), entry.getKey(), entry.getValue(), false);
                    if (_members == null || _members.isEmpty()) {
                        continue;
                    }
                    memberIds.addAll(_members.stream().map(BaseCache::getId).collect(Collectors.toSet()));
                }
                filter = new QFilter("memberid", "in", memberIds);
            } else {
                for (Map.Entry<Long, Integer> entry : getSelectRange().entrySet()) {
                    List<Member> _members = ModelCacheServiceHelper.getMemberById(getModelCacheHelper().getModelobj(),
                            dimension, null, entry.getKey(), entry.getValue(), false);
                    if (_members == null || _members.isEmpty()) {
                        continue;
                    }
                    memberIds.addAll(_members.stream().map(BaseCache::getId).collect(Collectors.toSet()));
                }
                filter = new QFilter("id", "in", memberIds);
            }
            // Removes the ModelCacheContext entry once the ranges are expanded; the helper already
            // held in modelCacheHelper stays referenced.
            ModelCacheContext.remove();
            stats.addInfo("end-deal-member-range.");
            log.info(stats.toString());
            builder.add(filter);
        } else if (getSelectRangeIds() != null) {
            Set<Long> _selectRangeIds = new HashSet<>(getSelectRangeIds());
            if (_selectRangeIds.isEmpty()) {
                builder.add(pkField(), "=", 0L);
            } else {
                builder.add(pkField(), "in", _selectRangeIds);
            }
        }

        if (isOnlySelLeaf()) {
            builder.add("isleaf", "=", "1");
        }
        if (getCustomFilters() != null) {
            builder.add(customFilter());
        }
        return builder;
    }

    /**
     * 按成员id重新组织视图成员
     */
    protected Map<Object, DynamicObject> transMembers(Map<Object, DynamicObject> members) {
        if (members == null || members.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<Object, DynamicObject> _members = Maps.newHashMapWithExpectedSize(members.size());
        for (DynamicObject _member : members.values()) {
            _members.put(_member.getLong("memberid"), _member);
        }
        return _members;
    }

    /**
     * Explicit field list; when empty, fields() chooses defaults by view and dimension.
     */
    private String fields = null;

    private static final String DEFAULT_ORDER = "longnumber";

    public void setFields(String fields) {
        this.fields = fields;
    }

    /**
     * An explicit list is used as given, but the simplename and membersource suffixes are still
     * appended. Example: Account, debit/credit shown, no explicit fields, no simple name →
     * "id,name,number,parent.id,isleaf,dataset.id,drcrdirect".
     */
    public String fields() {
        String _fields = fields;
        if (StringUtils.isEmpty(fields)) {
            if (isView()) {
                _fields = DEFAULT_VIEW_FIELDS;
            } else if (hasAccountDim()) {
                _fields = DEFAULT_ACCOUNT_FIELDS;
                if (this.showDebitAndCredit()) {
                    _fields += DEFAULT_ACCOUNT_DRCRDIRECT;
                }
            } else if (hasMetric()) {
                _fields = DEFAULT_FIELDS + DEFAULT_METRIC_HASAGG;
            } else {
                _fields = DEFAULT_FIELDS;
            }
        }
        if (showSimpleName()) {
            _fields += DEFAULT_ACCOUNT_SIMPLENAME;
        }
        // membersource is appended only when missing, so a caller-supplied list that already has
        // it is not doubled.
        if (isShowAnalyseMember() && !_fields.contains(DEFAULT_SOURCE)) {
            _fields += "," + DEFAULT_SOURCE;
        }
        return _fields;
    }

    public boolean hasEntityDim() {
        return SysDimensionEnum.Entity.getNumber().equals(getDimensionNumber());
    }

    public boolean hasAccountDim() {
        return SysDimensionEnum.Account.getNumber().equals(getDimensionNumber());
    }

    public boolean hasChangeType() {
        return SysDimensionEnum.ChangeType.getNumber().equals(getDimensionNumber());
    }

    public boolean hasMetric() {
        return SysDimensionEnum.Metric.getNumber().equals(getDimensionNumber());
    }

    /**
     * Checked against the base member table, so it holds even when entityNumber() would return the
     * view table.
     */
    public boolean hasCustomDim() {
        return "epm_userdefinedmembertree".equals(baseEntityNumber());
    }

    /** 排序顺序 */
    private String orderBy = null;

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /**
     * An empty order falls back to longnumber, and the fallback is stored for later calls.
     */
    public String orderBy() {
        if (StringUtils.isEmpty(orderBy)) {
            orderBy = DEFAULT_ORDER;
        }
        return orderBy;
    }

    /**
     * A missing business model is passed as 0. A null result means no restriction and is logged as
     * admin. The end marker is logged in finally, so it appears even when the lookup throws.
     */
    public Set<Long> loadPermission(LogStats stats) {
        if (stats != null) {
            stats.addInfo("begin-load-permission.");
        }
        Long _modelId = getModelId();
        Long _busModelId = getBusModelId();
        if (_busModelId == null) {
            _busModelId = 0L;
        }
        try {
            Set<Long> rst = DimMembPermHelper.getPermMembIdsByGroup(getDimensionNumber(), _modelId, _busModelId, getCombPermMap(), getPermType());
            if (rst == null && stats != null) {
                stats.addInfo("is-admin.");
            }
            return rst;
        } finally {
            if (stats != null) {
                stats.add("end-load-permission.");
            }
        }
    }

    /**
     * Memoized load without logging.
     */
    protected Set<Long> $loadPermission() {
        return $loadPermission(null);
    }

    /**
     * Loads once per instance; later calls return the stored set, or null, even if the ids or
     * combPermMap change.
     */
    protected Set<Long> $loadPermission(LogStats stats) {
        if (!checkPermission) {
            this.permissionIds = this.loadPermission(stats);
            this.checkPermission = true;
        }
        return this.permissionIds;
    }

    /**
     * Checks MANAGER rights at model level with business model 0. stats must not be null because
     * both log calls use it directly.
     */
    public Set<Long> loadManagerPermission(@NotNull LogStats stats) {
        stats.addInfo("begin-load-managerPermission.");
        Long _modelId = getModelId();
        try {
            Set<Long> rst = DimMembPermHelper.getPermMembIds(getDimensionNumber(), _modelId, 0L, DimMembPermType.MANAGER, true);
            if (rst == null) {
                stats.addInfo("is-admin.");
            }
            return rst;
        } finally {
            stats.add("end-load-managerPermission.");
        }
    }

    /** 数据的版本号 */
    private Long version = 0L;

    public void setVersion(Long version) {
        this.version = version;
    }

    public Long getVersion() {
        return version;
    }

    /* ==================== 扩展配置 ==================== */

    private ShowTypeEnum showType = null;

    public void setShowType(@NotNull ShowTypeEnum showType) {
        this.showType = showType;
    }

    public ShowTypeEnum getShowType() {
        return showType;
    }

    /** 范围选择参数 */
    private F7RangeTypeEnum rangeType = F7RangeTypeEnum.DEFAULT;

    public void setRangeType(F7RangeTypeEnum rangeType) {
        this.rangeType = rangeType;
    }

    @JSONField(
            serialize = false,
            deserialize = false
    )
    public void setRangeTypeValue(int rangeType) {
        this.rangeType = F7RangeTypeEnum.indexOf(rangeType);
    }

    public F7RangeTypeEnum getRangeType() {
        return rangeType;
    }

    /**
     * Range values, as strings, offered when rangeType is CUSTOMIZE.
     */
    private List<String> cusRange = null;

    public void setCusRange(List<String> cusRange) {
        this.cusRange = cusRange;
    }

    public List<String> getCusRange() {
        return cusRange;
    }

    private RangeEnum defRangeValue = null;

    public void setDefRangeValue(RangeEnum defRangeValue) {
        this.defRangeValue = defRangeValue;
    }

    public RangeEnum getDefRangeValue() {
        return defRangeValue;
    }

    @JSONField(
            serialize = false,
            deserialize = false
    )
    public List<ComboItem> getRangeItems() {
        List<ComboItem> items = new ArrayList<>();
        if (rangeType == F7RangeTypeEnum.ALL) {
            items = getAllRange();
        } else if (rangeType == F7RangeTypeEnum.MINI) {
            items = getMiniRange();
        } else if (rangeType == F7RangeTypeEnum.CUSTOMIZE) {
            items = getCustomRange();
        } else if (rangeType == F7RangeTypeEnum.DEFAULT) {
            items = getDefault();
        }
        return items;
    }

    @JSONField(
            serialize = false,
            deserialize = false
    )
    private List<ComboItem> getMiniRange() {
        List<ComboItem> items = new ArrayList<>(16);
        items.add(new ComboItem(new LocaleString(RangeEnum.ONLY.getName()), String.valueOf(RangeEnum.ONLY.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL_EXCLUDE.getName()), String.valueOf(RangeEnum.ALL_EXCLUDE.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL.getName()), String.valueOf(RangeEnum.ALL.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL_DETAIL.getName()), String.valueOf(RangeEnum.ALL_DETAIL.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL_NOTDETAIL.getName()), String.valueOf(RangeEnum.ALL_NOTDETAIL.getIndex())));
        return items;
    }

    @JSONField(
            serialize = false,
            deserialize = false
    )
    private List<ComboItem> getCustomRange() {
        List<ComboItem> items = new ArrayList<>(32);
        if (getCusRange() == null || getCusRange().isEmpty()) {
            return items;
        }
        for (String rangeIndex : getCusRange()) {
            RangeEnum rangeEnum = RangeEnum.getRangeByVal(rangeIndex);
            if (rangeEnum != null) {
                items.add(new ComboItem(new LocaleString(rangeEnum.getName()), rangeIndex));
            }
        }
        return items;
    }

    @JSONField(
            serialize = false,
            deserialize = false
    )
    private List<ComboItem> getAllRange() {
        List<ComboItem> items = new ArrayList<>(32);
        for (RangeEnum _range : RangeEnum.valuesByNoLevel()) {
            items.add(new ComboItem(new LocaleString(_range.getName()), String.valueOf(_range.getIndex())));
        }
        if (isShowLevel()) {
            items.add(new ComboItem(new LocaleString(RangeEnum.LEVEL.getName()), String.valueOf(RangeEnum.LEVEL.getIndex())));
            items.add(new ComboItem(new LocaleString(RangeEnum.LEVEL_EXCLUDE.getName()), String.valueOf(RangeEnum.LEVEL_EXCLUDE.getIndex())));
        }
        return items;
    }

    @JSONField(
            serialize = false,
            deserialize = false
    )
    private List<ComboItem> getDefault() {
        List<ComboItem> items = getAllRange();
        //过滤掉默认不展示的范围选项
        items.removeIf(item -> item.getValue().equals(String.valueOf(RangeEnum.ALL_DETAIL_INCLUDE.getIndex()))
                        || item.getValue().equals(String.valueOf(RangeEnum.ANCESTOR.getIndex()))
                        || item.getValue().equals(String.valueOf(RangeEnum.ANCESTOR_EXCLUDE.getIndex())));

        return items;
    }

    /** 锁定范围选择 */
    private boolean lockRangeSelect = false;

    public void setLockRangeSelect(boolean lockRangeSelect) {
        this.lockRangeSelect = lockRangeSelect;
    }

    public boolean isLockRangeSelect() {
        return lockRangeSelect;
    }

    private String viewSign = null;

    public void setViewSign(String viewSign) {
        this.viewSign = viewSign;
    }

    public String getViewSign() {
        return viewSign;
    }


    /**
     * Defaults to true; only stored and returned here.
     */
    private boolean isFloat = true;

    public void setFloat(boolean aFloat) {
        isFloat = aFloat;
    }

    public boolean isFloat() {
        return isFloat;
    }

    /** 浮动新增 */
    private boolean isFloatAddNew = false;

    public void setFloatAddNew(boolean floatAddNew) {
        isFloatAddNew = floatAddNew;
    }

    public boolean isFloatAddNew() {
        return isFloatAddNew;
    }

    /**
     * Only stored and returned here; null unless set.
     */
    private Long floatParentId = null;

    public void setFloatParentId(Long floatParentId) {
        this.floatParentId = floatParentId;
    }

    public Long getFloatParentId() {
        return floatParentId;
    }

    /** 是否裁剪树 */
    private boolean cutTree = true;

    public void setCutTree(boolean cutTree) {
        this.cutTree = cutTree;
    }

    public boolean isCutTree() {
        return cutTree;
    }

    /** 是否显示长名 */
    private boolean showLongName = true;

    public void setShowLongName(boolean showLongName) {
        this.showLongName = showLongName;
    }

    public boolean isShowLongName() {
        return showLongName;
    }

    /**
     * Needs both the flag and a dimension listed in F7Constant.SHOW_NAME_DIMS or a user-defined
     * member table.
     */
    public boolean showLongName() {
        return isShowLongName() &&
                (F7Constant.SHOW_NAME_DIMS.contains(getDimensionNumber())
                || hasCustomDim());
    }

    /** 是否显示层级选择 */
    private boolean showLevel = false;

    public void setShowLevel(boolean showLevel) {
        this.showLevel = showLevel;
    }

    public boolean isShowLevel() {
        return showLevel;
    }

    /** 是否显示排除模式 */
    private boolean showExclude = false;

    public void setShowExclude(boolean showExclude) {
        this.showExclude = showExclude;
    }

    public boolean isShowExclude() {
        return showExclude;
    }

    /** 排除的成员id */
    private Set<Long> excludeMemberIds = null;

    public void setExcludeMemberIds(Set<Long> excludeMemberIds) {
        this.excludeMemberIds = excludeMemberIds;
    }

    public Set<Long> getExcludeMemberIds() {
        return excludeMemberIds;
    }

    /**
     * Null or unset ids are ignored; the set is created on first use and collapses duplicates.
     */
    public void addExcludeMemberId(Long memberId) {
        if (IDUtils.isNull(memberId)) {
            return;
        }
        if (this.excludeMemberIds == null) {
            this.excludeMemberIds = new HashSet<>();
        }
        this.excludeMemberIds.add(memberId);
    }


}
