/*
 * Drives a dialog for setting up one chart on an analysis canvas, and hosts a child chart form
 * inside the container panel. On creation it copies the caller's custom parameters and the
 * parent's remembered user selection into the page cache. It then fills the model, dataset and
 * chart type fields and opens the child form that matches the chart type. Later field changes
 * update the cached ids and are sent to the child as messages. OK asks the child for its
 * configuration, which comes back through dealMsg and is returned to the parent; Cancel returns
 * without data.
 */
package kd.epm.eb.formplugin.analysiscanvas.chart;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasChartEnum;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasControlHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPluginHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasUserSelHelper;

import org.apache.commons.lang3.StringUtils;

public class AnalysisCanvasChartParentPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, MainPage {

    /**
     * Page-cache key holding the remembered user selection, copied from the parent view into this
     * page.
     */
    public static final String ANALYSIS_CANVAS_REMEMBER = "analysisCanvas:userSel";
    /**
     * Key of the panel that hosts the child chart form shown in-container.
     */
    public static final String TARGET_KEY = "flexpanelap1";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        getPageCache().put("customItem", params.get("customItem").toString());
        String canvasId = params.get("canvasId").toString();
        getPageCache().put("canvasId", canvasId);
        getPageCache().put("usedBoxId", params.get("usedBoxId").toString());

