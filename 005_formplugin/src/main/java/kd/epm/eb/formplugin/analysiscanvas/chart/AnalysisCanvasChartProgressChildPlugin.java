/*
 * Drives the settings sub-page for a progress chart that compares a target side (left) with a
 * comparison side (right). Each side has its own series dimension, series range and member rows.
 * On creation it fills both series-dimension drop-downs, then either restores a saved ChartModel
 * or seeds empty member trees. Property changes and clicks keep page-cache entries in step with
 * field values and open pickers, whose close callbacks write the picks back. The page cache is the
 * shared state: keys ending in _select belong to the left side and _select_1 to the right. On the
 * parent's btn_ok message the page validates, assembles and returns a ChartModel.
 */
package kd.epm.eb.formplugin.analysiscanvas.chart;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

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
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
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
 * 图表设计-进度 图设置
 */
public class AnalysisCanvasChartProgressChildPlugin extends AbstractBasePlugin implements SubPage, AnalysisCanvasChartHelper {

    /**
     * Runs when the page opens, and does nothing without a dataset id. A chartModel in the show
     * parameters means an existing chart is being edited. Its relationId is kept in the page cache
     * so buildChartModel can copy it back. The fields are cleared before the drop-downs are
     * refilled, and then the saved configuration is restored. Without a saved chart, both sides
     * get fresh member trees and entry rows with no dimensions skipped.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String canvasId = getCanvasId(getView());
        String datasetId = getDatasetId(getView());
        if (StringUtils.isEmpty(datasetId)) {
            return;
        }
        // The custom param holds the saved chart as a JSON string. When parsing yields null, the
        // new-chart branch below runs instead of the restore branch.
        ChartModel chartModel = JSONObject.parseObject((String) this.getView().getFormShowParameter().getCustomParam("chartModel"), ChartModel.class);
        if (chartModel != null) {
            // Stored as JSON so buildChartModel can parse it back into a string list and put it on
            // the model it returns.
            getPageCache().put("relationId", JSON.toJSONString(chartModel.getRelationId()));
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
            // clear() sets both drop-downs' item lists to null, so it has to run before
            // initComboBox; in the other order the freshly added items would be wiped.
            clear();
            // 初始化左右维度可用列表值
            initComboBox();
            // Restores the saved target and comparison configurations on top of the drop-downs
            // that were just filled.
            initDimData(canvasId, chartModel, IDUtils.toLong(datasetId), modelCache);
        } else {
            // 初始化左右维度可用列表值
            initComboBox();
            // 初始化维度的可点击维度树(列表，树)
            AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(getView(), IDUtils.toLong(canvasId), getModelId(), IDUtils.toLong(datasetId), AnalysisCanvasEnum.leftChart, Collections.emptyList());
            // 系列维度成员可点选
            AnalysisCanvasUserSelHelper.initDimEntryEntityData(getView(), IDUtils.toLong(canvasId), getModelId(), IDUtils.toLong(datasetId), AnalysisCanvasEnum.leftChart, Collections.emptyList());
            //右系列维度可点选
            AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(getView(), IDUtils.toLong(canvasId), getModelId(), IDUtils.toLong(datasetId), AnalysisCanvasEnum.rightChart, Collections.emptyList());
            // 右系列维度成员可点选
            AnalysisCanvasUserSelHelper.initDimEntryEntityData(getView(), IDUtils.toLong(canvasId), getModelId(), IDUtils.toLong(datasetId), AnalysisCanvasEnum.rightChart, Collections.emptyList());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the range fields, member fields and drop-down-config fields of both sides so
        // that click() can open the matching picker for each of them.
        this.addClickListeners("serialdimrange", "dimmember", "dimselect", "leftaxisdimrange", "rightaxisdimrange", "dimmember1", "dimselect1");
    }

    /**
     * Keeps the page cache consistent with field values. Clearing a member or range field drops
     * its cached selection, so a later picker gets no preselection and checkRequiredData sees the
     * range as unset. A new series dimension clears that side's range and rebuilds the side's
     * entry rows. The multi flag enables or resets the drop-down config column. Fields ending in 1
     * are the right side's copies and use the _1 cache keys.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("dimmember".equals(key)) {// 成员变化时处理成员缓存
            // Only the first entry of the change set is read, together with its row index.
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            if (StringUtils.isBlank(newVal)) {
                // The row's dimension number forms the cache key. For example, a row whose
                // dimension number is Entity keeps its members under Entity_select.
                String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView());
                this.getPageCache().remove(dimNumber + "_select");
            }
        } else if ("leftaxisdim".equals(key)) {
            // The old range was picked for the previous dimension. So the range text and its
            // cached selection are removed before the rows are rebuilt for the new dimension.
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            // 清空左维度区间范围值内容
            clearLeftRange();
            // 重新构建左维度系列实体
            rebuildLeftDimEntry(null, newVal);
        } else if ("leftaxisdimrange".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            // Removing this key makes checkRequiredData reject the target side until a range is
            // picked again.
            if (StringUtils.isBlank(newVal)) {
                // 清空需要缓存的唯一id列表和下拉框选项id数组
                this.getPageCache().remove("leftaxisdimrange_select");
            }
        } else if ("rightaxisdim".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            // 清空右维度区间范围值内容
            clearRightRange();
            // 重新构建右维度系列实体
            this.rebuildRightDimEntry(null, newVal);
        } else if ("rightaxisdimrange".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            // The right range is cached under its own _select_1 key. Clearing the text removes it,
            // and the comparison side then fails checkRequiredData.
            if (StringUtils.isBlank(newVal)) {
                // 清空需要缓存的唯一id列表和下拉框选项id数组
                this.getPageCache().remove("rightaxisdimrange_select_1");
            }
        } else if ("dimselect".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // A drop-down config and a fixed member list exclude each other on a row. While
            // dimselect holds a value, that row's member field is disabled. Clearing it re-enables
            // the member field and drops the config id cached under dimselect plus the dimension
            // number.
            if (StringUtils.isBlank(newVal)) {
                this.getPageCache().remove("dimselect" + AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView()));
                this.getView().setEnable(true, rowIndex, "dimmember");
            } else {
                this.getView().setEnable(false, rowIndex, "dimmember");
            }
        } else if ("dimmemberismulti".equals(key)) {// 成员可多选变化时处理成员缓存
            Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
            Boolean oldVal = (Boolean) e.getChangeSet()[0].getOldValue();
            // Nothing is done when the flag did not actually change.
            if (newVal.equals(oldVal)) {
                return;
            }
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Turning multi-select off disables drop-down config and clears both the config and
            // member values of the row. It also removes both cache entries, so no earlier
            // multi-member selection survives on a single-select row.
            if (!newVal) {// 将可多选设置为不可多选
                this.getView().setEnable(false, rowIndex, "dimselect");
                this.getModel().setValue("dimselect", null, rowIndex);
                this.getModel().setValue("dimmember", null, rowIndex);
                String currEntryDim = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView());
                this.getPageCache().remove(currEntryDim + "_select");
                this.getPageCache().remove("dimselect" + currEntryDim);
            } else {
                this.getView().setEnable(true, rowIndex, "dimselect");
            }
        } else if ("dimselect1".equals(key)) {
            // Right-side mirror of dimselect. It resolves the row's dimension from the right entry
            // grid and uses the dimselect1 cache prefix.
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            if (StringUtils.isBlank(newVal)) {
                this.getPageCache().remove("dimselect1" + AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView(), AnalysisCanvasEnum.rightChart));
                this.getView().setEnable(true, rowIndex, "dimmember1");
            } else {
                this.getView().setEnable(false, rowIndex, "dimmember1");
            }
        } else if ("dimmember1".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            if (StringUtils.isBlank(newVal)) {
                // Right-side members are cached under the dimension number plus _select_1, the key
                // that cacheSelectedDim writes for chartMemberCloseCallback1.
                String currEntryDim = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView(), AnalysisCanvasEnum.rightChart);
                this.getPageCache().remove(currEntryDim + "_select_1");
            }
        } else if ("dimmemberismulti1".equals(key)) {// 成员可多选变化时处理成员缓存
            Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
            Boolean oldVal = (Boolean) e.getChangeSet()[0].getOldValue();
            if (newVal.equals(oldVal)) {
                return;
            }
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Same reset as the left flag, but it works on the right grid's columns and on the
            // _select_1 and dimselect1 keys.
            if (!newVal) {// 将可多选设置为不可多选
                this.getView().setEnable(false, rowIndex, "dimselect1");
                this.getModel().setValue("dimselect1", null, rowIndex);
                this.getModel().setValue("dimmember1", null, rowIndex);
                String currEntryDim = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView(), AnalysisCanvasEnum.rightChart);
                this.getPageCache().remove(currEntryDim + "_select_1");
                this.getPageCache().remove("dimselect1" + currEntryDim);
            } else {
                this.getView().setEnable(true, rowIndex, "dimselect1");
            }
        }
    }

    /**
     * Opens the picker that matches the clicked field. Member fields open a single-select F7 when
     * the row is not multi, and otherwise the range picker. Range fields always open the range
     * picker and throw if no series dimension is chosen yet. Drop-down config fields open only for
     * multi rows and pass the config id cached earlier. Each picker gets a callback id that
     * closedCallBack routes back to the right field.
     */
    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();
        if ("dimmember".equals(ctrlKey)) {// 系列维度成员选择
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView());
            // A blank dimension number for the current row ends the click without opening a
            // picker.
            if (StringUtils.isBlank(dimNumber)) {
                return;
            }
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(this.getView());
            // 打开维度选择页面
            openDimSelect(dimNumber, "chartMemberCloseCallback", !isMulti, "dimension_view_left");
        } else if ("dimselect".equals(ctrlKey)) {// 系列维度下拉配置
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView());
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(this.getView());
            // Drop-down config applies only to multi-select rows, so clicks on single-select rows
            // are ignored.
            if (!isMulti) {
                return;
            }
            // The config id cached for this dimension is handed to the config page, and is null
            // when none has been stored yet.
            String relateId = this.getPageCache().get("dimselect" + dimNumber);
            openDropdownConfig(this, this.getView(), this.getModelId(), dimNumber, relateId, "dropdownConfigCloseCallback");
        } else if ("leftaxisdimrange".equals(ctrlKey)) {
            // 左系列维度范围
            Object dim = getModel().getValue("leftaxisdim");
            // A null or blank series dimension stops the click with a business exception instead
            // of opening a picker with no dimension.
            if (dim == null || StringUtils.isBlank(dim.toString())) {
                throw new KDBizException(ResManager.loadKDString("请选择系列维度。", "AnalysisCanvasChartProgressChildPlugin_1", "epm-eb-formplugin", new Object[0]));
            }
            // 打开自定义选择页面
            String dimNumber = dim.toString();
            // The left range opens the custom range picker over the left view. The right range below
            // uses the custom range picker over the right view.
            openDimSelect(dimNumber, "chartLeftRangeCloseCallback", false, "dimension_view_left");
        } else if ("rightaxisdimrange".equals(ctrlKey)) {
            // 右系列维度范围
            Object dim = getModel().getValue("rightaxisdim");
            if (dim == null || StringUtils.isBlank(dim.toString())) {
                throw new KDBizException(ResManager.loadKDString("请选择系列维度。", "AnalysisCanvasChartProgressChildPlugin_1", "epm-eb-formplugin", new Object[0]));
            }
            // 打开自定义选择页面
            String dimNumber = dim.toString();
            // Right-range picks come back through chartRightRangeCloseCallback, and the view id is
            // resolved from dimension_view_right.
            openDimSelect(dimNumber, "chartRightRangeCloseCallback", false, "dimension_view_right");
        } else if ("dimmember1".equals(ctrlKey)) {// 系列维度成员选择
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView(), AnalysisCanvasEnum.rightChart);
            if (StringUtils.isBlank(dimNumber)) {
                return;
            }
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(this.getView(), AnalysisCanvasEnum.rightChart);
            // 打开维度选择页面
            openDimSelect(dimNumber, "chartMemberCloseCallback1", !isMulti, "dimension_view_right");
        } else if ("dimselect1".equals(ctrlKey)) {// 系列维度下拉配置
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView(), AnalysisCanvasEnum.rightChart);
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(this.getView(), AnalysisCanvasEnum.rightChart);
            // As on the left, drop-down configuration is offered only for multi-select rows.
            if (!isMulti) {
                return;
            }
            String relateId = this.getPageCache().get("dimselect1" + dimNumber);
            openDropdownConfig(this, this.getView(), this.getModelId(), dimNumber, relateId, "dropdownConfigCloseCallback1");
        }
    }

    /**
     * Handles messages from the parent canvas. On btn_ok it builds and validates the chart model
     * and sends it to the parent form. A KDBizException thrown during validation ends the call
     * before anything is sent. A dataset message rebuilds every dimension tree and entry grid for
     * the new dataset id, then resets the series fields and refills the drop-downs.
     */
    public void dealMsg(CommandParam command) {
        if ("btn_ok".equals(command.getOperation())) {
            ChartModel chartModel = buildChartModel();
            // The message names this progress form as sender, the parent canvas as receiver, and
            // carries the model as its only parameter.
            CommandParam cmd = new CommandParam(AnalysisCanvasChartEnum.progress.getFormName(), "eb_analysiscanvas_parent", "btn_ok", new Object[]{chartModel});
            sendMsg(this.getView(), cmd);
        }
        // 数据集变化时
        if ("dataset".equals(command.getOperation())) {
            // 去除之前使用的数据集在pageCache中的相关缓存
            AnalysisCanvasPluginHelper.clearDimViewInPageCache("dimension_view", getView());
            // The cached views were removed just above, so the init calls below start from the new
            // dataset only. The first command parameter carries the new dataset id as a string.
            String dataSetId = (String) command.getParam().get(0);
            // 初始化维度的可点击维度树(列表，树)
            AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(getView(), IDUtils.toLong(getCanvasId(getView())), getModelId(), IDUtils.toLong(dataSetId), AnalysisCanvasEnum.leftChart, Collections.emptyList());
            // 系列维度成员可点选
            AnalysisCanvasUserSelHelper.initDimEntryEntityData(getView(), IDUtils.toLong(getCanvasId(getView())), getModelId(), IDUtils.toLong(dataSetId), AnalysisCanvasEnum.leftChart, Collections.emptyList());
            //右系列维度可点选
            AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(getView(), IDUtils.toLong(getCanvasId(getView())), getModelId(), IDUtils.toLong(dataSetId), AnalysisCanvasEnum.rightChart, Collections.emptyList());
            // 右系列维度成员可点选
            AnalysisCanvasUserSelHelper.initDimEntryEntityData(getView(), IDUtils.toLong(getCanvasId(getView())), getModelId(), IDUtils.toLong(dataSetId), AnalysisCanvasEnum.rightChart, Collections.emptyList());
            // Clearing comes after the tree initialisation, so the member trees stay and only the
            // series dimensions and ranges reset. initComboBox must follow because clear empties
            // the drop-down items.
            clear();
            // 初始化左右维度可用列表值
            initComboBox();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Routes picker results by action id. Range and member callbacks go to cacheSelectedDim.
        // The tests use startsWith, so chartMemberCloseCallback1 already matches the
        // chartMemberCloseCallback test.
        String actionId = evt.getActionId();
        // 图表维度选择后的缓存处理
        if ("chartHorRangeCloseCallback".equals(actionId) || actionId.startsWith("chartLeftRangeCloseCallback") || actionId.startsWith("chartRightRangeCloseCallback") || actionId.startsWith("chartMemberCloseCallback") || actionId.startsWith("chartMemberCloseCallback1")) {
            // 将返回选中项存入pageCache中
            this.cacheSelectedDim(actionId, evt);
        }
        if ("dropdownConfigCloseCallback".equals(actionId)) {
            // Each drop-down config callback belongs to one side, and the side enum tells
            // setSelectedDim which side to update.
            setSelectedDim(evt, this.getView(), AnalysisCanvasEnum.leftChart);
        }
        if ("dropdownConfigCloseCallback1".equals(actionId)) {
            setSelectedDim(evt, this.getView(), AnalysisCanvasEnum.rightChart);
        }
    }

    /**
     * 将返回选中项存入pageCache中
     *
     * @param actionId
     * @param evt
     */
    protected void cacheSelectedDim(String actionId, ClosedCallBackEvent evt) {
        // A picker closed without returning data leaves the fields and the cache untouched.
        if (evt.getReturnData() == null) {
            return;
        }
        String viewKey;
        // 根据是否是自定义面板区分维度视图ID
        if ("chartHorRangeCloseCallback".equals(actionId)) {
            viewKey = "dimension_view";
        } else if ("chartLeftRangeCloseCallback".equals(actionId) || "chartMemberCloseCallback".equals(actionId)) {
            viewKey = "dimension_view_left";
        } else {
            viewKey = "dimension_view_right";
        }
        StringBuilder sb = new StringBuilder();
        List<TextEditSelectItem> list = new ArrayList<>();
        // The helper fills sb with the display text and list with the selected items. The list,
        // serialized as JSON, is what gets cached.
        AnalysisCanvasPluginHelper.buildSelectF7ReturnValue(sb, list, evt, viewKey, this.getView());
        if ("chartLeftRangeCloseCallback".equals(actionId)) {
            // When the text has a comma after its first character, its last character is dropped,
            // for example "A,B," becomes "A,B" and "A," becomes "A". Text with no such comma sets
            // the field to an empty string.
            this.getModel().setValue("leftaxisdimrange", (sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : ""));
            this.getPageCache().put("leftaxisdimrange_select", JSON.toJSONString(list));
        } else if ("chartRightRangeCloseCallback".equals(actionId)) {
            this.getModel().setValue("rightaxisdimrange", (sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : ""));
            this.getPageCache().put("rightaxisdimrange_select_1", JSON.toJSONString(list));
        } else if ("chartMemberCloseCallback".equals(actionId)) {
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView(), AnalysisCanvasEnum.leftChart);
            // The member text goes into the current row of the left entry grid. The list is cached
            // under that row's dimension number plus _select, the same key openDimSelect reads
            // back as preselection.
            this.getModel().setValue("dimmember", (sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : ""), AnalysisCanvasPluginHelper.getCurrEntryRow(this.getView(), AnalysisCanvasEnum.leftChart));
            this.getPageCache().put(dimNumber + "_select", JSON.toJSONString(list));
        } else if ("chartMemberCloseCallback1".equals(actionId)) {
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView(), AnalysisCanvasEnum.rightChart);
            // The right-side mirror writes dimmember1 in the current right row and caches under
            // the dimension number plus _select_1.
            this.getModel().setValue("dimmember1", (sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : ""), AnalysisCanvasPluginHelper.getCurrEntryRow(this.getView(), AnalysisCanvasEnum.rightChart));
            this.getPageCache().put(dimNumber + "_select_1", JSON.toJSONString(list));
        }
    }

    /**
     * 构建ChartModel
     *
     * @return
     */
    private ChartModel buildChartModel() {
        //校验属性正确性
        checkRequiredData();
        // checkRequiredData has already run, so nothing below executes with a missing series
        // dimension or a missing or duplicate range. The chart type comes from the parent view's
        // charttype field, not from this page.
        String chartType = getView().getParentView().getModel().getValue("charttype").toString();
        String datasetId = getDatasetId(this.getView());
        String canvasId = getCanvasId(this.getView());
        String boxId = this.getPageCache().get("usedBoxId");

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        // 1、维度树
        JSONObject dimensionViewsLeft = AnalysisCanvasPluginHelper.getDimensionView("dimension_view_left", this.getView());
        JSONObject dimensionViewsRight = AnalysisCanvasPluginHelper.getDimensionView("dimension_view_right", this.getView());
        JSONObject dimensionViewsAll = AnalysisCanvasPluginHelper.getDimensionView("dimension_view", this.getView());

        String leftTabName = ResManager.loadKDString("目标维度", "AnalysisCanvasChartProgressChildPlugin_3", "epm-eb-business", new Object[0]);
        String rightTabName = ResManager.loadKDString("对比维度", "AnalysisCanvasChartProgressChildPlugin_4", "epm-eb-business", new Object[0]);
        ModelHelper.checkViewIdExisted(leftTabName, dimensionViewsLeft);
        ModelHelper.checkViewIdExisted(rightTabName, dimensionViewsRight);

        ChartModel chartModel = new ChartModel();
        chartModel.setModel(String.valueOf(this.getModelId()));
        chartModel.setDataset(datasetId);
        chartModel.setType(chartType);
        // 2、图表主信息
        // 2.1 系列数据
        Pair<String, List<MemberModel>> leftSerDimPair = buildDimMember(this.getView(), modelCache, datasetId, "leftaxisdim", "leftaxisdimrange", "_select", dimensionViewsLeft);
        ChartConfigModel leftConfigModel = buildConfigModel(this.getView(), modelCache, datasetId, dimensionViewsLeft, "pie", leftSerDimPair, AnalysisCanvasEnum.leftChart);
        Pair<String, List<MemberModel>> rightSerDimPair = buildDimMember(this.getView(), modelCache, datasetId, "rightaxisdim", "rightaxisdimrange", "_select_1", dimensionViewsRight);
        ChartConfigModel rightConfigModel = buildConfigModel(this.getView(), modelCache, datasetId, dimensionViewsRight, "pie", rightSerDimPair, AnalysisCanvasEnum.rightChart);
        // 校验左右两侧的度量成员是否一致
        Optional<DimensionModel> leftMetricDim = leftConfigModel.getDims().stream().filter(d -> SysDimensionEnum.Metric.getNumber().equals(d.getDim())).findFirst();
        Optional<DimensionModel> rightMetricDim = rightConfigModel.getDims().stream().filter(d -> SysDimensionEnum.Metric.getNumber().equals(d.getDim())).findFirst();
        if (leftMetricDim.isPresent() && rightMetricDim.isPresent()) {
            DimensionModel leftMetricDimModel = leftMetricDim.get();
            DimensionModel rightMetricDimModel = rightMetricDim.get();
            if ((leftMetricDimModel.getS() && !rightMetricDimModel.getS()) || (!leftMetricDimModel.getS() && rightMetricDimModel.getS())) {
                throw new KDBizException(ResManager.loadKDString("目标维度和对比维度请选择相同的度量成员。",
                        "AnalysisCanvasChartProgressChildPlugin_5", "epm-eb-formplugin", new Object[0]));
            } else if (leftMetricDimModel.getS() && rightMetricDimModel.getS()) {
                MemberModel leftMetric = leftMetricDimModel.getMems().get(0);
                MemberModel rightMetric = rightMetricDimModel.getMems().get(0);
                if (!leftMetric.getNum().equals(rightMetric.getNum())) {
                    throw new KDBizException(ResManager.loadKDString("目标维度和对比维度请选择相同的度量成员。",
                            "AnalysisCanvasChartProgressChildPlugin_5", "epm-eb-formplugin", new Object[0]));
                }
            }
        }
        //补偿两个系列维度选择的缓存（比如左侧系列维度使用过的缓存，补偿到右侧系列取值）
        leftConfigModel.getDims().stream().filter(p -> !p.getS()).forEach(leftDim -> {
            rightConfigModel.getDims().stream().filter(p -> !p.getS()).forEach(rightDim -> {
                if (leftDim.getDim().equals(rightDim.getDim())) {
                    if (StringUtils.isNotBlank(leftDim.getRelSelectId())) {
                        rightDim.setRelSelectId(leftDim.getRelSelectId());
                        dimensionViewsRight.fluentPut(leftDim.getDim(), dimensionViewsLeft.get(leftDim.getDim()));
                        dimensionViewsAll.fluentPut(leftDim.getDim(), dimensionViewsLeft.get(leftDim.getDim()));
                    } else {
                        if (StringUtils.isNotBlank(rightDim.getRelSelectId())) {
                            leftDim.setRelSelectId(rightDim.getRelSelectId());
                            dimensionViewsLeft.fluentPut(rightDim.getDim(), dimensionViewsRight.get(rightDim.getDim()));
                            dimensionViewsAll.fluentPut(rightDim.getDim(), dimensionViewsRight.get(rightDim.getDim()));
                        } else {
                            dimensionViewsRight.fluentPut(leftDim.getDim(), dimensionViewsLeft.get(leftDim.getDim()));
                            dimensionViewsAll.fluentPut(leftDim.getDim(), dimensionViewsLeft.get(leftDim.getDim()));
                        }
                    }
                }
            });
        });
        List<ChartConfigModel> chartConfigs = new ArrayList<>(2);
        chartConfigs.add(leftConfigModel);
        chartConfigs.add(rightConfigModel);
        // dimensionViewsAll, after the merge above, becomes the model's dimension views.
        chartModel.setDimensionViews(dimensionViewsAll);
        chartModel.setChartConfig(chartConfigs);
        // Parsed from the JSON that afterCreateNewData cached. For a new chart no relationId was
        // cached under this key.
        List<String> relationId = JSONObject.parseArray(getPageCache().get("relationId"), String.class);
        chartModel.setRelationId(relationId);
        chartModel.setAdd(false);
        chartModel.setEdit(false);
        AnalysisCubeService.getInstance().getAnalysisDataset(IDUtils.toLong(canvasId), IDUtils.toLong(boxId), IDUtils.toLong(datasetId));
        return chartModel;
    }

    /**
     * Each side needs a series dimension in the model and a cached range selection. The checks run
     * left then right, so the first missing item names its tab in the message. The two cached
     * range JSON strings must also differ, so identical ranges on both tabs are rejected.
     */
    private void checkRequiredData() {
        String left = ResManager.loadKDString("目标维度", "AnalysisCanvasChartProgressChildPlugin_3", "epm-eb-formplugin", new Object[0]);
        if (this.getModel().getValue("leftaxisdim") == null) {
            throw new KDBizException(ResManager.loadResFormat("请选择[%1]页签的系列维度。", "AnalysisCanvasChartProgressChildPlugin_6", "epm-eb-formplugin", new Object[]{left}));
        }
        String leftDimRanges = this.getPageCache().get("leftaxisdimrange_select");
        if (StringUtils.isBlank(leftDimRanges)) {
            throw new KDBizException(ResManager.loadResFormat("请配置[%1]页签的系列取值范围。", "AnalysisCanvasChartProgressChildPlugin_7", "epm-eb-formplugin", new Object[]{left}));
        }

        String right = ResManager.loadKDString("对比维度", "AnalysisCanvasChartProgressChildPlugin_4", "epm-eb-formplugin", new Object[0]);
        if (this.getModel().getValue("rightaxisdim") == null) {
            throw new KDBizException(ResManager.loadResFormat("请选择[%1]页签的系列维度。", "AnalysisCanvasChartProgressChildPlugin_6", "epm-eb-formplugin", new Object[]{right}));
        }
        String rightDimRanges = this.getPageCache().get("rightaxisdimrange_select_1");
        if (StringUtils.isBlank(rightDimRanges)) {
            throw new KDBizException(ResManager.loadResFormat("请配置[%1]页签的系列取值范围。", "AnalysisCanvasChartProgressChildPlugin_7", "epm-eb-formplugin", new Object[]{right}));
        }
        if (Objects.equals(leftDimRanges, rightDimRanges)) {
            throw new KDBizException(ResManager.loadKDString("目标维度系列取值范围和对比维度系列取值范围不能相同或者为空。", "AnalysisCanvasChartProgressChildPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 清除左右两侧系列维度相关内容
     */
    protected void clear() {
        // Only the series fields are reset here. Entry rows and member caches keyed by dimension
        // number stay as they are.
        this.clearSerialRange();
    }

    /**
     * 清空左右维度值内容
     */
    protected void clearSerialRange() {
        // Both dimension values and their drop-down item lists are emptied. The drop-downs offer
        // no choices until initSerialDim refills them.
        this.getModel().setValue("leftaxisdim", null);
        this.getModel().setValue("rightaxisdim", null);
        // 左系列维度可用列表值
        ComboEdit leftComboEdit = (ComboEdit) this.getView().getControl("leftaxisdim");
        leftComboEdit.setComboItems(null);
        // 右系列维度可用列表值
        ComboEdit rightComboEdit = (ComboEdit) this.getView().getControl("rightaxisdim");
        rightComboEdit.setComboItems(null);
        this.clearLeftRange();
        this.clearRightRange();
    }

    /**
     * 清空左维度区间范围值内容
     */
    protected void clearLeftRange() {
        // The field and its cache key are cleared together to keep the displayed range and the
        // cached selection in step.
        this.getModel().setValue("leftaxisdimrange", null);
        this.getPageCache().remove("leftaxisdimrange_select");
    }

    /**
     * 清空右维度区间范围值内容
     */
    protected void clearRightRange() {
        this.getModel().setValue("rightaxisdimrange", null);
        this.getPageCache().remove("rightaxisdimrange_select_1");
    }

    /**
     * 初始化左右维度可用列表值
     */
    protected void initComboBox() {
        // 系列维度可用列表值
        initSerialDim(null);
    }

    /**
     * 初始化系列维度可用列表值
     *
     * @param horDim
     */
    protected void initSerialDim(String horDim) {
        // Without a model id the drop-downs are left as they are. horDim, when given, is left out
        // along with the metric dimension. initComboBox passes null, so only the metric is
        // dropped. Both drop-downs receive the same item list, shown by name and stored by number,
        // so either side can choose any remaining dimension of the current dataset.
        Long modelId = this.getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        // 维度加到下拉框供用户选择，度量除外
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(getDatasetId(this.getView())));
        // 左系列维度可用列表值
        ComboEdit leftComboEdit = (ComboEdit) this.getView().getControl("leftaxisdim");
        // 右系列维度可用列表值
        ComboEdit rightComboEdit = (ComboEdit) this.getView().getControl("rightaxisdim");
        List<ComboItem> data = new ArrayList<>();
        dimensionList.forEach(dimension -> {
            String dimNumber = dimension.getNumber();
            if (dimNumber.equals(horDim) || SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                return;
            }
            data.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber()));
        });
        leftComboEdit.setComboItems(data);
        rightComboEdit.setComboItems(data);
    }

    /**
     * Restores a saved chart. The model-level views are cached under dimension_view, then config 0
     * fills the left side and config 1 the right. The shared ignore list starts empty, and each
     * side works on its own copy of it.
     */
    protected void initDimData(String canvasId, ChartModel chartModel, Long dataSetId, IModelCacheHelper modelCache) {
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
        JSONObject dimensionViews = chartModel.getDimensionViews();
        // A model saved without views still gets an empty JSON object cached under dimension_view.
        if (dimensionViews == null) {
            dimensionViews = new JSONObject();
        }
        this.getPageCache().put("dimension_view", dimensionViews.toJSONString());
        List<String> ignoreDimNumbers = new ArrayList<>(4);
        // 图表维度
        // 初始化左数据
        initLeftData(canvasId, chartModel, dataSetId, modelCache, dimensionList, ignoreDimNumbers);
        // 初始化右数据
        initRightData(canvasId, chartModel, dataSetId, modelCache, dimensionList, ignoreDimNumbers);
    }

    protected void initLeftData(String canvasId, ChartModel chartModel, Long dataSetId, IModelCacheHelper modelCache, List<Dimension> dimensionList, List<String> ignoreDimNumbers) {
        // With no saved configs there is nothing to restore on this side.
        if (CollectionUtils.isEmpty(chartModel.getChartConfig())) {
            return;
        }
        // Index 0 is the target side, matching the order in which buildChartModel adds configs.
        ChartConfigModel chartConfig = chartModel.getChartConfig().get(0);
        JSONObject dimensionViewsLeft = chartConfig.getDimensionViews();
        if (dimensionViewsLeft == null) {
            dimensionViewsLeft = new JSONObject();
        }
        List<String> ignoreLeftDimNumbers = new ArrayList<>(ignoreDimNumbers);
        // 系列成员选择
        AnalysisCanvasUserSelHelper.initMultipleMembers(this.getView(), modelCache, dimensionList, dimensionViewsLeft, chartConfig.getSerDim(), chartConfig.getSerMems(), ignoreLeftDimNumbers, "leftaxisdim", "leftaxisdimrange", AnalysisCanvasEnum.leftChart);

        // The series dimension and members were restored just above into leftaxisdim and
        // leftaxisdimrange. Next, the saved dims and views go to the page cache and the left entry
        // grid is built. The same ignore copy is passed to all three helpers.
        AnalysisCanvasUserSelHelper.putDimMemAndViewToPageCache(this.getView(), modelCache, IDUtils.toLong(canvasId), dataSetId, chartConfig.getDims(), dimensionViewsLeft, AnalysisCanvasEnum.leftChart, ignoreLeftDimNumbers);
        AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(canvasId), getModelId(), dataSetId, AnalysisCanvasEnum.leftChart, ignoreLeftDimNumbers);
    }

    protected void initRightData(String canvasId, ChartModel chartModel, Long dataSetId, IModelCacheHelper modelCache, List<Dimension> dimensionList, List<String> ignoreDimNumbers) {
        if (CollectionUtils.isEmpty(chartModel.getChartConfig())) {
            return;
        }
        // Index 1 is the comparison side, so this method expects at least two saved configs.
        ChartConfigModel chartConfig = chartModel.getChartConfig().get(1);
        JSONObject dimensionViewsRight = chartConfig.getDimensionViews();
        if (dimensionViewsRight == null) {
            dimensionViewsRight = new JSONObject();
        }
        List<String> ignoreRightDimNumbers = new ArrayList<>(ignoreDimNumbers);
        // 系列成员选择
        AnalysisCanvasUserSelHelper.initMultipleMembers(this.getView(), modelCache, dimensionList, dimensionViewsRight, chartConfig.getSerDim(), chartConfig.getSerMems(), ignoreRightDimNumbers, "rightaxisdim", "rightaxisdimrange", AnalysisCanvasEnum.rightChart);

        AnalysisCanvasUserSelHelper.putDimMemAndViewToPageCache(this.getView(), modelCache, IDUtils.toLong(canvasId), dataSetId, chartConfig.getDims(), dimensionViewsRight, AnalysisCanvasEnum.rightChart, ignoreRightDimNumbers);
        AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(canvasId), getModelId(), dataSetId, AnalysisCanvasEnum.rightChart, ignoreRightDimNumbers);
    }

    /**
     * Rebuilds the left entry grid after the left series dimension changes. Blank values are
     * skipped, and propertyChanged passes horDim as null. So the list holds at most the new series
     * dimension, passed in the helper's skip list. Nothing happens without a model id.
     */
    private void rebuildLeftDimEntry(String horDim, String leftAxisDim) {
        Long modelId = this.getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        List<String> ignoreLeftDimNumbers = new ArrayList<>(4);
        if (StringUtils.isNotBlank(horDim)) {
            ignoreLeftDimNumbers.add(horDim);
        }
        if (StringUtils.isNotBlank(leftAxisDim)) {
            ignoreLeftDimNumbers.add(leftAxisDim);
        }
        AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(getCanvasId(this.getView())), getModelId(), IDUtils.toLong(getDatasetId(this.getView())), AnalysisCanvasEnum.leftChart, ignoreLeftDimNumbers);
    }

    /**
     * Right-side mirror of rebuildLeftDimEntry, rebuilding the right entry grid with the new right
     * series dimension in the skip list.
     */
    private void rebuildRightDimEntry(String horDim, String rightAxisDim) {
        Long modelId = this.getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        List<String> ignoreRightDimNumbers = new ArrayList<>(4);
        if (StringUtils.isNotBlank(horDim)) {
            ignoreRightDimNumbers.add(horDim);
        }
        if (StringUtils.isNotBlank(rightAxisDim)) {
            ignoreRightDimNumbers.add(rightAxisDim);
        }
        AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(getCanvasId(this.getView())), getModelId(), IDUtils.toLong(getDatasetId(this.getView())), AnalysisCanvasEnum.rightChart, ignoreRightDimNumbers);
    }

    /**
     * 打开维度选择
     * callback如果是chartLeftRangeCloseCallback或者chartRightRangeCloseCallback则缓存使用
     * leftaxisdimrange_select/rightaxisdimrange_select_1作为Key，否则使用dimNumber作为Key。
     *
     * @param dimNumber
     * @param callback
     * @param singleSelect
     */
    private void openDimSelect(String dimNumber, String callback, boolean singleSelect, String viewKey) {
        // Builds the filters and preselection for a picker and opens it. The model filter always
        // applies. Account is further limited to the dataset, and Metric to currency, non-monetary
        // and rate data types. A single select opens a plain F7; otherwise the range picker opens,
        // which also receives the dataset's business model.
        Long modelId = this.getModelId();
        Long dataSetId = IDUtils.toLong(getDatasetId(this.getView()));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);
        List<QFilter> qFilters = new ArrayList<>(16);
        // 系统维度过滤
        qFilters.add(new QFilter("model", "=", modelId));
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("dataset", "=", dataSetId));
        } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("datatype", "in", Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex())));
        }
        // 获取当前选择的维度的视图ID
        long viewId = AnalysisCanvasPluginHelper.getViewId(modelId, dataSetId, dimNumber, viewKey, this.getView());
        String selectItemStr;
        String selectKey;
        if ("chartLeftRangeCloseCallback".equals(callback)) {
            selectKey = "leftaxisdimrange";
        } else if ("chartRightRangeCloseCallback".equals(callback)) {
            selectKey = "rightaxisdimrange";
        } else {
            selectKey = dimNumber;
        }
        // Earlier picks are read back as preselection. Example: a left range uses
        // leftaxisdimrange_select and a right range uses rightaxisdimrange_select_1. A left member
        // row for dimension D uses D_select, and a right one uses D_select_1.
        selectItemStr = this.getPageCache().get(selectKey + "_select");
        if ("chartMemberCloseCallback1".equals(callback) || "chartRightRangeCloseCallback".equals(callback)) {
            selectItemStr = this.getPageCache().get(selectKey + "_select_1");
        }
        // singleSelect is true only for member rows that are not multi-select; range pickers
        // always pass false.
        if (singleSelect) {
            AnalysisCanvasPluginHelper.openNewF7(modelId, dataSetId, dimNumber, viewId, callback, qFilters, selectItemStr, this.getView(), this);
        } else {
            AnalysisCanvasPluginHelper.openCustomF7Range(modelId, bizModelId, dataSetId, dimNumber, viewId, callback, qFilters, selectItemStr, this.getView(), this);
        }
    }

    @Override
    public Long getModelId() {
        // The model id is read from the view and converted to Long. Callers such as initSerialDim
        // and the rebuild methods treat an empty id as no model and skip their work.
        return IDUtils.toLong(getModelId(this.getView()));
    }

}
