/*
 * Remembers, for each canvas and dataset, the model, dataset, selected members per dimension and
 * dimension views a user chose, and moves these between the stored record, the configuration
 * form's page cache and its dimension entry. Members are cached per dimension under "dimension
 * number + postfix" as a JSON list of TextEditSelectItem, a linked filter id under "dimSelect +
 * dimension number", and views as one JSON map under the dimView key. initDimEntryEntityData reads
 * those keys back to build one row per dimension. initSingleMembers and initMultipleMembers add
 * their dimension to the caller's ignore list, so later calls given that list skip it.
 */
package kd.epm.eb.formplugin.analysiscanvas.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasUserSelService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvas;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasUserSel;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasEnum;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 分析画布配置界面的用户选择：用户在画布（按数据集）上最近一次选择的体系、数据集、各维度成员和视图
 * （eb_analysiscanvas_usersel，dimmember 为“维度编码 -&gt; 选中成员列表”的 json，dimview 为“维度编码 -&gt; 视图 id”的 json），
 * 以及把选择放入配置界面的页面缓存、维度分录。页面缓存的约定见 {@link AnalysisCanvasPluginHelper}。
 */
public class AnalysisCanvasUserSelHelper {

    private AnalysisCanvasUserSelHelper() {
    }

    /**
     * Accepts any object; anything that is not an IFormView becomes null, which the public methods
     * treat as nothing to do.
     */
    private static IFormView asView(Object view) {
        return view instanceof IFormView ? (IFormView) view : null;
    }

    /**
     * Looks for "canvasId" in this view's page cache, then the parent view's page cache, then the
     * custom show parameter; the first non-blank value wins. Callers test the result with
     * isNotEmptyLong.
     */
    private static Long getCanvasId(IFormView view) {
        String canvasId = view.getPageCache().get("canvasId");
        if (StringUtils.isBlank(canvasId) && view.getParentView() != null) {
            canvasId = view.getParentView().getPageCache().get("canvasId");
        }
        if (StringUtils.isBlank(canvasId) && view.getFormShowParameter() != null) {
            Object param = view.getFormShowParameter().getCustomParam("canvasId");
            canvasId = param == null ? null : param.toString();
        }
        return IDUtils.toLong(canvasId);
    }

    /**
     * Parses the stored dimmember JSON into an ordered map of dimension number to selected items.
     * A missing record or blank JSON gives an empty map, so callers can loop without null checks.
     */
    private static Map<String, List<TextEditSelectItem>> getDimMembers(AnalysisCanvasUserSel userSel) {
        if (userSel == null || StringUtils.isBlank(userSel.getDimMember())) {
            return new LinkedHashMap<>(0);
        }
        Map<String, List<TextEditSelectItem>> members = JSON.parseObject(userSel.getDimMember(),
                new TypeReference<LinkedHashMap<String, List<TextEditSelectItem>>>() {
                });
        return members == null ? new LinkedHashMap<>(0) : members;
    }

    /**
     * Same as getDimMembers for the dimview JSON; the returned object is new or freshly parsed, so
     * callers may change it.
     */
    private static JSONObject getDimViews(AnalysisCanvasUserSel userSel) {
        if (userSel == null || StringUtils.isBlank(userSel.getDimView())) {
            return new JSONObject();
        }
        JSONObject views = JSON.parseObject(userSel.getDimView());
        return views == null ? new JSONObject() : views;
    }

