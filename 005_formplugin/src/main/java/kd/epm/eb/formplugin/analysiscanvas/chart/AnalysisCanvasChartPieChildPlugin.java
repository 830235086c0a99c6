/*
 * Drives the pie-chart settings sub-page of an analysis canvas. It fills the series-dimension
 * combo and the dimension entry rows from the model cache, and lets the user pick series ranges,
 * members and custom conditions in popup selectors. On confirmation it assembles a ChartModel for
 * the parent page. Selections live in the page cache under keys such as "dimension_view",
 * "serialdimrange_select", "<dim>_select" and "dimselect<dim>"; click handlers, close callbacks,
 * property-change handlers and buildChartModel all read and write these keys. Popups opened from
 * click return through closedCallBack, so their action ids must match the callback names passed to
 * openDimSelect.
 */
package kd.epm.eb.formplugin.analysiscanvas.chart;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.model.ChartConfigModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasChartEnum;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasEnum;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPluginHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasUserSelHelper;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 图表（饼图）
 */
public class AnalysisCanvasChartPieChildPlugin extends AbstractBasePlugin implements SubPage, AnalysisCanvasChartHelper {

    /**
     * Prepares the form once on open, and a blank dataset id leaves everything empty. A
     * "chartModel" custom parameter means an existing chart is being edited, so its saved settings
     * are restored. Otherwise the combo and entry rows are filled from the dataset with no
     * dimension excluded.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String canvasId = getCanvasId(this.getView());
        String datasetId = getDatasetId(this.getView());
        if (StringUtils.isEmpty(datasetId)) {
            // 无数据集
            return;
        }
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam("chartModel");
        ChartModel chartModel = JSONObject.parseObject(customParam, ChartModel.class);
        if (chartModel != null) {
            // 编辑
            ChartConfigModel chartConfig = chartModel.getChartConfig().get(0);
            // Only the first chart config is read. The relation ids are cached as JSON so
            // buildChartModel can copy them back into the rebuilt model.
            this.getPageCache().put("relationId", JSON.toJSONString(chartModel.getRelationId()));
            // 设置维度值
            this.getModel().setValue("serialdim", chartConfig.getSerDim());
            // 维度和视图关系
            JSONObject dimensionViews = chartConfig.getDimensionViews();
            // A saved chart without dimension views falls back to an empty object, so the
            // "dimension_view" cache entry is still written as "{}" rather than skipped.
            if (dimensionViews == null) {
                dimensionViews = new JSONObject();
            }
            this.getPageCache().put("dimension_view", dimensionViews.toJSONString());
            // 获取模型维度缓存数据
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());

            // The series range is emptied before initDimData runs, so the range field and its
            // "_select" cache end up holding only what the saved config restores.
            this.clear();
            // 设置下拉框
            this.initComboBox();
            // 设置选择的维度//设置维和系列维成员值
            this.initDimData(canvasId, chartModel, IDUtils.toLong(datasetId), dimensionViews, modelCache);
        } else {
            // 设置下拉框
            this.initComboBox();

            // For a new chart, member and view choices are cached before the entry rows are filled
            // for the same canvas, model and dataset. The empty list excludes no dimension, unlike
            // a dataset switch in dealMsg, which excludes Account.
            AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(
                    this.getView(),
                    IDUtils.toLong(canvasId),
                    this.getModelId(),
                    IDUtils.toLong(datasetId),
                    AnalysisCanvasEnum.chart,
                    Collections.emptyList());

            // 将维度成员和视图设置到下拉框
            AnalysisCanvasUserSelHelper.initDimEntryEntityData(
                    this.getView(),
                    IDUtils.toLong(canvasId),
                    this.getModelId(),
                    IDUtils.toLong(datasetId),
                    AnalysisCanvasEnum.chart,
                    Collections.emptyList());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the three picker controls so their clicks reach click, which opens the
        // matching selector popup.
        this.addClickListeners("serialdimrange", "dimmember", "dimselect");
    }

    /**
     * Keeps the page cache in step with the form. Whenever a picker field is blanked, its cached
     * selection is dropped, so the next popup does not reopen with old choices and buildChartModel
     * does not read them.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Changing the series dimension invalidates its range. The entry is then rebuilt with the
        // new series dimension in the ignore list, so one dimension is not offered both as series
        // and as an entry row.
        if ("serialdim".equals(key)) {
            // 系列维度
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            // 应清空已选择的系列维度范围
            this.clearSerialRange();
            // 重构基础框架维度（同时维的维度也要剔除系列维）
            this.rebuildDimEntry(null, newVal);
        } else if ("dimmember".equals(key)) {
            // 成员
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // 应清空已选择的维度项
            if (StringUtils.isBlank(newVal)) {
                // The row's dimension number forms the "<dim>_select" key that cacheSelectedDim
                // wrote for this dimension.
                String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView());
                this.getPageCache().remove(dimNumber + "_select");
            }
        } else if ("serialdimrange".equals(key)) {
            // 系列维度范围
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isBlank(newVal)) {
                this.getPageCache().remove("serialdimrange_select");
            }
        } else if ("dimselect".equals(key)) {
            // 成员选择
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            // A custom condition and an explicit member list exclude each other. While dimselect
            // has a value, the row's member field is locked. Clearing it drops the
            // "dimselect<dim>" config and unlocks the member field.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // 应清空已配置项
            if (StringUtils.isBlank(newVal)) {
                String currEntryDim = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView());
                this.getPageCache().remove("dimselect" + currEntryDim);
                this.getView().setEnable(true, rowIndex, "dimmember");
            } else {
                this.getView().setEnable(false, rowIndex, "dimmember");
            }
        } else if ("dimmemberismulti".equals(key)) {
            // 是否多选
            Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
            Boolean oldVal = (Boolean) e.getChangeSet()[0].getOldValue();
            // Unchanged values return early, so re-setting the same flag does not wipe the row's
            // selections.
            if (newVal.equals(oldVal)) {
                return;
            }
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Multi-select enables the custom-condition field. Switching back to single clears the
            // row's condition and member and both of their cache keys, so the row keeps nothing
            // chosen under multi-select.
            if (newVal) {
                // 多选
                this.getView().setEnable(true, rowIndex, "dimselect");
            } else {
                // 单选
                this.getView().setEnable(false, rowIndex, "dimselect");
                this.getModel().setValue("dimselect", null, rowIndex);
                this.getModel().setValue("dimmember", null, rowIndex);
                String currEntryDim = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView());
                this.getPageCache().remove(currEntryDim + "_select");
                this.getPageCache().remove("dimselect" + currEntryDim);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();

        // For the series range, a missing series dimension is reported to the user as an error
        // rather than ignored. The range popup opens in multi-select mode.
        if ("serialdimrange".equals(ctrlKey)) {
            // 系列维度范围（磁贴选择维度范围）
            Object dim = this.getModel().getValue("serialdim");
            if (dim == null || StringUtils.isBlank(dim.toString())) {
                throw new KDBizException(ResManager.loadKDString("请选择系列维度。", "AnalysisCanvasChartPieChildPlugin_1", "epm-eb-formplugin"));
            }
            String dimNumber = dim.toString();
            // 弹出框选择磁贴维度范围
            this.openDimSelect(dimNumber, "chartSerRangeCloseCallback", false, "dimension_view");
        } else if ("sourcedimmember".equals(ctrlKey)) {
            // 转换源
            Object dim = this.getModel().getValue("serialdim");
            // The conversion source and target each pick exactly one member of the series
            // dimension, and both silently do nothing when no series dimension is set.
            if (dim == null || StringUtils.isBlank(dim.toString())) {
                return;
            }
            String dimNumber = dim.toString();
            // 弹出框选择转换源成员(只能选一个)
            this.openDimSelect(dimNumber, "chartSourceDimMemberCloseCallback", true, "dimension_view");
        } else if ("targetdimmember".equals(ctrlKey)) {
            // 转换目标
            Object dim = this.getModel().getValue("serialdim");
            if (dim == null || StringUtils.isBlank(dim.toString())) {
                return;
            }
            String dimNumber = dim.toString();
            // 弹出框选择转换目标成员(只能选一个)
            this.openDimSelect(dimNumber, "chartTargetDimMemberCloseCallback", true, "dimension_view");
        } else if ("dimmember".equals(ctrlKey)) {
            // 成员
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView());
            // Opens the member picker for the currently selected entry row. The popup is
            // single-select unless that row is marked multi.
            if (StringUtils.isBlank(dimNumber)) {
                // 未选中维度
                return;
            }
            // 维度是否多选
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(this.getView());
            // 弹出框选择维度范围（单选或多选）
            this.openDimSelect(dimNumber, "chartMemberCloseCallback", !isMulti, "dimension_view");
        } else if ("dimselect".equals(ctrlKey)) {
            // 自定义条件
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView());
            // Custom conditions apply only to multi-select rows. An existing "dimselect<dim>" id
            // is passed so the dialog can reopen the saved condition.
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(this.getView());
            if (!isMulti) {
                // 单选
                return;
            }
            // 是否存在缓存
            String relateId = this.getPageCache().get("dimselect" + dimNumber);
            // 弹出框，设置自定义条件
            openDropdownConfig(this, this.getView(), this.getModelId(), dimNumber, relateId, "dropdownConfigCloseCallback");
        }
    }

    /**
     * 业务数据刷新
     */
    public void dealMsg(CommandParam commandParam) {
        // buildChartModel validates first and throws KDBizException on missing input, so nothing
        // is sent to the parent unless the required fields are set.
        if ("btn_ok".equals(commandParam.getOperation())) {
            ChartModel chartModel = this.buildChartModel();
            // 发送到父页面
            CommandParam cmd = new CommandParam(AnalysisCanvasChartEnum.map.getFormName(),
                    "eb_analysiscanvas_parent",
                    "btn_ok",
                    new Object[]{chartModel});
            // The built model goes to the parent form "eb_analysiscanvas_parent" under operation
            // "btn_ok", addressed from the form name of AnalysisCanvasChartEnum.map.
            sendMsg(this.getView(), cmd);
        }

        // 切换数据集。
        if ("dataset".equals(commandParam.getOperation())) {

            // 清空选择的维度信息
            AnalysisCanvasPluginHelper.clearDimViewInPageCache("dimension_view", this.getView());

            // 获取数据集ID
            String dataSetId = (String) commandParam.getParam().get(0);

            // 设置用户可选择的维度和成员
            AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(
                    this.getView(),
                    IDUtils.toLong(getCanvasId(this.getView())),
                    this.getModelId(),
                    IDUtils.toLong(dataSetId),
                    AnalysisCanvasEnum.chart,
                    Collections.singletonList(SysDimensionEnum.Account.getNumber()));

            // 将用户可选择的维度和成员显示到下拉框
            AnalysisCanvasUserSelHelper.initDimEntryEntityData(
                    this.getView(),
                    IDUtils.toLong(getCanvasId(this.getView())),
                    this.getModelId(),
                    IDUtils.toLong(dataSetId),
                    AnalysisCanvasEnum.chart,
                    Collections.singletonList(SysDimensionEnum.Account.getNumber()));

            // 设置下拉框
            this.initComboBox();

            // After a dataset switch, the old views are cleared first, then the new dataset's
            // choices are cached and shown with Account excluded, then the combo is refilled.
            // Finally the series dimension and its range are reset, because they were chosen
            // against the previous dataset.
            this.getModel().setValue("serialdim", null);

            this.clear();
        }
    }

