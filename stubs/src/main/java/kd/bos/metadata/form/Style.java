/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.form;

public class Style {

    public void setMargin(Margin margin) {
    }

    public void setPadding(Padding padding) {
    }

    public Border getBorder() {
        return null;
    }

    public void setBorder(Border border) {
    }

    public Margin getMargin() {
        return null;
    }

    public Padding getPadding() {
        return null;
    }
}
