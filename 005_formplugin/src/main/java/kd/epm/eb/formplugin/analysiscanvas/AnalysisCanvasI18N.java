/*
 * Builds the key-to-text map that the analysis canvas custom control uses, with each text loaded
 * through ResManager under its own resource id. One shared instance serves all callers. It holds
 * no state, and each getInstance().getI18NData() call builds a fresh map, so a caller may change
 * its copy freely.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 分析画布自定义控件的多语言文本：控件初始化时随数据一起下发，前端按键取显示文本
 * （组件类型名称和通用操作）。
 */
public class AnalysisCanvasI18N {

    /**
     * Eager singleton. The class has no other fields, so sharing it across threads needs no
     * locking.
     */
    private static final AnalysisCanvasI18N INSTANCE = new AnalysisCanvasI18N();

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private AnalysisCanvasI18N() {
    }

    public static AnalysisCanvasI18N getInstance() {
        return INSTANCE;
    }

    /**
     * 键 -> 当前语言的文本
     */
    public Map<String, String> getI18NData() {
        // LinkedHashMap keeps the keys in the order they are put here. The 26 entries pass the
        // threshold of 24 (32 × 0.75), so the map resizes once while filling.
        Map<String, String> data = new LinkedHashMap<>(32);
        // Keys are what the front end looks up. The texts are loaded on every call, so they follow
        // the current language rather than the language at class load.
        data.put("chart", ResManager.loadKDString("图表", "AnalysisCanvasI18N_0", "epm-eb-formplugin"));
        data.put("bar", ResManager.loadKDString("柱形图", "AnalysisCanvasI18N_1", "epm-eb-formplugin"));
        data.put("barline", ResManager.loadKDString("柱线图", "AnalysisCanvasI18N_2", "epm-eb-formplugin"));
        data.put("pie", ResManager.loadKDString("饼图", "AnalysisCanvasI18N_3", "epm-eb-formplugin"));
        data.put("gauge", ResManager.loadKDString("仪表盘", "AnalysisCanvasI18N_4", "epm-eb-formplugin"));
        data.put("progress", ResManager.loadKDString("进度条", "AnalysisCanvasI18N_5", "epm-eb-formplugin"));
        data.put("table", ResManager.loadKDString("表格", "AnalysisCanvasI18N_6", "epm-eb-formplugin"));
        data.put("table2", ResManager.loadKDString("交叉表", "AnalysisCanvasI18N_7", "epm-eb-formplugin"));
        data.put("report", ResManager.loadKDString("报表", "AnalysisCanvasI18N_8", "epm-eb-formplugin"));
        data.put("map", ResManager.loadKDString("地图", "AnalysisCanvasI18N_9", "epm-eb-formplugin"));
        data.put("slider", ResManager.loadKDString("滑轨", "AnalysisCanvasI18N_10", "epm-eb-formplugin"));
        data.put("dupont", ResManager.loadKDString("价值树", "AnalysisCanvasI18N_11", "epm-eb-formplugin"));
        data.put("biz", ResManager.loadKDString("指标卡", "AnalysisCanvasI18N_12", "epm-eb-formplugin"));
        data.put("selector", ResManager.loadKDString("选择器", "AnalysisCanvasI18N_13", "epm-eb-formplugin"));
        data.put("note", ResManager.loadKDString("批注", "AnalysisCanvasI18N_14", "epm-eb-formplugin"));
        // From here on, the keys are common actions and states rather than component types.
        data.put("edit", ResManager.loadKDString("编辑", "AnalysisCanvasI18N_15", "epm-eb-formplugin"));
        data.put("delete", ResManager.loadKDString("删除", "AnalysisCanvasI18N_16", "epm-eb-formplugin"));
        data.put("copy", ResManager.loadKDString("复制", "AnalysisCanvasI18N_17", "epm-eb-formplugin"));
        data.put("refresh", ResManager.loadKDString("刷新", "AnalysisCanvasI18N_18", "epm-eb-formplugin"));
        data.put("export", ResManager.loadKDString("导出", "AnalysisCanvasI18N_19", "epm-eb-formplugin"));
        data.put("fullscreen", ResManager.loadKDString("全屏", "AnalysisCanvasI18N_20", "epm-eb-formplugin"));
        data.put("config", ResManager.loadKDString("配置", "AnalysisCanvasI18N_21", "epm-eb-formplugin"));
        data.put("noData", ResManager.loadKDString("暂无数据", "AnalysisCanvasI18N_22", "epm-eb-formplugin"));
        data.put("loading", ResManager.loadKDString("正在加载...", "AnalysisCanvasI18N_23", "epm-eb-formplugin"));
        data.put("confirm", ResManager.loadKDString("确定", "AnalysisCanvasI18N_24", "epm-eb-formplugin"));
        data.put("cancel", ResManager.loadKDString("取消", "AnalysisCanvasI18N_25", "epm-eb-formplugin"));
        return data;
    }
}
