/*
 * Provides static helpers for the canvas element config pages: F7 filtering, entry row reads by
 * AnalysisCanvasEnum field names, building dimension models, validating dimensions and members,
 * opening member F7s and parsing their returns, and looking up a linked filter element. The
 * methods share state only through the page cache. The view JSON sits under a caller-given key,
 * and selected members sit under dimension plus postfix. The linked filter id sits under dimSelect
 * plus dimension, and f7DimNumber is written when an F7 opens and read when it returns. An F7
 * therefore has to be opened through this class for buildSelectF7ReturnValue to know the
 * dimension. Most methods take the view as Object and give up quietly when it is not an IFormView.
 */
package kd.epm.eb.formplugin.analysiscanvas.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvas;
import kd.epm.eb.business.analysiscanvas.model.CompareTable;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.SelectModel;
import kd.epm.eb.business.analysiscanvas.model.SelectOption;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasEnum;
import kd.epm.eb.formplugin.analysiscanvas.table.AnalysisCanvasTable2EntryPlugin;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 分析画布各组件配置界面的公共方法。
 * <p>
 * 配置界面的页面缓存：model、dataset 为当前体系、数据集；视图缓存（如 dimension_view）为维度编码到视图 id 的 json；
 * 维度编码 + 后缀（如 Account_select）为该维度选中的成员（TextEditSelectItem 列表的 json）；
 * dimselect + 维度编码 为关联的过滤器组件 id；f7DimNumber 为正在选择成员的维度。
 * 维度分录的字段名见 {@link AnalysisCanvasEnum}，不指定时按 chart。
 */
public class AnalysisCanvasPluginHelper {

    /** 页面缓存：正在选择成员的维度 */
    public static final String CACHE_F7_DIM_NUMBER = "f7DimNumber";

    /**
     * Static methods only; never instantiated.
     */
    private AnalysisCanvasPluginHelper() {
    }

    /**
     * Returns null for anything that is not an IFormView. That lets the public methods accept
     * Object and return early or a neutral value.
     */
    private static IFormView asView(Object view) {
        return view instanceof IFormView ? (IFormView) view : null;
    }

    /**
     * 体系、数据集字段的 F7：体系只列出用户有权限的，数据集只列出当前体系的
     */
    public static void beforeF7Select(BeforeF7SelectEvent e, Object view) {
        IFormView formView = asView(view);
        // Only list-style F7s with a known property get filters; other selectors are left alone.
        if (formView == null || e.getProperty() == null || !(e.getFormShowParameter() instanceof ListShowParameter)) {
            return;
        }
        List<QFilter> qFilters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
        String key = e.getProperty().getName();
        if ("model".equals(key)) {
            // The model F7 gets the filters from ModelUtil.getModelFilter. The dataset F7 is
            // limited to the model returned by getModelId, which falls back to the model field
            // when the cache has none.
            qFilters.addAll(ModelUtil.getModelFilter(formView));
        } else if ("dataset".equals(key)) {
            qFilters.add(new QFilter("model", "=", getModelId(formView)));
        }
    }

    /**
     * The whole view JSON under the key is dropped, so getViewId falls back to the dataset's views
     * for every dimension.
     */
    public static void clearDimViewInPageCache(String viewKey, Object view) {
        IFormView formView = asView(view);
        if (formView != null) {
            formView.getPageCache().remove(viewKey);
        }
    }

    /**
     * 分录（按 chart）当前行或指定行的维度编码
     */
    public static String getCurrEntryDim(Object rowIndex, Object view) {
        return getCurrEntryDim(rowIndex, view, AnalysisCanvasEnum.chart);
    }

