/*
 * Drives a chart settings sub-page for bar, sort-bar and line charts. The user picks a horizontal
 * dimension (labelled vertical for "sortbar"), a series dimension, member ranges for both, and
 * members for the remaining dimensions in an entry grid. Selections live partly in the form model
 * and partly in the page cache: F7 results as JSON under keys ending in "_select", dropdown config
 * ids under "dimselect" plus the dimension number, view ids under "dimension_view".
 * afterCreateNewData fills the page from a passed chart model or from defaults, propertyChanged
 * and click keep combos, ranges and grid consistent, and dealMsg answers parent commands, building
 * and returning a ChartModel on "btn_ok".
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
import kd.bos.form.field.TextEdit;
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
 * Implements SubPage so the parent canvas page can drive it through dealMsg; buildDimMember,
 * buildConfigModel, openDropdownConfig, setSelectedDim and sendMsg are inherited from the
 * supertypes and used below.
 */
public class AnalysisCanvasChartBarChildPlugin extends AbstractBasePlugin implements SubPage, AnalysisCanvasChartHelper {

    /**
     * 编辑时读取图表配置，给子页面赋值；新增时初始化维度
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String canvasId = getCanvasId(getView());
        String datasetId = getDatasetId(getView());
        // Without a dataset nothing is initialised, so both dimension combos stay empty until a
        // "dataset" command arrives.
        if (StringUtils.isEmpty(datasetId)) {
            return;
        }
        // A non-null "chartModel" custom parameter marks editing an existing chart; its absence
        // marks a new one.
        ChartModel chartModel = JSONObject.parseObject((String) getView().getFormShowParameter().getCustomParam("chartModel"),
                ChartModel.class);
        //编辑
        if (chartModel != null) {
            // Only the first config entry is read, for the series dimension and view ids, so the
            // list must be non-empty at this point.
            ChartConfigModel chartConfig = chartModel.getChartConfig().get(0);

            // Stored as JSON so buildChartModel can parse it back into a list of strings when
            // saving.
            getPageCache().put("relationId", JSON.toJSONString(chartModel.getRelationId()));
            //横轴纵轴维度
            getModel().setValue("horizontaldim", chartModel.getHorDim());
            getModel().setValue("serialdim", chartConfig.getSerDim());
            //切换横轴纵轴显示
            String chartType = chartModel.getType();
            switchChartType(chartType);

            //将图表维度视图Id缓存到页面
            JSONObject dimensionViews = chartConfig.getDimensionViews();
            // A chart saved without view ids gets an empty object, so the cache always holds valid
            // JSON for later view lookups.
            if (dimensionViews == null) {
                dimensionViews = new JSONObject();
            }
            getPageCache().put("dimension_view", dimensionViews.toJSONString());
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
            //清空维度数据
            clear();
            //初始化维度
            initComboBox();
            //初始化用户选择数据
            initDimData(canvasId, chartModel, IDUtils.toLong(datasetId), dimensionViews, modelCache);
        }
        //新增
        else {
            //初始化维度
            initComboBox();
            //缓存用户选择的维度数据
            AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(this.getView(), IDUtils.toLong(canvasId), getModelId(),
                    IDUtils.toLong(datasetId), AnalysisCanvasEnum.chart, Collections.emptyList());
            //页面数据模型
            AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(),
                    IDUtils.toLong(canvasId),
                    this.getModelId(), IDUtils.toLong(datasetId),
                    AnalysisCanvasEnum.chart, Collections.emptyList());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Keys use the spelling "herizontaldimrange" throughout; propertyChanged, the page cache
        // and cacheSelectedDim all depend on the same spelling.
        this.addClickListeners("herizontaldimrange", "serialdimrange", "dimmember", "dimselect");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Changing the horizontal dimension invalidates its range. If it now equals the series
        // dimension, the series is cleared and only the horizontal one is excluded from the grid;
        // for example, horizontal "Entity" with series "Entity" clears the series and rebuilds the
        // grid without Entity alone. Otherwise both are excluded.
        if ("horizontaldim".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            clearHorizontalRange();
            String serialDim = getModel().getValue("serialdim") != null ? getModel().getValue("serialdim").toString() : "";
            if (StringUtils.isNotBlank(newVal) && newVal.equals(serialDim)) {
                //横轴与系列维度相同，系列值清空
                clearSerialDim();
                //重建页面维度数据模型，只剔除横轴维度
                rebuildDimEntry(newVal, null);
            } else {
                //重建页面维度数据模型，剔除横轴与系列维度
                rebuildDimEntry(newVal, serialDim);
            }

            //根据横轴维度值，动态初始化系列维度
            initSerialDim(newVal);
        } else if ("serialdim".equals(key)) {
            // The old series range belongs to a different dimension, so it is cleared before the
            // grid is rebuilt without the horizontal and new series dimensions.
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            String horDim = getModel().getValue("horizontaldim") != null ? getModel().getValue("horizontaldim").toString() : "";
            //系列值清空
            clearSerialRange();
            //重建页面维度数据模型，剔除横轴与系列维度
            rebuildDimEntry(horDim, newVal);
        } else if ("dimmember".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Emptying a member cell also drops that dimension's cached selection, so the next F7
            // opens with nothing preselected.
            if (StringUtils.isBlank(newVal)) {
                String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, getView(), AnalysisCanvasEnum.chart);
                getPageCache().remove(dimNumber + "_select");
            }
        } else if ("herizontaldimrange".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            // Same rule for the horizontal range: a blank field removes its cached selection.
            if (StringUtils.isBlank(newVal)) {
                getPageCache().remove("herizontaldimrange_select");
            }
        } else if ("serialdimrange".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isBlank(newVal)) {
                getPageCache().remove("serialdimrange_select");
            }
        } else if ("dimselect".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // A row uses either a dropdown config or explicit members. Clearing the dropdown
            // forgets its config id and reopens member picking; choosing one locks the member
            // cell.
            if (StringUtils.isBlank(newVal)) {
                //清空自定义下拉框的选中值
                getPageCache().remove("dimselect" + AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, getView(), AnalysisCanvasEnum.chart));
                //恢复维度成员可选
                getView().setEnable(true, rowIndex, "dimmember");
            } else {
                //选择了自定义下拉框后，维度成员不可选
                getView().setEnable(false, rowIndex, "dimmember");
            }
        } else if ("dimmemberismulti".equals(key)) {
            Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
            Boolean oldVal = (Boolean) e.getChangeSet()[0].getOldValue();
            // Nothing changed, so the row is left as it is.
            if (newVal.equals(oldVal)) {
                return;
            }
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Switching a row to single-value disables the dropdown, clears both cells and removes
            // both cache entries for that dimension, so no multi-value selection survives.
            if (!newVal) {
                getView().setEnable(false, rowIndex, "dimselect");
                //清空单值维度的维度成员
                getModel().setValue("dimselect", null, rowIndex);
                getModel().setValue("dimmember", null, rowIndex);
                //清空自定义下拉框的选中值
                String currEntryDim = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, getView(), AnalysisCanvasEnum.chart);
                getPageCache().remove(currEntryDim + "_select");

                getPageCache().remove("dimselect" + currEntryDim);
            } else {
                //多值维度可选择自定义下拉框
                getView().setEnable(true, rowIndex, "dimselect");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();
        if ("herizontaldimrange".equals(ctrlKey)) {
            //	校验横轴维度是否选中
            Object dim = getModel().getValue("horizontaldim");
            // getHorizontalTip always throws, so the dereference below only runs when a dimension
            // is selected.
            if (dim == null || StringUtils.isBlank(dim.toString())) {
                getHorizontalTip();
            }
            String dimNumber = dim.toString();
            // Range pickers are always multi-select, since singleSelect is false; the cached
            // "_select" value preselects the earlier choice.
            openDimSelect(dimNumber, "chartHorRangeCloseCallback", false, "dimension_view");
        } else if ("serialdimrange".equals(ctrlKey)) {
            //	校验系列维度是否选中
            Object dim = getModel().getValue("serialdim");
            if (dim == null || StringUtils.isBlank(dim.toString())) {
                throw new KDBizException(ResManager.loadKDString("请选择系列维度。", "AnalysisCanvasChartBarChildPlugin_3",
                        "epm-eb-formplugin", new Object[0]));
            }
            String dimNumber = dim.toString();
            openDimSelect(dimNumber, "chartSerRangeCloseCallback", false, "dimension_view");
        } else if ("dimmember".equals(ctrlKey)) {
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, getView(), AnalysisCanvasEnum.chart);
            if (StringUtils.isBlank(dimNumber)) {
                return;
            }
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(getView(), AnalysisCanvasEnum.chart);
            // Single-value rows open the single-select F7; multi-value rows open the range picker.
            openDimSelect(dimNumber, "chartMemberCloseCallback", !isMulti, "dimension_view");
        } else if ("dimselect".equals(ctrlKey)) {
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, getView(), AnalysisCanvasEnum.chart);
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(getView(), AnalysisCanvasEnum.chart);
            // Dropdown configuration only applies to multi-value rows; single-value rows ignore
            // the click.
            if (!isMulti) {
                return;
            }
            // The id of a previously saved dropdown config, or null, is passed so the dialog can
            // open with it.
            String relateId = getPageCache().get("dimselect" + dimNumber);
            openDropdownConfig(this, getView(), getModelId(), dimNumber, relateId,
                    "dropdownConfigCloseCallback");
        }
    }

    public void dealMsg(CommandParam command) {
        if ("btn_ok".equals(command.getOperation())) {
            // buildChartModel validates first and throws on missing input, so nothing is sent to
            // the parent unless the form is complete.
            ChartModel chartModel = buildChartModel();
            CommandParam cmd = new CommandParam(AnalysisCanvasChartEnum.map.getFormName(),
                    "eb_analysiscanvas_parent", "btn_ok", new Object[]{chartModel});
            sendMsg(this.getView(), cmd);
        }
        //切换数据集
        if ("dataset".equals(command.getOperation())) {
            //移除维度视图id
            AnalysisCanvasPluginHelper.clearDimViewInPageCache("dimension_view", this.getView());
            String dataSetId = (String) command.getParam().get(0);
            //缓存用户选择的维度数据
            AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(this.getView(), IDUtils.toLong(getCanvasId(getView())), getModelId(),
                    IDUtils.toLong(dataSetId), AnalysisCanvasEnum.chart, Collections.singletonList(SysDimensionEnum.Account.getNumber()));
            //页面数据模型
            AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(),
                    IDUtils.toLong(getCanvasId(getView())),
                    this.getModelId(), IDUtils.toLong(dataSetId),
                    AnalysisCanvasEnum.chart, Collections.singletonList(SysDimensionEnum.Account.getNumber()));
            //修改横轴纵轴维度
            initComboBox();
            getModel().setValue("horizontaldim", null);
            getModel().setValue("serialdim", null);
            //清空取值范围
            clear();
        }

        // Only the captions change with chart type; selections are kept.
        if ("charttype".equals(command.getOperation())) {
            //切换横轴纵轴显示
            String chartType = getView().getParentView().getModel().getValue("charttype").toString();
            switchChartType(chartType);
        }
    }

    /**
     * 处理F7选择结果和自定义下拉配置的返回值
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // Horizontal range, series range and member F7s share cacheSelectedDim. Dropdown config
        // results go to setSelectedDim instead.
        if ("chartHorRangeCloseCallback".equals(actionId) || actionId.startsWith("chartSerRangeCloseCallback") || actionId.startsWith("chartMemberCloseCallback")) {
            cacheSelectedDim(actionId, evt);
        }

        if ("dropdownConfigCloseCallback".equals(actionId)) {
            setSelectedDim(evt, getView(), AnalysisCanvasEnum.chart);
        }
    }

    /**
     * 用于缓存选择的值
     */
    protected void cacheSelectedDim(String actionId, ClosedCallBackEvent evt) {
        // A dialog closed without a result leaves both field and cache unchanged.
        if (evt.getReturnData() == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        List<TextEditSelectItem> list = new ArrayList<>();
        //解析F7返回值
        AnalysisCanvasPluginHelper.buildSelectF7ReturnValue(sb, list, evt, "dimension_view",
                getView());

        if ("chartHorRangeCloseCallback".equals(actionId)) {
            // When sb holds a comma past index 0, its last character is cut off; for example
            // "A,B," becomes "A,B". Otherwise the field is set to an empty string. The item list
            // is cached for preselection and saving.
            getModel().setValue("herizontaldimrange", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
            getPageCache().put("herizontaldimrange_select", JSON.toJSONString(list));
        } else if ("chartSerRangeCloseCallback".equals(actionId)) {
            getModel().setValue("serialdimrange", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
            getPageCache().put("serialdimrange_select", JSON.toJSONString(list));
        } else if ("chartMemberCloseCallback".equals(actionId)) {
            // The member result is written to the entry row that is currently focused and cached
            // under that row's dimension number.
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, getView(), AnalysisCanvasEnum.chart);
            getModel().setValue("dimmember", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "",
                    AnalysisCanvasPluginHelper.getCurrEntryRow(getView(), AnalysisCanvasEnum.chart));
            getPageCache().put(dimNumber + "_select", JSON.toJSONString(list));
        }
    }

    private ChartModel buildChartModel() {
        // Validation runs first, so any missing axis, series or range throws before the model is
        // assembled.
        this.checkRequiredData();
        String chartType = getView().getParentView().getModel().getValue("charttype").toString();
        // Any chart type other than "line", such as "bar" or "sortbar", is configured as "bar",
        // while setType below keeps the exact parent value.
        String type = chartType.equals("line") ? "line" : "bar";
        String datasetId = getDatasetId(getView());
        String canvasId = getCanvasId(getView());
        String boxId = getPageCache().get("usedBoxId");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        JSONObject dimensionViews = AnalysisCanvasPluginHelper.getDimensionView("dimension_view",
                this.getView());
        // View ids are checked before member lists are built from them.
        ModelHelper.checkViewIdExisted(dimensionViews);
        // Each pair holds the dimension number (left) and its members (right), read from the combo
        // and its "_select" cache entry.
        Pair<String, List<MemberModel>> horDimPair = this.buildDimMember(getView(), modelCache, datasetId, "horizontaldim", "herizontaldimrange", "_select", dimensionViews);
        Pair<String, List<MemberModel>> serDimPair = this.buildDimMember(getView(), modelCache, datasetId, "serialdim", "serialdimrange", "_select", dimensionViews);
        // The series pair and resolved views feed the single config entry, which also collects the
        // grid dimensions.
        ChartConfigModel chartConfig = this.buildConfigModel(getView(), modelCache, datasetId,
                dimensionViews, type, serDimPair, AnalysisCanvasEnum.chart);

        ChartModel chartModel = new ChartModel();
        chartModel.setModel(String.valueOf(getModelId()));
        chartModel.setDataset(datasetId);
        chartModel.setType(chartType);
        chartModel.setHorDim(horDimPair.getLeft());
        chartModel.setHorMems(horDimPair.getRight());
        chartModel.setChartConfig(Collections.singletonList(chartConfig));
        // Restores the list cached as JSON in afterCreateNewData. For a new chart that key was
        // never written here.
        List<String> relationId = JSONObject.parseArray(getPageCache().get("relationId"), String.class);
        chartModel.setRelationId(relationId);
        // Both flags are reset to false on the returned model.
        chartModel.setAdd(false);
        chartModel.setEdit(false);
        //维度视图信息
        chartModel.setDimensionViews(dimensionViews);
        // Called with the canvas, the box id cached under "usedBoxId", and the dataset id.
        AnalysisCubeService.getInstance().getAnalysisDataset(IDUtils.toLong(canvasId), IDUtils.toLong(boxId), IDUtils.toLong(datasetId));
        return chartModel;
    }

    private void switchChartType(String chartType) {
        ComboEdit comboEdit = getView().getControl("horizontaldim");
        TextEdit textEdit = getView().getControl("herizontaldimrange");
        // A sort-bar chart lays categories on the vertical axis, so both captions switch to
        // "vertical"; every other type uses "horizontal".
        if ("sortbar".equals(chartType)) {
            comboEdit.setCaption(new LocaleString(ResManager.loadKDString("纵轴维度", "AnalysisCanvasChartBarChildPlugin_7",
                    "epm-eb-formplugin", new Object[0])));
            textEdit.setCaption(new LocaleString(ResManager.loadKDString("纵轴取值范围", "AnalysisCanvasChartBarChildPlugin_8",
                    "epm-eb-formplugin", new Object[0])));
        } else {
            comboEdit.setCaption(new LocaleString(ResManager.loadKDString("横轴维度", "AnalysisCanvasChartBarChildPlugin_9",
                    "epm-eb-formplugin", new Object[0])));
            textEdit.setCaption(new LocaleString(ResManager.loadKDString("横轴取值范围", "AnalysisCanvasChartBarChildPlugin_10",
                    "epm-eb-formplugin", new Object[0])));
        }
    }

    /**
     * Never returns normally; it throws the "select vertical dimension" message for "sortbar" and
     * the horizontal one for any other chart type.
     */
    private void getHorizontalTip() {
        String chartType = String.valueOf(getView().getParentView().getModel().getValue("charttype"));
        if ("sortbar".equals(chartType)) {
            throw new KDBizException(ResManager.loadKDString("请选择纵轴维度。", "AnalysisCanvasChartBarChildPlugin_1",
                    "epm-eb-formplugin", new Object[0]));
        }
        throw new KDBizException(ResManager.loadKDString("请选择横轴维度。", "AnalysisCanvasChartBarChildPlugin_2",
                "epm-eb-formplugin", new Object[0]));
    }

    /**
     * Clears only the two ranges; the dimension combos and their values are left unchanged.
     */
    private void clear() {
        //横轴取值范围
        clearHorizontalRange();
        //系列取值范围
        clearSerialRange();
    }

    private void clearHorizontalRange() {
        //横轴值取值范围
        getModel().setValue("herizontaldimrange", null);
        getPageCache().remove("herizontaldimrange_select");
    }

    /**
     * Removes the series value, its combo items and its range. initSerialDim fills the combo again
     * afterwards.
     */
    private void clearSerialDim() {
        //系列维度
        getModel().setValue("serialdim", null);
        ComboEdit comboEdit = (ComboEdit) this.getControl("serialdim");
        comboEdit.setComboItems(null);
        clearSerialRange();
    }

    private void clearSerialRange() {
        //系列取值范围
        getModel().setValue("serialdimrange", null);
        getPageCache().remove("serialdimrange_select");
    }

    /**
     * Order matters: the horizontal combo is filled first, then the series combo is built from
     * whatever horizontal value the model currently holds.
     */
    private void initComboBox() {
        //初始化横轴维度
        initHorizontalDim();
        //初始化系列维度
        String horDim = getModel().getValue("horizontaldim") != null ? getModel().getValue("horizontaldim").toString() : "";
        initSerialDim(horDim);
    }

    /**
     * With no model id the combo is left untouched. The Metric dimension is never offered as an
     * axis.
     */
    private void initHorizontalDim() {
        Long modelId = getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(getDatasetId(getView())));
        ComboEdit comboEdit = getView().getControl("horizontaldim");
        List<ComboItem> data = new ArrayList<>();
        dimensionList.stream().filter(dimension -> !SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber()))
                .forEach(dimension -> data.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber())));
        comboEdit.setComboItems(data);
    }

    /**
     * Offers every dataset dimension except the horizontal one and Metric; for example Account,
     * Entity, Period, Metric with horDim "Entity" gives Account and Period. A blank horDim
     * excludes only Metric.
     */
    private void initSerialDim(String horDim) {
        Long modelId = getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(getDatasetId(getView())));
        ComboEdit comboEdit = getView().getControl("serialdim");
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
     * Restores an edited chart in order: horizontal members, series members, cached grid
     * selections, then grid rows. All four helper calls share ignoreDimNumbers, so whatever the
     * first two put there also shapes the grid.
     */
    private void initDimData(String canvasId, ChartModel chartModel, Long dataSetId,
                             JSONObject dimensionViews,
                             IModelCacheHelper modelCache) {
        // With no config entries, no values are restored.
        if (CollectionUtils.isEmpty(chartModel.getChartConfig())) {
            return;
        }
        ChartConfigModel chartConfig = chartModel.getChartConfig().get(0);
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
        List<String> ignoreDimNumbers = new ArrayList<String>(4);
        //横轴维度值初始化
        AnalysisCanvasUserSelHelper.initMultipleMembers(this.getView(), modelCache, dimensionList, dimensionViews,
                chartModel.getHorDim(), chartModel.getHorMems(),
                ignoreDimNumbers, "horizontaldim", "herizontaldimrange", AnalysisCanvasEnum.chart);
        //系列维度值初始化
        AnalysisCanvasUserSelHelper.initMultipleMembers(this.getView(), modelCache, dimensionList,
                dimensionViews,
                chartConfig.getSerDim(), chartConfig.getSerMems(),
                ignoreDimNumbers, "serialdim", "serialdimrange", AnalysisCanvasEnum.chart);
        //缓存用户选择的维度数据
        AnalysisCanvasUserSelHelper.putDimMemAndViewToPageCache(this.getView(), modelCache, IDUtils.toLong(canvasId),
                dataSetId, chartConfig.getDims(), dimensionViews, AnalysisCanvasEnum.chart, ignoreDimNumbers);
        //页面数据模型
        AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(canvasId),
                this.getModelId(), dataSetId,
                AnalysisCanvasEnum.chart, ignoreDimNumbers);
    }

    /**
     * Builds member filters for one dimension: always the current model, Account members limited
     * to the current dataset, Metric members limited to the currency, non-monetary and rate data
     * types.
     */
    private void openDimSelect(String dimNumber, String callback, boolean singleSelect, String viewKey) {
        Long modelId = getModelId();
        Long dataSetId = IDUtils.toLong(this.getDatasetId(this.getView()));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);
        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("model", "=", modelId));
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("dataset", "=", dataSetId));
        } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("datatype", "in", Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex())));
        }
        // Resolves the view for this dimension from the "dimension_view" cache key given by the
        // caller.
        long viewId = AnalysisCanvasPluginHelper.getViewId(modelId, dataSetId, dimNumber, viewKey, getView());
        //传入已缓存的选中值
        String selectKey;
        // Maps the callback to the same cache key that cacheSelectedDim writes, so the picker
        // opens with the last selection: the two range keys for axes, the dimension number for
        // grid rows.
        if ("chartHorRangeCloseCallback".equals(callback)) {
            selectKey = "herizontaldimrange";
        } else if ("chartSerRangeCloseCallback".equals(callback)) {
            selectKey = "serialdimrange";
        } else {
            selectKey = dimNumber;
        }
        String selectItemStr = getPageCache().get(selectKey + "_select");

        // Single-select uses the plain F7. The range picker additionally receives the business
        // model tied to the dataset.
        if (singleSelect) {
            AnalysisCanvasPluginHelper.openNewF7(modelId, dataSetId, dimNumber, viewId, callback, qFilters,
                    selectItemStr, this.getView(), this);
        } else {
            AnalysisCanvasPluginHelper.openCustomF7Range(modelId, bizModelId, dataSetId,
                    dimNumber, viewId, callback, qFilters, selectItemStr,
                    this.getView(), this);
        }
    }

    /**
     * Blank dimensions are skipped, so ("Entity", "") rebuilds the grid excluding only Entity, and
     * two blanks include every dimension.
     */
    private void rebuildDimEntry(String horDim, String serialDim) {
        Long modelId = getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        List<String> ignoreDimNumbers = new ArrayList<String>(4);
        if (StringUtils.isNotBlank(horDim)) {
            ignoreDimNumbers.add(horDim);
        }
        if (StringUtils.isNotBlank(serialDim)) {
            ignoreDimNumbers.add(serialDim);
        }
        AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(this.getCanvasId(this.getView())),
                this.getModelId(), IDUtils.toLong(this.getDatasetId(this.getView())),
                AnalysisCanvasEnum.chart, ignoreDimNumbers);
    }

    /**
     * Checks run in a fixed order: horizontal dimension, its range, series dimension, its range.
     * The first gap throws. Ranges are judged by their "_select" cache entries rather than the
     * text fields.
     */
    private void checkRequiredData() {
        // 横轴维度
        Object horDim = getModel().getValue("horizontaldim");
        if (horDim == null) {
            this.getHorizontalTip();
        }
        String horDimRanges = getPageCache().get("herizontaldimrange_select");
        if (StringUtils.isBlank(horDimRanges)) {
            String chartType = String.valueOf(getView().getParentView().getModel().getValue("charttype"));
            if ("sortbar".equals(chartType)) {
                throw new KDBizException(ResManager.loadKDString("请选择纵轴维度取值。", "AnalysisCanvasChartBarChildPlugin_5",
                        "epm-eb-formplugin", new Object[0]));
            }
            throw new KDBizException(ResManager.loadKDString("请选择横轴维度取值。", "AnalysisCanvasChartBarChildPlugin_4",
                    "epm-eb-formplugin", new Object[0]));
        }
        // 系列维度
        Object serDim = getModel().getValue("serialdim");
        if (serDim == null) {
            throw new KDBizException(ResManager.loadKDString("请选择系列维度。", "AnalysisCanvasChartBarChildPlugin_3",
                    "epm-eb-formplugin", new Object[0]));
        }
        String serDimRanges = getPageCache().get("serialdimrange_select");
        if (StringUtils.isBlank(serDimRanges)) {
            throw new KDBizException(ResManager.loadKDString("请选择系列维度取值。", "AnalysisCanvasChartBarChildPlugin_6",
                    "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public Long getModelId() {
        // Reads the model id through the view-based helper and converts it to Long, for use by
        // every cache and filter lookup here.
        return IDUtils.toLong(this.getModelId(getView()));
    }

}