    /**
     * 把用户在该画布、数据集上的选择（各维度成员和视图）放入页面缓存
     *
     * @param ignoreDimNumbers 不处理的维度
     */
    public static void initDimMemAndViewToPageCache(Object view, Long canvasId, Long modelId, Long datasetId, AnalysisCanvasEnum field,
                                                    List<String> ignoreDimNumbers) {
        IFormView formView = asView(view);
        // Without a view or a dataset there is no selection to restore.
        if (formView == null || IDUtils.isEmptyLong(datasetId)) {
            return;
        }
        // With no canvas id no record is read; the empty maps that follow leave member keys alone
        // and write the cached views back unchanged.
        AnalysisCanvasUserSel userSel = IDUtils.isEmptyLong(canvasId) ? null
                : AnalysisCanvasUserSelService.getInstance().queryByDataset(canvasId, datasetId);
        Map<String, List<TextEditSelectItem>> dimMembers = getDimMembers(userSel);
        for (Map.Entry<String, List<TextEditSelectItem>> entry : dimMembers.entrySet()) {
            if (ignoreDimNumbers != null && ignoreDimNumbers.contains(entry.getKey())) {
                continue;
            }
            // Overwrites the cached members of each stored dimension; dimensions missing from the
            // record keep whatever the page cache already held.
            formView.getPageCache().put(entry.getKey() + field.getPostfix(), JSON.toJSONString(entry.getValue()));
        }
        // Stored views are merged into the cached view map, not swapped for it, so views of other
        // dimensions survive and a stored view replaces a cached one for the same dimension.
        JSONObject cachedViews = AnalysisCanvasPluginHelper.getDimensionView(field.getDimView(), formView);
        for (Map.Entry<String, Object> entry : getDimViews(userSel).entrySet()) {
            if (ignoreDimNumbers == null || !ignoreDimNumbers.contains(entry.getKey())) {
                cachedViews.put(entry.getKey(), entry.getValue());
            }
        }
        formView.getPageCache().put(field.getDimView(), cachedViews.toJSONString());
    }

