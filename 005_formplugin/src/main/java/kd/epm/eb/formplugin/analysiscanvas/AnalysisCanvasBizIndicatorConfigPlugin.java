/*
 * Drives a modal form that configures a business indicator for one analysis canvas box: a main
 * indicator (dimension, one member and a grid of further dimension values) and an optional sub
 * indicator with its own grid. On creation it caches the passed custom item, canvas id and box id,
 * then either restores a saved bizModel or seeds both indicators with the Account dimension for
 * the canvas's current model and dataset. The page cache is the shared state between handlers:
 * "model", "dataset", the three view maps and the "_select"/"_select_1" member lists written by
 * selector callbacks are all read again when OK is clicked. Property handlers keep dependent
 * fields consistent: a model change resets the dataset, a dataset change rebuilds both indicators,
 * and a dimension change rebuilds that indicator's grid. OK returns the assembled model to the
 * parent with event "ok", and cancel returns only "cancel".
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.model.BizModel;
import kd.epm.eb.business.analysiscanvas.model.BizValue;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasEnum;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasControlHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPluginHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasUserSelHelper;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;

import org.apache.commons.lang3.StringUtils;

/**
 * 分析画布-业务指标配置
 */
public class AnalysisCanvasBizIndicatorConfigPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, ClickListener {


    /**
     * Field keys reused as model property names, click-listener keys and page-cache prefixes;
     * MAIN_DIMMEMBER + "_select" and SUB_DIMMEMBER + "_select_1" hold the JSON member lists chosen
     * for each indicator.
     */
    private static final String MAIN_DIM = "maindim";
    private static final String MAIN_DIMMEMBER = "maindimmember";
    private static final String SUB_DIM = "subdim";
    private static final String SUB_DIMMEMBER = "subdimmember";
    /**
     * Action ids that let closedCallBack and openDimSelect tell the main-member selector from the
     * sub-member selector.
     */
    private static final String CLOSE_CALLBACK_MAIN_DIMMEMBER = "closeCallbackMainDimmember";
    private static final String CLOSE_CALLBACK_SUB_DIMMEMBER = "closeCallbacksubDimmember";


