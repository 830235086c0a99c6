/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form;

/** How and where a form opens. */
public class OpenStyle {

    private ShowType showType = ShowType.Modal;
    private StyleCss inlineStyleCss;
    private String targetKey;

    public void setFloatingDirection(FloatingDirection floatingDirection) {
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public ShowType getShowType() {
        return showType;
    }

    public void setInlineStyleCss(StyleCss css) {
        this.inlineStyleCss = css;
    }

    public StyleCss getInlineStyleCss() {
        return inlineStyleCss;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setNoSwitchFocus(boolean noSwitchFocus) {
    }
}
