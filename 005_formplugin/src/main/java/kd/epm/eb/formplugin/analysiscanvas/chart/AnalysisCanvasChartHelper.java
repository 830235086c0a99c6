/*
 * Backs the chart-configuration child forms with shared default methods, reading the canvas,
 * model, dataset and custom-item values that AnalysisCanvasChartParentPlugin keeps in its page
 * cache through getParentView. buildDimMember turns a cached member range into a
 * dimension-and-members pair, and buildConfigModel takes that pair and adds the full dimension
 * list to build a ChartConfigModel. openDropdownConfig opens the selector dialog with a close
 * callback whose key the caller chooses. The handler for that callback is expected to call
 * setSelectedDim, which writes the chosen selector and its member text into the current entry row.
 */
package kd.epm.eb.formplugin.analysiscanvas.chart;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.analysiscanvas.model.ChartConfigModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.SelectModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasEnum;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPluginHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasRememberHelper;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;

import org.apache.commons.lang3.tuple.Pair;

public interface AnalysisCanvasChartHelper {
    /**
     * Looks in the parent view's page cache, not this view's, so it only works while the form is
     * hosted by a parent that stored "canvasId".
     */
    default String getCanvasId(IFormView view) {
        return view.getParentView().getPageCache().get("canvasId");
    }

    default String getModelId(IFormView view) {
        return view.getParentView().getPageCache().get("model");
    }

    default String getDatasetId(IFormView view) {
        return view.getParentView().getPageCache().get("dataset");
    }

    /**
     * 构造排序成员配置
     *
     * @return dim与成员
     */
    default Pair<String, List<MemberModel>> buildDimMember(IFormView view,
                                                           IModelCacheHelper modelCache,
                                                           String datasetId,
                                                           String dim,
                                                           String dimRange,
                                                           String postSelect,
                                                           JSONObject dimensionViews) {
        // The field value as a string is used three ways: as the key into dimensionViews, as the
        // dimension passed to checkDimension, and as the left element of the result.
        String serialDim = view.getModel().getValue(dim).toString();
        // The member range is cached as a JSON array under the two strings joined, e.g. dimRange
        // "rangeA" and postSelect "_sel" read key "rangeA_sel".
        String serDimRange = view.getPageCache().get(dimRange + postSelect);
        List<TextEditSelectItem> serDimRangeList = JSON.parseArray(serDimRange, TextEditSelectItem.class);
        // The view id is resolved once per dimension and shared by every member check below.
        Long viewId = IDUtils.toLong(dimensionViews.getString(serialDim));
        // Each item is checked by checkDimension against the dataset, dimension and view before it
        // becomes a MemberModel; scope arrives as a string, so a non-numeric scope raises
        // NumberFormatException from parseInt.
        List<MemberModel> serMembers = serDimRangeList.stream().map(s -> {
            AnalysisCanvasPluginHelper.checkDimension(modelCache, IDUtils.toLong(datasetId), serialDim, viewId, s.getNumber());
            MemberModel memberModel = new MemberModel();
            memberModel.setNum(s.getNumber());
            memberModel.setScope(Integer.parseInt(s.getScope()));
            return memberModel;
        }).collect(Collectors.toList());
        // The members keep the order of the cached list.
        return Pair.of(serialDim, serMembers);
    }

    /**
     * 构造图表配置
     */
    default ChartConfigModel buildConfigModel(IFormView view,
                                              IModelCacheHelper modelCache,
                                              String datasetId,
                                              JSONObject dimensionViews,
                                              String type,
                                              Pair<String, List<MemberModel>> serialPair,
                                              AnalysisCanvasEnum field) {
        // 构造排序成员
        String serialDim = serialPair.getLeft();
        // The pair is normally the result of buildDimMember, so the serial dimension and its
        // members were already checked there.
        List<MemberModel> serMembers = serialPair.getRight();
        // 构造所有维度信息
        List<DimensionModel> dimModels = AnalysisCanvasPluginHelper.buildDimensionModel(view, modelCache, dimensionViews, datasetId, field);
        // 构造右侧图表配置信息
        ChartConfigModel rightModel = new ChartConfigModel();
        // The type is stored unchanged, and dimensionViews is kept on the model next to the
        // dimension list built from it.
        rightModel.setType(type);
        rightModel.setSerDim(serialDim);
        rightModel.setSerMems(serMembers);
        rightModel.setDims(dimModels);
        rightModel.setDimensionViews(dimensionViews);
        return rightModel;
    }

    /**
     * view is the plugin that receives the close callback under the key closeBack, while formView
     * is the form that shows the dialog and whose parent supplies the cached ids.
     */
    default void openDropdownConfig(IFormPlugin view, IFormView formView, Long modelId, String dimNumber, String relateId, String closeBack) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_analysiscanvas_select");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(view, closeBack));
        // The dialog's "name" comes from the CustomItem JSON that the parent cached under
        // "customItem".
        fsp.setCustomParam("name", JSON.parseObject(formView.getParentView().getPageCache().get("customItem"), CustomItem.class).getName());
        fsp.setCustomParam("canvasId", getCanvasId(formView));
        fsp.setCustomParam("dataset", getDatasetId(formView));
        fsp.setCustomParam("model", modelId);
        fsp.setCustomParam("dimNumber", dimNumber);
        fsp.setCustomParam("relateId", relateId);
        formView.showForm(fsp);
    }

    default void setSelectedDim(ClosedCallBackEvent evt, IFormView formView, AnalysisCanvasEnum field) {
        // A dialog closed without data, or with any event other than "ok", leaves the row
        // untouched.
        if (evt.getReturnData() == null) {
            return;
        }
        Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
        if (!"ok".equals(returnData.get("event"))) {
            return;
        }
        // The selector id is cached under dimSelect plus the current dimension number, so each
        // dimension keeps its own selector.
        String selectorId = String.valueOf(returnData.get("id"));
        String canvasId = getCanvasId(formView);
        // Stays empty when no selector model is found, so the member column is cleared rather than
        // keeping stale text.
        String selectMemberStr = "";
        SelectModel selectModel = AnalysisCanvasPluginHelper.getSelectorDimModel(selectorId, formView.getParentView());
        if (selectModel != null) {
            selectMemberStr = AnalysisCanvasPluginHelper.getSelectMemberStr(selectModel, formView.getParentView());
        }
        String dimNum = AnalysisCanvasPluginHelper.getCurrEntryDim(null, formView, field);
        formView.getPageCache().put(field.getDimSelect() + dimNum, selectorId);
        // The selector name and the member text go to the same current entry row.
        int rowIndex = AnalysisCanvasPluginHelper.getCurrEntryRow(formView, field);
        formView.getModel().setValue(field.getDimSelect(), AnalysisCanvasRememberHelper.getSelectName(canvasId, selectorId), rowIndex);
        formView.getModel().setValue(field.getDimMember(), selectMemberStr, rowIndex);
    }
}