        // Done before setInitData, whose fallback branch asks AnalysisCanvasUserSelHelper for the
        // remembered model and dataset of this view.
        getView().getPageCache().put(ANALYSIS_CANVAS_REMEMBER, this.getView().getParentView().getPageCache().get(ANALYSIS_CANVAS_REMEMBER));
        setInitData(canvasId, params);
    }

    private void setInitData(String canvasId, Map<String, Object> params) {
        // An item counts as saved only when its c part holds a chartModel and isAdd rejects it;
        // otherwise the fields come from the remembered selection.
        CustomItem customItem = JSON.parseObject(params.get("customItem").toString(), CustomItem.class);
        getPageCache().put("itemId", customItem.getId());
        JSONObject chartModelJson = customItem.getC().getJSONObject("chartModel");
        if (chartModelJson != null && !AnalysisCanvasControlHelper.isAdd(customItem)) {
            ChartModel chartModel = chartModelJson.toJavaObject(ChartModel.class);
            Long modelId = IDUtils.toLong(chartModel.getModel());
            Long dataSetId = IDUtils.toLong(chartModel.getDataset());
            getPageCache().put("model", String.valueOf(modelId));
            this.getModel().setValue("model", modelId);
            getPageCache().put("dataset", String.valueOf(dataSetId));
            this.getModel().setValue("dataset", dataSetId);
            String chartType = chartModel.getType();
            this.getModel().setValue("charttype", chartType);
            // The saved chartModel goes to the child so it can show the stored configuration
            // instead of a blank chart.
            initChildIframe(customItem.getId(), chartType, chartModel);
        } else {
            String modelId = AnalysisCanvasUserSelHelper.getModel(this.getView());
            // The remembered dataset is looked up per canvas and model, so it depends on the model
            // id found just before.
            String datasetId = AnalysisCanvasUserSelHelper.getDataset(this.getView(), IDUtils.toLong(canvasId), IDUtils.toLong(modelId));
            // Each cache key is written only when a value was found, so an absent dataset later
            // blocks choosing a chart type.
            if (modelId != null) {
                this.getModel().setValue("model", modelId);
                getPageCache().put("model", modelId);
            }
            if (datasetId != null) {
                this.getModel().setValue("dataset", datasetId);
                getPageCache().put("dataset", datasetId);
            }
            // 默认为柱形图
            this.getModel().setValue("charttype", "bar");
            // A new item opens the bar child form with no chart model.
            initChildIframe(customItem.getId(), "bar", null);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok", "btn_cancel");
        BasedataEdit model = this.getControl("model");
        model.addBeforeF7SelectListener(this);
        BasedataEdit dataSet = this.getControl("dataset");
        dataSet.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        AnalysisCanvasPluginHelper.beforeF7Select(e, this.getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("dataset".equals(key)) {
            // 数据集变更，更新用户选择并发送消息给子页面
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldVal = (DynamicObject) e.getChangeSet()[0].getOldValue();
            // Clearing the dataset is not allowed: the cached value is written back; that write-back
            // (no old value, the cached id) changes nothing else.
            if (newVal == null || oldVal == null && newVal.getString("id").equals(getPageCache().get("dataset"))) {
                this.getModel().setValue("dataset", getPageCache().get("dataset"));
                return;
            }
            // Because && binds before ||, this point is reached only for a real new dataset, not
            // for a clear or its write-back. Example: cache "100", the user clears the field,
            // "100" is written back, and that second event returns.
            String dataSetId = newVal.getString("id");
            getPageCache().put("dataset", dataSetId);
            AnalysisCanvasUserSelHelper.refreshUserSelByDataset(this.getView(), IDUtils.toLong(getPageCache().get("canvasId")), this.getModelId(), IDUtils.toLong(dataSetId));
            // The parent's remembered selection is copied again after the refresh, so this page
            // matches the parent.
            getView().getPageCache().put(ANALYSIS_CANVAS_REMEMBER, this.getView().getParentView().getPageCache().get(ANALYSIS_CANVAS_REMEMBER));
            sendChildMsg("dataset", dataSetId);
        } else if ("model".equals(key)) {
            // 模型改变，根据模型获取数据集，同时发送消息给子页面
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // Clearing the model is undone by writing back the cached model id.
            if (newVal == null) {
                this.getModel().setValue("model", String.valueOf(getModelId()));
                return;
            }
            String modelId = newVal.getString("id");
            getPageCache().put("model", modelId);

            String datasetId = AnalysisCanvasUserSelHelper.getDataset(this.getView(), IDUtils.toLong(getPageCache().get("canvasId")), IDUtils.toLong(modelId));
            if (datasetId == null) {
                // Removing the stale id means a later dataset write-back cannot restore the
                // previous model's dataset, and the chart type check below then demands a new one.
                getPageCache().remove("dataset");
            }
            this.getModel().setValue("dataset", datasetId);

            // Sent after the dataset field is set, so the child learns of the model once the
            // dataset already matches it.
            sendChildMsg("model", modelId);
        } else if ("charttype".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            String oldVal = (String) e.getChangeSet()[0].getOldValue();
            // A chart type may be chosen only once a dataset id is cached.
            if (StringUtils.isNotBlank(newVal) && StringUtils.isBlank(getPageCache().get("dataset"))) {
                throw new KDBizException(ResManager.loadKDString("请选择数据集。", "AnalysisCanvasChartParentPlugin_1", "epm-eb-formplugin"));
            }
            // Needs both values, so the first value set on creation re-opens nothing here;
            // setInitData opens the child itself.
            if (newVal != null && oldVal != null) {
                AnalysisCanvasChartEnum newChart = AnalysisCanvasChartEnum.getAnalysisCanvasChartEnumByType(newVal);
                AnalysisCanvasChartEnum oldChart = AnalysisCanvasChartEnum.getAnalysisCanvasChartEnumByType(oldVal);
                // Types that share a form name keep the open child; only a different form is
                // opened again.
                if (!newChart.getFormName().equals(oldChart.getFormName())) {
                    initChildIframe(getPageCache().get("itemId"), newVal, null);
                }

                // Only these three types get a redraw message; the others rely on the new child
                // form.
                if (newChart == AnalysisCanvasChartEnum.bar || newChart == AnalysisCanvasChartEnum.sortBar || newChart == AnalysisCanvasChartEnum.line) {
                    // 重新绘制图表
                    sendChildMsg("charttype");
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();
        if ("btn_ok".equals(ctrlKey)) {
            sendChildMsg("btn_ok");
        } else if ("btn_cancel".equals(ctrlKey)) {
            Map<String, Object> returnMap = new HashMap<>();
            // Cancel returns only an event marker, with no chart data.
            returnMap.put("event", "cancel");
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
    }

    @Override
    public void dealMsg(CommandParam com) {
        // Only the btn_ok reply is handled here; its first parameter must be the child's
        // ChartModel.
        MainPage.super.dealMsg(com);
        String operation = com.getOperation();
        if ("btn_ok".equals(operation)) {
            // 关闭弹窗，把配置信息传递给父页面
            List<Object> param = com.getParam();
            ChartModel chartModel = (ChartModel) param.get(0);
            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("event", "ok");
            returnMap.put("data", chartModel);
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
    }

    @Override
    public Long getModelId() {
        return IDUtils.toLong(getPageCache().get("model"));
    }

    /**
     * 子页面 + 图表 打开
     */
    private void initChildIframe(String itemId, String type, ChartModel chartModel) {
        AnalysisCanvasChartEnum child = AnalysisCanvasChartEnum.getAnalysisCanvasChartEnumByType(type);
        FormShowParameter showParameter = new FormShowParameter();
        String pageId = getView().getPageId() + itemId + child.getFormName();
        cachePageId(getPageCache(),child.getFormName(),pageId);

        showParameter.setPageId(pageId);
        showParameter.setFormId(child.getFormName());
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(TARGET_KEY);
        showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        showParameter.setCustomParam("chartModel", JSONObject.toJSONString(chartModel));
        getView().showForm(showParameter);
    }

    /**
     * Messages go to the form of the chart type currently in the field, so after a type change
     * they reach the newly opened child. The charttype field must not be empty.
     */
    private void sendChildMsg(String operation, Object... param) {
        AnalysisCanvasChartEnum child = AnalysisCanvasChartEnum.getAnalysisCanvasChartEnumByType(this.getModel().getValue("charttype").toString());
        CommandParam cmd = new CommandParam("eb_analysiscanvas_parent", child.getFormName(), operation, param);
        sendMsg(getView(), cmd);
    }
}
