/*
 * Records which sheet areas a context menu applies to as five flags, all false by default. Each
 * setter returns this for chaining, and getList turns the flags that are on into names, which
 * toString writes as a JSON array.
 */
package kd.epm.eb.spread.command.style;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

public class ContextMenuWorkArea {
    private boolean viewport;
    private boolean colHeader;
    private boolean rowHeader;
    private boolean slicer;
    private boolean corner;

    public ContextMenuWorkArea setViewport(boolean viewport) {
        this.viewport = viewport;
        return this;
    }

    public ContextMenuWorkArea setColHeader(boolean colHeader) {
        this.colHeader = colHeader;
        return this;
    }

    public ContextMenuWorkArea setRowHeader(boolean rowHeader) {
        this.rowHeader = rowHeader;
        return this;
    }

    public ContextMenuWorkArea setSlicer(boolean slicer) {
        this.slicer = slicer;
        return this;
    }

    public ContextMenuWorkArea setCorner(boolean corner) {
        this.corner = corner;
        return this;
    }


    /**
     * Turns on all five areas, so getList then yields every name.
     */
    public ContextMenuWorkArea setAllTrue() {
        this.setViewport(true);
        this.setColHeader(true);
        this.setRowHeader(true);
        this.setSlicer(true);
        this.setCorner(true);
        return this;
    }


    @Override
    public String toString() {
        return JSON.toJSONString(getList());
    }

    /**
     * Adds names in a fixed order, whatever order the flags were set in. For example, with
     * viewport and corner on, toString gives ["viewport","corner"], and with no flag on it gives
     * [].
     */
    public List<String> getList() {
        List<String> str = new ArrayList<>();
        if (viewport) {
            str.add("viewport");
        }
        if (colHeader) {
            str.add("colHeader");
        }
        if (rowHeader) {
            str.add("rowHeader");
        }
        if (slicer) {
            str.add("slicer");
        }
        if (corner) {
            str.add("corner");
        }
        return str;
    }
}