    /**
     * 默认体系：用户在该画布上最近的选择，其次在其他画布上最近的选择，再次画布本身的体系
     */
    public static String getModel(Object view) {
        IFormView formView = asView(view);
        if (formView == null) {
            return null;
        }
        Long canvasId = getCanvasId(formView);
        if (IDUtils.isNotEmptyLong(canvasId)) {
            List<AnalysisCanvasUserSel> current = AnalysisCanvasUserSelService.getInstance().queryCurrentCanvas(canvasId);
            // The first record returned for this canvas is used, and only if it carries a model.
            if (CollectionUtils.isNotEmpty(current) && IDUtils.isNotEmptyLong(current.get(0).getModelId())) {
                return String.valueOf(current.get(0).getModelId());
            }
            // Falls back to the user's record from another canvas.
            AnalysisCanvasUserSel other = AnalysisCanvasUserSelService.getInstance().queryOtherCanvas(canvasId);
            if (other != null && IDUtils.isNotEmptyLong(other.getModelId())) {
                return String.valueOf(other.getModelId());
            }
            // 画布记录的是其组件所用体系的名称（布局保存时写入）：取第一个体系
            AnalysisCanvas canvas = AnalysisCanvasService.getInstance().load(canvasId);
            if (canvas != null && StringUtils.isNotBlank(canvas.getModel())) {
                DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id",
                        new QFilter("name", QCP.equals, canvas.getModel().split(",")[0]).toArray());
                return model == null ? null : model.getString("id");
            }
        }
        // Reached when no canvas id is found or the canvas records no model.
        return null;
    }

    /**
     * 默认数据集：用户在该画布上该体系下最近的选择，其次在其他画布上该体系下的选择，再次体系的第一个数据集
     */
    public static String getDataset(Object view, Long canvasId, Long modelId) {
        // A dataset cannot be chosen without a model.
        if (IDUtils.isEmptyLong(modelId)) {
            return null;
        }
        if (IDUtils.isNotEmptyLong(canvasId)) {
            // Takes the first record of this canvas that belongs to the same model and has a
            // dataset; records of other models are passed over.
            for (AnalysisCanvasUserSel userSel : AnalysisCanvasUserSelService.getInstance().queryCurrentCanvas(canvasId)) {
                if (modelId.equals(userSel.getModelId()) && IDUtils.isNotEmptyLong(userSel.getDataSetId())) {
                    return String.valueOf(userSel.getDataSetId());
                }
            }
            AnalysisCanvasUserSel other = AnalysisCanvasUserSelService.getInstance().queryOtherCanvas(canvasId);
            // The other canvas's record only counts when it is for the same model.
            if (other != null && modelId.equals(other.getModelId()) && IDUtils.isNotEmptyLong(other.getDataSetId())) {
                return String.valueOf(other.getDataSetId());
            }
        }
        // Last resort, also used when there is no canvas id: the first dataset of the model, or
        // null if it has none.
        List<Dataset> datasets = DatasetServiceHelper.getAllDatasets(modelId);
        return CollectionUtils.isEmpty(datasets) ? null : String.valueOf(datasets.get(0).getId());
    }

    /**
     * 按数据集的维度重建维度分录：每个维度一行，成员列显示页面缓存中选中的成员（或关联的过滤器）
     */
    public static void initDimEntryEntityData(Object view, Long canvasId, Long modelId, Long datasetId, AnalysisCanvasEnum field,
                                              List<String> ignoreDimNumbers) {
        IFormView formView = asView(view);
        if (formView == null || IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(datasetId)) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        IDataModel model = formView.getModel();
        // All rows are cleared first, so each call rebuilds the entry from scratch in the
        // dataset's dimension order.
        model.deleteEntryData(field.getEntity());
        // The views are only used to find member names when the cached items lack them.
        JSONObject dimensionViews = AnalysisCanvasPluginHelper.getDimensionView(field.getDimView(), formView);
        for (Dimension dimension : modelCache.getDimensionList(datasetId)) {
            String dimNumber = dimension.getNumber();
            if (ignoreDimNumbers != null && ignoreDimNumbers.contains(dimNumber)) {
                continue;
            }
            int row = model.createNewEntryRow(field.getEntity());
            model.setValue(field.getDimName(), dimension.getName(), row);
            model.setValue(field.getDimNumber(), dimNumber, row);
            // These keys are written by initDimMemAndViewToPageCache and
            // putDimMemAndViewToPageCache, so one of those must run first for rows to show a
            // selection.
            String selectorId = formView.getPageCache().get(field.getDimSelect() + dimNumber);
            String selectItemStr = formView.getPageCache().get(dimNumber + field.getPostfix());
            List<TextEditSelectItem> items = StringUtils.isBlank(selectItemStr) ? new ArrayList<>(0)
                    : JSON.parseArray(selectItemStr, TextEditSelectItem.class);
            // Multiple when a filter is linked, more than one member is chosen, or any member
            // carries a scope other than ONLY. One member with the ONLY scope and no filter gives
            // false; one member with any other scope gives true.
            boolean multi = StringUtils.isNotBlank(selectorId) || items.size() > 1 || items.stream()
                    .anyMatch(item -> StringUtils.isNotBlank(item.getScope()) && !String.valueOf(RangeEnum.ONLY.getIndex()).equals(item.getScope()));
            // Only set when this field set has a multiple column.
            if (StringUtils.isNotEmpty(field.getDimMultiple())) {
                model.setValue(field.getDimMultiple(), multi, row);
            }
            // A linked filter takes precedence: its name is shown and the member column stays
            // empty.
            if (StringUtils.isNotBlank(selectorId)) {
                model.setValue(field.getDimSelect(), AnalysisCanvasRememberHelper.getSelectName(String.valueOf(canvasId), selectorId), row);
            } else if (!items.isEmpty()) {
                StringBuilder names = buildDimMembersName(items, modelCache, dimNumber, IDUtils.toLong(dimensionViews.get(dimNumber)));
                // Drops the trailing comma that buildDimMembersName adds, so "A,B," becomes "A,B".
                model.setValue(field.getDimMember(), names.length() > 0 ? names.substring(0, names.length() - 1) : "", row);
            }
        }
    }

    /**
     * 单个维度、单个成员的设置（如拆分维度）：设置维度字段和成员字段，成员放入页面缓存，并把该维度加入不处理的维度
     */
    public static void initSingleMembers(IFormView view, IModelCacheHelper modelCache, List<Dimension> dimensionList, JSONObject dimensionViews,
                                         String dim, String num, List<String> ignoreDimNumbers, String dimField, String memberField,
                                         AnalysisCanvasEnum analysisCanvasEnum) {
        if (view == null || StringUtils.isBlank(dim)) {
            return;
        }
        // Adds the dimension only once; with a null list nothing is recorded and later entry
        // building will not skip it.
        if (ignoreDimNumbers != null && !ignoreDimNumbers.contains(dim)) {
            ignoreDimNumbers.add(dim);
        }
        // The dimension field is set even when no member follows.
        view.getModel().setValue(dimField, dim);
        if (StringUtils.isBlank(num)) {
            return;
        }
        Long viewId = dimensionViews == null ? null : IDUtils.toLong(dimensionViews.get(dim));
        Member member = AnalysisCanvasPluginHelper.getMember(modelCache, dim, viewId, num);
        TextEditSelectItem item = new TextEditSelectItem();
        item.setNumber(num);
        // A single member is always stored with the ONLY scope.
        item.setScope(String.valueOf(RangeEnum.ONLY.getIndex()));
        if (member != null) {
            item.setId(String.valueOf(member.getId()));
            item.setName(member.getName());
        } else {
            // If the member is not found in the view, its number is shown as the name.
            item.setName(num);
        }
        // The cache key is the member field plus postfix, not the dimension number plus postfix
        // used for entry rows.
        view.getPageCache().put(memberField + analysisCanvasEnum.getPostfix(), JSON.toJSONString(Collections.singletonList(item)));
        view.getModel().setValue(memberField, item.getName());
    }

    /**
     * 把已保存的维度配置放入页面缓存：固定成员的维度放选中成员，关联过滤器的维度放过滤器 id；维度视图放入视图缓存
     */
    public static void putDimMemAndViewToPageCache(Object view, IModelCacheHelper modelCache, Long canvasId, Long dataSetId,
                                                   List<DimensionModel> dims, JSONObject dimensionViews, AnalysisCanvasEnum field,
                                                   List<String> ignoreDimNumbers) {
        IFormView formView = asView(view);
        if (formView == null) {
            return;
        }
        // With no views given, an empty map is written at the end, replacing the cached views
        // rather than merging into them.
        JSONObject views = dimensionViews == null ? new JSONObject() : dimensionViews;
        if (dims != null) {
            for (DimensionModel dim : dims) {
                // each saved dimension gets its members, a table's tab dimensions (the ones its entry leaves out) too
                if (dim == null || StringUtils.isBlank(dim.getDim())) {
                    continue;
                }
                // A dimension whose getS is false and that has a linked filter caches the filter
                // id; every other dimension caches its members, even when the list is empty.
                if (!dim.getS() && StringUtils.isNotBlank(dim.getRelSelectId())) {
                    formView.getPageCache().put(field.getDimSelect() + dim.getDim(), dim.getRelSelectId());
                } else {
                    // Member names are resolved in that dimension's own view.
                    List<TextEditSelectItem> items = dimensionToText(modelCache, dim, IDUtils.toLong(views.get(dim.getDim())));
                    formView.getPageCache().put(dim.getDim() + field.getPostfix(), JSON.toJSONString(items));
                }
            }
        }
        formView.getPageCache().put(field.getDimView(), views.toJSONString());
    }

    /**
     * 用户切换了数据集：记下用户在该画布上选择的体系和数据集（该数据集原有的成员、视图选择保留）
     */
    public static void refreshUserSelByDataset(Object view, Long canvasId, Long modelId, Long dataSetId) {
        if (IDUtils.isEmptyLong(canvasId) || IDUtils.isEmptyLong(dataSetId)) {
            return;
        }
        // An existing record for this canvas and dataset is reused, so its member and view
        // selections are kept.
        AnalysisCanvasUserSel userSel = AnalysisCanvasUserSelService.getInstance().queryByDataset(canvasId, dataSetId);
        if (userSel == null) {
            // A new record carries only the canvas and dataset ids; its member and view JSON stay
            // empty.
            userSel = new AnalysisCanvasUserSel();
            userSel.setCanvasId(canvasId);
            userSel.setDataSetId(dataSetId);
        }
        // The model is overwritten on every call, even with a null or empty id.
        userSel.setModelId(modelId);
        AnalysisCanvasUserSelService.getInstance().save(userSel);
    }

    /**
     * 多成员的设置（如图表的系列维度）：设置维度字段和成员范围字段，成员放入页面缓存，并把该维度加入不处理的维度
     */
    public static void initMultipleMembers(Object view, IModelCacheHelper modelCache, List<Dimension> dimensionList, JSONObject dimensionViews,
                                           String serDim, List<MemberModel> serMems, List<String> ignoreDimNumbers, String dimField,
                                           String memberField, AnalysisCanvasEnum chart) {
        IFormView formView = asView(view);
        if (formView == null || StringUtils.isBlank(serDim)) {
            return;
        }
        // Adds the dimension only once; with a null list nothing is recorded.
        if (ignoreDimNumbers != null && !ignoreDimNumbers.contains(serDim)) {
            ignoreDimNumbers.add(serDim);
        }
        formView.getModel().setValue(dimField, serDim);
        // Wraps the chosen members in a DimensionModel so dimensionToText can convert them; a null
        // member list becomes empty.
        DimensionModel dimensionModel = new DimensionModel();
        dimensionModel.setDim(serDim);
        dimensionModel.setMems(serMems == null ? new ArrayList<>(0) : serMems);
        Long viewId = dimensionViews == null ? null : IDUtils.toLong(dimensionViews.get(serDim));
        List<TextEditSelectItem> items = dimensionToText(modelCache, dimensionModel, viewId);
        formView.getPageCache().put(memberField + chart.getPostfix(), JSON.toJSONString(items));
        StringBuilder names = buildDimMembersName(items, modelCache, serDim, viewId);
        // Shows the names without the trailing comma; with no members the field becomes empty.
        formView.getModel().setValue(memberField, names.length() > 0 ? names.substring(0, names.length() - 1) : "");
    }

    /**
     * 维度配置的成员转为选中成员（名称取成员在视图中的名称，找不到成员时用编码）
     */
    public static List<TextEditSelectItem> dimensionToText(IModelCacheHelper modelCache, DimensionModel dimModel, Long viewId) {
        List<TextEditSelectItem> items = new ArrayList<>(16);
        // A missing model or member list gives an empty, modifiable list.
        if (dimModel == null || dimModel.getMems() == null) {
            return items;
        }
        for (MemberModel memberModel : dimModel.getMems()) {
            TextEditSelectItem item = new TextEditSelectItem();
            item.setNumber(memberModel.getNum());
            // A member with no scope is treated as ONLY.
            item.setScope(String.valueOf(memberModel.getScope() == null ? RangeEnum.ONLY.getIndex() : memberModel.getScope()));
            Member member = AnalysisCanvasPluginHelper.getMember(modelCache, dimModel.getDim(), viewId, memberModel.getNum());
            if (member != null) {
                item.setId(String.valueOf(member.getId()));
                item.setName(member.getName());
                // The parent id is kept only when the member is found; unknown members fall back
                // to their number as the name and get no id.
                item.setPid(String.valueOf(member.getParentId()));
            } else {
                item.setName(memberModel.getNum());
            }
            items.add(item);
        }
        return items;
    }

    /**
     * 选中成员的显示名称，每个名称后加逗号；有范围时名称后加范围说明
     */
    public static StringBuilder buildDimMembersName(List<TextEditSelectItem> selectItems, IModelCacheHelper modelCache, String dimNumber, Long viewId) {
        StringBuilder sb = new StringBuilder();
        if (selectItems == null) {
            return sb;
        }
        for (TextEditSelectItem item : selectItems) {
            String name = item.getName();
            // Items with a blank name are looked up again in the view, falling back to their
            // number.
            if (StringUtils.isBlank(name)) {
                Member member = AnalysisCanvasPluginHelper.getMember(modelCache, dimNumber, viewId, item.getNumber());
                name = member == null ? item.getNumber() : member.getName();
            }
            sb.append(name);
            RangeEnum range = StringUtils.isBlank(item.getScope()) ? null : RangeEnum.getRangeByVal(item.getScope());
            // ONLY adds no suffix. A member "East" with scope ONLY and a member "North" with
            // another range give "East,North(range name),".
            if (range != null && range != RangeEnum.ONLY) {
                sb.append('(').append(range.getName()).append(')');
            }
            // A comma follows every name, the last one too; callers strip it.
            sb.append(',');
        }
        return sb;
    }
}
