/*
 * Pairs a list of cell areas with the one style to apply to all of them. Both are held by
 * reference, and the no-argument constructor leaves them null until the setters fill them.
 */
package kd.epm.eb.spread.command.style;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.spread.command.rangedefined.CellArea;

public class AreasStyle implements Serializable {
    private List<CellArea> range;
    private CellStyleInfo style;

    public AreasStyle() {
    }

    public AreasStyle(List<CellArea> range, CellStyleInfo style) {
        this.range = range;
        this.style = style;
    }

    public List<CellArea> getRange() {
        return range;
    }

    public void setRange(List<CellArea> range) {
        this.range = range;
    }

    public CellStyleInfo getStyle() {
        return style;
    }

    public void setStyle(CellStyleInfo style) {
        this.style = style;
    }


}
