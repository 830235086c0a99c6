package kd.epm.eb.formplugin.analysiscanvas;

import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * 分析画布设计界面的插件。画布上的组件事件由 CustomItemEvent 处理，日志记在本插件名下。
 */
public class AnalysisCanvasDesignPlugin extends AbstractBasePlugin {
}
