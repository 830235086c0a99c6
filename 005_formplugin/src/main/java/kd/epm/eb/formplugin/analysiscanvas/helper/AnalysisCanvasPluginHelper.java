package kd.epm.eb.formplugin.analysiscanvas.helper;

import com.alibaba.fastjson.JSONObject;
import java.util.List;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.epm.eb.business.analysiscanvas.model.CompareTable;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.SelectModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasEnum;
import kd.epm.eb.formplugin.analysiscanvas.table.AnalysisCanvasTable2EntryPlugin;
import org.apache.commons.lang3.tuple.Pair;

public class AnalysisCanvasPluginHelper {

    public static void beforeF7Select(BeforeF7SelectEvent e, Object view) {
        // GAP: body to write
    }

    public static void clearDimViewInPageCache(String value, Object view) {
        // GAP: body to write
    }

    public static String getCurrEntryDim(Object value, Object view) {
        // GAP: body to write
        return null;
    }

    public static Long getModelId(IFormView view) {
        // GAP: body to write
        return null;
    }

    public static boolean getCurrEntryIsMulti(Object view) {
        // GAP: body to write
        return false;
    }

    public static void setSelectedDim(ClosedCallBackEvent evt, IFormView view, AnalysisCanvasEnum analysisCanvasEnum) {
        // GAP: body to write
    }

    public static JSONObject getDimensionView(String key, Object view) {
        // GAP: body to write
        return null;
    }

    public static List<DimensionModel> buildDimensionModel(IFormView view, IModelCacheHelper modelCache, JSONObject dimensionViews, String datasetId, AnalysisCanvasEnum analysisCanvasEnum) {
        // GAP: body to write
        return null;
    }

    public static void checkDimension(IModelCacheHelper modelCache, Long value, String dim, Long value2, Object num) {
        // GAP: body to write
    }

    public static long getViewId(Long modelId, Long dataSetId, String dimNumber, String viewKey, Object view) {
        // GAP: body to write
        return 0L;
    }

    public static void openNewF7(Long modelId, Long dataSetId, String dimNumber, long viewId, String callback, List qFilters, String selectItemStr, Object view, Object value) {
        // GAP: body to write
    }

    public static void openCustomF7Range(Long modelId, Long bizModelId, Long dataSetId, String dimNumber, long viewId, String callback, List qFilters, String selectItemStr, Object view, Object value) {
        // GAP: body to write
    }

    public static Pair<String, Long> buildSelectF7ReturnValue(StringBuilder sb, List list, ClosedCallBackEvent evt, String value, Object view) {
        // GAP: body to write
        return null;
    }

    public static int getCurrEntryRow(Object view) {
        // GAP: body to write
        return 0;
    }

    public static Object formatData(Object value, CompareTable.AnalysisCanvasUnit analysisCanvasUnit) {
        // GAP: body to write
        return null;
    }

    public static String getCurrEntryDim(Object value, Object view, AnalysisCanvasEnum rightChart) {
        // GAP: body to write
        return null;
    }

    public static boolean getCurrEntryIsMulti(Object view, AnalysisCanvasEnum rightChart) {
        // GAP: body to write
        return false;
    }

    public static int getCurrEntryRow(Object view, AnalysisCanvasEnum analysisCanvasEnum) {
        // GAP: body to write
        return 0;
    }

    public static void setDimView(String dimNumber, String value, String viewId, Object view) {
        // GAP: body to write
    }

    public static SelectModel getSelectorDimModel(String selectorId, IFormView parentView) {
        // GAP: body to write
        return null;
    }

    public static String getSelectMemberStr(SelectModel selectModel, IFormView parentView) {
        // GAP: body to write
        return null;
    }

    public static Member getMember(IModelCacheHelper modelCache, String dimNumber, Long viewId, String value) {
        // GAP: body to write
        return null;
    }

    public static void openCustomF7Range(Long modelId, Long bizModelId, Long dataSetId, String dimNumber, long viewId, String callback, List qFilters, String selectItemStr, IFormView view, AnalysisCanvasTable2EntryPlugin analysisCanvasTable2EntryPlugin, RangeEnum defaultRange) {
        // GAP: body to write
    }
}
