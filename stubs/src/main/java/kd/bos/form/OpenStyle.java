/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form;

public class OpenStyle {

    public void setShowType(ShowType modal) {
    }

    public void setInlineStyleCss(StyleCss css) {
    }

    public void setShowType(Object mainNewTabPage) {
    }

    public void setTargetKey(String targetKey) {
    }
}