    /**
     * 弹出框回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Routes popup results by action id. Range and member pickers go through cacheSelectedDim,
        // and the custom-condition dialog goes through setSelectedDim. Any other action id is
        // ignored here.
        String actionId = evt.getActionId();
        // 设置维度项
        if ("chartHorRangeCloseCallback".equals(actionId)
                || actionId.startsWith("chartSerRangeCloseCallback")
                || actionId.startsWith("chartMemberCloseCallback")) {
            this.cacheSelectedDim(actionId, evt);
        }
        // 设置自定义条件。
        if ("dropdownConfigCloseCallback".equals(actionId)) {
            setSelectedDim(evt, this.getView(), AnalysisCanvasEnum.chart);
        }
    }

    protected void cacheSelectedDim(String actionId, ClosedCallBackEvent evt) {
        // A null return means the popup was cancelled, so the field and cache keep their previous
        // values.
        if (evt.getReturnData() == null) {
            // 点击取消按钮
            return;
        }
        StringBuilder sb = new StringBuilder();
        List<TextEditSelectItem> list = new ArrayList<>();
        // After this call, sb supplies the field's display text and list supplies the items cached
        // for reopening the popup.
        AnalysisCanvasPluginHelper.buildSelectF7ReturnValue(sb, list, evt, "dimension_view", this.getView());

        // The display text drops its last character when sb holds a comma after position 0, so
        // "A,B," becomes "A,B". With no such comma the field is set to empty. The list is cached
        // under the same key openDimSelect reads, so the popup reopens with these items.
        if ("chartSerRangeCloseCallback".equals(actionId)) {
            // 系列维度范围（选择维度范围）
            this.getModel().setValue("serialdimrange", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : StringUtils.EMPTY);
            // 保存已选的数据
            this.getPageCache().put("serialdimrange_select", JSON.toJSONString(list));
        } else if ("chartMemberCloseCallback".equals(actionId)) {
            // 成员
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView());
            // Member results go to the current entry row and are cached per dimension as
            // "<dim>_select". propertyChanged removes this same key when the member is blanked.
            this.getModel().setValue("dimmember", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : StringUtils.EMPTY,
                    AnalysisCanvasPluginHelper.getCurrEntryRow(this.getView()));
            // 保存已选的数据
            this.getPageCache().put(dimNumber + "_select", JSON.toJSONString(list));
        }
    }

    /**
     * 构建chartModel
     ***/
    private ChartModel buildChartModel() {

        //校验必填项
        this.checkRequiredData();

        // Chart type is read from the parent form's "charttype" field rather than from this page.
        String chartType = this.getView().getParentView().getModel().getValue("charttype").toString();
        String datasetId = getDatasetId(this.getView());
        String canvasId = getCanvasId(this.getView());
        // usedBoxId is read from the page cache and, together with the canvas and dataset ids, is
        // passed to AnalysisCubeService before the model is returned.
        String boxId = this.getPageCache().get("usedBoxId");
        // 获取模型维度缓存数据
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        // 维度和视图关系
        JSONObject dimensionViews = AnalysisCanvasPluginHelper.getDimensionView("dimension_view", this.getView());

        // 校验是否所有维度都具有组合视图
        ModelHelper.checkViewIdExisted(dimensionViews);

        // The series dimension and its members are built from the "serialdim" field, the
        // "serialdimrange" field and the "_select" suffix. They are then passed with the views
        // into buildConfigModel as a "pie" chart config.
        Pair<String, List<MemberModel>> serDimPair = buildDimMember(this.getView(), modelCache, datasetId, "serialdim", "serialdimrange", "_select", dimensionViews);
        // 获取图表配置参数
        ChartConfigModel chartConfig = this.buildConfigModel(this.getView(), modelCache, datasetId, dimensionViews, "pie", serDimPair, AnalysisCanvasEnum.chart);

        // 封装成ChartModel
        ChartModel chartModel = new ChartModel();
        chartModel.setModel(String.valueOf(this.getModelId()));
        chartModel.setDataset(datasetId);
        chartModel.setType(chartType);
        chartModel.setChartConfig(Collections.singletonList(chartConfig));
        // Relation ids come from the cache entry that afterCreateNewData writes when editing.
        List<String> relationId = JSONObject.parseArray(this.getPageCache().get("relationId"), String.class);
        chartModel.setRelationId(relationId);
        // Both the add and edit flags are set to false on the model sent back.
        chartModel.setAdd(false);
        chartModel.setEdit(false);
        chartModel.setDimensionViews(dimensionViews);

        AnalysisCubeService.getInstance().getAnalysisDataset(IDUtils.toLong(canvasId), IDUtils.toLong(boxId), IDUtils.toLong(datasetId));
        return chartModel;
    }

