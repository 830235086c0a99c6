/*
 * Looks up the display name of a selector component on a saved canvas by loading the canvas from
 * its id string and matching the component by id. An empty string is returned for every miss: a
 * bad canvas id, a null selector id, a canvas that cannot be loaded, no matching component, or a
 * null name. Callers can therefore write the result straight into a field.
 */
package kd.epm.eb.formplugin.analysiscanvas.helper;

import kd.epm.eb.business.analysiscanvas.AnalysisCanvasService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvas;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 分析画布中记住的选择
 */
public class AnalysisCanvasRememberHelper {

    private AnalysisCanvasRememberHelper() {
    }

    /**
     * 画布中选择器组件的名称；画布或组件不存在时为空串
     */
    public static String getSelectName(String canvasId, String selectorId) {
        Long id = IDUtils.toLong(canvasId);
        if (IDUtils.isEmptyLong(id) || selectorId == null) {
            return "";
        }
        AnalysisCanvas canvas = AnalysisCanvasService.getInstance().load(id);
        if (canvas == null) {
            return "";
        }
        for (CustomItem item : AnalysisCanvasService.getInstance().getOldCustomItems(canvas)) {
            if (selectorId.equals(item.getId())) {
                return item.getName() == null ? "" : item.getName();
            }
        }
        return "";
    }
}