    /**
     * 分录当前行或指定行的维度编码
     */
    public static String getCurrEntryDim(Object rowIndex, Object view, AnalysisCanvasEnum field) {
        IFormView formView = asView(view);
        if (formView == null) {
            return null;
        }
        // A Number picks that row. Anything else, null included, uses the current row. For
        // example, getCurrEntryDim(2, view, field) reads row 2, while with no current row (-1) the
        // result is null.
        int row = rowIndex instanceof Number ? ((Number) rowIndex).intValue() : getCurrEntryRow(formView, field);
        if (row < 0) {
            return null;
        }
        DynamicObject entryRow = formView.getModel().getEntryRowEntity(field.getEntity(), row);
        return entryRow == null ? null : entryRow.getString(field.getDimNumber());
    }

    /**
     * 当前体系：页面缓存 model，没有时取体系字段
     */
    public static Long getModelId(IFormView view) {
        // Null view gives 0L.
        if (view == null) {
            return 0L;
        }
        Long modelId = IDUtils.toLong(view.getPageCache().get("model"));
        // A cached model id wins. Otherwise the id of the model field's DynamicObject is used. If
        // the field holds no DynamicObject, the cached value's conversion is returned even when it
        // is empty.
        if (IDUtils.isEmptyLong(modelId)) {
            Object model = view.getModel().getValue("model");
            if (model instanceof DynamicObject) {
                modelId = ((DynamicObject) model).getLong("id");
            }
        }
        return modelId;
    }

    public static boolean getCurrEntryIsMulti(Object view) {
        return getCurrEntryIsMulti(view, AnalysisCanvasEnum.chart);
    }

    /**
     * 分录当前行是否多选成员（没有多选字段的分录为多选）
     */
    public static boolean getCurrEntryIsMulti(Object view, AnalysisCanvasEnum field) {
        IFormView formView = asView(view);
        if (formView == null) {
            return false;
        }
        // An entry without a multiple field is always multi-select. Otherwise the current row's
        // flag decides, and no current row means single.
        if (StringUtils.isEmpty(field.getDimMultiple())) {
            return true;
        }
        int row = getCurrEntryRow(formView, field);
        DynamicObject entryRow = row < 0 ? null : formView.getModel().getEntryRowEntity(field.getEntity(), row);
        return entryRow != null && entryRow.getBoolean(field.getDimMultiple());
    }

    public static int getCurrEntryRow(Object view) {
        return getCurrEntryRow(view, AnalysisCanvasEnum.chart);
    }

    public static int getCurrEntryRow(Object view, AnalysisCanvasEnum field) {
        IFormView formView = asView(view);
        // Returns -1 when there is no view, the same value callers treat as "no row".
        return formView == null ? -1 : formView.getModel().getEntryCurrentRowIndex(field.getEntity());
    }

    /**
     * 过滤器组件的配置关闭后：记下当前行维度关联的过滤器，并显示过滤器名称和成员
     */
    @SuppressWarnings("unchecked")
    public static void setSelectedDim(ClosedCallBackEvent evt, IFormView view, AnalysisCanvasEnum field) {
        // Only a Map return whose "event" is "ok" is applied.
        if (!(evt.getReturnData() instanceof Map) || view == null) {
            return;
        }
        Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
        if (!"ok".equals(returnData.get("event"))) {
            return;
        }
        String selectorId = String.valueOf(returnData.get("id"));
        // The parent view is searched when there is one, since getSelectorDimModel looks for
        // canvasId in the view it is given and in that view's parent.
        SelectModel selectModel = getSelectorDimModel(selectorId, view.getParentView() == null ? view : view.getParentView());
        String dimNumber = getCurrEntryDim(null, view, field);
        int row = getCurrEntryRow(view, field);
        // Without a current row nothing is recorded, even though the selector model was already
        // loaded.
        if (row < 0) {
            return;
        }
        // buildDimensionModel reads this key, but it treats the dimension as linked only while the
        // entry's select field below is also non-blank.
        view.getPageCache().put(field.getDimSelect() + dimNumber, selectorId);
        // If the filter element is not found, both entry fields are set to "". The cache still
        // keeps the id, but buildDimensionModel then ignores it because the select field is blank.
        view.getModel().setValue(field.getDimSelect(), selectModel == null ? "" : selectModel.getName(), row);
        view.getModel().setValue(field.getDimMember(), selectModel == null ? "" : getSelectMemberStr(selectModel, view), row);
    }

