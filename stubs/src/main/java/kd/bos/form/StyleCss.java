/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form;

public class StyleCss {

    public void setWidth(String width) {
    }

    public void setHeight(String height) {
    }
}
