/*
 * Bundles what a common component returns for display: inner HTML, a Vue template and text, a root
 * style, a preset value, CSS to inject and scripts to run. Each field is independent and starts as
 * null, and the setters return void. Styling is delegated to a StylePojo and scripts to an
 * EvalPojo.
 */
package kd.epm.eb.common.pojo;

/**
 * 通用组件返回展示数据
 */
public class CommonComponentModelPojo {
    /**
     * html(inside) 返回
     */
    private String insideHtmlString;

    /**
     * vue-html
     */
    private String vueHtmlString;

    /**
     * vue-text
     */
    private String vueTextString;

    /**
     * css-根div
     */
    private StylePojo rootStylePojo;

    /**
     * 预制值
     */
    private String prefabricatedValueString;

    /**
     * 注入方法-css
     */
    private String injectCssString;

    /**
     * 执行脚本
     */
    private EvalPojo evalPojo;

    public String getInsideHtmlString() {
        return insideHtmlString;
    }

    public void setInsideHtmlString(String insideHtmlString) {
        this.insideHtmlString = insideHtmlString;
    }

    public String getVueHtmlString() {
        return vueHtmlString;
    }

    public void setVueHtmlString(String vueHtmlString) {
        this.vueHtmlString = vueHtmlString;
    }

    public String getVueTextString() {
        return vueTextString;
    }

    public void setVueTextString(String vueTextString) {
        this.vueTextString = vueTextString;
    }

    /**
     * Returns the held StylePojo itself, so editing it changes the style this model reports.
     */
    public StylePojo getRootStylePojo() {
        return rootStylePojo;
    }

    public void setRootStylePojo(StylePojo rootStylePojo) {
        this.rootStylePojo = rootStylePojo;
    }

    public String getPrefabricatedValueString() {
        return prefabricatedValueString;
    }

    public void setPrefabricatedValueString(String prefabricatedValueString) {
        this.prefabricatedValueString = prefabricatedValueString;
    }

    public String getInjectCssString() {
        return injectCssString;
    }

    public void setInjectCssString(String injectCssString) {
        this.injectCssString = injectCssString;
    }

    /**
     * Returns the held EvalPojo itself, so adding to its script list changes what this model
     * carries; it is null until setEvalPojo is called.
     */
    public EvalPojo getEvalPojo() {
        return evalPojo;
    }

    public void setEvalPojo(EvalPojo evalPojo) {
        this.evalPojo = evalPojo;
    }
}