    /**
     * 页面缓存中的维度视图（维度编码 -&gt; 视图 id），没有时为空对象
     */
    public static JSONObject getDimensionView(String viewKey, Object view) {
        IFormView formView = asView(view);
        String json = formView == null ? null : formView.getPageCache().get(viewKey);
        if (StringUtils.isBlank(json)) {
            return new JSONObject();
        }
        // Any blank or unparsable-to-object value yields an empty object, so callers can always
        // read and put without a null check.
        JSONObject object = JSON.parseObject(json);
        return object == null ? new JSONObject() : object;
    }

    /**
     * 由维度分录生成维度配置：关联了过滤器的维度记下过滤器，否则为固定成员（页面缓存中选中的成员）
     */
    public static List<DimensionModel> buildDimensionModel(IFormView view, IModelCacheHelper modelCache, JSONObject dimensionViews,
                                                           String datasetId, AnalysisCanvasEnum field) {
        List<DimensionModel> result = new ArrayList<>(16);
        if (view == null) {
            return result;
        }
        IDataModel model = view.getModel();
        int count = model.getEntryRowCount(field.getEntity());
        for (int row = 0; row < count; row++) {
            DynamicObject entryRow = model.getEntryRowEntity(field.getEntity(), row);
            String dimNumber = entryRow.getString(field.getDimNumber());
            // Rows without a dimension code are skipped rather than rejected.
            if (StringUtils.isBlank(dimNumber)) {
                continue;
            }
            DimensionModel dimensionModel = new DimensionModel();
            dimensionModel.setDim(dimNumber);
            String selectorId = view.getPageCache().get(field.getDimSelect() + dimNumber);
            // A dimension counts as linked only when both the cached filter id and the row's
            // filter name are present. Otherwise it needs fixed members.
            if (StringUtils.isNotBlank(selectorId) && StringUtils.isNotBlank(entryRow.getString(field.getDimSelect()))) {
                dimensionModel.setS(false);
                dimensionModel.setRelSelectId(selectorId);
                // A linked dimension carries no members of its own; s=false marks it as driven by
                // the filter.
                dimensionModel.setMems(new ArrayList<>(0));
            } else {
                List<TextEditSelectItem> items = getSelectItems(view, dimNumber + field.getPostfix());
                if (items.isEmpty()) {
                    String dimName = entryRow.getString(field.getDimName());
                    // A fixed dimension with no cached members stops the whole build. The field's
                    // bridge message is formatted with the dimension name, or its code when the
                    // name is blank.
                    throw new KDBizException(String.format(field.getBridge(), StringUtils.isBlank(dimName) ? dimNumber : dimName));
                }
                dimensionModel.setS(true);
                dimensionModel.setMems(items.stream().map(item -> {
                    MemberModel member = new MemberModel();
                    member.setNum(item.getNumber());
                    // A blank scope means only the member itself (RangeEnum.ONLY). Any other scope
                    // must be an integer string, otherwise Integer.valueOf throws
                    // NumberFormatException.
                    member.setScope(StringUtils.isBlank(item.getScope()) ? RangeEnum.ONLY.getIndex() : Integer.valueOf(item.getScope()));
                    return member;
                }).collect(Collectors.toList()));
            }
            result.add(dimensionModel);
        }
        return result;
    }

    /**
     * A missing entry or a null parse gives an empty list, which buildDimensionModel treats as
     * "nothing selected".
     */
    private static List<TextEditSelectItem> getSelectItems(IFormView view, String cacheKey) {
        String json = view.getPageCache().get(cacheKey);
        if (StringUtils.isBlank(json)) {
            return new ArrayList<>(0);
        }
        List<TextEditSelectItem> items = JSON.parseArray(json, TextEditSelectItem.class);
        return items == null ? new ArrayList<>(0) : items;
    }