    /**
     * Each of the three custom params is dereferenced with toString, so customItem, canvasId and
     * usedBoxId must all be present in the show parameter or a NullPointerException is thrown
     * before any data is set.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 带出CustomItem对象
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // Kept as raw JSON text so openDropdownConfig can parse it again later to read the element
        // name.
        this.getPageCache().put("customItem", params.get("customItem").toString());
        // 带出分析画布ID canvasId
        String canvasId = params.get("canvasId").toString();
        this.getPageCache().put("canvasId", canvasId);
        // 带出盒子ID usedBoxId
        this.getPageCache().put("usedBoxId", params.get("usedBoxId").toString());

        // 初始化数据
        setInitData(canvasId, params);
    }

    /**
     * Picks edit mode or new mode from the passed custom item and fills fields, combos, grids and
     * page-cache entries accordingly; every later handler depends on the "model" and "dataset"
     * keys written here.
     */
    private void setInitData(String canvasId, Map<String, Object> params) {
        // 反序列化CustomItem
        CustomItem customItem = JSON.parseObject(params.get("customItem").toString(), CustomItem.class);
        JSONObject bizModelJson = customItem.getC().getJSONObject("bizModel");
        // Edit mode needs both a bizModel object inside the item's c data and isAdd returning
        // false; any other case falls through to building a fresh configuration from the canvas's
        // current selection.
        if (bizModelJson != null && !AnalysisCanvasControlHelper.isAdd(customItem)) {
            // 编辑
            BizModel bizModel = bizModelJson.toJavaObject(BizModel.class);
            // 模型
            Long modelId = IDUtils.toLong(bizModel.getModel());
            // 数据集
            Long dataSetId = IDUtils.toLong(bizModel.getDataset());
            // 缓存模型、数据集
            getPageCache().put("model", String.valueOf(modelId));
            // Caching "dataset" before setting the field means that, if the dataset change handler
            // runs for this assignment, it sees a first value equal to the cached id and does not
            // clear and rebuild the indicators.
            getModel().setValue("model", modelId);
            getPageCache().put("dataset", String.valueOf(dataSetId));
            getModel().setValue("dataset", dataSetId);

            // 维度视图
            JSONObject dimensionViews = bizModel.getDimensionViews();
            // A missing view map is replaced by an empty object, so the cached "dimension_view" is
            // always parseable JSON text.
            if (dimensionViews == null) {
                dimensionViews = new JSONObject();
            }
            getPageCache().put("dimension_view", dimensionViews.toJSONString());
            // 模型缓存
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // 清空主指标、副指标维度
            clearBizDim();
            // 初始化主指标、副指标维度
            initBizDim();
            // 填充主指标数据
            initMainData(canvasId, bizModel, dataSetId, modelCache);
            // Entry 0 is always read as the main indicator and entry 1 as the sub, matching
            // buildBizModel, which adds main first and sub only when it exists; any size other
            // than two leaves the sub indicator unrestored and only seeds its page-cache data.
            if (bizModel.getBizConfig().size() == 2) {
                // 填充副指标数据
                initSubData(canvasId, bizModel, dataSetId, modelCache);
            } else {
                // 初始化副指标成员、维度视图数据到PageCache
                AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(this.getView(), IDUtils.toLong(canvasId), getModelId(), IDUtils.toLong(dataSetId), AnalysisCanvasEnum.subBiz, Collections.singletonList(SysDimensionEnum.Account.getNumber()));
            }
        } else {
            // 查询当前画布对应数据集
            String modelId = AnalysisCanvasUserSelHelper.getModel(getView());
            // Both ids may be null; the model field is set only when a model is found, and all
            // indicator setup runs only when a dataset is found, so without one the form opens
            // with empty dimension combos.
            String datasetId = AnalysisCanvasUserSelHelper.getDataset(getView(), IDUtils.toLong(canvasId), IDUtils.toLong(modelId));
            // The page cache and field get the same id string, keeping getModelId and later
            // lookups in step.
            if (modelId != null) {
                // 设置模型
                getModel().setValue("model", modelId);
                getPageCache().put("model", modelId);
            }
            // Dataset present: combos are filled first so the Account value set below is a valid
            // combo item.
            if (datasetId != null) {
                // 设置数据集
                getPageCache().put("dataset", datasetId);
                getModel().setValue("dataset", datasetId);
                // 初始化主指标、副指标维度
                initBizDim();
                // 填充主指标维度为科目，必填
                getModel().setValue(MAIN_DIM, SysDimensionEnum.Account.getNumber());
                // 填充副指标维度为科目，必填
                getModel().setValue(SUB_DIM, SysDimensionEnum.Account.getNumber());
                // 初始化主副指标维度成员、视图数据到PageCache
                AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(this.getView(), IDUtils.toLong(canvasId), getModelId(), IDUtils.toLong(datasetId), AnalysisCanvasEnum.mainBiz, Collections.singletonList(SysDimensionEnum.Account.getNumber()));
                // The main and sub calls are identical except for the AnalysisCanvasEnum value,
                // which selects which side's page-cache keys and grid are written.
                AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(this.getView(), IDUtils.toLong(canvasId), getModelId(), IDUtils.toLong(datasetId), AnalysisCanvasEnum.subBiz, Collections.singletonList(SysDimensionEnum.Account.getNumber()));
                // 初始化主副指标维度为科目的单据体默认数据
                AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(canvasId), getModelId(), IDUtils.toLong(datasetId), AnalysisCanvasEnum.mainBiz, Collections.singletonList(SysDimensionEnum.Account.getNumber()));
                // Fills each grid with its default rows, passing Account in the same list position
                // where initMainData passes its ignored dimension numbers.
                AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(canvasId), getModelId(), IDUtils.toLong(datasetId), AnalysisCanvasEnum.subBiz, Collections.singletonList(SysDimensionEnum.Account.getNumber()));
            }
        }
    }

    /**
     * Restores the main side from bizConfig entry 0 in three ordered steps that share one mutable
     * list: initSingleMembers sets the combo and member field and may add to ignoreDimNumbers, and
     * the same list object then reaches putDimMemAndViewToPageCache and initDimEntryEntityData, so
     * reordering the calls would hand those two an incomplete list.
     */
    private void initMainData(String canvasId, BizModel bizModel, Long dataSetId, IModelCacheHelper modelCache) {
        // 维度缓存
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
        // 主指标
        BizValue mainConfig = bizModel.getBizConfig().get(0);
        // 维度视图
        JSONObject mainViews = mainConfig.getDimensionViews();
        // Saved configs may lack a view map; an empty one lets the helpers look dimensions up
        // without null checks.
        if (mainViews == null) {
            mainViews = new JSONObject();
        }
        // 需忽略的维度编码
        List<String> ignoreDimNumbers = new ArrayList<>(4);
        // 维度&维度成员
        AnalysisCanvasUserSelHelper.initSingleMembers(this.getView(), modelCache, dimensionList, mainViews, mainConfig.getDim(), mainConfig.getNum(), ignoreDimNumbers, MAIN_DIM, MAIN_DIMMEMBER, AnalysisCanvasEnum.mainBiz);
        // 维度视图
        AnalysisCanvasUserSelHelper.putDimMemAndViewToPageCache(this.getView(), modelCache, IDUtils.toLong(canvasId), dataSetId, mainConfig.getDims(), mainViews, AnalysisCanvasEnum.mainBiz, ignoreDimNumbers);
        // 单据体维度
        AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(canvasId), getModelId(), dataSetId, AnalysisCanvasEnum.mainBiz, ignoreDimNumbers);
    }

    /**
     * Mirror of initMainData for bizConfig entry 1, using SUB_DIM, SUB_DIMMEMBER and subBiz; it is
     * only reached when the config holds exactly two entries, so get(1) exists.
     */
    private void initSubData(String canvasId, BizModel bizModel, Long dataSetId, IModelCacheHelper modelCache) {
        // 维度缓存
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
        // 副指标
        BizValue subConfig = bizModel.getBizConfig().get(1);
        // 维度视图
        JSONObject subViews = subConfig.getDimensionViews();
        if (subViews == null) {
            subViews = new JSONObject();
        }
        // 需忽略的维度编码
        List<String> ignoreDimNumbers = new ArrayList<>(4);
        // 维度&维度成员
        AnalysisCanvasUserSelHelper.initSingleMembers(this.getView(), modelCache, dimensionList, subViews, subConfig.getDim(), subConfig.getNum(), ignoreDimNumbers, SUB_DIM, SUB_DIMMEMBER, AnalysisCanvasEnum.subBiz);
        // 维度视图
        AnalysisCanvasUserSelHelper.putDimMemAndViewToPageCache(this.getView(), modelCache, IDUtils.toLong(canvasId), dataSetId, subConfig.getDims(), subViews, AnalysisCanvasEnum.subBiz, ignoreDimNumbers);
        // 单据体维度
        AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(canvasId), getModelId(), dataSetId, AnalysisCanvasEnum.subBiz,ignoreDimNumbers);
    }


    /**
     * The member fields and the four grid columns are registered as click targets so clicking them
     * opens a selector or dropdown configuration instead of accepting typed text.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_ok", "btn_cancel");
        // 主指标成员
        addClickListeners(MAIN_DIMMEMBER);
        // 副指标成员
        addClickListeners(SUB_DIMMEMBER);
        // 专用维度添加展开编辑框事件
        addClickListeners("dimmember", "dimselect",
                "dimmember1", "dimselect1");
        // The model and dataset lookups route their F7 opening through beforeF7Select on this
        // plugin.
        BasedataEdit model = this.getControl("model");
        model.addBeforeF7SelectListener(this);
        BasedataEdit dataSet = this.getControl("dataset");
        dataSet.addBeforeF7SelectListener(this);
    }

    /**
     * Filtering of the model and dataset lookup lists is delegated entirely to the shared helper
     * with the current view.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        AnalysisCanvasPluginHelper.beforeF7Select(e, this.getView());
    }

    /**
     * Dispatches on the changed field key; every branch reads only the first change-set entry, so
     * its row index is the row used for grid columns.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();

        if ("dataset".equals(key)) {
            // 数据集改变清空主指标、副指标维度成员、维度视图数据
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // Worked case: cached dataset A, user picks B (old A) → rebuild with B; user clears
            // the field (new null) → restore branch puts A back.
            DynamicObject oldVal = (DynamicObject) e.getChangeSet()[0].getOldValue();
            // A change to empty is undone by restoring the cached dataset; a first dataset other
            // than the cached one is applied.
            if (newVal != null && (oldVal != null || !newVal.getString("id").equals(getPageCache().get("dataset")))) {
                // The new id is cached before the helper calls below because initBizDim and the
                // page-cache helpers read "dataset" from the cache, not from the field.
                String dataSetId = newVal.getString("id");
                // 缓存新数据集
                getPageCache().put("dataset", dataSetId);
                // 清空维度视图data
                AnalysisCanvasPluginHelper.clearDimViewInPageCache("dimension_view", this.getView());
                // All three view caches, the combined one plus main and sub, are emptied so
                // buildBizModel cannot pick up view ids chosen under the previous dataset.
                AnalysisCanvasPluginHelper.clearDimViewInPageCache("dimension_view_main", this.getView());
                AnalysisCanvasPluginHelper.clearDimViewInPageCache("dimension_view_sub", this.getView());
                // 清空主指标、副指标维度
                clearBizDim();
                // 初始化主指标、副指标维度
                initBizDim();
                // 设置画布新的数据集
                AnalysisCanvasUserSelHelper.refreshUserSelByDataset(this.getView(), IDUtils.toLong(getPageCache().get("canvasId")), getModelId(), IDUtils.toLong(dataSetId));
                // 初始化主副指标维度成员、视图数据到PageCache，非科目
                AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(this.getView(), IDUtils.toLong(getPageCache().get("canvasId")), getModelId(), IDUtils.toLong(dataSetId), AnalysisCanvasEnum.mainBiz, Collections.singletonList(SysDimensionEnum.Account.getNumber()));
                // Both sides are seeded with Account in the same list position as
                // initSingleMembers' ignored dimension numbers; refreshUserSelByDataset runs first
                // so the canvas selection already points to the new dataset.
                AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(this.getView(), IDUtils.toLong(getPageCache().get("canvasId")), getModelId(), IDUtils.toLong(dataSetId), AnalysisCanvasEnum.subBiz, Collections.singletonList(SysDimensionEnum.Account.getNumber()));
                // 主指标、副指标维度默认科目
                getModel().setValue(MAIN_DIM, null);
                getModel().setValue(SUB_DIM, null);
                // The dimensions were nulled first because the MAIN_DIM and SUB_DIM handlers
                // return on an unchanged or null value; clearing makes this Account assignment a
                // real change that rebuilds the grid even when Account was already selected.
                // Setting MAIN_DIM also sets SUB_DIM to Account (the sub member was just cleared),
                // so the next line finds an equal value and returns early.
                getModel().setValue(MAIN_DIM, SysDimensionEnum.Account.getNumber());
                getModel().setValue(SUB_DIM, SysDimensionEnum.Account.getNumber());
            } else {
                // Restoring the cached value fires this handler again; because the old value is
                // null and the new one is the cached id then, the restore does not recurse into a
                // rebuild.
                getModel().setValue("dataset", getPageCache().get("dataset"));
            }
        } else if ("model".equals(key)) {
            // 模型改变清空数据集
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // A chosen model is cached, then the canvas's dataset for that model is looked up and
            // assigned, which enters the dataset branch above and rebuilds both indicators when it
            // differs.
            if (newVal != null) {
                String modelId = newVal.getString("id");
                getPageCache().put("model", modelId);
                String datasetId = AnalysisCanvasUserSelHelper.getDataset(getView(), IDUtils.toLong(getPageCache().get("canvasId")), IDUtils.toLong(modelId));
                // With no dataset for the new model the cached id is dropped first, so the dataset
                // handler's restore branch, reached through the null assignment below, finds no
                // cached id to put back.
                if (datasetId == null) {
                    getPageCache().remove("dataset");
                }
                getModel().setValue("dataset", datasetId);
            } else {
                // Clearing the model field is undone by writing back the id getModelId returns, so
                // the field is not left empty.
                getModel().setValue("model", String.valueOf(getModelId()));
            }
        } else if (SUB_DIMMEMBER.equals(key)) {
            // Only a blank text matters here; buildSubConfig later treats a blank sub member as no
            // sub indicator.
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isBlank(newVal)) {
                // 清空成员，清空成员缓存
                getPageCache().remove(SUB_DIMMEMBER);
            }
        } else if (MAIN_DIM.equals(key)) {
            // 主指标维度改变，清空主指标+单据体相关数据
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            String oldValue = (String) e.getChangeSet()[0].getOldValue();
            // A null value or an unchanged value stops here, which also ends the chain when
            // propertyChanged assigns the same dimension twice.
            if (newVal == null || newVal.equals(oldValue)) {
                // 避免重复请求
                return;
            }
            // 清空主指标+单据体成员&成员选择框值
            clearMainDim();
            // The main grid is rebuilt with the new dimension passed as the only list entry, in
            // the position used elsewhere for ignored dimension numbers.
            AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(getPageCache().get("canvasId")), getModelId(), IDUtils.toLong(getPageCache().get("dataset")), AnalysisCanvasEnum.mainBiz, Collections.singletonList(newVal));

            // 设置副指标维度
            String subMember = Objects.toString(getModel().getValue(SUB_DIMMEMBER), "");
            // Example: sub member blank, main changed to dimension D → SUB_DIM becomes D, firing
            // the SUB_DIM branch and rebuilding the sub grid too; with a sub member chosen the sub
            // dimension is kept unchanged.
            if (StringUtils.isBlank(subMember)) {
                // 副指标成员为空，副指标维度和主指标维度相同
                getModel().setValue(SUB_DIM, newVal);
            }
        } else if (SUB_DIM.equals(key)) {
            // 副指标维度改变，清空副指标+单据体相关数据
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            String oldValue = (String) e.getChangeSet()[0].getOldValue();
            // Same early return as the main side; nulls never get past it, so the blank test below
            // sees only empty or whitespace strings.
            if (newVal == null || newVal.equals(oldValue)) {
                // 避免重复请求
                return;
            }
            if (StringUtils.isBlank(newVal)) {
                getModel().setValue(SUB_DIMMEMBER, null);
                getPageCache().remove(SUB_DIMMEMBER);
            }
            // 清空副指标+单据体成员&成员选择框值
            clearSubDim();
            // Clears the sub member, its cached list and grid, then refills the grid for the new
            // dimension on the subBiz side.
            AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(getPageCache().get("canvasId")), getModelId(), IDUtils.toLong(getPageCache().get("dataset")), AnalysisCanvasEnum.subBiz, Collections.singletonList(newVal));
        } else if ("dimmember".equals(key)) {
            // 监听单据体维度成员文本框值变化，清空下拉列表值
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            // Row index comes from the change set, so the dimension looked up is that of the
            // edited row, not necessarily the focused one.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // The cleared key, dimension number + "_select", is the one openDimSelect reads as the
            // prior selection for a main-grid row, so the next selector opens with nothing
            // preselected.
            if (StringUtils.isBlank(newVal)) {
                //清空单据体当前行下拉框与文本框的数据包
                String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView());
                getPageCache().remove(dimNumber + "_select");
            }
        } else if ("dimselect".equals(key)) {
            // 监听单据体维度成员下拉框值变化，清空文本框值
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Text member and dropdown configuration are kept mutually exclusive per row: a
            // dropdown value locks the text cell, and clearing it unlocks the cell and drops the
            // "dimselect" + dimension relate id that the click handler passes on.
            if (StringUtils.isBlank(newVal)) {
                //清空单据体当前行下拉框与文本框的数据包
                getPageCache().remove("dimselect" + AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView()));
                getView().setEnable(true, rowIndex, "dimmember");
            } else {
                getView().setEnable(false, rowIndex, "dimmember");
            }
        } else if ("dimmemberismulti".equals(key)) {
            // 单据体维度配置，部分逻辑
            Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
            Boolean oldVal = (Boolean) e.getChangeSet()[0].getOldValue();
            // Boolean values are compared by equals; an unchanged flag changes nothing.
            if(newVal.equals(oldVal)){return;}
            // 单据体维度配置
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Turning multi off disables the dropdown cell and clears both row values plus both
            // cache keys for the row's dimension, so the row restarts with no member and no relate
            // id; turning it on only re-enables the cell.
            if (!newVal) {
                getView().setEnable(false, rowIndex, "dimselect");
                getModel().setValue("dimselect", null, rowIndex);
                getModel().setValue("dimmember", null, rowIndex);
                String currEntryDim = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView());
                getPageCache().remove(currEntryDim + "_select");
                getPageCache().remove("dimselect" + currEntryDim);
            } else {
                getView().setEnable(true, rowIndex, "dimselect");
            }
        } else if ("dimmember1".equals(key)) {
            // 监听副指标维度成员文本框值变化，清空下拉列表值
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            // Sub-grid counterpart of the "dimmember" branch; sub keys carry the "_select_1"
            // suffix so they never collide with main-grid keys for the same dimension.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            if (StringUtils.isBlank(newVal)) {
                //清空副指标维度成员下拉框与文本框的数据包
                String dimNumber = getCurrSubEntryDim(rowIndex, this.getView());
                getPageCache().remove(dimNumber + "_select_1");
            }
        } else if ("dimselect1".equals(key)) {
            // 监听副指标维度成员下拉框值变化，清空文本框值
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Sub-grid counterpart of the "dimselect" branch, using "dimselect1" + dimension as
            // the relate-id key.
            if (StringUtils.isBlank(newVal)) {
                //清空副指标维度成员下拉框与文本框的数据包
                getPageCache().remove("dimselect1" + getCurrSubEntryDim(rowIndex, this.getView()));
                getView().setEnable(true, rowIndex, "dimmember1");
            } else {
                getView().setEnable(false, rowIndex, "dimmember1");
            }
        } else if ("dimmemberismulti1".equals(key)) {
            // 单据体维度配置，部分逻辑
            Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
            Boolean oldVal = (Boolean) e.getChangeSet()[0].getOldValue();
            // Sub-grid counterpart of the "dimmemberismulti" branch, clearing the "_select_1" and
            // "dimselect1" keys instead.
            if(newVal.equals(oldVal)){return;}
            // 单据体维度配置
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            if (!newVal) {
                getView().setEnable(false, rowIndex, "dimselect1");
                getModel().setValue("dimselect1", null, rowIndex);
                getModel().setValue("dimmember1", null, rowIndex);
                String currEntryDim = getCurrSubEntryDim(rowIndex, this.getView());
                getPageCache().remove(currEntryDim + "_select_1");
                getPageCache().remove("dimselect1" + currEntryDim);
            } else {
                getView().setEnable(true, rowIndex, "dimselect1");
            }
        }
    }

    /**
     * Resolves the model id from the view through the helper rather than from the "model"
     * page-cache entry; every selector, cache lookup and the built model use this value.
     */
    @Override
    public Long getModelId() {
        return AnalysisCanvasPluginHelper.getModelId(this.getView());
    }

    /**
     * Routes clicks on the buttons, member fields and grid cells; the four member and grid targets
     * open selectors whose results return through closedCallBack.
     */
    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();
        // buildBizModel runs before anything is returned; its KDBizException on a missing main
        // dimension, member or view id aborts the click, so the form stays open and the parent
        // receives nothing.
        if ("btn_ok".equals(ctrlKey)) {
            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("event", "ok");
            returnMap.put("data", buildBizModel());
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        } else if ("btn_cancel".equals(ctrlKey)) {
            // Cancel returns only the event marker, with no data, before closing.
            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("event", "cancel");
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        } else if (MAIN_DIMMEMBER.equals(ctrlKey)) {
            String dimNumber = (String) getModel().getValue(MAIN_DIM);
            // A main-member click without a main dimension is ignored silently, while the sub side
            // below raises a message instead.
            if (StringUtils.isBlank(dimNumber)) {
                return;
            }
            openDimSelect(dimNumber, CLOSE_CALLBACK_MAIN_DIMMEMBER, true, "dimension_view_main");
        } else if (SUB_DIMMEMBER.equals(ctrlKey)) {
            String dimNumber = (String) getModel().getValue(SUB_DIM);
            if (StringUtils.isBlank(dimNumber)) {
                throw new KDBizException(ResManager.loadKDString("请先选择副指标维度。", "AnalysisCanvasBizIndicatorConfigPlugin_7", "epm-eb-formplugin"));
            }
            openDimSelect(dimNumber, CLOSE_CALLBACK_SUB_DIMMEMBER, true, "dimension_view_sub");
        } else if ("dimmember".equals(ctrlKey)) {
            // Passing null makes the helper use the grid's current row; a row not flagged multi
            // opens the single selector and a multi row opens the range selector.
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView());
            if (StringUtils.isBlank(dimNumber)) {
                return;
            }
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(this.getView());
            openDimSelect(dimNumber, "bizMemberCloseCallback", !isMulti, "dimension_view_main");
        } else if ("dimselect".equals(ctrlKey)) {
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView());
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(this.getView());
            // The dropdown configuration opens only for multi rows, matching the cell enabling
            // done in propertyChanged; the cached relate id lets the dialog show the existing
            // configuration.
            if (!isMulti) {
                return;
            }
            String relateId = this.getPageCache().get("dimselect" + dimNumber);
            openDropdownConfig(dimNumber, relateId, "dropdownConfigCloseCallback");
        } else if ("dimmember1".equals(ctrlKey)) {
            String dimNumber = getCurrSubEntryDim(null, this.getView());
            if (StringUtils.isBlank(dimNumber)) {
                return;
            }
            boolean isMulti = getCurrSubEntryIsMulti(this.getView());
            openDimSelect(dimNumber, "bizMemberCloseCallback1", !isMulti, "dimension_view_sub");
        } else if ("dimselect1".equals(ctrlKey)) {
            // Sub-grid counterpart of the "dimselect" click, reading its relate id from
            // "dimselect1" + dimension.
            String dimNumber = getCurrSubEntryDim(null, this.getView());
            boolean isMulti = getCurrSubEntryIsMulti(this.getView());
            if (!isMulti) {
                return;
            }
            String relateId = this.getPageCache().get("dimselect1" + dimNumber);
            openDropdownConfig(dimNumber, relateId, "dropdownConfigCloseCallback1");
        }
    }

    /**
     * Opens the dropdown-configuration dialog modally with the element name parsed from the cached
     * custom item plus canvas, dataset, model, dimension and relate id; its result comes back to
     * closedCallBack under the given action id.
     */
    private void openDropdownConfig(String dimNumber, String relateId, String closeBack) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_analysiscanvas_select");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, closeBack));
        fsp.setCustomParam("name", JSON.parseObject(getPageCache().get("customItem"), CustomItem.class).getName());// 要素名称
        fsp.setCustomParam("canvasId", getPageCache().get("canvasId"));
        fsp.setCustomParam("dataset", getPageCache().get("dataset"));
        fsp.setCustomParam("model", getModelId());
        fsp.setCustomParam("dimNumber", dimNumber);
        fsp.setCustomParam("relateId", relateId);
        this.getView().showForm(fsp);
    }

    /**
     * The four member-selector action ids go to cacheSelectedDim; the two dropdown ids go to the
     * shared helper with mainBiz or subBiz; ids are distinct, so at most one branch handles an
     * event.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (CLOSE_CALLBACK_MAIN_DIMMEMBER.equals(actionId)
                || CLOSE_CALLBACK_SUB_DIMMEMBER.equals(actionId)
                || "bizMemberCloseCallback".equals(actionId)
                || "bizMemberCloseCallback1".equals(actionId)) {
            // 缓存f7选择的维度成员
            cacheSelectedDim(actionId, evt);
        }
        // 处理来自高级维度配置（多重下拉）界面的回调
        if ("dropdownConfigCloseCallback".equals(actionId)) {
            AnalysisCanvasPluginHelper.setSelectedDim(evt, this.getView(), AnalysisCanvasEnum.mainBiz);
        }
        if ("dropdownConfigCloseCallback1".equals(actionId)) {
            AnalysisCanvasPluginHelper.setSelectedDim(evt, this.getView(), AnalysisCanvasEnum.subBiz);
        }
    }



    /**** helper 方法 ****/

    /**
     * 初始化主指标、副指标维度
     */
    private void initBizDim() {
        // Fills both dimension combos with the same items: every dimension of the cached dataset
        // except Metric, with the dimension name as label and number as value; for a dataset with
        // Account, D and Metric this gives Account and D.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(getPageCache().get("dataset")));
        ComboEdit mainComboEdit = this.getControl(MAIN_DIM);
        ComboEdit subComboEdit = this.getControl(SUB_DIM);
        List<ComboItem> data = new ArrayList<>();
        dimensionList.stream().filter(dimension -> !SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())).forEach(dimension -> data.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber())));
        mainComboEdit.setComboItems(data);
        subComboEdit.setComboItems(data);
    }

    /**
     * 清空主指标、副指标维度
     */
    private void clearBizDim() {
        ComboEdit mainComboEdit = this.getControl(MAIN_DIM);
        ComboEdit subComboEdit = this.getControl(SUB_DIM);
        // Combo items are nulled before both sides are cleared; setInitData's edit path calls this
        // before initBizDim refills them.
        mainComboEdit.setComboItems(null);
        subComboEdit.setComboItems(null);
        clearMainDim();
        clearSubDim();
    }

    /**
     * 清空主指标相关数据：成员、成员文本缓存、单据体
     */
    private void clearMainDim() {
        // Removes every main grid row, the main member value and its cached member list, so a
        // later buildMainConfig cannot mix rows or members from an earlier dimension.
        getModel().deleteEntryData("entryentity");
        getModel().setValue(MAIN_DIMMEMBER, null);
        getPageCache().remove(MAIN_DIMMEMBER + "_select");
    }

    /**
     * 清空副指标相关数据：成员、成员文本缓存、单据体
     */
    private void clearSubDim() {
        // Setting the sub member to null passes through the SUB_DIMMEMBER branch of
        // propertyChanged, since that field has a handler while the main member field has none.
        getModel().deleteEntryData("entryentity1");
        getModel().setValue(SUB_DIMMEMBER, null);
        getPageCache().remove(SUB_DIMMEMBER + "_select_1");
    }

    /**
     * 构建BizModel
     *
     * @return BizModel
     */
    private BizModel buildBizModel() {
        // Reads dataset, canvas and box ids from the page cache, so afterCreateNewData and the
        // dataset handler must have written them before OK is clicked.
        String datasetId = getPageCache().get("dataset");
        String canvasId = getPageCache().get("canvasId");
        String boxId = getPageCache().get("usedBoxId");
        BizModel bizModel = new BizModel();
        List<BizValue> configs = new ArrayList<>(2);
        JSONObject dimensionViewsMain = AnalysisCanvasPluginHelper.getDimensionView("dimension_view_main", this.getView());
        JSONObject dimensionViewsSub = AnalysisCanvasPluginHelper.getDimensionView("dimension_view_sub", this.getView());
        JSONObject dimensionViewsAll = AnalysisCanvasPluginHelper.getDimensionView("dimension_view", this.getView());
        String mainTabName = ResManager.loadKDString("主指标维度取值", "AnalysisCanvasBizIndicatorConfigPlugin_5", "epm-eb-business");
        String subTabName = ResManager.loadKDString("副指标维度取值", "AnalysisCanvasBizIndicatorConfigPlugin_6", "epm-eb-business");
        // Missing view ids on either tab are rejected before any config is built; the tab names
        // make the message point at the right tab.
        ModelHelper.checkViewIdExisted(mainTabName, dimensionViewsMain);
        ModelHelper.checkViewIdExisted(subTabName, dimensionViewsSub);
        // 主指标配置
        BizValue mainConfig = buildMainConfig(datasetId, canvasId, dimensionViewsMain);
        // 副指标配置
        BizValue subConfig = buildSubConfig(datasetId, canvasId, dimensionViewsSub);
        // When a sub indicator exists, each pair of matching grid dimensions (getS false on both)
        // is unified: a main relSelectId wins and its view is copied to the sub and combined maps,
        // else a sub relSelectId is copied to main along with the sub view, else the main view is
        // copied over. Example: both have D, main relSelectId r1, sub none → sub gets r1 and
        // main's D view.
        if (subConfig != null) {
            // Every main entry is compared with every sub entry, so the work grows as main count
            // times sub count.
            mainConfig.getDims().stream().filter(p -> !p.getS()).forEach(leftDim ->
                subConfig.getDims().stream().filter(p -> !p.getS()).forEach(rightDim -> {
                    if (leftDim.getDim().equals(rightDim.getDim())) {
                        if (StringUtils.isNotBlank(leftDim.getRelSelectId())) {
                            rightDim.setRelSelectId(leftDim.getRelSelectId());
                            dimensionViewsSub.fluentPut(leftDim.getDim(), dimensionViewsMain.get(leftDim.getDim()));
                            dimensionViewsAll.fluentPut(leftDim.getDim(), dimensionViewsMain.get(leftDim.getDim()));
                        } else if(StringUtils.isNotBlank(rightDim.getRelSelectId())) {
                            leftDim.setRelSelectId(rightDim.getRelSelectId());
                            dimensionViewsMain.fluentPut(rightDim.getDim(), dimensionViewsSub.get(rightDim.getDim()));
                            dimensionViewsAll.fluentPut(rightDim.getDim(), dimensionViewsSub.get(rightDim.getDim()));
                        } else {
                            dimensionViewsSub.fluentPut(leftDim.getDim(), dimensionViewsMain.get(leftDim.getDim()));
                            dimensionViewsAll.fluentPut(leftDim.getDim(), dimensionViewsMain.get(leftDim.getDim()));
                        }
                    }
                })
            );
            configs.add(mainConfig);
            configs.add(subConfig);
        } else {
            configs.add(mainConfig);
            // Without a sub indicator only the main grid's non-S dimension views are added to the
            // combined map.
            mainConfig.getDims().stream().filter(p -> !p.getS()).forEach(leftDim -> dimensionViewsAll.fluentPut(leftDim.getDim(), dimensionViewsMain.get(leftDim.getDim())));
        }
        // The combined map starts from the "dimension_view" cache and now also holds each grid
        // dimension's chosen view.
        bizModel.setDimensionViews(dimensionViewsAll);
        bizModel.setBizConfig(configs);
        bizModel.setModel(String.valueOf(getModelId()));
        bizModel.setDataset(datasetId);
        // Both flags are written false before the model is handed back.
        bizModel.setAdd(false);
        bizModel.setEdit(false);
        // The returned dataset is not used here; the call is made with canvas, box and dataset ids
        // just before the model is returned.
        AnalysisCubeService.getInstance().getAnalysisDataset(IDUtils.toLong(canvasId), IDUtils.toLong(boxId), IDUtils.toLong(datasetId));
        return bizModel;
    }


    /**
     * Validates that a main dimension and member are set, builds dimension models from the main
     * grid, takes the number of the first cached member as num, fixes value at 0.0 and checks the
     * member against the dimension's view.
     */
    private BizValue buildMainConfig(String datasetId, String canvasId, JSONObject dimensionViews) {
        // 主指标维度
        Object mainDim = getModel().getValue(MAIN_DIM);
        if (mainDim == null) {
            throw new KDBizException(ResManager.loadKDString("请选择主指标维度。", "AnalysisCanvasBizIndicatorConfigPlugin_0", "epm-eb-formplugin"));
        }
        // 主指标成员
        Object mainMember = getModel().getValue(MAIN_DIMMEMBER);
        // A null, empty or whitespace member is rejected here, before the cached selection list
        // below is read.
        if (StringUtils.isBlank(Objects.toString(mainMember, ""))) {
            throw new KDBizException(ResManager.loadKDString("请选择主指标成员。", "AnalysisCanvasBizIndicatorConfigPlugin_1", "epm-eb-formplugin"));
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        List<DimensionModel> dimModels = AnalysisCanvasPluginHelper.buildDimensionModel(this.getView(), modelCache, dimensionViews, datasetId, AnalysisCanvasEnum.mainBiz);
        // 主指标成员
        String mainItemStr = this.getPageCache().get(MAIN_DIMMEMBER + "_select");
        // The member number comes from the cached JSON list written by cacheSelectedDim, not from
        // the displayed text; only its first entry is used.
        List<TextEditSelectItem> mainItemList = JSON.parseArray(mainItemStr, TextEditSelectItem.class);

        BizValue mainConfig = new BizValue();
        mainConfig.setDim(mainDim.toString());
        mainConfig.setNum(mainItemList.get(0).getNumber());
        mainConfig.setValue(0.0);
        mainConfig.setDims(dimModels);
        mainConfig.setDimensionViews(dimensionViews);
        // The view id is looked up in the main view map under the main dimension number, so a view
        // must be recorded for that dimension.
        AnalysisCanvasPluginHelper.checkDimension(modelCache, IDUtils.toLong(datasetId), mainConfig.getDim(), IDUtils.toLong(dimensionViews.getString(mainConfig.getDim())), mainConfig.getNum());
        return mainConfig;
    }

    /**
     * Returns null when either the sub dimension or member is blank, which buildBizModel treats as
     * a main-only configuration; unlike the main side no value is set.
     */
    private BizValue buildSubConfig(String datasetId, String canvasId, JSONObject dimensionViews) {
        // 副指标维度
        String subDim = (String) getModel().getValue(SUB_DIM);
        if (StringUtils.isBlank(subDim)) {
            return null;
        }
        // 副指标成员
        Object subMember = getModel().getValue(SUB_DIMMEMBER);
        if (StringUtils.isBlank(Objects.toString(subMember, ""))) {
            // A null, empty or whitespace sub member makes the sub indicator optional and returns
            // null.
            return null;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        List<DimensionModel> dimModels = AnalysisCanvasPluginHelper.buildDimensionModel(this.getView(), modelCache, dimensionViews, datasetId, AnalysisCanvasEnum.subBiz);
        String subItemStr = this.getPageCache().get(SUB_DIMMEMBER + "_select_1");
        List<TextEditSelectItem> subItemList = JSON.parseArray(subItemStr, TextEditSelectItem.class);

        BizValue subConfig = new BizValue();
        subConfig.setDim(subDim);
        // As on the main side, only the first entry of the "_select_1" cached list supplies the
        // member number.
        subConfig.setNum(subItemList.get(0).getNumber());
        subConfig.setDims(dimModels);
        subConfig.setDimensionViews(dimensionViews);
        AnalysisCanvasPluginHelper.checkDimension(modelCache, IDUtils.toLong(datasetId), subConfig.getDim(), IDUtils.toLong(dimensionViews.getString(subConfig.getDim())), subConfig.getNum());
        return subConfig;
    }

    /**
     * Opens the member selector for one dimension: the filter always restricts to the model, adds
     * the dataset for Account and three data types for Metric, and leaves any other dimension
     * filtered by model alone.
     */
    private void openDimSelect(String dimNumber, String callback, boolean singleSelect, String viewKey) {
        // 模型Id
        Long modelId = this.getModelId();
        // 数据集Id
        Long dataSetId = IDUtils.toLong(getPageCache().get("dataset"));
        // 查询维度缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // 业务模型Id
        Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);
        // F7的查询条件
        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("model", "=", modelId));
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("dataset", "=", dataSetId));
        } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("datatype", "in", Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex())));
        }
        // 视图Id
        long viewId = AnalysisCanvasPluginHelper.getViewId(modelId, dataSetId, dimNumber, viewKey, this.getView());
        // 选择key
        String selectKey;
        // The two indicator callbacks key their cached list by field key; grid callbacks key it by
        // dimension number. Example: a sub-grid click on dimension D reads "D_select_1", a
        // main-grid click reads "D_select".
        if (CLOSE_CALLBACK_MAIN_DIMMEMBER.equals(callback)) {
            selectKey = MAIN_DIMMEMBER;
        } else if (CLOSE_CALLBACK_SUB_DIMMEMBER.equals(callback)) {
            selectKey = SUB_DIMMEMBER;
        } else {
            selectKey = dimNumber;
        }
        String selectItemStr = this.getPageCache().get(selectKey + "_select");
        if("bizMemberCloseCallback1".equals(callback) || CLOSE_CALLBACK_SUB_DIMMEMBER.equals(callback)){
            selectItemStr = this.getPageCache().get(selectKey + "_select_1");
        }
        // Single selection uses openNewF7; otherwise the range selector also needs the business
        // model id; both receive the earlier selection so it can be preselected.
        if (singleSelect) {
            AnalysisCanvasPluginHelper.openNewF7(modelId, dataSetId, dimNumber, viewId, callback, qFilters, selectItemStr, this.getView(), this);
        } else {
            AnalysisCanvasPluginHelper.openCustomF7Range(modelId, bizModelId, dataSetId, dimNumber, viewId, callback, qFilters, selectItemStr, this.getView(), this);
        }
    }

    /**
     * 缓存F7选择的成员
     *
     * @param actionId actionId
     * @param evt      evt
     */
    private void cacheSelectedDim(String actionId, ClosedCallBackEvent evt) {
        // A null return, as when the selector is closed without choosing, leaves fields and cache
        // unchanged.
        if (evt.getReturnData() == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        List<TextEditSelectItem> list = new ArrayList<>();
        String viewKey;
        if (CLOSE_CALLBACK_MAIN_DIMMEMBER.equals(actionId) || "bizMemberCloseCallback".equals(actionId)) {
            viewKey = "dimension_view_main";
        } else {
            viewKey = "dimension_view_sub";
        }
        // The helper fills sb with the display text and list with the chosen items, using the main
        // or sub view map picked above.
        AnalysisCanvasPluginHelper.buildSelectF7ReturnValue(sb, list, evt, viewKey, this.getView());

        // The display text drops the last character when sb holds a comma after position 0,
        // otherwise it is empty. Example: "A,B," becomes "A,B", and an empty sb gives "". The main
        // member is always overwritten, even with an empty list.
        if (CLOSE_CALLBACK_MAIN_DIMMEMBER.equals(actionId)) {
            // 缓存主指标维度成员
            getPageCache().put(MAIN_DIMMEMBER + "_select", JSON.toJSONString(list));
            // 设置主指标成员
            getModel().setValue(MAIN_DIMMEMBER, sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
        }
        // The sub member is updated only when something was chosen, so an empty result keeps the
        // previous sub member.
        if (CLOSE_CALLBACK_SUB_DIMMEMBER.equals(actionId)) {
            // f7回调返回值不为空
            if (list.size() > 0) {
                // 缓存副指标维度成员
                getPageCache().put(SUB_DIMMEMBER + "_select_1", JSON.toJSONString(list));
                // 设置副指标成员
                getModel().setValue(SUB_DIMMEMBER, sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
            }
        }
        // Writes the text into the current main-grid row, then caches the list under that row's
        // dimension number + "_select", the key openDimSelect and the "dimmember" handler use.
        if ("bizMemberCloseCallback".equals(actionId)) {
            // 缓存单据体维度成员
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView());
            // 设置单据体维度成员
            getModel().setValue("dimmember", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", AnalysisCanvasPluginHelper.getCurrEntryRow(this.getView()));
            getPageCache().put(dimNumber + "_select", JSON.toJSONString(list));
        }
        // Sub-grid counterpart, caching under dimension number + "_select_1".
        if ("bizMemberCloseCallback1".equals(actionId)) {
            // 缓存单据体维度成员
            String dimNumber = getCurrSubEntryDim(null, this.getView());
            // 设置单据体维度成员
            getModel().setValue("dimmember1", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", getCurrSubEntryRow(this.getView()));
            getPageCache().put(dimNumber + "_select_1", JSON.toJSONString(list));
        }
    }

    /**
     * A null row index means the current row of the sub grid; the dimension number is read from
     * that row's dimnumber1 column.
     */
    private String getCurrSubEntryDim(Integer rowIndex, IFormView formView) {
        if (rowIndex == null) {
            rowIndex = getCurrSubEntryRow(formView);
        }
        DynamicObject row = formView.getModel().getEntryRowEntity("entryentity1", rowIndex);
        return row.getString("dimnumber1");
    }

    /**
     * Reads the multi flag of the sub grid's current row.
     */
    private Boolean getCurrSubEntryIsMulti(IFormView formView) {
        DynamicObject row = formView.getModel().getEntryRowEntity("entryentity1", getCurrSubEntryRow(formView));
        return row.getBoolean("dimmemberismulti1");
    }

    /**
     * Current row index of the sub grid, used for both its dimension and multi-flag lookups.
     */
    private int getCurrSubEntryRow(IFormView formView) {
        return formView.getModel().getEntryCurrentRowIndex("entryentity1");
    }
}