    /**
     * Only resets the series range; it runs on edit-open and after a dataset switch.
     */
    protected void clear() {
        this.clearSerialRange();
    }

    /**
     * 清空已选择的系列维度范围
     */
    protected void clearSerialRange() {
        // Both the displayed range and the cached item list are dropped. checkRequiredData tests
        // the cache, so clearing only the field would leave the old items passing validation.
        this.getModel().setValue("serialdimrange", null);
        this.getPageCache().remove("serialdimrange_select");
    }

    protected void initComboBox() {
        // Null means there is no horizontal dimension to exclude, so only Metric is left out.
        this.initSerialDim(null);
    }

    /**
     * 初始化系列维度下拉框。
     *
     * @param horDim 需排除的横向维度
     */
    protected void initSerialDim(String horDim) {
        // Rebuilds the combo from the dataset's dimensions. Each dimension number is compared with
        // horDim, so a null horDim matches nothing. For example, with dimensions Account, Entity
        // and Metric and horDim "Entity", only Account is offered.
        Long modelId = this.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long datasetId = IDUtils.toLong(getDatasetId(this.getView()));
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        ComboEdit comboEdit = (ComboEdit) this.getView().getControl("serialdim");
        List<ComboItem> data = new ArrayList<>();
        dimensionList.forEach(dimension -> {
            String dimNumber = dimension.getNumber();
            if (dimNumber.equals(horDim) || SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                return;
            }
            data.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber()));
        });
        comboEdit.setComboItems(data);
    }

    /**
     * 编辑时候设置维度值
     *
     * @param canvasId      画布ID
     * @param chartModel    图表Model
     * @param datasetId     数据集ID
     * @param dimensionView 轴－视图关系
     */
    protected void initDimData(String canvasId, ChartModel chartModel, Long datasetId, JSONObject dimensionView, IModelCacheHelper modelCache) {
        // An edit without configs leaves the combo and entry rows as initComboBox filled them.
        if (CollectionUtils.isEmpty(chartModel.getChartConfig())) {
            // 配置项为空
            return;
        }
        // Order matters: initMultipleMembers must run first, because the same ignoreDimNumbers
        // list is then passed to both later calls.
        ChartConfigModel chartConfig = chartModel.getChartConfig().get(0);
        // 获取维度列表
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        // 已处理的维度，将在下拉框中过滤
        List<String> ignoreDimNumbers = new ArrayList<>(4);
        // 处理系列维度和系列维度成员
        AnalysisCanvasUserSelHelper.initMultipleMembers(this.getView(),
                modelCache,
                dimensionList,
                dimensionView,
                chartConfig.getSerDim(),
                chartConfig.getSerMems(),
                ignoreDimNumbers,
                "serialdim",
                "serialdimrange",
                AnalysisCanvasEnum.chart);
        // 设置用户可选择的维度和成员
        AnalysisCanvasUserSelHelper.putDimMemAndViewToPageCache(this.getView(),
                modelCache,
                IDUtils.toLong(canvasId),
                datasetId,
                chartConfig.getDims(),
                dimensionView,
                AnalysisCanvasEnum.chart,
                ignoreDimNumbers);
        // 将用户可选择的维度和成员显示到下拉框
        AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(),
                IDUtils.toLong(canvasId),
                this.getModelId(),
                datasetId,
                AnalysisCanvasEnum.chart,
                ignoreDimNumbers);
    }

    /**
     * 打开维度选择框
     *
     * @param dimNumber    维度编码
     * @param callback     回调事件
     * @param singleSelect 是否单选
     * @param viewKey      视图key
     */
    private void openDimSelect(String dimNumber, String callback, boolean singleSelect, String viewKey) {
        // Opens either a single-select F7 or a range picker for a dimension, preloaded with
        // earlier choices. Filters always restrict to the current model. Account members are
        // further limited to the dataset, and Metric members to the currency, non-monetary and
        // rate data types.
        Long modelId = this.getModelId();
        Long datasetId = IDUtils.toLong(getDatasetId(this.getView()));
        // 缓存中获取业务模型
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = modelCache.getBusModelByDataSet(datasetId);
        // 根据模型和数据集过滤
        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("model", "=", modelId));
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("dataset", "=", datasetId));
        } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
            // 数值类型
            qFilters.add(new QFilter("datatype", "in", Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex())));
        }
        long viewId = AnalysisCanvasPluginHelper.getViewId(modelId, datasetId, dimNumber, viewKey, this.getView());

        // Range picks are read from "serialdimrange_select" and other picks from "<dim>_select".
        // Choosing the key the same way cacheSelectedDim writes it lets the popup show the
        // previous selection.
        String selectKey;
        if ("chartSerRangeCloseCallback".equals(callback)) {
            selectKey = "serialdimrange";
        } else {
            selectKey = dimNumber;
        }
        String selectItemStr = this.getPageCache().get(selectKey + "_select");

        // Only the range picker receives the business model id looked up from the dataset.
        if (singleSelect) {
            AnalysisCanvasPluginHelper.openNewF7(modelId, datasetId, dimNumber, viewId, callback, qFilters, selectItemStr, this.getView(), this);
        } else {
            AnalysisCanvasPluginHelper.openCustomF7Range(modelId, bizModelId, datasetId, dimNumber, viewId, callback, qFilters, selectItemStr, this.getView(), this);
        }
    }

    /**
     * 重构维的维度值。
     * 系列维度选择时需要重构维的维度值
     *
     * @param horDim    横向维度
     * @param serialDim 系列维度
     */
    protected void rebuildDimEntry(String horDim, String serialDim) {
        // Rebuilds the entry rows, excluding the given horizontal and series dimensions. Blank
        // values are skipped, so rebuildDimEntry(null, null) rebuilds with nothing excluded.
        // Nothing happens without a model id.
        Long modelId = this.getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        List<String> ignoreDimNumbers = new ArrayList<>(4);
        if (StringUtils.isNotBlank(horDim)) {
            ignoreDimNumbers.add(horDim);
        }
        if (StringUtils.isNotBlank(serialDim)) {
            ignoreDimNumbers.add(serialDim);
        }
        AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(),
                IDUtils.toLong(getCanvasId(this.getView())),
                this.getModelId(),
                IDUtils.toLong(getDatasetId(this.getView())),
                AnalysisCanvasEnum.chart,
                ignoreDimNumbers);
    }

    /**
     * Runs before any model is built. The series dimension is checked for null only. The range is
     * checked through its cached item list rather than through the displayed text.
     */
    private void checkRequiredData() {

        //系列维度是否已选择
        Object serDim = this.getModel().getValue("serialdim");
        if (serDim == null) {
            throw new KDBizException(ResManager.loadKDString("请选择系列维度。", "AnalysisCanvasChartPieChildPlugin_1", "epm-eb-formplugin"));
        }

        //系列维度取值是否已选择
        String serDimRanges = this.getPageCache().get("serialdimrange_select");
        if (StringUtils.isBlank(serDimRanges)) {
            throw new KDBizException(ResManager.loadKDString("请选择系列维度取值。", "AnalysisCanvasChartPieChildPlugin_2", "epm-eb-formplugin"));
        }

    }


    @Override
    public Long getModelId() {
        // Converts the view's model id to Long via IDUtils. openDimSelect, initSerialDim and the
        // other methods here all get the model id through this override.
        return IDUtils.toLong(getModelId(this.getView()));
    }
}