    /**
     * 校验数据集中有该维度，且成员在（视图中）存在
     */
    public static void checkDimension(IModelCacheHelper modelCache, Long datasetId, String dim, Long viewId, Object num) {
        if (StringUtils.isBlank(dim)) {
            throw new KDBizException(ResManager.loadKDString("请选择维度。", "AnalysisCanvasPluginHelper_0", "epm-eb-formplugin"));
        }
        Dimension dimension = modelCache.getDimension(dim);
        // The dimension must exist in the model. When a dataset id is given, it must also be one
        // of that dataset's dimensions, compared by number.
        if (dimension == null || (IDUtils.isNotEmptyLong(datasetId)
                && modelCache.getDimensionList(datasetId).stream().noneMatch(d -> dim.equals(d.getNumber())))) {
            throw new KDBizException(ResManager.loadResFormat("数据集中不存在维度%1。", "AnalysisCanvasPluginHelper_1", "epm-eb-formplugin", dim));
        }
        // A blank member stops after the dimension check, so only the dimension is validated.
        if (num == null || StringUtils.isBlank(num.toString())) {
            return;
        }
        // The member is looked up in the view when viewId is non-empty, otherwise in the whole
        // dimension.
        if (getMember(modelCache, dim, viewId, num.toString()) == null) {
            throw new KDBizException(ResManager.loadResFormat("维度%1中不存在成员%2。", "AnalysisCanvasPluginHelper_2", "epm-eb-formplugin",
                    dimension.getName(), num.toString()));
        }
    }

    /**
     * 维度选成员时用的视图：页面视图缓存中的，没有时取数据集的
     */
    public static long getViewId(Long modelId, Long dataSetId, String dimNumber, String viewKey, Object view) {
        // The page's view cache wins. For example, {"Account":"123"} under viewKey returns 123 for
        // Account. The dataset's views are consulted only when that entry is empty, and 0 means no
        // view at all.
        JSONObject dimensionViews = getDimensionView(viewKey, view);
        Long viewId = IDUtils.toLong(dimensionViews.get(dimNumber));
        if (IDUtils.isNotEmptyLong(viewId)) {
            return viewId;
        }
        if (IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(dataSetId)) {
            return 0L;
        }
        Map<String, Long> views = ModelCacheContext.getOrCreate(modelId).getViewsByDataSet(dataSetId);
        Long datasetView = views == null ? null : views.get(dimNumber);
        return datasetView == null ? 0L : datasetView;
    }

    /**
     * Converts a cached selection JSON into F7 conditions, with blank scope becoming the ONLY
     * range index as a string. Blank or unparsable input gives an empty list.
     */
    private static List<MemberCondition> toConditions(String selectItemStr) {
        List<MemberCondition> conditions = new ArrayList<>(16);
        if (StringUtils.isBlank(selectItemStr)) {
            return conditions;
        }
        List<TextEditSelectItem> items = JSON.parseArray(selectItemStr, TextEditSelectItem.class);
        if (items == null) {
            return conditions;
        }
        for (TextEditSelectItem item : items) {
            MemberCondition condition = new MemberCondition();
            condition.setId(item.getId());
            condition.setNumber(item.getNumber());
            condition.setName(item.getName());
            condition.setRange(StringUtils.isBlank(item.getScope()) ? String.valueOf(RangeEnum.ONLY.getIndex()) : item.getScope());
            conditions.add(condition);
        }
        return conditions;
    }

