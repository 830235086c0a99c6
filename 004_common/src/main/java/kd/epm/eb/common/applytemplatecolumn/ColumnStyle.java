/*
 * The display style of a column: a background color string and a hyperlink flag that is false
 * until set.
 */
package kd.epm.eb.common.applytemplatecolumn;

public class ColumnStyle {
    private String backColor;
    private boolean isHyperlink = false;

    public boolean isHyperlink() {
        return isHyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        isHyperlink = hyperlink;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }
}
