/*
 * Serializable holder for a split column setting: the column to split, its source and its scale,
 * all kept as plain strings.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;

public class SplitColmunConfig implements Serializable {
    private String splitColumn;
    private String splitSource;
    /**
     * The scale is a String, not a number, so any parsing or checking falls to the caller.
     */
    private String splitScale;

    public String getSplitColumn() {
        return splitColumn;
    }

    public void setSplitColumn(String splitColumn) {
        this.splitColumn = splitColumn;
    }

    public String getSplitSource() {
        return splitSource;
    }

    public void setSplitSource(String splitSource) {
        this.splitSource = splitSource;
    }

    public String getSplitScale() {
        return splitScale;
    }

    public void setSplitScale(String splitScale) {
        this.splitScale = splitScale;
    }
}
