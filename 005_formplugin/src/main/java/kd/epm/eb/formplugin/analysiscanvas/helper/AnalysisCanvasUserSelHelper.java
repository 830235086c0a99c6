package kd.epm.eb.formplugin.analysiscanvas.helper;

import com.alibaba.fastjson.JSONObject;
import java.util.List;
import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasEnum;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;

public class AnalysisCanvasUserSelHelper {

    public static void initDimMemAndViewToPageCache(Object view, Object value, Long modelId, Long value2, AnalysisCanvasEnum chart, List list) {
        // GAP: body to write
    }

    public static String getModel(Object view) {
        // GAP: body to write
        return null;
    }

    public static String getDataset(Object view, Object value, Long value2) {
        // GAP: body to write
        return null;
    }

    public static void initDimEntryEntityData(Object view, Object value, Long modelId, Object value2, AnalysisCanvasEnum chart, List list) {
        // GAP: body to write
    }

    public static void initSingleMembers(IFormView view, IModelCacheHelper modelCache, List dimensionList, JSONObject dimensionViews, String dim, String num, List ignoreDimNumbers, String value, String value2, AnalysisCanvasEnum analysisCanvasEnum) {
        // GAP: body to write
    }

    public static void putDimMemAndViewToPageCache(Object view, IModelCacheHelper modelCache, Long value, Long dataSetId, List dims, JSONObject dimensionViews, AnalysisCanvasEnum chart, List ignoreDimNumbers) {
        // GAP: body to write
    }

    public static void refreshUserSelByDataset(Object view, Object value, Long modelId, Long value2) {
        // GAP: body to write
    }

    public static void initMultipleMembers(Object view, IModelCacheHelper modelCache, List dimensionList, JSONObject dimensionViews, String serDim, List serMems, List ignoreDimNumbers, String value, String value2, AnalysisCanvasEnum chart) {
        // GAP: body to write
    }

    public static List<TextEditSelectItem> dimensionToText(IModelCacheHelper modelCache, DimensionModel dimModel, Long viewId) {
        // GAP: body to write
        return null;
    }

    public static StringBuilder buildDimMembersName(List selectItems, IModelCacheHelper modelCache, String dimNumber, Long viewId) {
        // GAP: body to write
        return null;
    }
}