    /**
     * 单选成员 F7
     *
     * @param selectItemStr 已选成员（TextEditSelectItem 列表的 json），打开时选中
     */
    public static void openNewF7(Long modelId, Long dataSetId, String dimNumber, long viewId, String callback, List<QFilter> qFilters,
                                 String selectItemStr, Object view, AbstractFormPlugin plugin) {
        IFormView formView = asView(view);
        // Without a view, a model or a dimension nothing opens and f7DimNumber stays as it was.
        if (formView == null || IDUtils.isEmptyLong(modelId) || StringUtils.isBlank(dimNumber)) {
            return;
        }
        // The single-select F7 returns ListSelectedRow rows, the shape handled by the second
        // branch of buildSelectF7ReturnValue.
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
        if (IDUtils.isNotEmptyLong(dataSetId)) {
            f7Param.setDatasetId(dataSetId);
        }
        // A viewId of 0 means no view; only a non-zero id narrows the F7.
        if (viewId != 0L) {
            f7Param.setViewId(viewId);
        }
        f7Param.setEnableView(true);
        if (CollectionUtils.isNotEmpty(qFilters)) {
            // The given filters pass through NewF7Utils.filterF7Param, and only a non-empty result
            // is attached.
            List<QFilter> filters = NewF7Utils.filterF7Param(qFilters);
            if (!filters.isEmpty()) {
                f7Param.addCustomCommFilter(filters);
            }
        }
        List<MemberCondition> selected = toConditions(selectItemStr);
        if (!selected.isEmpty()) {
            // Previously chosen members are preselected. Ids that convert to empty are dropped,
            // and the LinkedHashSet keeps first-seen order while removing duplicates.
            f7Param.setSelectIds(selected.stream().map(condition -> IDUtils.toLong(condition.getId())).filter(IDUtils::isNotEmptyLong)
                    .collect(Collectors.<Long, Set<Long>>toCollection(LinkedHashSet::new)));
        }
        // This must be cached before opening. buildSelectF7ReturnValue reads it on close to know
        // which dimension the result belongs to.
        formView.getPageCache().put(CACHE_F7_DIM_NUMBER, dimNumber);
        NewF7Utils.openF7(formView, f7Param, new CloseCallBack(plugin, callback));
    }

    /**
     * 多选（带范围）成员 F7
     */
    public static void openCustomF7Range(Long modelId, Long bizModelId, Long dataSetId, String dimNumber, long viewId, String callback,
                                         List<QFilter> qFilters, String selectItemStr, Object view, AbstractFormPlugin plugin) {
        // A non-IFormView argument becomes null, so the overload below returns without opening; no
        // default range is set.
        openCustomF7Range(modelId, bizModelId, dataSetId, dimNumber, viewId, callback, qFilters, selectItemStr, asView(view), plugin, null);
    }

    /**
     * 多选（带范围）成员 F7，可指定默认范围
     */
    public static void openCustomF7Range(Long modelId, Long bizModelId, Long dataSetId, String dimNumber, long viewId, String callback,
                                         List<QFilter> qFilters, String selectItemStr, IFormView view, AbstractFormPlugin plugin,
                                         RangeEnum defaultRange) {
        if (view == null || IDUtils.isEmptyLong(modelId) || StringUtils.isBlank(dimNumber)) {
            return;
        }
        RangeF7Param f7Param = new RangeF7Param();
        // Business model and dataset narrow the F7 only when their ids are non-empty.
        if (IDUtils.isNotEmptyLong(bizModelId)) {
            f7Param.setBizModelId(bizModelId);
        }
        if (IDUtils.isNotEmptyLong(dataSetId)) {
            f7Param.setDatasetId(dataSetId);
        }
        f7Param.setqFilters(qFilters);
        f7Param.setEnableView(true);
        // The cached selection is passed in as conditions so the range F7 opens with it selected.
        f7Param.setCon_list(toConditions(selectItemStr));
        if (defaultRange != null) {
            f7Param.setDefaultRange(defaultRange);
        }
        f7Param.setCloseCallBack(new CloseCallBack(plugin, callback));
        view.getPageCache().put(CACHE_F7_DIM_NUMBER, dimNumber);
        // A view id of 0 is passed as null, meaning no view.
        CustomF7utils.openCustomF7Range(modelId, dimNumber, viewId == 0L ? null : viewId, view, f7Param);
    }

    /**
     * 多选（带范围）成员 F7（表格分录界面）
     */
    public static void openCustomF7Range(Long modelId, Long bizModelId, Long dataSetId, String dimNumber, long viewId, String callback,
                                         List<QFilter> qFilters, String selectItemStr, IFormView view,
                                         AnalysisCanvasTable2EntryPlugin analysisCanvasTable2EntryPlugin, RangeEnum defaultRange) {
        // Same as the overload above; the entry plugin is simply used as the callback's plugin.
        openCustomF7Range(modelId, bizModelId, dataSetId, dimNumber, viewId, callback, qFilters, selectItemStr, view,
                (AbstractFormPlugin) analysisCanvasTable2EntryPlugin, defaultRange);
    }

    /**
     * 解析成员 F7 的返回：选中成员放入 list，名称依次加逗号写入 sb；F7 中切换了视图时，记入视图缓存
     *
     * @return 选择成员的维度和所用视图（没有切换视图时为 null）
     */
    public static Pair<String, Long> buildSelectF7ReturnValue(StringBuilder sb, List<TextEditSelectItem> list, ClosedCallBackEvent evt,
                                                            String viewKey, Object view) {
        IFormView formView = asView(view);
        // The dimension comes from f7DimNumber set when the F7 opened; with no view it is null and
        // no view is cached.
        String dimNumber = formView == null ? null : formView.getPageCache().get(CACHE_F7_DIM_NUMBER);
        Long viewId = null;
        Object returnData = evt.getReturnData();
        // Two return shapes are read: DynamicObjectCollection rows carrying memberid, scope, pid
        // and maybe viewid, and ListSelectedRowCollection rows whose data map may carry the same
        // values.
        if (returnData instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) returnData) {
                TextEditSelectItem item = new TextEditSelectItem();
                item.setId(row.getString("memberid"));
                item.setNumber(row.getString("number"));
                item.setName(row.getString("name"));
                item.setScope(row.getString("scope"));
                item.setPid(row.getString("pid"));
                list.add(item);
                // Each name is followed by a comma, so members A and B append "A,B," with a
                // trailing comma.
                sb.append(item.getName()).append(',');
                // The first row with a non-zero viewid sets the view; the property is checked
                // first because not every row type has it.
                if (viewId == null && row.getDynamicObjectType() != null
                        && row.getDynamicObjectType().getProperties().containsKey("viewid") && row.getLong("viewid") != 0L) {
                    viewId = row.getLong("viewid");
                }
            }
        } else if (returnData instanceof ListSelectedRowCollection) {
            for (ListSelectedRow row : (ListSelectedRowCollection) returnData) {
                Map<String, Object> dataMap = row.getDataMap();
                TextEditSelectItem item = new TextEditSelectItem();
                // Missing map values fall back to the row's own primary key, number and name.
                // Scope is always ONLY for this shape.
                item.setId(dataMap.get("memberid") == null ? String.valueOf(row.getPrimaryKeyValue()) : String.valueOf(dataMap.get("memberid")));
                item.setNumber(dataMap.get("number") == null ? row.getNumber() : String.valueOf(dataMap.get("number")));
                item.setName(dataMap.get("name") == null ? row.getName() : String.valueOf(dataMap.get("name")));
                item.setScope(String.valueOf(RangeEnum.ONLY.getIndex()));
                item.setPid(dataMap.get("parentId") == null ? null : String.valueOf(dataMap.get("parentId")));
                list.add(item);
                sb.append(item.getName()).append(',');
                if (viewId == null && dataMap.get("viewId") != null && IDUtils.toLong(dataMap.get("viewId")) != 0L) {
                    viewId = IDUtils.toLong(dataMap.get("viewId"));
                }
            }
        }
        // The view cache changes only when a view was found and the dimension is known.
        if (viewId != null && StringUtils.isNotBlank(dimNumber)) {
            setDimView(dimNumber, viewKey, String.valueOf(viewId), view);
        }
        // The returned view id is null when no row carried one.
        return Pair.of(dimNumber, viewId);
    }

    /**
     * 金额按单位换算，保留两位小数；非数值原样返回
     */
    public static Object formatData(Object value, CompareTable.AnalysisCanvasUnit analysisCanvasUnit) {
        BigDecimal number = null;
        if (value instanceof BigDecimal) {
            number = (BigDecimal) value;
        } else if (value instanceof Number) {
            number = new BigDecimal(value.toString());
        } else if (value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?")) {
            number = new BigDecimal((String) value);
        }
        if (number == null) {
            return value;
        }
        // A null unit divides by 1. For example, 12345.678 with a unit whose value is 1000 gives
        // 12.345678, rounded HALF_UP to 12.35. A unit value of 0 makes divide throw
        // ArithmeticException.
        int unit = analysisCanvasUnit == null ? 1 : analysisCanvasUnit.getValue();
        return number.divide(BigDecimal.valueOf(unit), 2, RoundingMode.HALF_UP);
    }

    /**
     * 记下维度在视图缓存中的视图
     */
    public static void setDimView(String dimNumber, String viewKey, String viewId, Object view) {
        IFormView formView = asView(view);
        if (formView == null || StringUtils.isBlank(dimNumber)) {
            return;
        }
        // Read-modify-write of the cached JSON: an earlier view for the same dimension is replaced
        // and other dimensions are kept.
        JSONObject dimensionViews = getDimensionView(viewKey, view);
        dimensionViews.put(dimNumber, viewId);
        formView.getPageCache().put(viewKey, dimensionViews.toJSONString());
    }

    /**
     * 画布中的过滤器组件：画布 id 取给定视图（或其上级视图）页面缓存中的 canvasId
     */
    public static SelectModel getSelectorDimModel(String selectorId, IFormView parentView) {
        if (StringUtils.isBlank(selectorId) || parentView == null) {
            return null;
        }
        // The canvas id is looked for under "canvasId" in this view, then in its parent. Deeper
        // ancestors are not searched.
        String canvasId = parentView.getPageCache().get("canvasId");
        if (StringUtils.isBlank(canvasId) && parentView.getParentView() != null) {
            canvasId = parentView.getParentView().getPageCache().get("canvasId");
        }
        Long id = IDUtils.toLong(canvasId);
        if (IDUtils.isEmptyLong(id)) {
            return null;
        }
        AnalysisCanvas canvas = AnalysisCanvasService.getInstance().load(id);
        if (canvas == null) {
            return null;
        }
        // The first stored element with a matching id is read as a SelectModel. No match returns
        // null.
        for (CustomItem item : AnalysisCanvasService.getInstance().getOldCustomItems(canvas)) {
            if (selectorId.equals(item.getId())) {
                return ModelHelper.getModel(item, SelectModel.class);
            }
        }
        return null;
    }

    /**
     * 过滤器可选成员的名称，逗号分隔
     */
    public static String getSelectMemberStr(SelectModel selectModel, IFormView parentView) {
        if (selectModel == null || CollectionUtils.isEmpty(selectModel.getMembers())) {
            return "";
        }
        // Blank member names are dropped. For example, names A, "" and B give "A,B", and a filter
        // with no members gives "".
        return selectModel.getMembers().stream().map(SelectOption::getName).filter(StringUtils::isNotBlank)
                .collect(Collectors.joining(","));
    }

    /**
     * 维度成员：给了视图时在视图中找
     */
    public static Member getMember(IModelCacheHelper modelCache, String dimNumber, Long viewId, String number) {
        if (modelCache == null || StringUtils.isBlank(dimNumber) || StringUtils.isBlank(number)) {
            return null;
        }
        // A non-empty viewId looks the member up in that view, otherwise in the dimension
        // directly.
        if (IDUtils.isNotEmptyLong(viewId)) {
            return modelCache.getMember(dimNumber, viewId, number);
        }
        return modelCache.getMember(dimNumber, number);
    }
}
